package com.cyvato.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.MyFavoriteList;
import com.cyvato.android.service.PlayerService;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.util.UnitUtils;
import com.cyvato.android.view.list.CustomListAdapter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity{
	public static int IN_NORMAL = -1;
	public ImageButton filesdownloadBtn = null;
	////////////////////////////////////////////////
	public static String playlist_path = "" ;
	public static String playlist_name = "" ;	
	public int currentMode = IN_NORMAL;
	
	////////////////////////////////////////////////	
	private static String debug_tag = "debug_tag";
	/* Path */
	private static String currentPath = "";
	
	
	/* Files */
	private ArrayList<HashMap<String,Object>> download_list = new ArrayList<HashMap<String,Object>>();
	ListView Filelist = null;
	public CustomListAdapter Filelist_adapter = null;	
	private ArrayList<HashMap<String, Object>> file_list = null;	
	private ArrayList<HashMap<String,Object>> song_list = new ArrayList<HashMap<String,Object>>();
	
	private DomainController domain;
	
	
	
	private ArrayList<HashMap<String,Object>> song_download_list = new ArrayList<HashMap<String,Object>>();
	
	// Settings
	private boolean file_browser = true;
	private boolean video_player = true ;
	private HashMap<String, Object> tempSelectedResForAddToMyFavorite;
	
	public enum OPERATIONAFTERDOWNLOADFILE{
		OPEN,SHARE,MYFAVORITE
	}
	
	private void openTransmissionAlert(HashMap<String,Object> selectedRes){

		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.transmission_alert_label)
        .setMessage(R.string.transmission_alert_txt)
        .setPositiveButton(R.string.transmission_alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	monopolizeDownload(selectedRes,OPERATIONAFTERDOWNLOADFILE.OPEN);
            	// Multi-select mode is reset whichever button is pressed.
            	resetMultiMode();
               }
           })
        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	resetMultiMode();
            }
        
           }).show();
		
		
		
	}


	private void openTransmissionAlert(final String remote_path ,final String folder_path,final String fileName){

		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.transmission_alert_label)
        .setMessage(R.string.transmission_alert_txt)
        .setPositiveButton(R.string.transmission_alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	DownloadAndOpen task = new DownloadAndOpen();
        		
        		// THREAD_POOL_EXECUTOR lets the download run in parallel instead of queuing behind
        		// other tasks on the serial default executor.
        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remote_path , folder_path , fileName );
            	resetMultiMode();
               }
           })
        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	resetMultiMode();
            }
        
           }).show();		

	}
	
	private void setFilelistAdapter(){
        Filelist_adapter = new CustomListAdapter(this,
        		file_list, R.layout.filepicker_item
        		//					 \\*Note*\\ 修改這裡 讓 CheckBox 的 id 對應到 mp3_checkbox
        		, Item.PlaylistItem.ITEMSS,new int[] {R.id.fileImageView , R.id.song_title , R.id.song_length ,R.id.mp3_checkbox });
        // Set adapter to view
        Filelist.setAdapter(Filelist_adapter);
        // The listener is attached again every time the adapter is replaced.
        Filelist.setOnItemClickListener( FilelistClickListener );
        Log.d("debug_tag", "timer stop");
	}	

	@SuppressWarnings("unchecked")
	private void setFilelistAdapter(String Path){
		// This reloads from the domain and replaces file_list, so earlier CHECKBOX marks on the
		// old maps are discarded.
		file_list = getSongs(Path);
        Filelist_adapter = new CustomListAdapter(this,
        		file_list, R.layout.filepicker_item
        		//					 \\*Note*\\ 修改這裡 讓 CheckBox 的 id 對應到 mp3_checkbox
        		, Item.PlaylistItem.ITEMSS,new int[] {R.id.fileImageView , R.id.song_title , R.id.song_length ,R.id.mp3_checkbox });
             // Set adapter to view
        Filelist.setAdapter(Filelist_adapter);        	
        
        Filelist.setOnItemClickListener( FilelistClickListener );
        Log.d("debug_tag", "timer stop");

	}
	
	private ArrayList<HashMap<String, Object>> getSongs(String path) {
		ArrayList<HashMap<String, Object>> mSortList = new ArrayList<HashMap<String, Object>>();
		final String absPath =  path;
		
		ArrayList<HashMap<String, Object>> mList_normal = new ArrayList<HashMap<String, Object>>();
		
		ArrayList<HashMap<String, Object>> fileItemList = domain.getList(absPath);
		
		//排序
    	FileInfoListComparator sorter = FileInfoListComparator.getComparator();
    	SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
    	FileInfoListComparator.setSort(sort);
    	
    	Collections.sort(fileItemList, sorter);		
		
		if (fileItemList != null) {
			
			for (HashMap<String, Object> selectedRes : fileItemList) {

				String fileName = selectedRes.get("itemFileText").toString();
				//處理顯示地址
				String web_location = selectedRes.get("itemAbsPath").toString();
				// The local path is the playlist path without ".m3u" plus the web path without
				// CyvaToEnv.CYVATO_URL. For example, "/sdcard/a.m3u" and CYVATO_URL + "/music/x.mp3"
				// give "/sdcard/a/music/x.mp3".
				String local_location = playlist_path.replace(".m3u","");
				String dummy = web_location.replace(CyvaToEnv.CYVATO_URL,"");
				local_location = local_location+dummy;

				String type = selectedRes.get("itemType").toString();

				String ext = FileUtils.getExtension(fileName);
				ext = ext.toLowerCase();
				// Only entries with a case-insensitive "mp3" extension, or whose itemType parses
				// as true (folders), are kept. All other files are dropped from the list.
				if ("mp3".equals(ext) || Boolean.parseBoolean(type) ) {
					
					HashMap<String, Object> song = new HashMap<String, Object>();
					song.put("itemText", selectedRes.get("itemText"));
					song.put("itemType", selectedRes.get("itemType"));
					song.put("itemPreciseTime", selectedRes.get("itemPreciseTime"));
					song.put("itemPreciseSize", selectedRes.get("itemPreciseSize"));					
					song.put("Title", selectedRes.get("itemText"));
					song.put("Local_path", local_location);
					song.put("Path", web_location);					
					song.put("TYPE", selectedRes.get("itemType"));
					song.put("itemType", selectedRes.get("itemType"));
					song.put("itemFilePath", selectedRes.get("itemFilePath"));
					song.put("itemPath", selectedRes.get("itemPath"));
					song.put("itemPreciseTime", selectedRes.get("itemPreciseTime"));
					song.put("itemPreciseSize", selectedRes.get("itemPreciseSize"));
					
					song.put("itemImage", selectedRes.get("itemImage"));
					
					if(Boolean.parseBoolean(type)) 
						song.put("Image", R.drawable.folder_blue);
					else
						song.put("Image", R.drawable.music);
					
					
					
					if(Boolean.parseBoolean(type)){
						String name = "" + selectedRes.get("itemText");

						//移除群組共享
						if( "GroupShared".equals(name) || "MediaWizard".equals(name)  || "Recycled".equals(name)  ){
							Log.v(debug_tag,"remove "+name);
							continue;
						}	
						else if("U-Drive".equals(name)){
							// Only the displayed Title is localized. Path and itemText keep the
							// server name "U-Drive".
							song.put("Title", ""+getString(R.string.udrive_label));
						}

						song.put("CHECKBOX", "dir");
						mSortList.add(song);
					} else {
						song.put("CHECKBOX", "");
						mList_normal.add(song);
					}
				}
			}
			
			// Folders go first and files after them, each group in the order the sorter produced,
			// so directories always appear above songs.
			mSortList.addAll(mList_normal);
		} 
		else{
			Log.w(debug_tag, "沒音樂");
		}
		
		return mSortList;
	}	
	
	
	private void refresh() {
		Filelist_adapter.reset(file_list);
		Filelist_adapter.notifyDataSetChanged();
	}

	private void add_to_playlist() {

		String filePath = playlist_path;
		String charset = "UTF-8";
		int buffer_size = 8192;
		// The selected songs are kept in song_download_list before song_list is cleared after
		// writing.
		song_download_list.addAll(song_list);

		try {
			@SuppressWarnings("resource")
			FileOutputStream out = new FileOutputStream(filePath,true);
			OutputStreamWriter osw = new OutputStreamWriter(out, charset);
			BufferedWriter bw = new BufferedWriter(osw, buffer_size);
			if (song_list.size() > 0) {

				for (HashMap<String, Object> target : song_list) {
					Log.d("debug_tag", "寫入播放清單");
					String RawData = "";
					String name = "" + target.get("Title").toString();
					int index = name.lastIndexOf(".");
					name = name.substring(0, index);
					Log.v(debug_tag,"song: "+name);
					// Each song takes two lines: "#EXTINF:-1, name", where -1 is an unknown
					// duration, then its Path. The name drops the last extension, so "song.mp3"
					// becomes "song".
					RawData = RawData + "#EXTINF:-1, " + name + "\n";
					out.write(new String(RawData + target.get("Path") + "\n")
							.getBytes());
				}
				out.close();
				song_list.clear();
				// After writing, the list is rebuilt from currentPath so all checkmarks disappear.
				setFilelistAdapter(currentPath);
				refresh(); 
			} else
				Toast.makeText(getApplication(), "新增", Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			Log.w(debug_tag, "error :" + e.getMessage());
		}

	}

	private void back_to_playnow(int status) {
		Bundle bundle = new Bundle();
		bundle.putString("playlist_path", playlist_path);
		bundle.putString("playlist_name", playlist_name);

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(ResourceList.this, PlayNow.class);

		// Status 1 and 2 both unregister and then open PlayNow; any other value leaves this
		// activity open.
		switch (status) {
		case 1: // back
			new GrabSongs();
			try {
				wait(3000);
			} catch (Exception e) {
				Log.w("debug_tag", "wait() failed");
			}

			ViewManager.unRegister(this);
			startActivity(intent);
			finish();
			break;

		case 2: // newback
			ViewManager.unRegister(this);
			startActivity(intent);
			finish();
			break;
		}

	}

	private void restore_record() {
		// Preferences use mode 0 (private), and both settings default to true when the key is
		// absent.
		SharedPreferences settings = getSharedPreferences("pref", 0);
		file_browser = settings.getBoolean("pref_file_browser", true);
		video_player = settings.getBoolean("pref_video_player", true);
	}

	private void save_record() {
	} 

	class AddFavoritesTask extends AsyncTask<Integer, Integer, String>{

		@Override
		protected String doInBackground(Integer... params) {
			for( HashMap<String, Object> selectedRes : download_list ){
				
				// The field is overwritten on every pass, so after the loop it holds the last item
				// processed.
				tempSelectedResForAddToMyFavorite = selectedRes;
				
				Log.i(debug_tag,"已經在清單內? "+tempSelectedResForAddToMyFavorite.get("itemFavorite"));
				//檢查有無存在
				if ((Boolean)tempSelectedResForAddToMyFavorite.get("itemFavorite")) {
					Log.i(debug_tag,"已經在我的最愛清單內");
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.showToastLong(ResourceList.this, R.string.toast_favorite_exist);
						}
					});
					continue;
				}

				// 取得目錄存放位置
				String absPath = tempSelectedResForAddToMyFavorite.get("itemAbsPath").toString();
				Log.i(debug_tag,"absPath= "+ absPath );
				
				String domain_dir = DomainController.getLocalDirFullPath();
				Log.i(debug_tag,"domain_dir= "+ domain_dir );
				// A trailing slash makes the last segment "/", and then no separator is added.
				// Both "/sdcard/u/" and "/sdcard/u" with "a.mp3" give "/sdcard/u/a.mp3".
				int last_index = domain_dir.lastIndexOf("/");
				domain_dir = domain_dir.substring(last_index);
				
				String localFileLocation = DomainController.getLocalDirFullPath();
				if("/".equals(domain_dir)){
					localFileLocation = localFileLocation+PathUtils.filename( absPath );
				}else{
					localFileLocation = localFileLocation+"/"+PathUtils.filename( absPath );
				}
				
				String itemName; 
				String size;
				// For folders, the local directory is created and the size is computed with a ", "
				// suffix. For files, the size is the stored itemSize string.
				if( (Boolean)tempSelectedResForAddToMyFavorite.get("itemType")){
					itemName = tempSelectedResForAddToMyFavorite.get("itemText").toString();
					File file = new File(localFileLocation);
					if (!file.exists()) {
						boolean result = file.mkdirs();
						Log.w("debug_tag","mkdir result : "+ result );
					}
					long folderSize = getFolderSize(tempSelectedResForAddToMyFavorite);
					size = UnitUtils.convertUnit(folderSize)+", ";
				}else{
					itemName = tempSelectedResForAddToMyFavorite.get("itemFileText").toString();
					size = tempSelectedResForAddToMyFavorite.get("itemSize").toString();
				}
				String displayTime = tempSelectedResForAddToMyFavorite.get("itemTime").toString();
				// These casts require itemPreciseTime to be a Long and itemImage to be an Integer;
				// any other type throws ClassCastException.
				long preciseTime = (Long)tempSelectedResForAddToMyFavorite.get("itemPreciseTime");
				int imageFlag = (Integer)tempSelectedResForAddToMyFavorite.get("itemImage");
				
				String favoriteId = DataBaseHelper.getInstance().newFavorite(
						localFileLocation,
						itemName,
						displayTime,
						preciseTime,
						size,
						imageFlag);

				Log.d(debug_tag,"itemName= "+ itemName );
				Log.d(debug_tag,"absPath= "+ absPath );
				Log.d(debug_tag,"localFileLocation= "+ localFileLocation );
				Log.d(debug_tag,"displayTime= "+ displayTime );
				Log.d(debug_tag,"preciseTime= "+ preciseTime );
				Log.d(debug_tag,"imageFlag= "+ imageFlag );
				Log.d(debug_tag,"size= "+ size );
				Log.d(debug_tag,"favoriteId= "+ favoriteId );
					
				// The stored row is read back by its new id and added to the temporary favorite
				// list.
				MyFavoriteList.addTempFavorite( DataBaseHelper.getInstance().getFavorite(favoriteId) );
			}
			return null;
		}
		

		@Override
		protected void onPostExecute(String result) {
			// This toast and the mode reset run whenever the loop ends, including when every item
			// was already a favorite.
			AppUtils.showToastLong(ResourceList.this, R.string.toast_favorite_add_success);
			setResourceListAdapter();
			filesdownloadBtn.setSelected(false);
			currentMode = IN_NORMAL;
			refreshDataSetChanged();
		}
		
	}
	class CheckAndAddFavorite extends AsyncTask<ArrayList<HashMap<String,Object>>, String, String>{

		ArrayList<HashMap<String,Object>> payload = new ArrayList<HashMap<String,Object>>();
		boolean copy_result = false;
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String,Object>>... params) {
			// The result is true only when at least one readable item remains. The next step runs
			// in onPostExecute on the UI thread.
			payload = GetReadableList( params[0] );
			if ( payload.size() > 0 ){
				copy_result = true;
			}else{
				copy_result = false;
			}
			return null;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onPostExecute(String result) {
				Log.d("debug_tag","copy result = "+copy_result);
				if( copy_result ){
					
					ProcessFavoriteFiles task = new ProcessFavoriteFiles();
					// The favorite processing is chained from here so it starts only after the
					// readable list is known.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
					
				}else{
					filesdownloadBtn.setSelected(false);
					setResourceListAdapter();
				}
		}		
	}

	/**
	 * 篩選多選的檔案, 有可讀取的檔案時進行複製
	 */
	class CheckAndCopy extends AsyncTask<ArrayList<HashMap<String,Object>>, String, String>{

		ArrayList<HashMap<String,Object>> payload = new ArrayList<HashMap<String,Object>>();
		boolean copy_result = false;
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String,Object>>... params) {
			payload = GetReadableList( params[0] );
			for( int i=0;i<payload.size();i++){
				Log.d("debug_tag",""+payload.get(i).get("itemAbsPath"));
			}
			if ( payload.size() > 0 ){
				copy_result = true;
			}else{
				copy_result = false;
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
				if( copy_result ){
					multiFileProcessCopy(payload);
					setResourceListAdapter();
					String path = DomainController.getCurrentURI();
					// pick_target runs only when the current URI contains /GroupShared,
					// /MediaWizard or /U-Drive; lastIndexOf returns -1 when none is present.
					if(path.lastIndexOf("/GroupShared")==-1 && path.lastIndexOf("/MediaWizard")==-1  && path.lastIndexOf("/U-Drive")==-1){
						
					}else{
						pick_target();
					}
				}else{
					filesdownloadBtn.setSelected(false);
					setResourceListAdapter();
				}
		}			
	}
	
	private void command_sender(int cmd){
        Intent request_service = new Intent();
        request_service.putExtra("cmd", cmd);
        // Only cmd comes from the caller; the playlist extras and index 0 are fixed values.
        request_service.putExtra("playlist_name", "dummy");
        request_service.putExtra("playlist_path", "dummy");
        request_service.putExtra("song_index",0);
        request_service.setClass(this, PlayerService.class);
        startService(request_service);
	}
	
	class CB_modified extends AsyncTask<Integer , String , String>{
		
		@Override
		protected String doInBackground(Integer... obj ){
			// 1 selects every non-folder entry and 0 clears them; any other value changes nothing.
			// The contains check keeps song_list free of duplicates.
			if( obj[0] == 1 )
			{
				for( HashMap<String ,Object > mp : file_list){
					if(Boolean.parseBoolean(mp.get("TYPE").toString()) == false){
						mp.remove("CHECKBOX");
						mp.put("CHECKBOX", "selected");
						if( !song_list.contains(mp) )
						{
							song_list.add(mp);
						}
					}
				}
			}
			else if( obj[0] == 0 )
			{
				for( HashMap<String ,Object > mp : file_list){
					if(!Boolean.parseBoolean(mp.get("TYPE").toString())){
						if( song_list.contains(mp) )
						{
							song_list.remove(mp);
						}
						mp.remove("CHECKBOX");
						mp.put("CHECKBOX", "");
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// The adapter is notified here on the UI thread after the maps were changed in the
			// background.
			Filelist_adapter.notifyDataSetChanged();
		} 
	} 	
	
	/**
	 * 把資料夾中的所有音樂加到m3u檔裡
	 */
	private void AddFullDir(ArrayList<HashMap<String, Object>> dir_list , String dir_name){
        
 		AlertDialog.Builder alert = new AlertDialog.Builder( this ); 		
        
 		alert.setTitle("新增資料夾內音樂");
 		
 		String content = "資料夾內的音樂："+"\n";
 		for( HashMap<String,Object> mp : dir_list ){
 			// ".mp3" is removed only for the dialog text, and only in lowercase.
 			content += mp.get("Title").toString().replace(".mp3", "")+"\n";
 		}
 		
 		alert.setMessage(content);
                
        DialogInterface.OnClickListener OkClick =  new DialogInterface.OnClickListener() { 
             public void onClick(DialogInterface dialog, int which) {         
            	 	
            	 		// The folder's songs are appended to any current selection before writing.
            	 		// Status 2 returns to PlayNow without the wait.
            	 		song_list.addAll(dir_list);
            	 		add_to_playlist();
            	 		back_to_playnow(2);
 
             }
        }; 
        
        alert.setPositiveButton("新增", OkClick);         
        alert.setNegativeButton("取消", null);        
        alert.show();
	}

	// 複製檔案, 若為資料夾則遞迴複製其內容
	public static void copy(File source, File destination) throws IOException,
			FileNotFoundException {

		// This returns silently when the source is missing. The equality check also stops a file
		// from being opened for output onto itself, which would truncate it.
		if (!source.exists() || source.equals(destination)) {
			return;
		}

		if (source.isFile()) {
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos = new FileOutputStream(destination);

			int length = 0;
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream, which ends the loop.
			while ((length = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
			}
			fos.close();
			fis.close();
		}

		else if (source.isDirectory()) {
			if (!destination.exists()) {
				// mkdir creates a single level, so the parent of destination must already exist.
				// Children are copied under the same names.
				destination.mkdir();
			}

			File[] files = source.listFiles();
			for (File file : files) {
				copy(file, new File(destination, file.getName()));
			}
		}
	}

	public static void delete(File file) throws IOException,
			FileNotFoundException {
		if (file.exists()) {
			// Children are deleted first because File.delete does not remove a non-empty
			// directory.
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					delete(f);
				}
			}
			file.delete();
		}
	}
}
