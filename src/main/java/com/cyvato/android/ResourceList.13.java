package com.cyvato.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.api.DeleteAPI;
import com.cyvato.android.command.DownloadFileCommand;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.LocalManipulate;
import com.cyvato.android.service.MyFavoriteList;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.view.dialog.CustomProgressDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity {
	public static ResourceList ma;
	
	/**
	 * IN_NORMAL (-1), IN_COPY_PASTE (1) and IN_MOVE_PASTE (2) are the values stored in
	 * currentMode.
	 */
	public static int IN_NORMAL = -1;
	public static int IN_COPY_PASTE = 1;
	public static int IN_MOVE_PASTE = 2;
	
	private static String debug_tag="debug_tag";
	public static boolean reboot_status = true;

	private DomainController domain;

	private AlertDialog renameAlertDialog=null;
	private EditText fileNameEditText=null;
	private CustomProgressDialog openFileProgressDialog =null;
	private Dialog loadingProgressDialog = null;
	private ProgressDialog progressDialog = null;
	private CyvaToHandler h = null;

	public ImageButton filesdownloadBtn = null;

	// set when the Home key was pressed
	public boolean homeKeyPressed = false;

	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();

	/**
	 * indicate which context control action was be performed.
	 * 
	 * */
	public int currentMode = IN_NORMAL;

	/**
	 * Each dialog may be null or already hidden. Only showing ones are dismissed.
	 */
	private void dismissAllDialog(){
		if(loadingProgressDialog != null && loadingProgressDialog.isShowing()){
			loadingProgressDialog.dismiss();
		}
		
		if(openFileProgressDialog != null && openFileProgressDialog.isShowing()){
			openFileProgressDialog.dismiss();
		}
		
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
	}

	@Override
	public Dialog getLoadingProgressDialog(){
		return loadingProgressDialog;
	}

	@Override
	public void dismissLoadingProgressDialog(){
		if(loadingProgressDialog != null && loadingProgressDialog.isShowing()){
			loadingProgressDialog.dismiss();
		}
		
	}
	
	public ProgressDialog getOpenFileProgressDialog(){
		return openFileProgressDialog;
	}

	/**
	 * filefolderflag 0 means a folder, whose full name is edited. Any other value is treated as a
	 * file: only the part before the last dot is editable, and the suffix is kept for the confirm
	 * handler.
	 */
	private void handleRename(HashMap<String, Object> selectedRes, int filefolderflag) {
		
		String absPath = selectedRes.get("itemAbsPath").toString();
		
		String fileNamewithExetesionName  = selectedRes.get("itemText").toString();
		String exetensionFileName  = "";
		
		// folder
		if (filefolderflag==0) {
			exetensionFileName = "";
		// file
		}else{
			exetensionFileName = takeExetensionName(fileNamewithExetesionName);
		}
		
		// file
		if(filefolderflag!=0){
			fileNamewithExetesionName = trimExetensionName(fileNamewithExetesionName);
		}
		
		fileNameEditText = new EditText(this);

		renameAlertDialog = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.alert_dialog_confirm,
						getPositiveOnClickListener(absPath,exetensionFileName))
				.setNegativeButton(R.string.alert_dialog_cancel,
						getNegativeClickListener()).create();

		fileNameEditText.setSingleLine();
		fileNameEditText.setText(fileNamewithExetesionName);
		// Selects the whole editable name so typing replaces it at once.
		fileNameEditText.setSelection(0,fileNamewithExetesionName.length());
		renameAlertDialog.setView(fileNameEditText);
		renameAlertDialog
				.setTitle(getResources().getString(R.string.context_menu_rename));
		renameAlertDialog
				.setMessage(getResources().getString(R.string.alert_dialog_rename_msg));
		renameAlertDialog.show();
	}

	/**
	 * 名稱中沒有 . 時 , 會回傳  ""字串
	 * @param fileNamewithExetesionName 待解析名稱
	 * @return 副檔名為 "" or .asdf
	 */
	private String takeExetensionName(String fileNamewithExetesionName) {
		//一律取最後一個.
		//   Beat.It.avi  => .avi
		//   Beat.It  => .It
		//   Beatit     => ""
		int lastDopPos = fileNamewithExetesionName.lastIndexOf(".");
		
		if(lastDopPos==-1){
			return "";
		}else{
			return fileNamewithExetesionName.substring(lastDopPos,fileNamewithExetesionName.length());
		}
	}
	
	/**
	 * 
	 * @param fileNamewithExetesionName 待解析名稱
	 * @return 原始call 進來之 itemText 去除副檔名後的內容
	 * 回傳空字串的兩種情況   1. ""  2. . 本身
	 */
	private String trimExetensionName(String fileNamewithExetesionName) {
		//一律取最後一個.
		//   Beat.It.avi  => Beat.It
		//   Beat.It  => Beat
		//   Beatit     => Beatit
		int lastDopPos = fileNamewithExetesionName.lastIndexOf(".");
		
		if(lastDopPos!=-1){
			fileNamewithExetesionName = fileNamewithExetesionName.substring(0, lastDopPos);
		}
		
		return fileNamewithExetesionName;
	}
	
	private DialogInterface.OnClickListener getPositiveOnClickListener(final String abs_path,final String exetensionName) {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The extension split off in handleRename is appended back here, so the user only
				// edits the base name. For example, "Beat.It.avi" shows "Beat.It", and typing
				// "Song" renames it to "Song.avi". For folders the suffix is "", so the typed text
				// is the whole name.
				final String renameString = fileNameEditText.getText().toString()+exetensionName;
				closeKeyboard(renameAlertDialog,which);

				// The rename runs off the UI thread. Its result code goes back through
				// rename_handler, which does the UI work on the handler's thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						final int renameFlag = domain.rename(renameString,exetensionName,
								abs_path);

						Message m = new Message();
						Bundle data = new Bundle();
						data.putInt("renameFlag", renameFlag);
						m.setData(data);
						rename_handler.sendMessage(m);
					}
				}).start();
			}
		};
	}

	private DialogInterface.OnClickListener getNegativeClickListener() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				closeKeyboard(renameAlertDialog, whichButton);

			}
		};
	}

	private void closeKeyboard(AlertDialog myRenameAlertDialog2, int whichButton) {
		if(myRenameAlertDialog2!=null){
			//	1. 取得目前 AlertDialog
			//	2. 取得於此 AlertDialog 中所呼叫關閉方法的資訊
			//	3. 結合注入該 AlertDialog 中
			View focusButton = myRenameAlertDialog2.getButton(whichButton);
			AppUtils.closeKeyboard(this,focusButton);
		}
	}

	private void clearSearchQueryText() {
	}

	private void closeKeyboard() {
		View focusView = getWindow().getCurrentFocus();
		// hide keyboard
		AppUtils.closeKeyboard(this,focusView);
	}


	@Override
	public boolean onSearchRequested() {
		// the search key does nothing here
		return true;
	}
	
	@Override
	public DomainController getDomain(){
		return this.domain;
	}

	@Override
	public CyvaToHandler getHandler(){
		return this.h;
	}

	@Override
	protected void onStart() {
		// Security settings are reread from the database on every start. The lock screen opens
		// only when protection is on and the Home key was pressed. Otherwise the flag is just
		// cleared.
		DataBaseHelper cyvaTo = new DataBaseHelper(this);//建立實體: db
		cyvaTo.openDataBase();
		applicarionSecurity = cyvaTo.selectApplicationSecurity();//資料庫取app_set資料
		cyvaTo.close();
		if (applicarionSecurity.getCheckBoxStatus() != 0) { 
			if (homeKeyPressed) {
				homeKeyPressed = false;
				Intent intent = new Intent(this, SecurityHomeKey.class);
				startActivity(intent);
			}
		} else {
			homeKeyPressed = false;
		}
		super.onStart();
		// Opens an analytics session that is closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		Log.v(debug_tag,"ResourceList onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		Log.v(debug_tag,"ResourceList onPause");
		if( loadingProgressDialog != null && loadingProgressDialog.isShowing()){
			loadingProgressDialog.dismiss();
		}
		
		try {
			// Any exception from the login check or retry is logged and swallowed, so
			// super.onPause is always reached.
			boolean status = domain.isLogin();
			Log.d(debug_tag, "狀態 reboot=" + reboot_status + " 登入? " + status);
			
			// 若重新開機過且目前未登入 , 則重新動態登入
			if (reboot_status && status == false) {
			    
				Log.i("hey", "嘗試重新登入");
				domain.login();
				status = domain.isLogin();
				
				// The login screen opens only if retrying failed and that screen is not already
				// tracked in ViewManager. This avoids stacking a second copy.
				if(status==false && !ViewManager.contains("CyvaTo")){
					//重新登入失敗,切換回原始登入介面
					Log.v(debug_tag,"觸發登入失敗");
					Intent mIntent = new Intent(this,CyvaTo.class);
					mIntent.putExtra("status", "login fail");
					startActivity(mIntent);
				}
							
			}
			
		}catch (Exception e) {
			Log.w(debug_tag, "checking failed");
		}
					
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.v(debug_tag,"ResourceList onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.v(debug_tag,"ResourceList onResume");
		// reset value when resume
		reboot_status = true;
		Log.v(debug_tag,"目前傳輸限制狀態 ="+CyvaToSiteInfo.TRANSMISSION_ALERT_STATE);

		// 再重開程式後 , 取回 server URL from local DB
		HashMap<String,Object> temp = DataBaseHelper.getInstance().GetDomainInfo();

		CyvaToEnv.CYVATO_URL = temp.get("CYVATO_URL").toString();
		CyvaToEnv.GATEWAY_PATH = temp.get("GATEWAY_PATH").toString();
		CyvaToEnv.GATEWAY_URL = temp.get("GATEWAY_URL").toString();
		CyvaToEnv.PORTAL_URI = temp.get("PORTAL_URI").toString();
		CyvaToEnv.PORTAL_URI_6GFREE = temp.get("PORTAL_URI_6GFREE").toString();
		CyvaToEnv.THUMB_DAV = temp.get("THUMB_DAV").toString();

		restore_record();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		
		Log.v(debug_tag,"ResourceList onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onAttachedToWindow() {
		// The window type is set before super.onAttachedToWindow so the window is attached with
		// it.
		this.getWindow().setType(
				WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();

	}
	
	public void DownloadFolder(HashMap<String, Object> selectedRes){
		
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,CyvaToSiteInfo.USERNAME,CyvaToSiteInfo.PASSWORD);
		
		Boolean login_status = mani.login();
		
		if( login_status ){
			String folderPath = (selectedRes.get("itemAbsPath")+"");
			// Strips the server base URL so the listing gets a server-relative path.
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL,"");
			
			Log.d(debug_tag,"folderPath = "+folderPath);
						
			try {
				temp_list =  mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
					
				// An empty folder starts no download task. Listing errors are only logged.
				if(temp_list.size()>0){
					multiFileProcessDownload(temp_list);
				}
				
			} catch (Exception e) {
				
				Log.w(debug_tag,"無法取得資料夾清單, " + e.getMessage());
			}
			
		}		
		
	}
	
	public void multiFileProcessDownload(ArrayList<HashMap<String, Object>> list){
		ProcessFile task = new ProcessFile();
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks, such as
		// AddFavoritesTask started from the transmission alert, instead of waiting behind them.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,list);
	}

	private void processDownload(HashMap<String,Object> currentHashMap){
		
		final String absFilePath = currentHashMap.get("itemFilePath")
				.toString();
		final String davFilePath = currentHashMap.get("itemPath")
				.toString();

		// 將本次載入的檔案時間 記下 , 供下載完成後 , 還原其讀取時間
		final long serverFileModificationDate = (Long)(currentHashMap.get("itemPreciseTime"));
		final long serverFileModificationSize = (Long)(currentHashMap.get("itemPreciseSize"));
		
		// 當啟動下載時 紀錄其size , 以供下載完成時 判斷是否有成功
		DownloadFileCommand.setSize(serverFileModificationSize);
		// 記錄 server date , 在下載結束還原檔案時間使用
		DownloadFileCommand.setDate(serverFileModificationDate);
		
		asyncDownloadFile(absFilePath,davFilePath,serverFileModificationDate,serverFileModificationSize);
		
	}
	
	
	public void multiFileProcessCopy(ArrayList<HashMap<String, Object>> list) {

		// will to open copy/move model
		currentMode = IN_COPY_PASTE;

		
		for (HashMap<String, Object> selectedRes : list) {
			domain.insertItemToTmpList(selectedRes);
		}

		AppUtils.showToastLong(ma, R.string.ready_files_process);
	}
	

	public void multiFileProcessMove(ArrayList<HashMap<String, Object>> list) {

		// will to open copy/move model
		currentMode = IN_MOVE_PASTE;

		
		for (HashMap<String, Object> selectedRes : list) {
			domain.insertItemToTmpList(selectedRes);
		}
		
		AppUtils.showToastLong(ma, R.string.ready_files_process);
	}

	public void multiFileProcessDelete(ArrayList<HashMap<String, Object>> list) {
		openMultiDeleteDialog(list);
	}


	private void openMultiDeleteDialog(final ArrayList<HashMap<String, Object>> Files_mdata) {
	// Uses the static ma as context, so ma must point to a live activity. The message reads
	// element 0, so the list must not be empty.
	new AlertDialog.Builder(ResourceList.ma)
		.setTitle(String.format(getResources().getString(R.string.delete_files_items),Files_mdata.size()))
		.setMessage(String.format(getResources().getString(R.string.delete_files_items_msg),Files_mdata.get(0).get("itemText")))
		.setIcon(android.R.drawable.ic_menu_help)
		.setPositiveButton(R.string.alert_item_delete, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
        
    			// Deletes run one after another inside the click handler. Multi-select mode is
    			// reset only after the loop ends.
    			for(HashMap<String,Object> selectedRes:Files_mdata){
    				new DeleteAPI().deleteItems(selectedRes.get("itemParentPath").toString(),selectedRes.get("itemText").toString());    			
    			}
    			
    			resetMultiMode();
        		filesdownloadBtn.setSelected(false);
        		refreshDataSetChanged();

				AppUtils.showToastLong(ResourceList.ma,R.string.delete_complete);
    		}

    		private void cleanMyFavoriteRecord(String id){
    			MyFavoriteList.deleteFavorite(id);
    			DataBaseHelper.getInstance().deleteFavorite(id);
    		}
		}).setNegativeButton(R.string.alert_dialog_cancel,
				
				new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			// clear set push button not pressed
      		filesdownloadBtn.setSelected(false);
			refreshDataSetChanged();
        	resetMultiMode();
		}

	}).show();


	}
	
	private void openMultiDeleteDialog2(final ArrayList<HashMap<String, Object>> Files_mdata) {
	new AlertDialog.Builder(ResourceList.ma)
		.setTitle(String.format(getResources().getString(R.string.delete_files_items),Files_mdata.size()))
		.setMessage(String.format(getResources().getString(R.string.delete_files_items_msg),Files_mdata.get(0).get("itemText")))
		.setIcon(android.R.drawable.ic_menu_help)
		.setPositiveButton(R.string.alert_item_delete, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
        
    			// The WebDAV request prefix is stripped to get the folder path. An empty result
    			// means the root and becomes "/".
    			String folder_path = DomainController.getCurrentURI();
    			// 取出 request , 將 path 列解析出並剔除 request path
    			folder_path = folder_path.replace("/dav/webdav.php","");
    			
    			if("".equals(folder_path)){
    				folder_path = "/";
    			}
    			Log.v(debug_tag, "folder_path = "+folder_path);
    			
    			String src = "";
    			
    			// 非群組共享目錄 : 移至回收區
    			if(!"/GroupShared".equals(folder_path)){
    				//多檔刪除
    				for(HashMap<String,Object> res:Files_mdata){
    					
    					String fileName = ""+res.get("itemText");
    					src += fileName + ";" ;
    					String fileName2=res.get("itemText").toString();
    					String filetype = FileUtils.getExtension(fileName2).toLowerCase();
    					int type = IconParser.file_Icon(filetype);
    					
    					if(type == R.drawable.video || type == R.drawable.image){
    						try {
    							String local_path = res.get("itemAbsPath")+"";
    							// The thumbnail path mirrors the server URL under the thumbnail
    							// directory with ".jpg" appended. It is deleted only for items
    							// whose icon type is video or image. A missing file or a failure
    							// is only logged.
    							local_path = local_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH)+".jpg";
    							
    							Boolean result = false;
    							File file = new File(local_path);
    							if(file.exists()){
    								result = file.delete();
    							}
    							Log.v(debug_tag,"刪除縮圖 " + result);
    						} catch (Exception e) {
    							Log.w(debug_tag,"刪除縮圖失敗");
    						}
    					}
    				}
    				// Drops the trailing separator, so two items give "a.jpg;b.txt". If the list
    				// were empty, lastIndexOf would return -1 and substring would throw.
    				src = src.substring( 0, src.lastIndexOf(";") );
    				
    				CM4allAPI.getInstance().moveToRecycle(folder_path,src);
    				
    				resetMultiMode();
    				filesdownloadBtn.setSelected(false);
    				refreshDataSetChanged();
    				Toast.makeText(getApplication(), getResources().getString(R.string.delete_complete), 
    						Toast.LENGTH_SHORT).show();
    				
    			}else{
    				// 群組共享目錄 : 直接刪除
    				for(HashMap<String,Object> selectedRes:Files_mdata){
    					
    					// Favorite records are cleared only when the server delete reports
    					// success. A failed delete keeps the local sync record.
    					if(DomainController.delete(selectedRes.get("itemPath").toString())){
    						String localFileLocation = LocalManipulate.newInstance().getRootPath() + selectedRes.get("itemFilePath").toString();
    						String matchFavoriteId = MyFavoriteList.getMatchFavoriteId(localFileLocation);
    						// 資料與本機同步 : 將此檔案快取資訊自動移除,(不代表檔案被移除)
    						cleanMyFavoriteRecord(matchFavoriteId);
    					}
    					
    					String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
    					int type = IconParser.file_Icon(filetype);
    					
    					if(type == R.drawable.video || type == R.drawable.image){
    						try {
    							String local_path = selectedRes.get("itemAbsPath")+"";
    							local_path = local_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH)+".jpg";
    							
    							Boolean result = false;
    							File file = new File(local_path);
    							if(file.exists()){
    								result = file.delete();
    							}
    							Log.v(debug_tag,"刪除縮圖 " + result);
    						} catch (Exception e) {
    							Log.w(debug_tag,"刪除縮圖失敗");
    						}
    					}
    				}
    				
    				resetMultiMode();
    				filesdownloadBtn.setSelected(false);
    				//讓調整thumbnail icon 切換使用
    				refreshDataSetChanged();
    				AppUtils.showToastLong(ResourceList.ma,R.string.delete_complete);
    			}
    		}

    		private void cleanMyFavoriteRecord(String id){
    			MyFavoriteList.deleteFavorite(id);
    			DataBaseHelper.getInstance().deleteFavorite(id);
    		}
		}).setNegativeButton(R.string.alert_dialog_cancel,
				
				new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			// clear set push button not pressed
      		filesdownloadBtn.setSelected(false);
			refreshDataSetChanged();
        	resetMultiMode();
		}

	}).show();


	}
	
	private void multifavoriteTransmissionAlert(final ArrayList<HashMap<String, Object>> list) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)  
		.setTitle(R.string.transmission_alert_label)  
		.setMessage(R.string.transmission_alert_txt)
		.setPositiveButton(R.string.transmission_alert_ok,
		new DialogInterface.OnClickListener() {  
			// Confirming starts the download and the favorites task in parallel. Cancelling
			// rebuilds the adapter and returns to IN_NORMAL.
			public void onClick(DialogInterface dialog, int which) { 
				multiFileProcessDownload(list);
				// 加入 "我的最愛"
				 AddFavoritesTask task = new AddFavoritesTask();
				 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,1);
			}  
		}).setNegativeButton(R.string.alert_dialog_cancel,
			new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {  
					setResourceListAdapter();
					filesdownloadBtn.setSelected(false);
					currentMode = IN_NORMAL;
					refreshDataSetChanged();

				}  
		
				}).show();
			
	}
	
}
