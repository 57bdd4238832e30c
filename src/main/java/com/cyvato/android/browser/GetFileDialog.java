/*
 * Lets the user browse folders on a WebDAV server and pick one file, which is downloaded into the
 * cache directory and returned to the calling activity. onCreate reads an optional "filter_ext"
 * extra and starts GrabData, which logs in and creates the shared WebDavManipulate in mani;
 * ReadFolder and DownAndReturn use that instance, so they rely on GrabData having logged in first.
 * Tapping a folder runs ReadFolder, which records the current listing in TemporaryManager before
 * loading the new one. Back pops that record, or reloads the parent folder when there is none.
 * Tapping a file runs DownAndReturn, which finishes the activity with RESULT_OK and the cached
 * path, or shows a failure toast.
 */
package com.cyvato.android.browser;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.cyvato.android.R;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.domain.TemporaryManager;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.view.list.CustomListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GetFileDialog extends SherlockActivity {
	 private ActionBar bar= null;
	 private String	tag = "GetFileDialog";
	 ListView listview;
	 ProgressDialog waitDialog;
	 WebDavManipulate mani;
	 DomainController domain;
	 CustomListAdapter listAdapter;
	 ArrayList<HashMap<String, Object>> old_list = new ArrayList<HashMap<String, Object>>();
	 ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
	 /**
	  * Path of the listing on screen; it starts at the server root, and onKeyDown treats this
	  * value or "/" as the top level.
	  */
	 String currentFolder = "/dav/webdav.php/";
	 private TemporaryManager tempManager;
	 /**
	  * The first Back at the top level sets this to 2 and shows a hint; a second Back there
	  * finishes. Going up a level resets it to 0.
	  */
	 int	back_count	=	0;
	 /**
	  * When the extra is present, listings keep every directory but only files whose lower-cased
	  * extension equals filter_ext exactly, so the extra must be given in lower case to match
	  * anything.
	  */
	 private	boolean	filter_status	=	false;
	 private	String	filter_ext	=	"";
	@Override
	public void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.resourcelist);
		 //檢查是否有過濾條件
		 Bundle	bundle	=	getIntent().getExtras();
		 if	(bundle	!=	null	&&	bundle.containsKey("filter_ext"))	{
			 filter_status	=	true;
			 filter_ext	=	bundle.getString("filter_ext");
		 }	else	{
			 filter_status	=	false;
		 }
		
		tempManager	= new TemporaryManager();
		//actionbar
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 bar = getSupportActionBar();
	   bar.setDisplayShowTitleEnabled(true);
	   bar.setTitle(getResources().getString(R.string.getfile_dg_title));
	   bar.setIcon(R.drawable.ic_menu_home);   
		 findviews();
		 setlistener();
		 GrabData task = new GrabData();
		 // Runs on the thread pool; this first task also creates mani, which every later task
		 // uses.
		 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , "/dav/webdav.php/");
}
    
	/* listview mapping */
	 private void findviews(){
		  listview = (ListView)findViewById(R.id.ResourceListView);
	 }
	 private void setlistener(){
	   listview.setOnItemClickListener(listViewItemClick);
	 }
	 /**
	  * A new adapter is built over the current file_list object, so this must be called again
	  * after file_list is reassigned. The five Item.FileList.ITEMS keys bind to the five view ids
	  * in order.
	  */
	 private void setAdapter(){
		  listAdapter = new CustomListAdapter(this,  
				  file_list, R.layout.file_listitem, 
					Item.FileList.ITEMS,
				new int[] { R.id.ResourceTextView, R.id.FileSizeTextView,R.id.LastModifiedTimeTextView,
					R.id.ResImageView,R.id.SyncStateImageView});
				listview.setAdapter(listAdapter);
	}
	
