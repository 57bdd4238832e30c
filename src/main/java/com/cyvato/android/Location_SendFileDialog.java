/*
 * Lets the user browse folders under /mnt/sdcard/ and copy or move the files queued in
 * DomainController into the folder being shown. Each folder listing is built on a worker thread
 * into the shared listItem. myThreadHandler then installs the adapter on the UI thread and sets
 * the activity title to the folder's path. That title is the current-folder state: the back key
 * reads it and sends use it as the destination. The send button copies each queued file on another
 * worker thread, renaming on name clashes, and myThreadHandler1 then refreshes the Favorites list,
 * shows a toast and finishes the activity.
 */
package com.cyvato.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvato.android.command.transfer.TransferController;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.event.DomainErrorEventListener;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.SettingsInfo;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.util.UnitUtils;
import com.cyvato.android.view.list.CustomListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Location_SendFileDialog extends  AbstractListActivity implements DomainErrorEventListener{
    
	
	/**
	 * Files queued for transfer, taken from DomainController when sending starts; each map
	 * supplies ItemLocalPath as the source path and itemText as the file name.
	 */
	private static ArrayList<HashMap<String, Object>> fa_Files_mdata ; 
	@SuppressWarnings("unused")
	private  SettingsInfo settings;
    /**
     * Browsing starts at rootPath + sdcardPath; the back key closes the screen once the title's
     * parent prefix equals rootPath.
     */
    private static String rootPath     = "/mnt/";
    private static String sdcardPath     = "sdcard/";  

    private CustomListAdapter listAdapter = null;
    private CyvaToHandler handler = null;
    private DataBaseHelper myDBHelper = null;
    private DomainController domain = null;
    private TransferController transfer = null;

    private ListView resourceListView = null;
    private TextView emptyText = null;
	private Button cancelBtn = null;
	private Button sendFileBtn = null;
    /**
     * Static and shared by the listing load and the send run, so the handlers dismiss whichever
     * dialog was shown last.
     */
    private static ProgressDialog progressDialog = null;
    private Dialog loadingProgressDialog = null;
    private Uri fileURI = null;
	
	private String SD_Process = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry an "SD_CM" extra; it is compared with the files_move and
		// files_copy strings to pick the completion toast and to decide whether sources are
		// deleted after copying.
		SD_Process = getIntent().getExtras().getString("SD_CM");
		initializeUI();
	    getHistoryDir(rootPath + sdcardPath);
		setResourceListClickListener();
	}
	

	private void initializeUI(){
		 setContentView(R.layout.location_sendfile);
	     resourceListView = (ListView)findViewById(R.id.ResourceListView);
	     emptyText = (TextView)findViewById(R.id.SendFile_EmptyTextView);
	     cancelBtn = (Button)findViewById(R.id.SendFile_Cancel_Button);
	     sendFileBtn = (Button)findViewById(R.id.Send_This_Folder_Button);
	}
	
	@Override
	public void setResourceListClickListener() {
		resourceListView.setOnItemClickListener(resourcelistItemClickListener);
		cancelBtn.setOnClickListener(cancelBtnClickListener);
		sendFileBtn.setOnClickListener(sendFileBtnClickListener);
	}
	

	/**
	 * Listing of the folder being shown; each getHistoryDir run replaces it from a worker thread,
	 * and it feeds the adapter, the title and the clash check during sending.
	 */
	ArrayList<HashMap<String, Object>> listItem = null ;

	private AdapterView.OnItemClickListener resourcelistItemClickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HashMap<String, Object> selectedRes = (HashMap<String, Object>) ((Adapter) parent
					.getAdapter()).getItem(position);
			// itemType is true only for directories, so tapping a file does nothing and tapping a
			// folder loads its listing.
			if ((Boolean) selectedRes.get("itemType")) {
				String folderUri = selectedRes.get("itemAbsPath")
						.toString();
				openFolder(folderUri);
			}	
		}
	};		

	private View.OnClickListener cancelBtnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// refreshFavorites also finishes the activity; the queued files are then cleared so
			// nothing carries over to the next transfer.
			onPause();
			refreshFavorites();
			DomainController.resetTmpListItem_fa();
		}
	};
	
	private View.OnClickListener sendFileBtnClickListener = new View.OnClickListener() {
		

		
		public void onClick(View v) {
			// Indeterminate and not cancelable, so the user waits until myThreadHandler1 dismisses
			// it.
			progressDialog = ProgressDialog.show(Location_SendFileDialog.this, getString(R.string.msg_progress_loading), getString(R.string.msg_progress_login), true, false);
			new Thread(new Runnable(){

				public void run() {
					 onPause();
					 
					// Files are handled one at a time in queue order; i advances even when a copy
					// fails.
					fa_Files_mdata = DomainController.getTmpListItem_fa();
				    int i = 0 ;
					while(i < fa_Files_mdata.size()){
						
					
							
					String handledfp = fa_Files_mdata.get(i).get("ItemLocalPath").toString();
					String handledfn = fa_Files_mdata.get(i).get("itemText").toString();
					String target_path = getListTitle() + "/" + handledfn;
					int isAllSame_item ;
					int excepNum = 1;
					// prefix "(n)" to the name until no file of that name is in the current folder
					do{
						// The prefix always goes on the original name, so "a.txt" becomes
						// "(1)a.txt", then "(2)a.txt", never "(1)(1)a.txt". Names are checked
						// against listItem, the listing loaded when the folder was opened, and
						// against the files now in the folder.
						String checkedName = PathUtils.filename(handledfn);
						isAllSame_item = isExistInCurrentList(checkedName)
								+ (new File(getListTitle() + "/" + handledfn).exists() ? 1 : 0);
						// A clash count of 0 ends the loop; any positive sum, whether from the
						// listing or from disk, retries with the next counter.
						if(isAllSame_item > 0 ){
							handledfn = "(" + excepNum + ")" + fa_Files_mdata.get(i).get("itemText").toString();
						excepNum++;
						}
					}while(isAllSame_item > 0);
						// A failed copy is only printed and the loop moves to the next file;
						// because SDcopy throws before its delete step, a failed move leaves the
						// source in place.
						try {
							String destFileName = getListTitle()+"/"+handledfn;
							SDcopy(handledfp, destFileName);
						} catch (Exception e) {
							e.printStackTrace();
						}
						i++;
					}
						// Posted once, after every queued file has been tried, so the UI work runs
						// on the thread that created the handler.
						myThreadHandler1.sendEmptyMessage(0);
						
					
					}	
			}).start();
		}
		// Counts listing entries whose itemFileText equals filename; folders store an empty
		// itemFileText, so a folder never counts as a clash here.
		private int isExistInCurrentList(String filename){
			int isExist_item = 0;
			for(int i = 0 ; i < listItem.size(); i++){
				if(listItem.get(i).get("itemFileText").equals(filename)){
					isExist_item++;
				}
			}
			return isExist_item;
		}
		
		// Created along with the activity's listener on the UI thread, so handleMessage can touch
		// views and dialogs.
		private Handler myThreadHandler1= new Handler(){
	    	 @Override
	    	 public void handleMessage(Message msg){
	    		 // refreshFavorites calls finish(), then the dialog is dismissed and the toast
	    		 // shown; the queue is cleared last.
	    		 refreshFavorites();
	    		 progressDialog.dismiss();
	    		 if(SD_Process.equals(getString(R.string.files_move))){
	    			 AppUtils.showToastLong(Location_SendFileDialog.this, R.string.move_complete);
	    		 }
	    		 if(SD_Process.equals(getString(R.string.files_copy))){
	    			 AppUtils.showToastLong(Location_SendFileDialog.this, R.string.copy_complete);
	    		 }
	    		 DomainController.resetTmpListItem_fa();
	    	 }
	     };
	};	
	/**
	 * Streams the source to destFileName in 4096-byte chunks; the nested finally blocks close the
	 * output, then the input, even when a read or write throws.
	 */
	private void SDcopy(String handledfp, String destFileName) throws Exception
	{
		byte[]buffer=new byte[4096];
		int size;
		FileInputStream fis=new FileInputStream(handledfp);
		try {
		FileOutputStream fos=new FileOutputStream(destFileName);
		try {
		while((size=fis.read(buffer,0,buffer.length))!=-1)
		{
		    fos.write(buffer,0,size);
		}
		} finally {
			fos.close();
		}
		} finally {
			fis.close();
		}
		
		// In move mode the source is deleted, and Favorites.Del_SDfile() called, only after the
		// copy completed without an exception.
		if(SD_Process.equals(getString(R.string.files_move))){
			File del_file = new File(handledfp);
			del_file.delete();	
			Favorites.Del_SDfile();
		}
	}
	
	/**
	 * Reloads the favorites list, sorts it and pushes it into the static adapter held by
	 * Favorites, then closes this activity.
	 */
	private void refreshFavorites(){
		ArrayList<HashMap<String,Object>> list = Favorites.getMyFavorites();
		Favorites.sortByName(list);
		Favorites.favoriteItemListAdapter.reset(list);  
		Favorites.favoriteItemListAdapter.notifyDataSetChanged();		
		finish();
	}
	

	  
	
	/**
	 * The sort type is set on FileInfoListComparator from the site's LIST_SORT before sorting, so
	 * the order follows that setting; the list is sorted in place.
	 */
	public static void sortByName(ArrayList<HashMap<String,Object>> list){
		Comparator<HashMap<String,Object>> comp = new FileInfoListComparator.SortByName();
		FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
		Collections.sort(list,comp);
	}	
	
    /**
     * Returns as soon as the worker thread starts, so the returned reference is whatever listItem
     * held at that moment; the new listing reaches the UI through myThreadHandler.
     */
    private ArrayList<HashMap<String, Object>> getHistoryDir(final String root) {
    	progressDialog = ProgressDialog.show(this, getString(R.string.msg_progress_loading), getString(R.string.msg_progress_login), true, false);
			new Thread(new Runnable(){

				public void run() {
					// A fresh list is assigned rather than cleared, so the adapter keeps the old
					// data until myThreadHandler installs a new one.
					listItem = new ArrayList<HashMap<String, Object>>();
					File dir = new File(root);
					File[] files = dir.listFiles();
					// listFiles() yields null when root isn't a readable directory; that case is
					// treated as an empty folder.
					if (files == null) {
						files = new File[0];
					}
					for (File file : files) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						// Skipped entries: the app's content folder, hidden names starting with
						// ".", and the "com.vbox.android" and "iDC" entries.
						if (!(file.getName().equals(CyvaToEnv.CONTENT_FOLDER_NAME))) {
							if (!(file.getName().substring(0, 1).equals("."))) {
								if (!(file.getName().equals("com.vbox.android"))) {
									if (!(file.getName().equals("iDC"))) {
										// Directories get the folder icon and empty size and file
										// columns. Files get a readable size and an icon chosen by
										// their lowercased extension. itemPath is the parent
										// directory, which later becomes the title.
										if (file.isDirectory()) {
											map.put("itemDirText", file.getName());
											map.put("itemFileText", "");
											map.put("itemSize", "");
											map.put("itemTime",
													UnitUtils.convertTime(file.lastModified()));
											map.put("itemDirImage",
													String.valueOf(R.drawable.folder_blue));
											map.put("itemFileImage", "");
											map.put("itemSyncStateIcon", "");
											map.put("itemType", true); 
											map.put("itemAbsPath", file.getPath());
											map.put("itemPath", file.getParent());
											map.put("itemText", file.getName());																				
																																								
										} else {
											
											map.put("itemDirText", "");
											map.put("itemFileText", file.getName());
											map.put("itemSize",
												UnitUtils.convertUnit(file.length()));
											map.put("itemTime",
												UnitUtils.convertTime(file.lastModified()));
											map.put("itemDirImage", "");
											map.put("itemFileImage",
													String.valueOf(IconParser.file_Icon(FileUtils.getExtension(file.getName()).toLowerCase())));
											map.put("itemSyncStateIcon", "");
											map.put("itemType", false);
											map.put("itemAbsPath", file.getPath());
											map.put("itemPath", file.getParent());
											map.put("itemText", file.getName());
												
									
										}
										listItem.add(map);
									}
									}
								}
							}
						}
					    // Sorted before posting, and sorted again in setResourceListAdapter.
					    sortByName(listItem);
						myThreadHandler.sendEmptyMessage(0);				  		
					    
					


				}
				
				
			}).start();
			
			return listItem;
			
    }
    
	private Handler myThreadHandler= new Handler(){
    	 @Override
    	 public void handleMessage(Message msg){				    		 
    		  // Only a non-empty listing installs the adapter and title; openFolder titles and
    		  // labels empty folders, so otherwise the old title stays.
    		  if(listItem.size() != 0){
    			  emptyText.setText("");
    			  setResourceListAdapter();
    			  refreshListTitle();
    		  }
    		progressDialog.dismiss();
			
    	 }
     };    
        
	@Override
	public void setResourceListAdapter() {	
		sortByName(listItem);
		// Binds the seven columns named by ITEMS_FOR_SEND_FILE, in order, to the seven views of
		// each row.
		listAdapter = new CustomListAdapter(this,listItem,
				 R.layout.location_send_file_listitem,
				 Item.FileList.ITEMS_FOR_SEND_FILE, new int[] {
					R.id.DirTextView, R.id.FileTextView, R.id.FileSizeTextView,
					R.id.LastModifiedTimeTextView, R.id.Dir_ResImageView,
					R.id.File_ResImageView, R.id.SyncStateImageView });

		
		resourceListView.setAdapter(listAdapter);		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The parent prefix is the title up to and including its last "/". With title
			// "/mnt/sdcard" the prefix is "/mnt/", which equals rootPath, so the screen closes.
			// With "/mnt/sdcard/DCIM" it is "/mnt/sdcard/", which is loaded instead.
			if (getTitle()
					.toString()
					.substring(0, getTitle().toString().lastIndexOf("/") + 1)
					.equals(rootPath)) {				
				onPause();
				refreshFavorites();
				DomainController.resetTmpListItem_fa();
				return super.onKeyDown(keyCode, event);
			} else {
				// Clears the empty-folder message so it doesn't linger over the parent listing.
				if (emptyText.getText().length() != 0) {
					emptyText.setText("");
				}
				getHistoryDir(getTitle().toString().substring(0,
						getTitle().toString().lastIndexOf("/") + 1));
				// Consumes the key so the activity stays open while moving up a level.
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}
	
/**
 * Clears the current list before loading folderURI. If the list is still empty when checked, the
 * title is set from folderURI directly, because myThreadHandler only titles non-empty listings.
 */
private void openFolder(String folderURI) {
		
		listItem.clear();
		getHistoryDir(folderURI);
		if (listItem.size() == 0) {
			listAdapter.notifyDataSetChanged();
			setTitle(folderURI);
			emptyText.setText(R.string.empty_folder);
		}
	}


@Override
public void refreshListView(ResourceList.RefreshState state) {
	
}


@Override
public void refreshDataSetChanged() {
	
}


@Override
public void refreshListTitle() {
    if (listItem != null) {
        // Every entry shares the listed folder as itemPath, so entry 0 gives the title; for
        // example /mnt/sdcard/DCIM/a.jpg yields "/mnt/sdcard/DCIM". Callers must ensure listItem
        // is non-empty, and myThreadHandler calls this only then.
        setTitle(listItem.get(0).get("itemPath").toString());
    } else {
        setTitle(rootPath);
    }	
}


/**
 * The title holds the current folder path, so it doubles as the destination folder for sends.
 */
public String getListTitle() {
    return getTitle().toString();
}


@Override
public void showLoadingDialog() {
	
}


@Override
public void createFirstLoadingListThread() {
	
}


@Override
public Dialog getLoadingProgressDialog() {
    return loadingProgressDialog;
}


@Override
public DomainController getDomain() {
    return domain;
}

@Override
public CyvaToHandler getHandler() {
    return handler;
}


@Override
public void addToMyFavorite() {
	
}


@Override
public void afterAsyncUploadDone(String fileURI, String fileName, int size, long modifyTime) {
	
}


@Override
public void afterAsyncDownloadDone(String fileURI, String fileName) {
	
}


@Override
public void dismissLoadingProgressDialog() {
    loadingProgressDialog.dismiss();
}


}
