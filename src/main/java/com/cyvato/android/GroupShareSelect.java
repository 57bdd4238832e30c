/*
 * Lets the user pick which contacts and groups a folder is shared with, and which permission
 * applies, then sends that choice to the server. onResume starts GetContactsList once. It loads
 * contacts and groups and reads the folder's current share state, either from a resource-list item
 * or from a share-manager entry, into the static lists ais (accounts) and gis (group ids). The
 * contact tab shows a check state per contact from ais. The group tab is built by
 * GetGroupContactList, which caches each group's members in groupInfo. Avatar downloads run on the
 * thread pool, throttled by a shared counter. The Complete menu item joins ais and gis into
 * semicolon strings and posts the share list and permission on a worker thread before leaving the
 * screen.
 */
package com.cyvato.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.android.contact.ShareManager;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.DeviceUtils;
import com.cyvato.android.view.list.ExpandListAdapter;
import com.cyvato.android.view.list.GroupShareSelectContactListAdapter;
import com.cyvato.android.widget.ExpandListChild;
import com.cyvato.android.widget.ExpandListGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static fields below are shared with any other instance of this activity. Every load recreates
 * them, so only the newest load's selection survives.
 */
public class GroupShareSelect extends SherlockActivity {
	
	/**
	 * Filled together in doInBackground from the same group rows, so index i of group_list and
	 * index i of group_id_list describe the same group; groupInfo keys and expandable-list group
	 * positions use this same index.
	 */
	public static ArrayList<String> group_list;
	public static ArrayList<String> group_id_list;
	 
	/**
	 * Account strings of the contacts currently chosen: seeded from the existing share, toggled by
	 * contact clicks, read to set child check states, and joined into the uids string on Complete.
	 */
	public static ArrayList<String> ais;
	/**
	 * Group ids currently chosen, seeded from the existing share and compared with group_id_list
	 * both to mark groups as shared and to build the gids string.
	 */
	public static ArrayList<String> gis;
	/**
	 * Points at the live instance; set first thing in onCreate and cleared in onDestroy only if it
	 * still points at that instance.
	 */
	public static GroupShareSelect gss;
	
	/**
	 * One flag per entry of contacts at the same index; rebuilt from ais by setContactListAdapter
	 * and toggled in place by itemClickListener.
	 */
	private boolean[] contactShared; 
	/**
	 * Member rows of the most recently built expanded group; a fresh list is assigned on each
	 * build, so older references keep the old rows.
	 */
	public static ArrayList<HashMap<String, Object>> contactsInGroup = new ArrayList<HashMap<String, Object>>();
	/**
	 * Maps a group index to that group's member rows. Download tasks and the group scroll listener
	 * address a row by (group index, child index), so each list must stay in the same order as the
	 * adapter's children.
	 */
	public static HashMap<Integer, ArrayList<HashMap<String, Object>>> groupInfo = new HashMap<Integer, ArrayList<HashMap<String, Object>>>();
	
	private TabHost tabhost;
	private TabWidget tabwidget;
	
	private ActionBar bar;
	private ListView contactListView;
	private ExpandableListView expandListView;

	private ExpandListAdapter expandlListAdapter;
	private GroupShareSelectContactListAdapter contactListAdapter;

	private Switch switchCopyAndDownload;
	private Switch switchUpload;
	
	/**
	 * Number of avatar tasks started but not yet through onPostExecute. It goes up by one per
	 * start and down by one in each task's onPostExecute; the group paths and the first contact
	 * pass only start new tasks while it is below 20.
	 */
	int current_download_items =0;
	
	/**
	 * Synchronized because setContactListAdapter raises the count from a background thread while
	 * onPostExecute lowers it on the main thread.
	 */
	private synchronized void changeDownloadItems(int delta) {
		current_download_items += delta;
	}
	
	/**
	 * Flat position of the first visible group-list row, recorded each time scrolling comes to
	 * rest; a tap on the already-selected group tab uses it to choose between jumping to the top
	 * and returning to that row.
	 */
	private int exp_fvp = 0;
	
	/**
	 * Set by a contact click so that the next tab switch rebuilds the other tab's list with the
	 * new selection; cleared once that rebuild is started.
	 */
	public boolean hasClickCB = false;
	
	/**
	 * Index of the tab shown before the current change; onTabChanged reads it to know which tab
	 * the user came from, and onTouch reads it to detect a tap on the tab already shown.
	 */
	private int tab = 0;
	
	/**
	 * Permission code read from the existing share; onPostExecute maps it onto the two switches.
	 */
	String permission = "";
	
	private String tag = "GroupShareSelect";
	
	ArrayList<String> contact_list = new ArrayList<String>();
	
	// folder name
	String FolderName = "";
	
	// relative path
	String RelativePath = "";
	
	// list to get contacts list/ groups list
	ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
	/**
	 * Replaced wholesale in doInBackground by the API results; contact rows later gain the keys
	 * avatar_path and download_avatar from the avatar tasks.
	 */
	ArrayList<HashMap<String, Object>> groups   = new ArrayList<HashMap<String, Object>>();

	// store user selected resource
	HashMap<String,Object> selectedRes = null;
	
	// mark where user come from
	String from = "";
	
