package com.cyvato.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.exception.ErrorURLException;
import com.cyvato.android.service.exception.CyvaToFileNotFoundException;
import com.cyvato.android.service.exception.CyvaToIOException;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.view.list.CustomListAdapter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity{

	private static String debug_tag="debug_tag";
	private static String currentPath = "";
	
	private DomainController domain;
	private CustomListAdapter listAdapter = null;
	private ArrayList<HashMap<String, Object>> file_list = null;
	
	int current_task_num = 0;

	ArrayList<HashMap<String, Object>> backupList = new ArrayList<HashMap<String, Object>>();

	// for my favorite
	class DownloadFavoriteOLD extends AsyncTask<String, String, String>
	{
		ProgressDialog pd;
		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
		boolean interrupt = false;
		int amount = 0;
		int count = 0;
		@Override
		protected void onPreExecute()
		{
			// need backup to local variable
			file_list.addAll(DomainController.getTmpListItem_fa());
			
			resetMultiMode();
			
			amount = file_list.size();
		}

		@Override
		protected String doInBackground(String... arg)
		{
			String currentPath = arg[0];
			String selected_path = arg[1];
			String fileName;
			String download_path;
			String store_path;
			String store_folder;
			String temp_folder;
			String length_txt;
			String absFilePath = "";
			String davFilePath = "";
			
			long length = 0;
		
			int size = file_list.size();
			Log.v("debug_tag", "file_list size = " + size);
			
			for (int i = 0; i < file_list.size(); i++)
			{
				HashMap<String, Object> res = file_list.get(i);
				
				fileName = "" + res.get("itemText");

				// server path without the portal prefix
				download_path = "" + res.get("itemAbsPath");
				download_path = download_path.replace(CyvaToEnv.PORTAL_URI, "");
				
				String temp = download_path.replace(currentPath, "");
				store_path = selected_path + temp; // no header
				// store under the store path
				store_folder = store_path.replace(fileName, "");
				temp_folder = store_folder.replace("sdcard/CyvaTo", "sdcard/tmp/CyvaTo"); // cross folder

				length_txt = "" + res.get("itemSizeInNumber");
				length = Long.parseLong(length_txt);
				
				absFilePath = res.get("itemFilePath").toString();//開啟用的路徑 
				davFilePath = res.get("itemPath").toString();
				
				long serverFileModificationDate = (Long)res.get("itemPreciseTime");
				long serverFileModificationSize = (Long)res.get("itemPreciseSize");
				
				
				Log.d("debug_tag","absFilePath = "+absFilePath);
				
				ResourceList.asyncDownloadFavorite(absFilePath, davFilePath, serverFileModificationDate,serverFileModificationSize, store_folder);
				
				Boolean result = false;
		
				try
				{
					// create all related folder
					new File(temp_folder).mkdirs();
					new File(store_folder).mkdirs();

					// download
					
					WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					result = mani.login();
					if (result)
					{
						
						// download (with icon)
						String temp_path = temp_folder + fileName;
						String ext = FileUtils.getExtension(fileName).toLowerCase(); // lower
						// if image or video
						if (IconParser.file_Icon(ext) == R.drawable.image ||
								IconParser.file_Icon(ext) == R.drawable.video)
						{
							// tif not support
							if (!"tif".equals(ext))
							{
								// store thumb into temp folder first
								String thumb_download_path = download_path.replace(fileName, ".thumbs/" + fileName + ".jpg");
								String thumb_store_path = store_folder + ".thumbs/";
								
								new File(thumb_store_path).mkdirs();
								
								thumb_store_path = thumb_store_path + fileName + ".jpg";
								
								// download it then
								mani.download_no_msg(thumb_download_path, temp_folder, false, ResourceList.this, length);
								// download done, move to save folder
								
								File file = new File(temp_path + ".jpg");
								if (file.exists())
								{
									// move
									File dest = new File(thumb_store_path);
									
									FileUtils.move(file, dest);
								}
								else
								{
									Log.d("debug_tag", fileName + " 縮圖不存在");
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.w("debug_tag", "download failed, " + e.getMessage());
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			resetMultiMode();
		}

	}

	/**
	 * 取得縮圖ByWEBDAVhandler
	 */
	class DownloadThumbs extends AsyncTask<String, String, String>
	{
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();//檔案內容LIST
		
		@Override
		protected void onPreExecute()
		{
			
		}

		@Override
		protected String doInBackground(String... arg)
		{
			CM4allAPI.getInstance().ThumbRequest(SystemAPI.getInstance().getUserId(), arg[0]);

			// get thumbs
			String target = arg[0];
			
			// target
			if (target.lastIndexOf("/dav/webdav.php") == -1)
			{
				// not direct => indirect
				target = "/dav/webdav.php" + target;
			}
			
			// retrieve thumbs for all folder files
			list = domain.getList(target.replace("%20", " "));//讀取伺服器上列舉的資料
	
			
			String path = arg[0];
			boolean result;
			
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			result = mani.login();//登入
			
			if (result)
			{
				// result true
				if (list != null)
				{
					
					if (path.lastIndexOf("/dav/webdav.php/") == -1)
					{
						path = "/dav/webdav.php/" + path;
					}

					for (HashMap<String, Object> res : list)
					{
						String name = res.get("itemText").toString();
						String ext = FileUtils.getExtension(name);
						ext = ext.toLowerCase();
						// only images and videos have thumbnails
   			 			if (IconParser.file_Icon(ext) == R.drawable.image ||
   			 					IconParser.file_Icon(ext) == R.drawable.video)
   			 			{	 				
							// not tif
							if (!"tif".equals(ext))
							{
								String file_path = CyvaToEnv.CYVATO_URL + res.get("itemPath").toString().replace("/dav/webdav.php", "");
								
								// try create local folder here
								String temp = file_path.replace(name, "");
								temp = temp.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
								
								File file = new File(temp);
								
								if (!file.exists())
								{
									file.mkdirs();
								}
								
								// in thumbnail folder
								// 伺服器上的縮圖會跟原檔放在一起(於 ".thumb"資料夾下)
								String extra_ext = ".jpg";
								
								file_path = file_path + extra_ext;
								
								// compare mtime
								file = new File(file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH));
								
								Date local_time = new Date(file.lastModified());
								
								// remote
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
								
								String test = "" + res.get("itemTime");
								
								Date remote_time = new Date();
								
								try
								{
									remote_time = sdf.parse(test);
								}
								catch (ParseException e)
								{
									Log.w("debug_tag", "remote time parse failed.");
								}
								
								// compare
								// local after remote will return true
								// remote after local will return false
								
								//日期 本地 比 遠端 新 則不載入
								//日期 本地 比 遠端 舊 則載入
								if (!local_time.after(remote_time))
								{		
									try
									{
										Log.v("debug_tag", "下載 " + name);
										file_path = file_path.replace(name, ".thumbs/" + name); // with ext already
										mani.download_thumb(file_path, CyvaToEnv.THUMB_LOCATION_NO_SLASH + arg[0], false);
									}
									catch (CyvaToFileNotFoundException e)
									{
										Log.w("debug_tag", "download thumbs error1 : " + e.getMessage());
									} 
 			 					  	catch (SocketException e)
 			 					  	{
 			 					  		Log.w("debug_tag", "download thumbs error2 : " + e.getMessage());
 			 					  	}
									catch (ErrorURLException e) {
										Log.w("debug_tag", "download thumbs error3 : " + e.getMessage());
									}
									catch (CyvaToIOException e) {
										Log.w("debug_tag", "download thumbs error4 : " + e.getMessage());
									}
								}
							}
   			 			} // end if a thumb supported file
					}
						
					return null;
				}
				else
				{
					Log.w("debug_tag", "download thumbs, failed at login manipulate...");
					return null;
				}
			}
			else
			{
				Log.w("debug_tag", "download thumbs, failed at login manipulate...");
				return null;
			}
		} // end doInBackground
		
		@Override
		public void onPostExecute(String result)
		{
			
			try
			{
				Log.v("debug_tag", "refresh notify");
				
				listAdapter.notifyDataSetChanged();
			}
			catch (Exception e) // java.lang.NullPointerException
			{
				Log.w("debug_tag", "listview update failed, " + e.getMessage());
			}
		}
	} // end download thumbs for DownloadThumbs

	// avatars of group shared folders
	class DownloadThumbsForGroupShared extends AsyncTask<String, Integer, String>
	{
		int position;
		
		boolean hasChanged = false;
		
		
		@Override
		protected void onPreExecute()
		{
			
		}
		
		@Override
		protected String doInBackground(String... arg)
		{
			Log.i(debug_tag,"arg[1]=folder name: "+arg[1]);
			Log.i(debug_tag,"arg[0]=owner:"+arg[0]);
			Log.i(debug_tag," arg[2]=position: "+arg[2]);
			// get position
			position = Integer.parseInt(arg[2]);
			
			String ownerID = CM4allAPI.getInstance().getOwnerID(SystemAPI.getInstance().getUserId(),arg[1]);
			Log.i(debug_tag,"ownerID: "+ownerID);
			
			
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			
			try
			{
				// request the owner's avatar from the portal
				URL url = new URL(CyvaToEnv.PORTAL_URI+"/avatar/"+ownerID);
				Log.i(debug_tag,"url: "+CyvaToEnv.PORTAL_URI+"/avatar/"+ownerID);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				connection.setInstanceFollowRedirects(false);
				
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					String msg = connection.getResponseCode() + " " + connection.getResponseMessage();
					Log.w(debug_tag, msg);
					return "Server returned HTTP " + msg;
				}
				
				// NOTE : if anything wrong, like without filename, the exception will be caught.
				String depo = connection.getHeaderField("Content-Disposition");
				Log.i(debug_tag,arg[0]+" depo: "+depo);
				
				String filename = depo.split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
				filename = new File(filename.replace('\\', '/')).getName();
				Log.i(debug_tag,arg[0]+" filename: "+filename);
				if(!"".equals(filename))
				{
					// prefix the owner to the file name
					filename = arg[0]+filename;
				
					// get version then
					String tempFilName = filename.replace(arg[0], "").trim();
					int version = Integer.parseInt(tempFilName.replace(".jpg", ""));
					Log.d(debug_tag,arg[0]+" version = "+version);
					
					
					String target = CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + filename;
					Log.i(debug_tag,arg[0]+" target: "+target);
					// check local first, as below
					String fileName = "";
					
					// for currVersion
					int currVersion = 0;
					
					File f = new File(CyvaToEnv.THUMB_AVATAR + arg[0] +"/");
					boolean folderExist = f.mkdirs();
					
					File file = new File(target);
					Log.i(debug_tag,arg[0]+" folderExist: "+folderExist);
					
					// if not exists
					// auto download
					if (!file.exists())
					{
						int fileLength = connection.getContentLength();
						Log.d(debug_tag,"file length = " + fileLength);
						// download the file
						input = connection.getInputStream();
						output = new FileOutputStream(target);
						
						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1)
						{
							// allow canceling with back button
							if (isCancelled())
							{
								input.close();
								return null;
							}
							
							output.write(data, 0, count);
						}
						
						Log.d(debug_tag, "download ok");
						hasChanged = true;
					}
					else // exists
					{
						// check if newer
						File[] files = f.listFiles();
						int fileCount = 0;
						// the last listed file is taken as the current one
						for (File c: files)
						{
							fileName = c.getName();
	             
							Log.i(debug_tag,arg[0]+" f.getName: "+fileName);
							fileCount++;
						}
							
						if (fileCount > 0)
						{
							// Get the current filename
							if(!fileName.equals("") && !fileName.replace(arg[0], "").equals("") )
							{
								String tempFilName2 = fileName.replace(arg[0], "").trim();
								currVersion = Integer.parseInt(tempFilName2.replace(".jpg", ""));
							}
										
							if (currVersion < version)
							{
								int fileLength = connection.getContentLength();
								Log.d(debug_tag,"file length = " + fileLength);
								// download the file
								input = connection.getInputStream();
								output = new FileOutputStream(target);
								
								byte data[] = new byte[4096];
								int count1;
								while ((count1 = input.read(data)) != -1)
								{
									// allow canceling with back button
									if (isCancelled())
									{
										input.close();
										return null;
									}
									
									output.write(data, 0, count1);
								}
										
								// after download ok, then delete original
								if (currVersion != version)
								{
									// delete original
									
									try
									{
										File origin = new File(CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + fileName);
										
										if (origin.exists())
										{
											boolean result = origin.delete();
											Log.d(debug_tag,"remove old avatar : " + result);
										}
									}
									catch (Exception e)
									{
										Log.w(debug_tag,"remove old avatar after renew failed, " + e.getMessage());
									}
								}
										
								Log.d(debug_tag, "download ok");
								hasChanged = true;
							}
							else
							{
								Log.d(debug_tag, "nothing changed, using old avatar");
								// nothing, same version
							}
						}
						else
						{
							Log.d(debug_tag, "nothing changed, using old avatar");
						}
					}
				}
				else
				{
					Log.d(debug_tag,"no avatar record on server");
				}
				
				// mark the list item as having an avatar
				backupList.get(position).put("hasAvatar", true);
			}
			catch (Exception e)
			{
				Log.w(debug_tag, "get filename from url failed, " + e.getMessage());
			}
			finally
			{
				try
				{
					if (input != null)
						input.close();
					
					if (output != null)
						output.close();
				}
				catch (Exception e2)
				{
					Log.w(debug_tag, "close IO failed, " + e2.getMessage());
				}
				
				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result)
		{
			try
			{
				if (listAdapter == null)
				{
					// only if have
					if (backupList.size() > position)
					{
						if (backupList.get(position).containsKey("hasAvatar"))
						{
							backupList.get(position).remove("hasAvatar");
						}
					}
				}
				else if (hasChanged)
				{
					Log.v("debug_tag", "refresh notify");
					
					listAdapter.notifyDataSetChanged();
				}
			}
			catch (Exception e) // java.lang.NullPointerException
			{
				e.printStackTrace();
				Log.w("debug_tag", "listview update failed, " + e.getMessage());
				
				// only if have
				try
				{
					if (backupList.size() > position)
					{
						if (backupList.get(position).containsKey("hasAvatar"))
						{
							backupList.get(position).remove("hasAvatar");
						}
					}
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
			
			current_task_num--;
		}
	} // end DownloadThumbsForGroupShared

}