//listview item management
	private AdapterView.OnItemClickListener listViewItemClick = new AdapterView.OnItemClickListener(){
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
		//get current resource info
		HashMap<String,Object> selectedRes = (HashMap<String,Object>)parent.getAdapter().getItem(position);
		//folder
		if(Boolean.parseBoolean(""+selectedRes.get("itemType"))){//Directory
			String path = ""+selectedRes.get("itemAbsPath");
			// Paths are made server-relative before listing; ReadFolder strips CYVATO_URL again, so
			// passing either form works.
			path = path.replace(CyvaToEnv.CYVATO_URL, "");
			openFolder(path);
		}else{
			String s = ""+selectedRes.get("itemText"); 
			// Any non-directory item is downloaded and returned as the result.
			back(selectedRes);
		}
	  }
	};
	 private void back(HashMap<String, Object> res){
	   DownAndReturn task = new DownAndReturn();
	   task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , res);
	 }
	 private void openFolder(String path){
	   ReadFolder task = new ReadFolder();
	   task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , path);
	 }
	 /* sort */
	 public static void sortByName(ArrayList<HashMap<String, Object>> list){
		 Comparator<HashMap<String, Object>> comp =new FileInfoListComparator.SortByName();
		 // The sort type is set from CyvaToSiteInfo.LIST_SORT before sorting, so the comparator
		 // uses the current setting.
		 FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
		 Collections.sort(list, comp);
		}
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean	close = true;
	 if (keyCode ==KeyEvent.KEYCODE_HOME) {
		 Intent i = new Intent();
		 i.setAction(Intent.ACTION_MAIN);
		 i.addCategory(Intent.CATEGORY_HOME);
		 startActivity(i);
	 }else if (keyCode == KeyEvent.KEYCODE_BACK) {
		 Log.d(tag, "folder = "+currentFolder);
		 if	(("/dav/webdav.php/".equals(currentFolder))	||	("/".equals(currentFolder)))	{	//最外層, 檢查是否要返回
			 if	(back_count	==	2)	{
				 finish();
			 }else	{
				 Toast.makeText(this, getResources().getString(R.string.getfile_dg_return), Toast.LENGTH_SHORT).show();
				 back_count	=	2;
			 }
		 }else	{	//上一層
			 back_count	=	0;
			 String temp = currentFolder;
			 // Parent is everything before the last slash, e.g. "/dav/webdav.php/docs" gives
			 // "/dav/webdav.php", which the check below maps back to the root "/dav/webdav.php/".
			 int index = currentFolder.lastIndexOf("/");
			 if(index!=-1)
				 temp = temp.substring(0,index);
			 if("/".equals(temp)||"".equals(temp)||"/dav/webdav.php".equals(temp)){
				 temp = "/dav/webdav.php/";
			 }
			 
		 new	ArrayList<HashMap<String, Object>>();
			// undo returns the listing saved by the last ReadFolder; if nothing is saved, the
			// parent is fetched from the server instead.
			ArrayList<HashMap<String, Object>> temp_list =tempManager.undo();
		 if(temp_list!=null){
			 file_list = temp_list;
			 currentFolder = temp;
			 setAdapter();
		 }else{
			 ReadFolder task = new ReadFolder();
			 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , temp);
		 }
		 }
	 }else{
			close = super.onKeyDown(keyCode, event);
		}
	 return close;
 }
	/* back data */
 class DownAndReturn extends AsyncTask<HashMap<String, Object>, String, String> {
		HashMap<String, Object> res = new HashMap<String, Object>();
		boolean	download_result = false;
		String list_path = "";
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(GetFileDialog.this,"",getResources().getString(R.string.msg_progress_loading));
		}
		@Override
		protected String doInBackground(HashMap<String, Object>... arg) {
			res = arg[0];
			try{
			File	dir	=	new	File(CyvaToEnv.CACHE_DIR_PATH);
			dir.mkdirs();
			String fileName= ""+res.get("itemText");
			String download_path = ""+res.get("itemAbsPath");
			// Strips PORTAL_URI so the download gets a server-relative path.
			download_path = download_path.replace(CyvaToEnv.PORTAL_URI, "");
			// Plain string concatenation, so CACHE_DIR_PATH is expected to end with a path
			// separator for this to match where the file is saved.
			list_path	=	CyvaToEnv.CACHE_DIR_PATH	+	fileName;
			mani.download_thumb(download_path, CyvaToEnv.CACHE_DIR_PATH, false);
			// Set only when download_thumb returns without throwing; any exception leaves it
			// false.
			download_result = true;
			}	catch (Exception e)	{
				Log.w(tag, "下載頻道備份檔失敗, "	+	e.getMessage());
			}
			return null;
		}
		@Override
		public void onPostExecute(String result) {
			if(waitDialog!=null && waitDialog.isShowing())
				waitDialog.dismiss();
			if	(download_result)	{
				Intent	i =	new	Intent();
				// The caller reads "type" and "list_path" from this intent.
				i.putExtra("type", 978);
				i.putExtra("list_path", list_path);
				setResult(RESULT_OK,	i);
				finish();
			}	else	{
				Toast.makeText(GetFileDialog.this, "還原失敗", Toast.LENGTH_SHORT).show();
				// The activity closes on failure as well, so the user must reopen it to try again.
				finish();
			}
		}
	}
	/* grab data */
	 class GrabData extends AsyncTask<String, String, String> {
	    /**
	     * Logs in with the stored site credentials and shows the first listing; any failure closes
	     * the activity.
	     */
	    boolean login_status = false;
	    boolean load_ok = false;
	    ArrayList<HashMap<String, Object>> dummy = new ArrayList<HashMap<String, Object>>();
	 	String dir = "";
	 	@Override
		protected void onPreExecute() {
	 		if(waitDialog!=null && waitDialog.isShowing()){
	    		 waitDialog.dismiss();
	    	 }
	 		// Indeterminate and cancelable; a dialog left over from earlier is dismissed first.
	 		waitDialog = ProgressDialog.show(GetFileDialog.this,"",getResources().getString(R.string.msg_progress_loading),true,true);
	 	}
	 	@Override
	 	protected String doInBackground(String...arg) {
		 try{
			  mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
		  		      CyvaToSiteInfo.USERNAME,
		  		      CyvaToSiteInfo.PASSWORD);
			  login_status = mani.login();
		  if(login_status){
			  dir = arg[0];
			  Log.d(tag, "dir = "+dir);
			 // Uses CYVATO_LOCAL_DIR here, while ReadFolder lists with CYVATO_LOCAL_CACHE.
			 dummy = mani.list(dir, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
			 load_ok = true;
		  }else{
			Log.w(tag, "登入失敗");  
		  }
		 }	catch	(Exception e)	{
			Log.w(tag,	"失敗, "	+	e.getMessage());
		 }
	 return null;	
	 }
	 	@Override
	 	public	void	onPostExecute	(String reuslt)	{
	 		 // load_ok is true only if login and listing both completed.
	 		 if	(!load_ok)	{
	 			 if	(waitDialog	!=	null	&&	waitDialog.isShowing())
	 				 waitDialog.dismiss();
	 			 Toast.makeText(GetFileDialog.this, "讀取失敗", Toast.LENGTH_SHORT).show();
	 			 finish();
	 			 return;
	 		 }
	 		//過濾
	 		 if	(filter_status)	{
	 			 // Filtered items are appended to file_list, which is still the empty list created
	 			 // with the field.
	 			 for(HashMap<String,	Object>	res	:	dummy)	{
	 				 if(Boolean.parseBoolean(""+res.get("itemType"))){//Directory
	 					 file_list.add(res);
	 				 }else{												//File
	 					 
	 					 String	fileName= ""+res.get("itemText");
	 					 String	ext	=	FileUtils.getExtension(fileName).toLowerCase();
	 					 if	(filter_ext.equals(ext))	{
	 						 file_list.add(res);
	 					 }
	 				 }
	 			 }
	 		 }	else	{
	 			 // Without a filter the server list is shown as returned.
	 			 file_list	=	dummy;
	 		 }
	 		//排序
			 sortByName(file_list);
	 		//set	adapter
	 		 setAdapter();
	 		 if	(waitDialog	!=	null	&&	waitDialog.isShowing())
				  waitDialog.dismiss();
	 	}
	 }
	
	 /* read folder */
	 class ReadFolder extends AsyncTask<String, String, String> {
	    ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
	    ArrayList<HashMap<String, Object>> result_list = null;
	 	String folderPath = "";
	 	@Override
	 	protected void onPreExecute() {
	 		// The current listing is saved before the request so Back can restore it; on failure
	 		// onPostExecute calls undo to drop this record again.
	 		tempManager.record(currentFolder, file_list);
		 	waitDialog = ProgressDialog.show(GetFileDialog.this,"",getResources().getString(R.string.msg_progress_loading));
	 	}
	 	@Override
	 	protected String doInBackground(String...arg) {
	 		  folderPath = arg[0];
	 		  // Accepts either a full URL or a server path; an empty result or "/" becomes the
	 		  // root.
	 		  folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");
	 		  if("".equals(folderPath)||"/".equals(folderPath)){
		  		   folderPath = "/dav/webdav.php/";
		  		   }
	 		  try{
				  temp_list = mani.list(folderPath,CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();	    	  
				  // Runs on the worker thread and only keeps a reference to the listing on screen;
				  // nothing is copied.
				  old_list = file_list;
				  ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				 //過濾
		 		 if	(filter_status)	{
		 			 for(HashMap<String,	Object>	res	:	temp_list)	{
		 				 if(Boolean.parseBoolean(""+res.get("itemType"))){//Directory
		 					list.add(res);
		 				 }else{	//File
		 					 String	fileName= ""+res.get("itemText");
		 					 String	ext	=	FileUtils.getExtension(fileName).toLowerCase();
		 					 if	(filter_ext.equals(ext))	{
		 						list.add(res);
		 					 }
		 				 }
		 			 }
		 		 }	else	{
		 			 list	=	temp_list;
		 		 }
				  //排序
				  sortByName(list);
				  // Reached only when listing, filtering and sorting all finished; after an
				  // exception result_list stays null.
				  result_list = list;
	    	  }	catch	(Exception	e)	{
	    		  Log.w(tag, "read folder failed, "	+	e.getMessage());
			  }
	 		  return	null;
	 	}
	 	@Override
	 	protected	void	onPostExecute(String	result)	{
	 		if	(waitDialog	!=	null	&&	waitDialog.isShowing())
	 			waitDialog.dismiss();
	 		// currentFolder is updated only when the listing succeeded, so back navigation then works
	 		// from the requested path.
	 		if	(result_list	!=	null)	{
	 			file_list	=	result_list;
	 			currentFolder	=	folderPath;
	 			setAdapter();
	 		}	else	{
	 			// Removes the record pushed in onPreExecute, so history stays in step with the
	 			// folder still shown.
	 			tempManager.undo();
	 			Toast.makeText(GetFileDialog.this, "讀取失敗", Toast.LENGTH_SHORT).show();
	 		}
	 	}
	 }
}