	// wait dialog
	ProgressDialog waitDialog = null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.groupshare_select);
        // Assigned before anything else so the static reference exists as soon as the layout does.
        gss = this;

		// Must follow setContentView, because it looks up views in that layout.
		findview();
		
		//back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		bar = getSupportActionBar(); 
		bar.setDisplayShowTitleEnabled(true); 
		// A transparent icon leaves only the up arrow visible; the title stays empty until
		// onPostExecute knows the folder name.
		bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		bar.setTitle(""); 
    }
    
    /**
     * Builds the tabs first, then keeps references to the lists and switches that the async tasks
     * fill in later.
     */
    private void findview() {
    	// Tab
    	setTab();
    	
    	contactListView			= (ListView)findViewById(R.id.listViewContact);
    	expandListView			= (ExpandableListView) findViewById(R.id.expGroupListView);
    	
    	switchCopyAndDownload 	= (Switch)findViewById(R.id.switch_download_copy);
    	switchUpload  = (Switch)findViewById(R.id.switch_upload);
    }

	/**
	 * Creates three tabs (contacts, groups, permission) that share one indicator layout and differ
	 * only in text and content view.
	 */
	private void setTab() {
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tabhost.setup();	
		
		TabHost.TabSpec spec;
		View tab;
		TextView text;
		
		// Tab1
		spec = tabhost.newTabSpec("Contact");			
		spec.setContent(R.id.tab_gs_contacts);
		tab = LayoutInflater.from(this).inflate(R.layout.contact_tab_indicator, null);
		text = (TextView) tab.findViewById(R.id.tabTextView);
		text.setText(getResources().getString(R.string.contact_title));
		spec.setIndicator(tab);
		tabhost.addTab(spec);
		
		// Tab2
		spec = tabhost.newTabSpec("Group");					        
		spec.setContent(R.id.tab_gs_contacts_in_group);
		tab = LayoutInflater.from(this).inflate(R.layout.contact_tab_indicator, null);
		text = (TextView) tab.findViewById(R.id.tabTextView);
		text.setText(getResources().getString(R.string.group_title));
		spec.setIndicator(tab);
		tabhost.addTab(spec);	
		
		// Tab3
		spec = tabhost.newTabSpec("Permission");					        
		spec.setContent(R.id.tab_gs_permission);
		tab = LayoutInflater.from(this).inflate(R.layout.contact_tab_indicator, null);
		text = (TextView) tab.findViewById(R.id.tabTextView);
		text.setText(getResources().getString(R.string.permission_setting));
		spec.setIndicator(tab);
		tabhost.addTab(spec);	
		
		
		// The change listener is attached after the first tab is selected, so that initial
		// selection does not run the tab-switch logic.
		tabhost.setCurrentTab(0);
		tabhost.setOnTabChangedListener(tabChangeListener);	
		
		tabwidget = tabhost.getTabWidget(); 
		// Only the contact and group indicators get the touch listener, so a tap on the current
		// tab can scroll its list; the permission tab has none.
		tabwidget.getChildAt(0). setOnTouchListener(onTouch);
		tabwidget.getChildAt(1). setOnTouchListener(onTouch);
		
	}
	
	/**
	 * Keeps the load to a single run per instance, even though onResume is called again after each
	 * pause.
	 */
	private boolean isInit = false;
	@Override
    protected void onResume() {
        if (!isInit) {
        	GetContactsList getContactsList = new GetContactsList();
    	    Intent it = getIntent();
    	    // The "list" extra holds the chosen resource; the "from" extra decides which keys
    	    // doInBackground reads from it.
    	    selectedRes = (HashMap<String,Object>)it.getSerializableExtra("list");
    		from  = it.getStringExtra("from");
    	    // Runs on the thread pool rather than the serial executor, so it does not queue
    	    // behind, or block, the avatar tasks.
    	    getContactsList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedRes);
    		Log.i(tag, "from: "+from);
    		isInit = true;
        }
        super.onResume();
    }
    
    // for get group list with child data
    private ArrayList<ExpandListGroup> ExpListGroupItems;
    
	/**
	 * Loads contacts, groups and the current share state off the main thread, then binds the
	 * contact list and the permission switches in onPostExecute.
	 */
	public class GetContactsList extends
			AsyncTask<HashMap<String, Object>, String, String> {

		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable; dismissed in onPostExecute.
			waitDialog = ProgressDialog.show(
					GroupShareSelect.this,
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_in_progress), true,
					true);
			
		}

		@Override
		protected String doInBackground(
				HashMap<String, Object>... params) {
			// Stays null; onPostExecute does not read it.
			String result = null;
			// Get resource info
			HashMap<String,Object> res = params[0];
			
			
			// get data
			contacts = CM4allAPI.getInstance().getContacts();
			// Each group row is later read for GROUP_NAME and GROUP_ID; a row lacking either
			// throws on toString.
			groups   = CM4allAPI.getInstance().getGroups();
			
			// Recreated here, so a selection left by an earlier instance is dropped before the
			// current share is read in.
			ais = new ArrayList<String>();
			gis = new ArrayList<String>();
			
			group_list = new ArrayList<String>();
			group_id_list = new ArrayList<String>();
			
			for(int i=0; i<groups.size(); i++){
				String group_name = groups.get(i).get("GROUP_NAME").toString().trim();
				String group_id   = groups.get(i).get("GROUP_ID").toString().trim();
				group_list.add(group_name);
				group_id_list.add(group_id);
			}
			
			// init
			if(!from.equals("") && from.equals("ResourceList")) {
				// relative path
				RelativePath = res.get("itemPath")+"";
				
				// folder name
				FolderName = res.get("itemDirText")+"";
				
				// get current share list objects
				ArrayList<HashMap<String, Object>> current = CM4allAPI.getInstance().getShareList(RelativePath);				
				Log.i(tag, "RelativePath: "+RelativePath);
				// get account/groupname from current share list
				for(int i=0; i<current.size(); i++){

					//get item in the current list 
					HashMap<String, Object> target = current.get(i);
					if(target.get("ACCOUNT") != null){
						ais.add(""+target.get("ACCOUNT"));
					}else if(target.get("GROUP_ID") != null){
						gis.add(target.get("GROUP_ID").toString().trim());						
						Log.i(tag, "current gis: "+target.get("GROUP_ID").toString().trim());
					}else{
						// An entry with neither key supplies the permission; if several do, the
						// last one wins.
						permission = ""+target.get("PERMISSION");
					}
					
				}
				
			}else if(!from.equals("") && from.equals("ShareManager")){
				
				// relative path
				RelativePath = res.get("PATH")+"";
				
				// folder name
				FolderName = RelativePath.substring(RelativePath.lastIndexOf("/")+1, RelativePath.length());
				
				// permission
				permission = ""+res.get("PERMISSION");
				
				// json object to get GIDS/UIDS in ArrayList
				try{
					
					// get GIDS in ArrayList<String>
					JSONArray json = new JSONArray(""+res.get("GIDS"));
					for(int i=0; i<json.length(); i++){
						JSONObject jo = json.getJSONObject(i);
						String gid = ""+jo.get("gid");
						gid = gid.trim();
						Log.i(tag, "sm gid: "+gid);
						gis.add(gid);
					}
					
					// get UIDS in ArrayList<String>
					json = new JSONArray(""+res.get("UIDS"));
					for(int i=0; i<json.length(); i++){
						JSONObject jo = json.getJSONObject(i);
						String uid = ""+jo.getString("uid");
						uid = uid.trim();
						ais.add(uid);
						Log.i(tag, "sm uid: "+uid);
					}
				}catch(Exception e){
					Log.w(tag, "JSON decode failed : "+e.getMessage());
				}
			}
			
			// contact list adapter
			setContactListAdapter();
					
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if((waitDialog != null) && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
						
			// set share title
			bar.setTitle(getResources().getString(R.string.share_popup_title)+FolderName);
			
			// set contact list adapter
			contactListView.setAdapter(contactListAdapter);
			contactListView.setOnItemClickListener(itemClickListener);
			// On each scroll-state change, starts an avatar task for every visible contact row not
			// yet flagged with download_avatar. The row index travels as a string so the task can
			// write back into contacts at that index.
			contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView av, int scrollState) {
					int endPos   = contactListView.getLastVisiblePosition();
					for(int po=contactListView.getFirstVisiblePosition(); po <= endPos; po++){
						if(!contacts.get(po).containsKey("download_avatar")){
							DownloadContactThumbs task = new DownloadContactThumbs();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
						            			   new String[]{contacts.get(po).get("NICKNAME").toString(),
									 				 	    ""+po,
									 				        contacts.get(po).get("ACCOUNT").toString()});
							changeDownloadItems(1);
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			
			Log.i(tag, "permission: "+permission);
			// The same codes are built on Complete. Any other value here, including "0", shows
			// copy/download on and upload off.
			if("1".equals(permission)){
				// only for copy/download
				switchUpload.setChecked(false);
				switchCopyAndDownload.setChecked(true);
			}else if("2".equals(permission)){
				// only for upload
				switchUpload.setChecked(true);
				switchCopyAndDownload.setChecked(false);
			}else if("3".equals(permission)){
				// for both
				switchCopyAndDownload.setChecked(true);
				switchUpload.setChecked(true);
			}else{
				// copy/download only(default)
				switchCopyAndDownload.setChecked(true);
				switchUpload.setChecked(false);
			}

		}

	}
    
	// contact list item click listener
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Toggles the tapped contact: its flag flips and its account is removed from, or added to,
		// ais. The contains check keeps the account from being added twice, and remove drops only
		// its first occurrence.
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Log.i(tag, "position: " + position);
			if (contactShared[position] == true) {
				contactShared[position] = false;
				ais.remove(""
							+ contacts.get(position).get(
									"ACCOUNT")
									.toString());
			} else {
				contactShared[position] = true;
				if (!ais.contains(""
						+ contacts.get(position).get(
								"ACCOUNT").toString()))
					ais.add(contacts.get(position).get(
								"ACCOUNT").toString());
			}
			Log.i(tag, "contactShared[" + position + "]: "
					+ contactShared[position]);
			// Updates the tapped row's check box directly, with no full adapter refresh.
			contactListAdapter.setViewCheckBox(v, contactShared[position]);	
			hasClickCB = true;
		}
	};
	
	
    /**
     * Returning false lets the list expand or collapse the group itself, which in turn fires the
     * expand and collapse listeners below.
     */
    ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			Log.i(tag, "groupClickListener");
			return false;
		}
	};
	
	ExpandableListView.OnGroupCollapseListener groupCollapseListenr = new ExpandableListView.OnGroupCollapseListener() {
		
		public void onGroupCollapse(int groupPosition) {
			Log.i(tag, "groupCollapseListenr");
		}
	};
	
	/**
	 * Index of the group last expanded, or -1 before any; the expand listener uses it to keep only
	 * one group open.
	 */
	private int preGroupPosition = -1;
	
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		
		public void onGroupExpand(int groupPosition) {
			Log.i(tag, "groupExpandListener");
			Log.i("BBB", "expand in normal");
			// Expanding a different group collapses the previous one and reloads the list with the
			// new group's members. Expanding the same group again only scrolls to it.
			if(preGroupPosition != groupPosition){
				
				if(preGroupPosition != -1 ){
					expandListView.collapseGroup(preGroupPosition);
				}
				preGroupPosition = groupPosition;
				// avoid a duplicate progress dialog
				if(task.getStatus() != AsyncTask.Status.RUNNING){
					if(task.getStatus() == AsyncTask.Status.FINISHED){
						task = new GetGroupContactList();
					}
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""+groupPosition);
				}
				
				Log.i(tag, "groupPosition: "+groupPosition);
				expandListView.setSelection(groupPosition);
			}else{
				expandListView.setSelection(groupPosition);
			}
		}		
	};
    
	/**
	 * Builds one expandable group per entry of group_list, marked shared when its id is in gis.
	 * With position -1 it fetches every group's members, stores them in groupInfo and records the
	 * index in userGroup. Otherwise only the group at position gets children, and the others get
	 * empty child lists. Runs on a background thread from GetGroupContactList.
	 */
	private ArrayList<ExpandListGroup> setStandardGroups(int position) {

		Log.i(tag, "setStandardGroups");

		ArrayList<ExpandListGroup> list = new ArrayList<ExpandListGroup>();
		ArrayList<ExpandListChild> ch_list = new ArrayList<ExpandListChild>();
		
		// for get group contact data in background
		ArrayList<HashMap<String, Object>> child_list = new ArrayList<HashMap<String, Object>>();
		
		
		for (int i = 0; i < group_list.size(); i++) {
		
			Log.i(tag, "setStandardGroups systemgroup");
			ExpandListGroup gru = new ExpandListGroup();
			
			String cur_name = group_list.get(i);
			gru.setName(cur_name);
			
			String group_id = group_id_list.get(i);
			// Shared state is taken from gis at build time, so a change to gis shows only after a
			// rebuild.
			if(gis.contains(group_id)){
				Log.i(tag, "contain "+group_id+": true");
				gru.setShared(true);
			}else{
				Log.i(tag, "contain "+group_id+": false");
				gru.setShared(false);
			}
			//GROUP CHILD HERE
			if(position != -1 && i == position){
				boolean gotData = false;
				if(groupInfo.containsKey(position)){
					child_list = groupInfo.get(position);
					groupInfo.remove(position);
					gotData = true;
				}
				contactsInGroup = new ArrayList<HashMap<String,Object>>();
				if(!gotData){
					child_list = CM4allAPI.getInstance().getGroupContact(cur_name);	
				}
				for(int p=0; p<child_list.size(); p++) {
					ExpandListChild ch = new ExpandListChild();

					String nickname = child_list.get(p).get("NICKNAME").toString();
					String account = child_list.get(p).get("ACCOUNT").toString();
					
					ch.setName(nickname);
					ch.setTag(null);
					// Child check state comes from ais at build time; this is why the tab-switch
					// code rebuilds the list after contacts were toggled.
					if(ais.contains(account)){
						ch.setShared(true);
					}else{
						ch.setShared(false);						
					}
					// Gives every stored row an avatar_path key, even before any download fills
					// it.
					if(!child_list.get(p).containsKey("avatar_path")){
						child_list.get(p).put("avatar_path", "");
					}
					
					// Inserting at p appends, since p equals the list's current size.
					contactsInGroup.add(p, child_list.get(p));
					
					ch_list.add(ch);
				}
				// Stored under the group index, so download tasks and the scroll listener can find
				// a row by (group, child).
				groupInfo.put(position, contactsInGroup);
				// download avatars in the background until the first already handled contact or the download limit
				for(int k=0; k<groupInfo.get(position).size()
						&& !groupInfo.get(position).get(k).containsKey("download_avatar") && current_download_items < 20; k++){
					getGroupContactAvatar(groupInfo.get(position).get(k).get("NICKNAME").toString(),
										  k, 
										  groupInfo.get(position).get(k).get("ACCOUNT").toString(),
										  position);
					changeDownloadItems(1);
				}
			
			}else if(position == -1 && (i < groups.size())){
				
				// get group contact list
				child_list = CM4allAPI.getInstance().getGroupContact(cur_name);
				ArrayList<HashMap<String, Object>> cl = new ArrayList<HashMap<String, Object>>();
				for(int p=0; p<child_list.size(); p++) {
					ExpandListChild ch = new ExpandListChild();
					
					String nickname = child_list.get(p).get("NICKNAME").toString();
					String account = child_list.get(p).get("ACCOUNT").toString();
					child_list.get(p).put("GROUP", cur_name);
					ch.setName(nickname);
					ch.setTag(null);
					if(ais.contains(account)){
						ch.setShared(true);
					}else{
						ch.setShared(false);						
					}
					if(!child_list.get(p).containsKey("avatar_path")){
						child_list.get(p).put("avatar_path", "");
					}
					
					cl.add(p, child_list.get(p));
		
					ch_list.add(ch);
				}
				groupInfo.put(i, cl);
				// Records each group index loaded by the initial pass.
				userGroup.add(i);
			}
			// Fresh lists for the next group, so members never carry over between groups.
			gru.setItems(ch_list);
			ch_list = new ArrayList<ExpandListChild>();
			child_list = new ArrayList<HashMap<String, Object>>();
			list.add(gru);
			
		}

		return list;
	}
	
	ArrayList<Integer> userGroup = new ArrayList<Integer>();

	/**
	 * Resolves the avatar root, the nickname folder and the target file to canonical paths, which
	 * removes ".." parts and follows links. Returns true only when the nickname folder is the root
	 * or lies inside it and the file lies inside the folder. Example: nickname "bob" and file
	 * "bob12.jpg" give root/bob/bob12.jpg, which passes. A nickname of "../x" resolves above the
	 * root and fails. IOException from canonicalisation goes to the caller's catch.
	 */
	private static boolean isAvatarPathInside(String nickname, String filename) throws IOException {
		File base = new File(CyvaToEnv.THUMB_AVATAR).getCanonicalFile();
		File folder = new File(CyvaToEnv.THUMB_AVATAR + nickname + "/").getCanonicalFile();
		File file = new File(CyvaToEnv.THUMB_AVATAR + nickname + "/" + filename).getCanonicalFile();
		return (folder.equals(base) || isChildOf(base, folder)) && isChildOf(folder, file);
	}

	/**
	 * Prefix test on the path with a trailing separator added. Example: parent "/a/bob" becomes
	 * "/a/bob/", so "/a/bobby/f" fails and "/a/bob/f" passes. The parent itself also fails, since
	 * it lacks the trailing separator.
	 */
	private static boolean isChildOf(File parent, File child) {
		String p = parent.getPath();
		if (!p.endsWith(File.separator)) {
			p = p + File.separator;
		}
		return child.getPath().startsWith(p);
	}

	/**
	 * Passes nickname, child index, account and group index as strings, in the order
	 * DownloadGroupContactThumbs parses them. Callers raise the download count themselves.
	 */
	private void getGroupContactAvatar(String args1,int args2,String args3,int positionInListView){
		
		DownloadGroupContactThumbs task = new DownloadGroupContactThumbs();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							   args1,""+args2,args3,""+positionInListView);
		
	}
	
	/**
	 * A single instance is reused while still PENDING; the expand and tab listeners replace it
	 * once it has run.
	 */
	GetGroupContactList task = new GetGroupContactList();
	public class GetGroupContactList extends
			AsyncTask<String, String, String> {

		/**
		 * Group index to expand after the load, or -1 for the initial load of all groups; set in
		 * doInBackground and read in onPostExecute.
		 */
		int position = -1;
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(
					GroupShareSelect.this,
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_in_progress), true,
					true);
			
		}

		@Override
		protected String doInBackground(
				String... params) {
			String result = null;
			
			// get position
			position = Integer.parseInt(params[0]);
			
			// Kept in a field so onPostExecute on the main thread can wrap it in an adapter.
			ExpListGroupItems = setStandardGroups(position);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if((waitDialog != null) && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			
			// A new adapter replaces every group, which loses the expanded state, so the target
			// group is expanded again below.
			expandlListAdapter = new ExpandListAdapter(GroupShareSelect.this, ExpListGroupItems);
			expandListView.setAdapter(expandlListAdapter);
			
			if(position != -1){
				// preGroupPosition already equals position here, so if the expand listener from an
				// earlier run fires, it only scrolls and starts no further load.
				expandListView.expandGroup(position);
			}else{
				// After the initial load the list starts at the top, so the stored position is
				// reset.
				exp_fvp = 0;
			}
			
			expandListView.setOnGroupClickListener(groupClickListener);
			expandListView.setOnGroupCollapseListener(groupCollapseListenr);
			expandListView.setOnGroupExpandListener(groupExpandListener);
			
			// When scrolling comes to rest (state 0, idle), records the first visible row. If a
			// group is expanded, it maps each visible flat position to (group, child) and starts
			// an avatar task for child rows not yet flagged, while fewer than 20 are running.
			expandListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if(scrollState ==0){
						exp_fvp = expandListView.getFirstVisiblePosition();
						Log.i("AAA", " exp_fvp: "+ exp_fvp);
					}
					if(preGroupPosition != -1 && scrollState ==0){
						int fvp = exp_fvp;	
						int lvp = expandListView.getLastVisiblePosition();	
						Log.i("BBB", "getFirstVisiblePosition "+ fvp);
						Log.i("BBB", "getLastVisiblePosition "+ lvp);
						for(int count = fvp;count<=lvp;count++){
							long longposition = expandListView.getExpandableListPosition(count);
							if(ExpandableListView.getPackedPositionType(longposition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
								int gP = ExpandableListView.getPackedPositionGroup(longposition);
								int cP = ExpandableListView.getPackedPositionChild(longposition);
								Log.i("BBB", "gp: "+gP+"group Name: "+group_list.get(gP)+" cP: "+cP+"con name: "+ groupInfo.get(gP).get(cP).get("NICKNAME"));
								if(current_download_items < 20 && !groupInfo.get(gP).get(cP).containsKey("download_avatar")){
									changeDownloadItems(1);
									getGroupContactAvatar(groupInfo.get(gP).get(cP).get("NICKNAME").toString(),
														  cP, 
														  groupInfo.get(gP).get(cP).get("ACCOUNT").toString(),
														  gP);
								}
							}
						}
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					
				}
			});
		}

	}
	
	/**
	 * Rebuilds contactShared from ais and gives every row an avatar_path key. It starts downloads
	 * for unflagged rows while fewer than 20 are running, then creates a new adapter. Example: 25
	 * unflagged contacts with a count of 0 start rows 0 to 19, and rows 20 to 24 wait for a
	 * scroll. Called from the initial background load and from the main thread on tab switch.
	 */
	private void setContactListAdapter(){
		contactShared     = new boolean[contacts.size()];
		
		Log.i(tag, "contacts.size(): "+contacts.size());
		Log.i(tag, "ais.size(): "+ais.size());
		
		for (int i = 0; i < contacts.size(); i++) {
			if(!contacts.get(i).containsKey("avatar_path")){
				contacts.get(i).put("avatar_path", "");
			}
			if (ais.contains(contacts.get(i).get("ACCOUNT").toString()))
				contactShared[i] = true;
			else
				contactShared[i] = false;
			
			Log.i(tag, "contactShared[" + i + "]= " + contactShared[i]);
			
			if(!contacts.get(i).containsKey("download_avatar") && current_download_items < 20){
				DownloadContactThumbs task = new DownloadContactThumbs();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					            new String[]{contacts.get(i).get("NICKNAME").toString(),
							 				 ""+i,
							 				contacts.get(i).get("ACCOUNT").toString()});
				changeDownloadItems(1);
				
			}
			
		}
		
		contactListAdapter = new GroupShareSelectContactListAdapter(GroupShareSelect.this, new String[contacts.size()],
															contactShared, contacts, false);
	}

    /**
     * Does nothing before the initial load has created an adapter; after it, rebuilds from the
     * current ais and reattaches.
     */
    private void checkContactListAdapter(){
    	if(contactListAdapter != null){
    		setContactListAdapter();
    		contactListView.setAdapter(contactListAdapter);
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.gs_select_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
	/**
	 * Clearing first keeps the menu from gaining a second copy of its items each time it is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.gs_select_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		// If ViewManager.contains reports no entry for the originating screen, that screen is
		// started before this one finishes; otherwise finishing alone returns to it.
		case android.R.id.home:
			//go to Resource list , if list is not in view manager
			if(from.equals("ResourceList") && 
				!ViewManager.contains("ResourceList")
			){
				Intent it = new Intent();
				it.setClass(GroupShareSelect.this, ResourceList.class);
				startActivity(it);
			}else if(from.equals("ShareManager") && 
				!ViewManager.contains("ShareManager")
			){
				Intent it = new Intent();
				it.setClass(GroupShareSelect.this, ShareManager.class);
				startActivity(it);
			}
			finish();
			break;
		case R.id.complete: {

			// Nothing is sent without a connection; a short toast is shown instead.
			if (DeviceUtils.isConnection(this) == true) {
				String uids = "";
				String gids = "";
				// Joins ais with ";" and skips accounts already present in the middle, at the
				// start or at the end. Example: [a, b, a] gives "a;b;", trimmed below to "a;b".
				for (int i = 0; i < ais.size(); i++) {
					if ((!uids.contains(";" + ais.get(i) + ";")) &&
						(!uids.startsWith(ais.get(i) + ";")) &&
						(!uids.endsWith(";" + ais.get(i)))
					){
						uids = uids + ais.get(i) + ";";
					}
				}
				
				// Only ids still present in group_id_list are sent. Example: gis ["7","9"] with
				// only "7" listed gives "7;".
				for (int j = 0; j < gis.size(); j ++){
					if (group_id_list.contains(gis.get(j))){
						int p = group_id_list.indexOf(gis.get(j));
						gids = gids + group_id_list.get(p) + ";";
					}
				}
				
				// The length test is needed: for an empty string, lastIndexOf gives -1 and so does
				// length - 1, and substring(0, -1) would throw.
				if ( ( gids.lastIndexOf(";") == (gids.length() - 1) ) && (gids.length() != 0) ) {
					gids = gids.substring(0, gids.length() - 1);
				}

				if ( ( uids.lastIndexOf(";") == (uids.length() - 1) ) && (uids.length() != 0) ) {
					uids = uids.substring(0, uids.length() - 1);
				}
				Log.i(tag, "gids: " + gids);
				Log.i(tag, "uids: " + uids);
				// Final copies so the worker Runnable can read them.
				final String shareGids = gids, shareUids = uids;
				// The updates go over the network, which the main thread may not do; their result is
				// shown and the screen left on the main thread.
				new Thread(new Runnable() {
					public void run() {
						Boolean update_status = false;
						// update share
						update_status = CM4allAPI.getInstance().updateShareList(
								shareGids, shareUids,
								RelativePath);
			
						//update permission
						String newPermission = "";
						// Switch states are read on the worker thread, after the share-list call.
						if (switchCopyAndDownload.isChecked() && switchUpload.isChecked()){
							// for both
							newPermission = "3";
						}else if (switchUpload.isChecked()){
							// only for upload
							newPermission = "2";
						}else if (switchCopyAndDownload.isChecked()){
							// only for copy/download
							newPermission = "1";
						}else{
							// default, "no permission"
							newPermission = "0";
						}

						Log.i(tag, "newPermission: "+newPermission);
				
						Boolean update_status2 = false;
						update_status2 = CM4allAPI.getInstance().updatePermission(RelativePath, newPermission);

						// Success is reported only when both the share update and the permission
						// update succeed.
						final boolean updated = update_status && update_status2;
						runOnUiThread(new Runnable() {
							public void run() {
								if (updated) { // success
									Toast.makeText(getApplication(),
											getResources().getString(R.string.groupshare_update_success),
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(getApplication(),
											getResources().getString(R.string.groupshare_update_failed), Toast.LENGTH_LONG).show();
								}
								//go to Resource list , if list is not in view manager
								if(from.equals("ResourceList") && 
									!ViewManager.contains("ResourceList")
								){
									Intent it = new Intent();
									it.setClass(GroupShareSelect.this, ResourceList.class);
									startActivity(it);
								}else if(from.equals("ShareManager") && 
									!ViewManager.contains("ShareManager")
								){
									Intent it = new Intent();
									it.setClass(GroupShareSelect.this, ShareManager.class);
									startActivity(it);
								}
								finish();
							}
						});
					}
				}).start();
			}else {
				Toast toast;
				toast = Toast.makeText(this,
						getResources().getString(R.string.msg_network_failed),
						Toast.LENGTH_SHORT);
				toast.show();
			}
			break;
		}
		}
		// Reached after both items, including after finish().
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
        super.onPause();
    }
	
	/**
	 * Clears the static reference only if it still points here, so a newer instance keeps its own
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		if (gss == this) {
			gss = null;
		}
		super.onDestroy();
	}
	
	/**
	 * HOME starts the launcher and consumes the key. BACK returns to the originating screen in the
	 * same way as the up button, then still passes the key to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(tag, "onKeyDown");
		boolean Suppress_Back = true;
		if  (keyCode == KeyEvent.KEYCODE_HOME) {
			 Intent intent = new Intent();
			 intent.setAction(Intent.ACTION_MAIN);
			 intent.addCategory(Intent.CATEGORY_HOME);
			 startActivity(intent);
			 return Suppress_Back;
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			//go to Resource list , if list is not in view manager
			if(from.equals("ResourceList") && 
				!ViewManager.contains("ResourceList")
			){
				Intent it = new Intent();
				it.setClass(GroupShareSelect.this, ResourceList.class);
				startActivity(it);
			}else if(from.equals("ShareManager") && 
				!ViewManager.contains("ShareManager")
			){
				Intent it = new Intent();
				it.setClass(GroupShareSelect.this, ShareManager.class);
				startActivity(it);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Downloads one group member's avatar from the portal by account and caches it as nickname
	 * folder/nickname+filename. It then writes avatar_path and download_avatar into that member's
	 * groupInfo row. Arguments: nickname, child index, account, group index.
	 */
	class DownloadGroupContactThumbs extends AsyncTask<String, Integer, String>{
		
		int position;
		int positionInGroupInfo;
		/**
		 * True only once avatar_path has been written; onPostExecute refreshes the list only then.
		 */
		boolean hasChanged = false;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			
			Log.i(tag, "arg[0]=nickname :"+arg[0]);
			Log.i(tag, "arg[1]=position :"+arg[1]);
			Log.i(tag, "arg[2]=account :"+arg[2]);
			Log.i(tag, "arg[3]=position in groupInfo : "+arg[3]);
			
			HttpURLConnection conn = null;
			
			InputStream input = null;
			
			OutputStream output = null;
			
			File partial = null;
			
			position = Integer.parseInt(arg[1]);
			
			positionInGroupInfo = Integer.parseInt(arg[3]);
			
			try {
				URL url = new URL(CyvaToEnv.PORTAL_URI + "/avatar/" + arg[2].trim());		
				Log.i(tag, "url: "+CyvaToEnv.PORTAL_URI + "/avatar/" + arg[2].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				conn.setInstanceFollowRedirects(false);

				// expect HTTP 200 OK
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}

				// get avatar filename
				String depo = conn.getHeaderField("Content-Disposition");
				Log.i(tag, arg[0] + " depo: " + depo);
				// Takes the text after the first "filename=" and strips quotes. Example:
				// attachment; filename="12.jpg" gives "12.jpg". A missing header or a header
				// without "filename=" throws, and the outer catch handles it.
				String filename = depo.split("filename=")[1]
						.replace("filename=", "").replace("\"", "").trim();
				Log.i(tag, arg[0] + " filename: " + filename);
				// An empty name means the server has no avatar; the row is flagged so it is not
				// asked for again, and its avatar_path stays as it was.
				if ("".equals(filename)) {
					Log.d(tag, "no avatar record on server");
					groupInfo.get(positionInGroupInfo).get(position).put("download_avatar", true);
					return null;
				}
				// Nickname is prefixed: nickname "bob" and "12.jpg" give "bob12.jpg".
				filename = arg[0] + filename;
				// A name that resolves outside the nickname folder stops the task with the row
				// unflagged.
				if (!isAvatarPathInside(arg[0], filename)) {
					Log.w(tag, "invalid avatar path: " + arg[0] + "/" + filename);
					return null;
				}
				
				// Version is the name without the nickname and ".jpg": "bob12.jpg" gives "12.jpg",
				// then 12. A non-numeric rest throws and is caught, leaving the row unflagged.
				String tempFilName = filename.replace(arg[0], "").trim();
				int version = Integer
						.parseInt(tempFilName.replace(".jpg", ""));
				Log.d(tag, arg[0] + " version = " + version);
				
				// prepare download path & file
				String target = CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + filename;
				Log.i(tag, arg[0] + " target: " + target);
				
				// get current exist avatars
				filename = "";
				int avatar_version = 0;
				
				File folder = new File(CyvaToEnv.THUMB_AVATAR + arg[0] + "/");
				// mkdirs returns true only when it creates the folder now, so the logged value is
				// false for a folder that already existed.
				boolean folderExist = folder.mkdirs();
				File file = new File(target);
				Log.i(tag, arg[0] + " folderExist: " + folderExist);

				// not cached yet
				if (!file.exists()) {
					// download attachment
					int fileLength = conn.getContentLength();
					Log.d(tag, "file length = " + fileLength);

					// download the file
					partial = file;
					input = conn.getInputStream();
					output = new FileOutputStream(target);

					byte data[] = new byte[4096];
					int count;
					while ((count = input.read(data)) != -1) {
						// allow canceling
						if (isCancelled()) {
							input.close();
							return null;
						}
						output.write(data, 0, count);
					}
					partial = null;
					Log.d(tag, "download ok");
				} else {
					// compare avatar version
					int fileCount = 0;
					for (File f : folder.listFiles()) {
						filename = f.getName();
						Log.i(tag, arg[0] + " f.getName: " + f.getName());
						fileCount++;
					}

					if (!"".equals(filename)
							&& !"".equals(filename.replace(arg[0], ""))) {
						tempFilName = filename.replace(arg[0], "").trim();
						avatar_version = Integer.parseInt(tempFilName.replace(
								".jpg", ""));
					}

					// download new avatar
					if ((fileCount > 0) && (avatar_version < version)) {
						// download attachment
						int fileLength = conn.getContentLength();
						Log.d(tag, "file length = " + fileLength);

						// download the file
						partial = file;
						input = conn.getInputStream();
						output = new FileOutputStream(target);

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) {
							// allow canceling
							if (isCancelled()) {
								input.close();
								return null;
							}
							output.write(data, 0, count);
						}
						partial = null;

						// cached avatar has an older version, delete the past cache file
						if (avatar_version != version) {						
							try {
								// delete old file after update
								File old = new File(CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + filename);
								if (old.exists()) {
									Log.d(tag, "remove old avatar : " + old.delete());
								}
							}
							catch (Exception k) {
								Log.w(tag, "remove old avatar after renew failed, " + k.getMessage());
							}
						}
						Log.d(tag, "download ok");
					} else {
						Log.d(tag, "nothing changed, using old avatar");
					}
				}
				// Reached on every successful path, including "nothing changed", so the row always
				// ends up pointing at the target path before it is flagged.
				groupInfo.get(positionInGroupInfo).get(position).remove("avatar_path");
				groupInfo.get(positionInGroupInfo).get(position).put("avatar_path", target);
				hasChanged = true;
				groupInfo.get(positionInGroupInfo).get(position).put("download_avatar", true);
			}catch (Exception e) {
				Log.w(tag, "get filename from url failed, " + e.getMessage());
			} finally {
				// Runs on every exit, including the early returns: closes streams, deletes an
				// unfinished file and disconnects.
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
					Log.w(tag, "close IO failed, " + e.getMessage());
				}
				if (partial != null) {
					partial.delete();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}

			return null;
		}

		/**
		 * Runs on the main thread. If refreshing fails, or no adapter exists yet, the flag is
		 * cleared so a later scroll downloads the row again. The decrement pairs with the
		 * increment made when the task was started.
		 */
		@Override
		public void onPostExecute(String result) {
			if(expandlListAdapter != null){
				if(hasChanged){
					try{
						Log.v(tag, "refresh notify");
						expandlListAdapter.notifyDataSetChanged();
					}catch (Exception e){
						Log.w(tag, "listview update failed, "+e.getMessage());
						// remove data: download_avatar so that the data will be download
						// when scrolling occur
						if(groupInfo.get(positionInGroupInfo).get(position).containsKey("download_avatar")){
							groupInfo.get(positionInGroupInfo).get(position).remove("download_avatar");
						}
					}
				}
			}else{
				if(groupInfo.get(positionInGroupInfo).get(position).containsKey("download_avatar")){
					groupInfo.get(positionInGroupInfo).get(position).remove("download_avatar");
				}
			}
			changeDownloadItems(-1);
		}
		
	}

	/**
	 * Same download and version steps as the group task, but the row is contacts[arg[1]] and
	 * avatar_path is set inside each branch. Arguments: nickname, contact index, account.
	 */
	class DownloadContactThumbs extends AsyncTask<String, Integer, String>{
		
		int position;
		boolean hasChanged = false;
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			Log.i(tag, "arg[0]=nickname :"+arg[0]);
			Log.i(tag, "arg[1]=position :"+arg[1]);
			Log.i(tag, "arg[2]=account :"+arg[2]);
			HttpURLConnection conn = null;
			
			InputStream input = null;
			
			OutputStream output = null;
			
			File partial = null;
			
			position = Integer.parseInt(arg[1]);
			
			try {
				URL url = new URL(CyvaToEnv.PORTAL_URI + "/avatar/" + arg[2].trim());		
				Log.i(tag, "url: "+CyvaToEnv.PORTAL_URI + "/avatar/" + arg[2].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				conn.setInstanceFollowRedirects(false);

				// expect HTTP 200 OK
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}

				// get avatar filename
				String depo = conn.getHeaderField("Content-Disposition");
				Log.i(tag, arg[0] + " depo: " + depo);
				String filename = depo.split("filename=")[1]
						.replace("filename=", "").replace("\"", "").trim();
				Log.i(tag, arg[0] + " filename: " + filename);
				// Unlike the group task, the empty-name check follows the prefixing, because
				// prefixing an empty name would hide it.
				if (!"".equals(filename)) {
					filename = arg[0] + filename;
				} else {
					Log.d(tag, "no avatar record on server");
					contacts.get(position).put("download_avatar", true);
					return null;
				}
				if (!isAvatarPathInside(arg[0], filename)) {
					Log.w(tag, "invalid avatar path: " + arg[0] + "/" + filename);
					return null;
				}
				String tempFilName = filename.replace(arg[0], "").trim();
				int version = Integer
						.parseInt(tempFilName.replace(".jpg", ""));
				Log.d(tag, arg[0] + " version = " + version);
				// prepare download path & file
				String target = CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + filename;
				Log.i(tag, arg[0] + " target: " + target);
				// get current exist avatars
				filename = "";
				int avatar_version = 0;
				File folder = new File(CyvaToEnv.THUMB_AVATAR + arg[0] + "/");
				boolean folderExist = folder.mkdirs();
				File file = new File(target);
				Log.i(tag, arg[0] + " folderExist: " + folderExist);

				// not cached yet
				if (!file.exists()) {
					// download attachment
					int fileLength = conn.getContentLength();
					Log.d(tag, "file length = " + fileLength);

					// download the file
					partial = file;
					input = conn.getInputStream();
					output = new FileOutputStream(target);

					byte data[] = new byte[4096];
					int count;
					while ((count = input.read(data)) != -1) {
						// allow canceling
						if (isCancelled()) {
							input.close();
							return null;
						}
						output.write(data, 0, count);
					}
					partial = null;
					contacts.get(position).put("avatar_path", target);
					Log.d(tag, "download ok");
				} else {
					// compare avatar version
					int fileCount = 0;
					for (File f : folder.listFiles()) {
						filename = f.getName();
						Log.i(tag, arg[0] + " f.getName: " + f.getName());
						fileCount++;
					}

					if (!"".equals(filename)
							&& !"".equals(filename.replace(arg[0], ""))) {
						tempFilName = filename.replace(arg[0], "").trim();
						avatar_version = Integer.parseInt(tempFilName.replace(
								".jpg", ""));
					}

					// download new avatar
					if ((fileCount > 0) && (avatar_version < version)) {
						// download attachment
						int fileLength = conn.getContentLength();
						Log.d(tag, "file length = " + fileLength);

						// download the file
						partial = file;
						input = conn.getInputStream();
						output = new FileOutputStream(target);

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) {
							// allow canceling
							if (isCancelled()) {
								input.close();
								return null;
							}
							output.write(data, 0, count);
						}
						partial = null;

						// cached avatar has an older version, delete the past cache file
						if (avatar_version != version) {						
							try {
								// delete old file after update
								File old = new File(CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + filename);
								if (old.exists()) {
									Log.d(tag, "remove old avatar : " + old.delete());
								}
							}
							catch (Exception k) {
								Log.w(tag, "remove old avatar after renew failed, " + k.getMessage());
							}
						}
						contacts.get(position).put("avatar_path", target);
						Log.d(tag, "download ok");
					} else {
						Log.d(tag, "nothing changed, using old avatar");
						// Even with no download, the row is pointed at the target file, which
						// already exists on this path.
						contacts.get(position).put("avatar_path", target);
					}
				}
				hasChanged = true;
				contacts.get(position).put("download_avatar", true);
			}catch (Exception e) {
				Log.w(tag, "get filename from url failed, " + e.getMessage());
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
					Log.w(tag, "close IO failed, " + e.getMessage());
				}
				if (partial != null) {
					partial.delete();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}

			return null;
		}

		/**
		 * Same rules as the group task's onPostExecute, applied to the contact list and contacts.
		 */
		@Override
		public void onPostExecute(String result) {
			if(contactListAdapter != null){
				if(hasChanged){
					try{
						Log.v(tag, "refresh notify");
						contactListAdapter.notifyDataSetChanged();
					}catch(Exception e){
						Log.w(tag, "listview update failed, "+e.getMessage());
						// remove data: download_avatar so that the data will be download
						// when scrolling occur
						if(contacts.get(position).containsKey("download_avatar")){
							contacts.get(position).remove("download_avatar");
						}
					}
				}
			}else{
				if(contacts.get(position).containsKey("download_avatar")){
					contacts.get(position).remove("download_avatar");
				}
			}
			changeDownloadItems(-1);
		}
		
	}
	
	

	//tabBarEvent
	TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener(){
		
	
		// tab still holds the previous tab. On return to contacts from groups after a contact
		// change, the contact adapter is rebuilt. On the first move to groups, the pending task
		// loads every group ("-1"). Later, an expanded group is reloaded after contact changes so
		// its check states follow ais.
		@Override
		
		public void onTabChanged(String tabId){
			
			if (tabhost.getCurrentTab() == 0 ) {//switchTo tab1.
				if(tab == 1 && hasClickCB){
					checkContactListAdapter();
					hasClickCB = false;
				}
				tab = 0;	
				
			} else if(tabhost.getCurrentTab()==1){//switchTo tab2
				if(tab==0){ //switchFrom tab1
					// Only the first instance can still be PENDING, since each replacement is
					// executed right after it is created.
					if(task.getStatus() == AsyncTask.Status.PENDING){
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1");
						
						hasClickCB = false;
					}else{
						if(preGroupPosition != -1){
							if(expandListView.isGroupExpanded(preGroupPosition)){
								if(hasClickCB){
									// avoid a duplicate progress dialog
									if(task.getStatus() != AsyncTask.Status.RUNNING){
										// Not RUNNING here means FINISHED, because a replacement
										// is never left pending, so a new instance is required.
										task = new GetGroupContactList();
										task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""+preGroupPosition);
									}
									hasClickCB = false;
								}
							}
						}
					}
				}
				tab = 1;
			}else if(tabhost.getCurrentTab()==2){//switchTo tab3
				tab = 2;
			}
		}
		
	};
	
	/**
	 * Handles a tap on the tab already shown, since tab still names the current tab when
	 * ACTION_DOWN arrives. A contact-tab tap jumps to the top unless the list is already there. A
	 * group-tab tap jumps to the top if the list still sits at exp_fvp, and otherwise returns to
	 * the group or child row at exp_fvp.
	 */
	View.OnTouchListener onTouch = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:{
	            	if(v==tabwidget.getChildAt(0) && tab==0){
	            		if(contactListView.getFirstVisiblePosition()==0){
	            			Log.i("AAA", "1111");
	            			
	            		}else{
	            			Log.i("AAA", "2222");
	            			contactListView.setSelection(0);
	            		}
	            		
	            	}else if (v==tabwidget.getChildAt(1) && tab==1) {
	            		Log.i("AAA", "3333");
            		
	            		if(expandListView.getFirstVisiblePosition() == exp_fvp){
	            			expandListView.setSelection(0);
	            		} else {
                		
	            			long longposition = expandListView.getExpandableListPosition(exp_fvp);
	            			int type = ExpandableListView.getPackedPositionType(longposition);
                		
	            			if(type==ExpandableListView.PACKED_POSITION_TYPE_GROUP){
	            				int gP = ExpandableListView.getPackedPositionGroup(longposition);
	            				expandListView.setSelectedGroup(gP);
                			}else if(type==ExpandableListView.PACKED_POSITION_TYPE_CHILD){
                				int gP = ExpandableListView.getPackedPositionGroup(longposition);
                				int cP = ExpandableListView.getPackedPositionChild(longposition);
                				expandListView.setSelectedChild(gP, cP, true);
                			} else {
                				expandListView.setSelection(0);
                			}
	            		}
            		}
	            	break;
            	}
	            default:{
	            	break;
	            }
	        }
	        // Returning false lets the tab widget still handle the touch and switch tabs.
	        return false;
	    }
	    
	};

}
