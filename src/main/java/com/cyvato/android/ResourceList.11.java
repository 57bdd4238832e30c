package com.cyvato.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;
import com.cyvato.android.browser.FileBrowserEX;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.image.LazyPhotoAndVideoGrid;
import com.cyvato.android.image.LazyPhotoGrid;
import com.cyvato.android.image.LazyVideoGrid;
import com.cyvato.android.service.SettingsInfo;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.text.TextEditor;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.util.UnitUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity {
	
	private static String debug_tag = "debug_tag";
	private static String currentPath = "";
	private DomainController domain;
	private String tmpFilePath = "";
	
	/**
	 * Baseline for the 993 result, which compares against it to detect a local edit.
	 */
	private long tempModificationDate=0;
	private long serverFileSize=0;
	
	private String openUploadFilePath="";
	private SettingsInfo settings;
	/**
	 * These request codes differ from the literal codes 991 to 999 that onActivityResult also
	 * checks.
	 */
	private int Favorite_targetID = 3345678;
	private int Upload_targetID = 5566;
	private boolean file_browser = true;
	
	/**
	 * Ids 2 and 4 are creation menus and 3 is the upload menu; any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2:
				
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle(R.string.alert_dialog_new_title);
				builder2.setItems(R.array.createitems_ex, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	
				    	if(!detectNetworkFailed()) {
				    		
				    		String[] selectItems = getResources().getStringArray(R.array.createitems_ex);	    		
				    		// Items are matched by their text, not their index; a text that
				    		// matches no resource string does nothing.
				    		if (selectItems[which].equals(getResources().getString(R.string.new_folder_item))){       	
				    			openCreateFolderDialog();//新增資料夾
				    		} else if (selectItems[which].equals(getResources().getString(R.string.new_audio_item))){
				    			Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
				    			startActivityForResult(intent, 998);
				    		} else if (selectItems[which].equals(getResources().getString(R.string.new_video_item))){
				    			
				    			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				    			startActivityForResult(intent, 996);
				    			
				    		} else if(selectItems[which].equals(getResources().getString(R.string.new_picture_item))) {
				    			Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
								String thisTime = UnitUtils.getTimeNow();
								// The photo is named after the current time in the external
								// storage root and kept in tmpFilePath, so the 997 result can
								// upload it.
								String tmpIFileStr = Environment.getExternalStorageDirectory()+"/"+thisTime+".jpg";
								tmpFilePath =  tmpIFileStr;
								Uri outputFileUri = FileUtils.getUri(tmpIFileStr) ;
								intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
								startActivityForResult(intent, 997);
				    		} else if(selectItems[which].equals(getResources().getString(R.string.new_text_item))) {
				    			
				    			String folder_path = DomainController.getCurrentURI();
				    			Bundle bundle = new Bundle() ;  
				    			bundle.putString("folder_path", folder_path) ;
				    			
				    			Intent calIntent = new Intent(ResourceList.this, TextEditor.class);
				    			calIntent.putExtras(bundle);
				    			startActivityForResult(calIntent, 991);		

				    		}
				    		
				    	}
				    }
				});
				dialog = builder2.create();
				break;
			case 3:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_dialog_upload_title);
				builder.setItems(R.array.uploaditems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				    	
						if(!detectNetworkFailed()) {
							
					    	String[] selectItems = getResources().getStringArray(R.array.uploaditems);
							
					    	// ACTION_GET_CONTENT applies to the type-based pickers; setClass turns
					    	// the same intent into an explicit launch of a grid activity.
					    	Intent intent = new Intent();
					    	intent.setAction(Intent.ACTION_GET_CONTENT);
					    	
						    if (selectItems[which].equals(getResources().getString(R.string.upload_audio_item))){
						    	intent.setType("audio/*"); 
						    	startActivityForResult(intent,998);
						    } else if (selectItems[which].equals(getResources().getString(R.string.upload_anyfile_item))){
						    	// When file_browser is set, the in-app browser rooted at "/mnt/"
						    	// is used instead, and only with mounted external storage; its
						    	// result returns as Upload_targetID.
						    	if(!file_browser) {
				    		    	try{
				    			    	intent.setType("file/*");
				    			    	startActivityForResult(intent,999); 
				    		    	} catch (ActivityNotFoundException e) {
				    		    		AppUtils.showToastLong(ResourceList.this, R.string.install_file_manager);
				    				}
				    	    	} else {
				    	    		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				    	    			Intent intent2 = new Intent();
				    	    			intent2.setClass(ResourceList.this,	FileBrowserEX.class);
				    	    			intent2.putExtra("origin_path", DomainController.getCurrentURI());
				    	    			intent2.putExtra("root", "/mnt/");
				    	    			intent2.putExtra("sd_path", "sdcard/");
				    	   			    startActivityForResult(intent2,Upload_targetID);	
				    	    		} else {
				    	    			Toast.makeText(ResourceList.this, "偵測不到外部儲存裝置", Toast.LENGTH_SHORT).show();
				    	    		}
				    	    	}
						    		    	    	
						    	
						    } else if (selectItems[which].equals(getResources().getString(R.string.upload_video_item))){
						    	intent.setClass(ResourceList.this,LazyVideoGrid.class);
								startActivity(intent);
						    } else if (selectItems[which].equals(getResources().getString(R.string.upload_picture_and_video_item))){
				    			intent.setClass(ResourceList.this,LazyPhotoAndVideoGrid.class);
								startActivity(intent);
				    		}else{
						      intent.setClass(ResourceList.this,LazyPhotoGrid.class);
							  startActivity(intent);
						    }   
						
						}
				    }
			    });
				dialog = builder.create();	
				break;
				
			case 4:
				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
				builder3.setTitle(R.string.alert_dialog_new_title);
				builder3.setItems(R.array.createitems_exx, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	
				    	if(!detectNetworkFailed()) {
							
				    		String[] selectItems = getResources().getStringArray(R.array.createitems_exx);	    		
				    		if (selectItems[which].equals(getResources().getString(R.string.new_folder_item))){       	
				    			openCreateFolderDialog();//新增資料夾
				    		} else if(selectItems[which].equals(getResources().getString(R.string.new_text_item))){
				    			String folder_path = DomainController.getCurrentURI();
				    			Bundle bundle = new Bundle() ;  
				    			bundle.putString("folder_path", folder_path) ;
				    			
				    			Intent calIntent = new Intent(ResourceList.this, TextEditor.class);
				    			calIntent.putExtras(bundle);
				    			startActivityForResult(calIntent, 991);		
				    		} else if(selectItems[which].equals(getResources().getString(R.string.menu_upload))) {
				    			if(!detectNetworkFailed()) {
				    				String dir_path = DomainController.getCurrentURI();
				    				// GroupShared folders have the "/dav/webdav.php" prefix
				    				// removed and go through CheckAndUpload:
				    				// "/dav/webdav.php/GroupShared/a" becomes "/GroupShared/a".
				    				// All other folders show the upload dialog directly.
				    				if(dir_path.contains("/dav/webdav.php/GroupShared")) {
				    					dir_path = dir_path.replace("/dav/webdav.php", "");
				    					Log.v(debug_tag, "dir_path = "+dir_path);
				    					CheckAndUpload task = new CheckAndUpload();
				    					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir_path, "3");
				    				} else {
				    					showDialog(3);
				    				}
				    			}
				    		}
				    		
				    	}
				    }
				});
				dialog = builder3.create();
				break;
		}	
		return dialog;
	}
	
	
	/**
	 * Logs in with the stored credentials and does nothing if login fails; listing errors are only
	 * logged, and an empty folder skips AddToFavorite.
	 */
	private void scanFolder(HashMap<String, Object> selectedRes, String currentPath, String selected_path) {
		
		WebDavManipulate mani = new WebDavManipulate(
				CyvaToEnv.CYVATO_URL,
				CyvaToSiteInfo.USERNAME, 
				CyvaToSiteInfo.PASSWORD);
		
		Boolean login_status = mani.login();
		
		if (login_status) {
			
			ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
			
			// Concatenating with "" turns a missing entry into the text "null" rather than
			// throwing.
			String folderPath = selectedRes.get("itemAbsPath")+"";
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");
			Log.d(debug_tag, "folderPath = "+folderPath);
			
			try {
				temp_list = mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
				
				if(temp_list.size()>0) {
					AddToFavorite(temp_list, currentPath, selected_path);
				}
			} catch (Exception e) {
				Log.w(debug_tag, "無法取得資料夾檔案清單, " + e.getMessage());
			}	
		}
	}
	
	
	/**
	 * Works out each entry's local target from its path relative to currentPath under
	 * selected_path, and only logs the result.
	 */
	private void AddToFavorite(ArrayList<HashMap<String, Object>> favo_list, String currentPath, String selected_path) {
		for (HashMap<String,Object> res: favo_list) {
			String fileName = res.get("itemText")+"";
			
			String download_path = res.get("itemAbsPath")+"";
			
			String temp = download_path.replace(CyvaToEnv.PORTAL_URI, "").replace(currentPath, "");
			String store_path = selected_path+temp;
			// replace removes every occurrence of the file name, including any that also appear in
			// a folder name.
			String store_folder = store_path.replace(fileName, "");
			
			Log.v(debug_tag, "---");
			Log.v(debug_tag, "store_path = "+store_path);
			Log.v(debug_tag, "store_folder = "+store_folder);
			Log.v(debug_tag, "---");
		}
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(debug_tag, "Result, 選單 intent 結果處理區塊");
		if(requestCode == Favorite_targetID) {
			// Any exception while reading the reply, including one with no extras, is only logged.
			try {
				int type = data.getExtras().getInt("type");
			
				// Only type 999 confirms the favorite download; any other type is handled as a
				// cancel and leaves multi-select mode.
				if(type == 999) {
					String path = data.getExtras().getString("selected_path");
					Log.d("debug_tag", "selected path= "+ path);
					 
					ArrayList<HashMap<String, Object>> tmp_list = new ArrayList<HashMap<String, Object>>();
					tmp_list.addAll(DomainController.getTmpListItem_fa());
					
					String currentPath = DomainController.getCurrentURI();
					
					// The download tasks need the full WebDAV path: "/Documents" becomes
					// "/dav/webdav.php/Documents".
					if(currentPath.lastIndexOf("/dav/webdav.php")==-1) {
						currentPath = "/dav/webdav.php"+currentPath;
					}
					
					DomainController.getLocalRootPath();
					
					Log.v("debug_tag", "currentPath = "+currentPath);
					
					// With the transmission alert on and a mobile connection, the size is checked
					// first instead of downloading at once.
					if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE &&  connectionIs3G()) {
						Log.w(debug_tag, "3g mode");
						SizeCalc task = new SizeCalc();
				        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPath, path);
					} else {
						Log.w(debug_tag, "wifi mode");
						DownloadFavoriteEX task = new DownloadFavoriteEX();
				        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPath, path);
					}
					
					
				} else {
					Toast.makeText(this, getResources().getString(R.string.favorite_cancel_operation), Toast.LENGTH_SHORT).show();
					resetMultiMode();
					
				}
			
			} catch (Exception e) {
				Log.w("debug_tag", "取得回應字串失敗, " + e.getMessage());
			}
		} else if(requestCode == Upload_targetID) {
			
			try {
	
				int type = data.getExtras().getInt("type");
				if(type==998) {
			
					String path  = data.getExtras().getString("store_path");
					ReadAndUpload task = new ReadAndUpload();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
					
				} else {
					Toast.makeText(this, getResources().getString(R.string.file_browser_cancel_upload), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.w(debug_tag, "訊息拆解失敗, "+ e.getMessage());
			}
			// Multi-select mode is left after every upload-browser result, whether it was
			// confirmed, cancelled or failed.
			resetMultiMode();
			
		}
		else if(requestCode == 993) {
			// Runs for any result code; the file is uploaded again only if it still exists and
			// differs from the modification date and size recorded when it was opened.
			boolean modified = domain.checkLocalModified(openUploadFilePath, tempModificationDate, serverFileSize);
			File file = new File(openUploadFilePath);
			if(modified&&file.exists()) {
				asyncUploadFile(openUploadFilePath, false);				 
			}
			
		}
    	else if (resultCode == 0 && data == null)
    	{	
	    	// 放棄選擇
    	}
    	else if (requestCode == 997 && resultCode == RESULT_OK)
		{
			//拍照
			if(!detectNetworkFailed()) {
				asyncUploadFile(tmpFilePath);
			}

		}
    	else if (requestCode == 997 && resultCode == 0)
		{
			//放棄拍照
		}
    	else if (requestCode == 995 && resultCode == RESULT_OK)
    	{   
    		if(!detectNetworkFailed()) {
    			tmpFilePath = data.getStringExtra(CyvaToEnv.TEXT_FILE_PATH);
				asyncUploadFile(tmpFilePath);
    		}
    	}
    	else if (requestCode == 995 && resultCode == 0)
    	{   
    		//放棄編輯文字
    	}
    	else if (requestCode == 991 && resultCode == RESULT_OK)
    	{   

    		if(!detectNetworkFailed()) {
    			
    			Log.d(debug_tag, "上傳文字檔位置 "+tmpFilePath);
    			tmpFilePath = data.getStringExtra(CyvaToEnv.TEXT_FILE_PATH);
    			asyncUploadFileWithoutCheck(tmpFilePath);
    		}
    	}
    	else if (requestCode == 991 && resultCode == 0)
    	{   
    		Log.d(debug_tag, "放棄文字檔");
    		//放棄編輯文字
    	}
    	else if (requestCode == 992)
    	{	    		
    		// sort,ani info return
    		SiteEnum.ListSortType sort = SiteEnum.toSortType(data.getIntExtra("Sort", 0));
    		boolean aniState = data.getBooleanExtra("Animation", false);
    		CyvaToSiteInfo.ANIMATION_STATE = aniState;
    		CyvaToSiteInfo.LIST_SORT = sort.toInt();
    		settings.updateSortType(sort);
    		settings.updateAnimationState(aniState);
    		// The listing is reloaded so it picks up the new sort order.
    		domain.doUpperDir();
    		refreshListTitle();
	    	refreshDataSetChanged();		    	
    	}
    	else if (requestCode == 996 && resultCode == 0)
		{
			//放棄拍照
		} else {
    		
    		// Reached by every request code not handled above, including 996, 998 and 999 with any
    		// result code.
    		Uri uri = data.getData();
    		  			
    		String fp = AppUtils.extractFileFromContent(this,uri);
  			   
			// A content path of "file" is rerouted to the 999 branch, so the URI is resolved to a
			// path there instead of uploading "file" itself.
			if( fp.equals("file")) 
				  {requestCode = 999;}
			
		    	// Only RESULT_OK uploads anything; other result codes end here without action.
		    	if (resultCode == RESULT_OK)
		    	{
			    	switch(requestCode)
			    	{
				    	// 選擇檔案
				    	case 999:
				    		
				    		String file_location = uri.toString();
				    		Log.w(debug_tag,"intent uri= "+file_location);
				    		
				    		// A URI without "/sdcard/" is taken as a media URI and resolved
				    		// through its DATA column; a null cursor leaves the path empty.
				    		int index = file_location.indexOf("/sdcard/");
				    		
				    		if(index==-1) {
				    			String[] proj = { MediaStore.Images.Media.DATA };
							    Cursor cursor = managedQuery(Uri.parse(file_location), proj, null, null, null);
							    if(cursor == null) {
							    	file_location = "";
							    } else {
							    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
								    cursor.moveToFirst();
								    file_location = cursor.getString(column_index); 
							    }
				    		} else {
				    			index = file_location.indexOf("content://");
				    			
				    			if(index!=-1) {
				    				int sub_index = file_location.indexOf("sdcard")-1;
				    				file_location = file_location.substring(sub_index);
				    			} else {
				    				file_location = PathUtils.paserPathFromFileManager(this.getParent(),file_location);
				    			}
				    		}
						    Log.w(debug_tag,"after convertion, uri= "+file_location);
				    		
				    		if(!detectNetworkFailed()) {
				    			asyncUploadFile(file_location);
				    		}
					    		
					    	
				    		break;
				    		
				    		default:
				    			if(!detectNetworkFailed()) {
				    				asyncUploadFile(fp);
				    			}
				    		
				    		break;
			    	}	
		    	}
	    	
    	}
	}
	
	/**
	 * Sort, animation, account and storage sizes are passed so the settings screen opens with the
	 * current values; its result is request 992.
	 */
	private void showSettingsActivity() {

		ViewManager.unRegister(this);
		
		Intent intent = new Intent(ResourceList.this, SettingsView.class);
		intent.putExtra("Sort", CyvaToSiteInfo.LIST_SORT);
		intent.putExtra("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		intent.putExtra("Username", CyvaToSiteInfo.USERNAME);
		intent.putExtra("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
		intent.putExtra("Size", PathUtils.getAllocatedSize());
		intent.putExtra("Abox_Size", PathUtils.getAllSize());
		intent.putExtra("Cache_Size", PathUtils.getCacheSize());
		
		startActivityForResult(intent, 992);
		
		finish();
		
	}
	
	/**
	 * Returns true, after showing a toast, when there is no connection; callers go on only when it
	 * returns false.
	 */
	public boolean detectNetworkFailed() {
		
		boolean flag = false;
		
		if (!DomainController.isConnect()) {
			AppUtils.showToastLong(ResourceList.this, R.string.msg_network_failed);
			flag = true;
		} 
		
		return flag;
	}
	
}
