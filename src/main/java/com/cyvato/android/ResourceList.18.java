package com.cyvato.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvato.android.contact.SeparatedListAdapter;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.view.list.CustomListAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceList extends AbstractListActivity {

	private static String debug_tag = "debug_tag";
	public static String playlist_path = "";
	public static String playlist_name = "";
	private static String currentPath = "";
	public enum TYPEINTRANSMISSION {MONOPOLIZEDOWNLOAD, ASYNCDOWNLOADFILE, ASYNCDOWNLOADFILE_MULTI, ASYNCUPLOADFILE, ASYNCUPLOADFILE_MULTI, ASYNCDOWNLOADFILE_MULTI_FAVORITE};
	public enum OPERATIONAFTERDOWNLOADFILE {OPEN, SHARE, MYFAVORITE};
	private DomainController domain;
	  /**
	   * Shared by several tasks; each one dismisses it only if it is still showing.
	   */
	  private ProgressDialog waitDialog;
	  ProgressDialog waitDialog3;
	  private LayoutInflater inflater = null;
	  private boolean ready = false;
	  ListView Filelist = null;
	  public CustomListAdapter Filelist_adapter = null;
	  private ArrayList<HashMap<String,Object>> file_list = null;
	  private ArrayList<String> path_record = new ArrayList<String>();
	  private Handler focus_alternate_handler = new Handler();
	  /**
	   * Looks up the permission code for a directory in the background, then shows the extra menu
	   * for it.
	   */
	  class ExtraMenuCheckPermission extends AsyncTask<String, String, String>{
		  
			String dir_path = "";
			String permission = "-1";
	  	
			@Override
			protected void onPreExecute() {
	    	waitDialog = ProgressDialog.show(ResourceList.this, getString(R.string.dialog_title), getString(R.string.msg_progress_login));
			}
			
			@Override
			protected String doInBackground(String... arg) {
				dir_path = arg[0];
				permission = GetCurrentPermission(dir_path);
					// "-1" means the path is not in the permission check list; only GroupShared
					// paths are changed to "-2".
					if("-1".equals(permission))
					{
						// paths under the group-shared folder get their own permission code
						String filter_path = dir_path;
						// The portal prefix is stripped so the match works on the relative part of
						// the path.
						filter_path = filter_path.replace(CyvaToEnv.PORTAL_URI, "");
						if(filter_path.lastIndexOf("/dav/webdav.php/GroupShared") != -1)
						{
							permission="-2";
						}
						Log.d("debug_tag", permission+", 不在權限檢查清單裡面, "+filter_path);
					}
				return null;
			}
			
	  	@Override
	  	public void onPostExecute(String result) {
	  		if(waitDialog != null && waitDialog.isShowing()){
	  			waitDialog.dismiss();
	  		}
	  		// Runs on the UI thread after the progress dialog is gone, so the menu is never shown
	  		// under it.
	  		showExtraMenu(permission);
	  	}
		}
	  
	  /**
	   * Logs the chosen entries in the background, then downloads them and opens PlayNow with the
	   * current playlist path and name.
	   */
	  class GrabSongs extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String>{
	  	
	  	ArrayList<HashMap<String, Object>> test = new ArrayList<HashMap<String, Object>>();
	  	
	  	@Override
	  	protected String doInBackground(ArrayList<HashMap<String, Object>>... params) {
	  		for(HashMap<String, Object> e : params[0]){
	  			Log.w(debug_tag, e.get("itemFilePath")+"");
	  			Log.w(debug_tag, e.get("itemPath")+"");
	  			Log.w(debug_tag, e.get("itemPreciseTime")+"");
	  			Log.w(debug_tag, e.get("itemPreciseSize")+"");
	  		}
	  		test = params[0];
	  		return null;
	  	}
	  	
	  	@Override
	  	protected void onPostExecute(String result) {
	  		multiFileProcessDownload(test);
	  		// The playlist adapter is told about the new items before PlayNow opens.
	  		PlayNow.playlist_adapter.notifyDataSetChanged();
	  		Bundle bundle = new Bundle();
	  		bundle.putString("playlist_path", playlist_path);
	  		bundle.putString("playlist_name", playlist_name);
	  		Intent intent = new Intent();
	  		intent.putExtras(bundle);
	  		intent.setClass(ResourceList.this, PlayNow.class);
	  		// Unregistering happens before the new activity starts and this one finishes.
	  		ViewManager.unRegister(ResourceList.this);
	  		ResourceList.this.startActivity(intent);
	  		ResourceList.this.finish();
	  	}
	  }
	  
	  /**
	   * Loads contacts, groups and the current share list for one folder, then shows a dialog to
	   * change who shares it and with what permission.
	   */
	  class GroupShareSelect_old extends AsyncTask<HashMap<String, Object>, String, String>{
	  	
	  	String permission = "";
	  	ArrayList<String> contact_list = new ArrayList<String>();
	  	ArrayList<String> group_list = new ArrayList<String>();
	  	ArrayList<String> cis = new ArrayList<String>();
	  	ArrayList<String> gis = new ArrayList<String>();
	  	String FolderName = "";
	  	String RelativePath = "";
	  	ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
	  	ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();

	  	@Override
	  	protected void onPreExecute() {
	  		waitDialog = ProgressDialog.show(ResourceList.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_in_progress), true, true);
	  	}
	  	@Override
	  	protected String doInBackground(HashMap<String, Object>... arg) {

	  		HashMap<String, Object> res = arg[0];

	  		contacts = CM4allAPI.getInstance().getContacts();
	  		groups = CM4allAPI.getInstance().getGroups();
	  		for(int i=0;i<contacts.size();i++){
	  			// A missing NICKNAME becomes the text "null" and is still listed, which keeps this
	  			// list aligned index for index with contacts.
	  			String nickname = contacts.get(i).get("NICKNAME")+"";			
	  			contact_list.add(nickname);
	  		}
	  		
	  		for(int i=0;i<groups.size();i++){
	  			String group_name = groups.get(i).get("GROUP_NAME")+"";
	  			group_list.add(group_name);
	  		}
	  		

	  		RelativePath = res.get("itemPath") + "";
	  		FolderName = res.get("itemDirText") + "";
	  		
	  		ArrayList<HashMap<String, Object>> current = CM4allAPI.getInstance().getShareList(RelativePath);
	  		
	  		for(int i=0;i<current.size();i++){
	  			HashMap<String, Object> target = current.get(i);
	  			// An entry with ACCOUNT is a contact and one with GROUP_ID is a group; any other
	  			// entry carries the folder permission, and the last such entry wins.
	  			if(target.get("ACCOUNT") != null){
	  				cis.add(target.get("NICKNAME") + "");
	  			}
	  			else if(target.get("GROUP_ID") != null){
	  				gis.add(target.get("GROUP_NAME") + "");
	  			}
	  			else{
	  				permission = target.get("PERMISSION") + "";
	  			}
	  		}
	  		    		
					return null;
	      	}
	  	
	  	@Override
	  	public void onPostExecute(String reuslt) {	
	  	
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				
				SpannableStringBuilder font = new SpannableStringBuilder("分享 "+FolderName);
				StyleSpan italic = new StyleSpan(Typeface.ITALIC);
				final ScaleXSpan big = new ScaleXSpan((float) 1);
				font.setSpan(new RelativeSizeSpan((float) 0.75), 0, FolderName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); 

				
		 	final AlertDialog alert = new AlertDialog.Builder(ResourceList.this).create();
		 	alert.setCancelable(true);
		 	
		 	LayoutInflater inflater = LayoutInflater.from(ResourceList.this);
		 	View alertView = inflater.inflate(R.layout.popup_ex, null);
		 	alert.setView(alertView, 0,0,0,0);
		 	
      View titleView = inflater.inflate(R.layout.popup_title, null);
      TextView title = (TextView) titleView.findViewById(R.id.popup_title);
      title.setText(getResources().getString(R.string.sharing)+FolderName);
      alert.setCustomTitle(titleView);
		 	final ListView pop_lv = (ListView) alertView.findViewById(R.id.pop_listview);
		 	final ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, group_list);
		 	ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, contact_list);
	   	pop_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	   	final SeparatedListAdapter pop_adapter = new SeparatedListAdapter(ResourceList.this);	 	
			if(group_adapter.getCount()>0){
				pop_adapter.addSection(getResources().getString(R.string.group_title), group_adapter);
			}
			if(contact_adapter.getCount()>0){
				pop_adapter.addSection(getResources().getString(R.string.contact_title), contact_adapter);
			}
		 	pop_lv.setAdapter(pop_adapter);		
		 	
			pop_lv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            public void onFocusChange(View v, boolean hasFocus) {
	                if (hasFocus) {
	                    // Posting to the front of the queue makes the jump to the first row run
	                    // before other pending messages.
	                    focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
	                
	                        @Override
	                        public void run() {
	                        	pop_lv.setSelection(0);
	                        }

	                    });
	                }
	            }
	        });

		 	final Button okBtn = (Button) alertView.findViewById(R.id.okBtn);
		 	final Button abortBtn = (Button) alertView.findViewById(R.id.abortBtn);
		 	final CheckBox writeBox = (CheckBox) alertView.findViewById(R.id.writeBox);
		 	final CheckBox readBox = (CheckBox) alertView.findViewById(R.id.readBox);
		 	
		 	// An unknown or empty permission falls through to read only.
		 	if("1".equals(permission)){
				readBox.setChecked(true);
		 	}
		 	else if("2".equals(permission)){
				writeBox.setChecked(true);
		 	}
		 	else if("3".equals(permission)){
				readBox.setChecked(true);
				writeBox.setChecked(true);
		 	}
		 	else{
		 		//default setting
		 		readBox.setChecked(true);
		 	}
		
		 	final int type_amount = pop_adapter.getViewTypeCount();
		 	// Final copies let the button listener read the lists.
		 	final ArrayList<String> gl = group_list;
		 	final ArrayList<String> cl = contact_list;
		 	Log.v("debug_tag", "type amount : "+type_amount);
		 	// The branches treat 3 view types as both sections present and 2 as exactly one
		 	// section; any other count leaves nothing pre-checked.
		 	if(type_amount == 3){
				for(int i=0;i<gis.size();i++){
					int index = group_list.indexOf(gis.get(i));
					Log.v("debug_tag", gis.get(i)+ " = "+ index);
					if(index != -1){
						// Position 0 is the group section header, so group n sits at list position
						// n+1; with groups [A, B], B is checked at position 2.
						pop_lv.setItemChecked(index+1, true);
					}
				}

				for(int i=0;i<cis.size();i++){
					int index = contact_list.indexOf(cis.get(i));
					// contacts follow the group header, the groups and the contact header
					int base = index + (group_list.size()+2);
					Log.v("debug_tag", cis.get(i)+ " = "+ base);
					if(index != -1){
						pop_lv.setItemChecked(base, true);
					}
				}
		 	}
		 	else if(type_amount == 2){
		 		if(group_adapter.getCount() > 0){
		 			for(int i=0;i<gis.size();i++){
		 				int index = group_list.indexOf(gis.get(i));
		 				if(index != -1){
		 					pop_lv.setItemChecked(index+1, true);
		 				}
		 			}
		 		}
		 		else{
		 			for(int i=0;i<cis.size();i++){
		 				int index = contact_list.indexOf(cis.get(i));
		 				if(index != -1){
		 					// With only the contact section shown, its header takes position 0, so
		 					// contacts also start at position 1.
		 					pop_lv.setItemChecked(index+1, true);
		 				}
		 			}
		 		}
		 	}
		 	
		 	okBtn.setOnClickListener(new View.OnClickListener() {
		 		
				@Override
				public void onClick(View v) {
					SparseBooleanArray lv_checked = pop_lv.getCheckedItemPositions();
					
					String gids = "";
					String uids = "";
					
					if(type_amount == 3){
						for(int i=0;i<pop_adapter.getCount();i++){

							
							// Type 1 rows are groups and type 2 rows are contacts; rows of any
							// other type are never added to the id lists.
							int type = pop_adapter.getItemViewType(i);
							String temp = (String) pop_adapter.getItem(i);

	  				Boolean status = lv_checked.get(i);	  				
							if(status){
								if(type == 1){
									// This index lines up with groups because group_list was
									// filled in the same order; with duplicate names, indexOf
									// always picks the first match and its id.
									int index = gl.indexOf(temp);
									String gid = groups.get(index).get("GROUP_ID")+"";
									gids = gids + gid + ";";
								}
								else if(type == 2){
									int index = cl.indexOf(temp);
									String uid = contacts.get(index).get("ACCOUNT")+"";
									uids = uids + uid + ";";
								}
							}
							
						}
					}
					else if(type_amount == 2){
						if(group_adapter.getCount() >0){
							for(int i=0;i<pop_adapter.getCount();i++){


								Boolean status = lv_checked.get(i);
								if(status){								
									String temp = (String) pop_adapter.getItem(i);
									int index = gl.indexOf(temp);
									String gid = groups.get(index).get("GROUP_ID")+"";
									gids = gids + gid + ";";
								}
								
							}
						}
						else{
							for(int i=0;i<pop_adapter.getCount();i++){

								Boolean status = lv_checked.get(i);
								if(status){								
									String temp = (String) pop_adapter.getItem(i);
									int index = cl.indexOf(temp);
									String uid = contacts.get(index).get("ACCOUNT")+"";
									uids = uids + uid + ";";
								}
								
							}
						}
					}
					else{	
						Log.w("debug_tag", "群組及聯絡人列表均為空白");
					}
					
				//trim
				if(gids.lastIndexOf(";") == (gids.length()-1) && gids.length() != 0){
					gids = gids.substring(0, gids.length()-1);	
				}
				if(uids.lastIndexOf(";") == (uids.length()-1) && uids.length() != 0){
					uids = uids.substring(0, uids.length()-1);	
				}
				Boolean group_share_result = false;
				Boolean group_share_result_2 = false;
				
				// Both updates are always sent, and success is reported only when both return
				// true.
				group_share_result = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
				
				//update permission
				String new_permission =	"";	
	  		// Read plus write is "3", write only "2", read only "1", neither "0"; these are the
	  		// same codes used to pre-check the boxes.
	  		if( readBox.isChecked() && writeBox.isChecked()  ){
	  			new_permission =	 "3";
	  		}
	  		else if(writeBox.isChecked()){
	  			new_permission =	 "2";
	  		}
	  		else if( readBox.isChecked() ){
	  			new_permission =	 "1";
	  		}	  			
	  		else{
	  			new_permission =	 "0";
	  		}
		
	  		group_share_result_2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
				if(group_share_result && group_share_result_2)
	  			Toast.makeText(ResourceList.this.getApplication(), ResourceList.this.getResources().getString(R.string.groupshare_update_success), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(ResourceList.this.getApplication(), ResourceList.this.getResources().getString(R.string.groupshare_update_failed), Toast.LENGTH_LONG).show();
				alert.dismiss();
				
				}
			});
		 	
		 	abortBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alert.dismiss();			
				}
			});
		 	
		 	alert.show();
	  	}
		}

    /**
     * Reads the songs under a path in the background and shows them in the file list.
     */
    private class LoadFile extends AsyncTask<String, String, String> {

        ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>(); 
    	
        @Override
        protected void onPreExecute() {
        	//clean
        	Filelist.setVisibility(View.GONE);
        	// The list is detached and hidden while loading so rows from the previous folder are
        	// not shown.
        	Filelist.setAdapter((ListAdapter) null);
        	waitDialog = ProgressDialog.show(ResourceList.this, "", getString(R.string.dialog_reading_msg));    	  
        }

        @Override
        protected String doInBackground(String... params) {
            	temp =getSongs(params[0]);
            	for(HashMap<String, Object> e : temp){
            		Object i = e.get("Title");
            		Log.d(debug_tag, String.valueOf(i));
            	}
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	
					if(waitDialog != null && waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					// file_list is replaced on the UI thread, just before the adapter is reset
					// with it.
					file_list = temp;
					Filelist.setAdapter(Filelist_adapter);
					Filelist_adapter.reset(file_list); 
					Filelist_adapter.notifyDataSetChanged();
					Filelist.setVisibility(View.VISIBLE);			
        }
        
	  }
	
  /**
   * Waits for ready, loads the root folder and sets up the file list.
   */
  class LoadTask extends AsyncTask<Integer, Integer, String> {
  	boolean new_method = true;
    @Override
      protected void onPreExecute() {
    	
    	waitDialog3 = ProgressDialog.show(ResourceList.this, "", getString(R.string.dialog_reading_msg));    	  
      }

      @Override
      protected String doInBackground(Integer... params) {
      	
      	String temp = "=";
      	// busy-wait until ready is set
      	while(!ready){
      		temp = temp + "=";
      		if("======".equals(temp)){
      			temp = "=";
      		}
      	}
      	if(new_method){
      		file_list = getSongs("/dav/webdav.php");
      	}
		
		return null;
      }

      @Override
      protected void onPostExecute(String result) {
    	  Log.d("debug_tag","timer start");
    	  new ArrayList<HashMap<String, Object>>();
      	currentPath = "/dav/webdav.php";
      	// The root path is the first entry in the path history.
      	path_record.add(currentPath);
      	domain.getList(currentPath);
      		if(!new_method){
     			setFilelistAdapter(currentPath);	  
      		}
      		else{
      			setFilelistAdapter();
      		}

   			if(waitDialog3 != null && waitDialog3.isShowing()){
					waitDialog3.dismiss();
				}  	  		
      }
  }
    
    /**
     * Describes one pending transfer: the selected item or list, its kind, the upload source and
     * overwrite flag, and what to do after download.
     */
    private class ObjectInTransmission{
    	
    	HashMap<String, Object> selectedRes;
    	TYPEINTRANSMISSION type;
    	String uploadSourcePath;
    	boolean uploadOverwrite;
    	ArrayList<HashMap<String, Object>> list;
    	OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile;
    	List<String> multi_list;
    	
    }
    
}
