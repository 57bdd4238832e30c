/*
 * Keeps the local copy of the content folder in step with a remote listing by deleting local
 * entries the listing no longer has, unless they are favorites. It also reports folder sizes. One
 * lazily created instance holds the root and temporary paths, fixed when it is built.
 * syncLocalWithList runs the flow: list the local folder, pick the entries to remove, delete them
 * and return their names.
 */
package com.cyvato.android.service;

import android.os.Environment;
import android.util.Log;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class LocalManipulate
{
	private static LocalManipulate instance = null;
	private static final String tag = "LocalManipulate";
	// 本地同步文件所在目录
	private String localRootPath = "";
	// 本地同步文件所在缓存目录
	private String localTmpPath = "";
	
	public static LocalManipulate newInstance()
	{
		// release() clears this field, so the next call builds a fresh instance and recomputes
		// both paths from the current storage directory.
		if (instance == null)
			instance = new LocalManipulate();
		
		return instance;
	}
	
	public void release()
	{
		instance = null;
	}
	
	private LocalManipulate()
	{
		localRootPath = Environment.getExternalStorageDirectory() + "/" + CyvaToEnv.CONTENT_FOLDER_NAME;
		
		localTmpPath = Environment.getExternalStorageDirectory() + "/" + CyvaToEnv.TMP_FOLDER_NAME +
				"/" + CyvaToEnv.CONTENT_FOLDER_NAME;		
	}
	
	public ArrayList<String> syncLocalWithList(String parentPath, ArrayList<FileInfo> fileList)
	{
		// parentPath is appended straight to the root, so it must begin with a separator, e.g.
		// "/docs" gives <root>/docs. listFiles returns null when that is not a readable directory,
		// and the result is then an empty list.
		File [] folder = new File(localRootPath + parentPath).listFiles();//查看本地上级目录parentPath中的所有文件或文件夹（folder）
		ArrayList<File> toDeleteList = findFileHadDelete(folder, fileList);//将本地folder目录下远程空间fileList 没有的文件或文件夹放入 toDeleteList
		ArrayList<String> itemDelete = deleteFiles(toDeleteList);//删除多余的本地文件或文件夹并将文件名保存在 itemDelete
		
		return itemDelete;
	}
	
	private ArrayList<File> findFileHadDelete(File[] listFolder, ArrayList<FileInfo> fileList)
	{		
		ArrayList<File> toDelete = new ArrayList<File>();
		if (null == listFolder)//本地无此 上级文件夹 直接返回
		{
			return toDelete;
		}
		else
		{
			for (File file : listFolder)//遍历 本地 当前目录下的 所有 文件或文件夹
			{
				// 如果在远程记录中找不到，并且不在我的收藏夹里，设为删除用
				if (!findByFileName(file, fileList))//本地所在文件夹 不等于远程
				{
					ArrayList<MyFavorite> favFile = new ArrayList<MyFavorite>();
					// Favorites are reloaded from the database for each unmatched entry. The
					// lookup matches by name only, so a favorite with the same name in any folder
					// keeps this local entry.
					MyFavoriteList.refresh();
					MyFavoriteList mfInstance = MyFavoriteList.newInstance();
					
					if (mfInstance.findMyFavoriteByName(file.getName()) == null)
					{
						// 两个都没有，加入删除列表
						toDelete.add(file);
						Log.w(tag, "刪除 " + file.getName());
					}
					else
					{
						Log.w(tag, "do nothing" + mfInstance.findMyFavoriteByName(file.getName()));
					}
				}
			}
			return toDelete;
		}
	}
	
	private boolean findByFileName(File file, ArrayList<FileInfo> fileList)//本地 与 远程逐一对比
	{
		for (FileInfo webDAVFile : fileList)//列出远程空间中的所有文件或文件夹 并逐一判断
		{
			// Names are compared exactly and case-sensitively; paths are not compared.
			if (webDAVFile.getName().equals(file.getName()))//存在
			{
				return true;
			}
		}
		return false;
	}
	
	private ArrayList<String> deleteFiles(ArrayList<File> toDeleteList)
	{
		ArrayList<String> deleteItemList = new ArrayList<String>();
		for (File toDeleteFile : toDeleteList)//处理多余的本地文件或文件夹
		{
			if (toDeleteFile.isDirectory())
				FileUtils.deleteFolder(toDeleteFile);
			else
				toDeleteFile.delete();
			
			deleteItemList.add(toDeleteFile.getName());
			Log.d(tag, "刪除" + toDeleteFile.getName());
		}
		return deleteItemList;
	}
	
	/**
	 * 取指定文件夹大小
	 * @param f
	 * @return
	 */
	public long getDirSize(File f)
	{
		long size = 0;
		// Recurses into subfolders, adding the length File reports for each directory entry plus
		// the sizes of its contents. A null argument or a plain file gives 0.
		if (f != null)
			if (f.isDirectory())
			{
				File flist[] = f.listFiles();
				for (File file : flist)
					if (file.isFile())
						size = size + file.length();
					else
						size = size + file.length() + getDirSize(file);
			}
			
		return size;
	}
	
	public String getRootPath()
	{
		return localRootPath;
	}
	
	public String getLocalFullPath(String path)
	{
		return getRootPath() + path;
	}
	
	public String getTmpPath()
	{
		return localTmpPath;
	}
}
