/*
 * Runs a two-tab contact screen: tab 0 lists the user's contacts and tab 1 lists contact groups,
 * both loaded through CM4allAPI on worker threads or AsyncTasks, with results applied to the views
 * on the main thread. Tapping contacts opens a contextual action mode that gathers the chosen rows
 * in del_list, which then feeds deletion or the add-to-group flow. Avatar thumbnails are fetched
 * by at most 20 concurrent DownloadContactThumbs tasks and cached in a folder per nickname. Each
 * contact reload rebuilds list and its parallel arrays together, and the back key and home action
 * reopen CyvaTo only when ViewManager no longer holds it.
 */
package com.cyvato.android.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.cyvato.android.R;
import com.cyvato.android.CyvaTo;
import com.cyvato.android.ViewManager;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.qr.scan.QRScanActivity;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.view.list.ContactGroupListAdapter;
import com.cyvato.android.view.list.ContactListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactManagerRoot extends SherlockActivity {

	/**
	 * Log tag shared by every message from this screen and its inner tasks.
	 */
	private static final String tag = "ContactManagerRoot";
	
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy only if it
	 * still points at the instance being destroyed, so a newer screen is never cleared by an older
	 * one.
	 */
	public static ContactManagerRoot cmr;
	
	private TabHost tabhost;
	
	private TextView empty_text_group;
	private TextView empty_text_member;
	private ListView contact_listview_group = null;
	private ListView contact_listview_member;
	
	/**
	 * Raw group records from CM4allAPI, in the same order as the names in splist; delete_group
	 * maps dialog index i to group_list.get(i) on that basis.
	 */
	private ArrayList<HashMap<String, Object>> group_list = new ArrayList<HashMap<String, Object>>();
	
	private Menu menu;

	 /**
	  * Progress dialog shared by deleteContacts, GrabData, GrabContact and RenewGroup; each task
	  * overwrites it when it starts and dismisses it only if it is still showing.
	  */
	 ProgressDialog  aaa;
	 
     /**
      * When true, the next switch to the member tab reloads the contacts through GrabContact and
      * then resets the flag.
      */
     public boolean  hasAdd = false;

	/**
	 * Trimmed account ids of the current contacts, rebuilt with the arrays on every contact load.
	 */
	public ArrayList<String> accountList = new ArrayList<String>();
	
	/**
	 * Item ids for menu entries created in code; onOptionsItemSelected dispatches on them.
	 */
	public static final int MENU_ADD = 5;
	public static final int MENU_ADD_CONTACT = 6;
	public static final int MENU_ADD_GROUP = 7;
	
	private ContactListAdapter listAdapter;
	private ContactGroupListAdapter groupListAdapter;
	
	private ActionBar bar = null;
	
	/**
	 * Current contact rows, each a map with ACCOUNT and NICKNAME plus the local "hasAvatar"
	 * marker; row i matches index i of account, nickname, avatarPath and checkBox.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Snapshot of the selected contacts that ContactsMerge adds to a group; loads also point it at
	 * the freshly fetched list.
	 */
	private ArrayList<HashMap<String, Object>> list_backup = new ArrayList<HashMap<String, Object>>();
	/**
	 * Contacts currently chosen for deletion or grouping; contains and remove match by map
	 * contents, so a row is never added twice.
	 */
	private ArrayList<HashMap<String, Object>> del_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * The next four arrays are parallel to list and are replaced together on each load; the
	 * adapter is built from nickname, avatarPath and checkBox.
	 */
	private String account[] = null;
	private String nickname[] = null;
	private String avatarPath[] = null;
	/**
	 * Tick state per contact row; a true entry means the row's map is in del_list.
	 */
	private boolean checkBox[];
	/**
	 * Group names shown in the group tab. Before the first load it holds one element, so length
	 * checks treat the groups as not empty until getGroups replaces it.
	 */
	private String splist[] = {""};
	/**
	 * Accumulates every group name fetched by GrabData; it is only ever appended to.
	 */
	private ArrayList<String> splist2 = new ArrayList<String>();
	
	/**
	 * Blocking dialog used by ContactsMerge and GrabContacts, kept apart from aaa.
	 */
	private ProgressDialog waitDialog = null;
	/**
	 * IN_CONTACT and IN_GROUP double as tab indices, because findview adds the member tab first
	 * and the group tab second.
	 */
	private static final int IN_CONTACT = 0;
	private static final int IN_GROUP = 1;
	private static final int IN_CHOOSE = 2;
	/**
	 * Static, so the mode is shared by every instance; IN_CHOOSE marks an open selection action
	 * mode.
	 */
	private static int currentMode = IN_CONTACT;
	
	/**
	 * True while the action mode was opened by a tap and no menu action has closed it yet;
	 * onDestroyActionMode reloads the list only in that case.
	 */
	private boolean contextual_menu_open = false;
	
	/**
	 * Hides the soft keyboard for whichever view currently holds focus.
	 */
	private void closeKeyboard(){
		View focusedView = getWindow().getCurrentFocus();
		AppUtils.closeKeyboard(this, focusedView);
	}
	
	/**
	 * Long press opens a short menu: on the contact tab its single entry deletes that contact, and
	 * on the group tab entry 0 renames and entry 1 deletes the pressed group.
	 */
	private AdapterView.OnItemLongClickListener contactLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			String[] items = new String[]{
					getResources().getString(R.string.contextual_menu_rename),
					getResources().getString(R.string.contextual_menu_del)
			};
			// Tab 0 is the member tab, so contacts offer delete only; the group tab keeps rename
			// and delete.
			if(tabhost.getCurrentTab() == IN_CONTACT)
				items = new String[]{getResources().getString(R.string.contextual_menu_delcontact)};

		       AlertDialog.Builder builder = new AlertDialog
					.Builder(ContactManagerRoot.this)
					.setItems(items, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Entry 0 means delete on the contact tab and rename on the group tab,
							// because the item arrays differ per tab.
							if(which == 0){
								if(tabhost.getCurrentTab() == IN_CONTACT){
									//delete contact
									final HashMap<String, Object> res = list.get(position);
									// The pressed contact joins any contacts already ticked, so
									// confirming deletes the whole selection.
									if(!del_list.contains(res)){
										del_list.add(res);
										Log.v(tag, "add "+res.get("NICKNAME"));
									}
									// Joins nicknames with ", ": for del_list holding Amy and Bo
									// the prompt reads "...Amy, Bo?".
									String del = "";
									for(int i=0;i<del_list.size();i++){
										del = del + del_list.get(i).get("NICKNAME");
										if(i != del_list.size()-1)
											del = del + ", ";
									}
									final AlertDialog.Builder builder = new AlertDialog.Builder(ContactManagerRoot.this).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new AlertDialog.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											/* User clicked OK */
											delete_contacts();
										}
									}).setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new AlertDialog.OnClickListener() {

										// On cancel the pressed contact leaves del_list again,
										// unless its checkbox was already ticked before the long
										// press.
										public void onClick(DialogInterface dialog,
												int which) {
											/* User clicked Cancel */
											if(!checkBox[position])
												del_list.remove(res);
										}
									}).setMessage(getResources().getString(R.string.contextual_menu_delcontact) + del + "?");
									final AlertDialog dialog_delete = builder.create();

									dialog_delete.show();
								}else
									renameGroup(position);
							}else if(which == 1){
								// Only the group tab has a second entry, so which == 1 is reached
								// only from there.
								if(tabhost.getCurrentTab() == IN_GROUP){
									//delete group
									//get the clicked groupname
									HashMap<String, Object> res_group = group_list.get(position);
									// Prefixing with "" turns a missing GROUP_NAME into the text
									// "null" rather than a null string.
									final String groupname = ""+res_group.get("GROUP_NAME");
									Log.v(tag,"group id = " + res_group.get("GROUP_ID"));
									Log.v(tag,"group name = " + groupname);
									
									final AlertDialog.Builder builder = new AlertDialog.Builder(ContactManagerRoot.this).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new AlertDialog.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											/* User clicked OK */
											delete_selected_group(groupname);
										}
									}).setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new AlertDialog.OnClickListener() {

										public void onClick(DialogInterface dialog,
												int which) {
											/* User clicked Cancel */
										}
									}).setMessage(getResources().getString(R.string.del_group_title)+groupname +"?");
									final AlertDialog dialog_delete = builder.create();

									dialog_delete.show();
								}
							}
						}
					});

				final AlertDialog dialog_long = builder.create();

				dialog_long.show();
			return true;
		}
	};
	
	/**
	 * Rebuilds the options menu on every tab switch so that the add action matches the tab shown;
	 * it relies on onCreateOptionsMenu having stored menu first.
	 */
	TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
		
		@Override
		public void onTabChanged(String tabId) {
			// Tab tags come from findview: "member" for contacts and "group" for groups.
			if(tabhost.getCurrentTabTag().equals("member")){
				currentMode = IN_CONTACT;
				menu.clear();
				MenuItem item = menu.add(1, MENU_ADD_CONTACT, 0, getResources().getString(R.string.contextual_menu_addcontact));
				item.setIcon(android.R.drawable.ic_input_add);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				ContactManagerRoot.this.getSupportMenuInflater().inflate(R.menu.contact_menu_empty, menu);
				
				// Picks up contacts added while the group tab was showing.
				if(hasAdd)
				{
					GrabContact grabContact = new GrabContact();
					grabContact.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
				    hasAdd=false;
				}
				
			}else{
				// Any selection action mode is closed, since selecting applies only to contacts;
				// closing it runs onDestroyActionMode, which clears del_list and the ticks.
				currentMode = IN_GROUP;
				if(actionmode != null){
					actionmode.finish();
				}
				menu.clear();
				MenuItem item = menu.add(1, MENU_ADD_GROUP, 0, getResources().getString(R.string.contextual_menu_addgroup));
				item.setIcon(android.R.drawable.ic_input_add);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				ContactManagerRoot.this.getSupportMenuInflater().inflate(R.menu.contact_menu_empty, menu);
			}
		}
	};

	/**
	 * The open contextual action mode, or null; onPause and the group tab finish it through this
	 * reference.
	 */
	ActionMode actionmode = null;
	/**
	 * Drives the contact selection mode that a first tap starts: its menu deletes the ticked
	 * contacts or adds them to a group, and ending it resets the selection.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contextual_contact, menu);
            actionmode = mode;
            return true;
        }

        // Re-inflates the contact actions only while the member tab is shown, leaving the menu
        // empty on the group tab.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	menu.clear();
        	MenuInflater inflater = mode.getMenuInflater(); 
			if(tabhost.getCurrentTabTag().equals("member")){
				inflater.inflate(R.menu.contextual_contact, menu);
			}
        	actionmode = mode;
            return false;
        }

        // Runs however the mode ends: it puts the mode back to IN_CONTACT, unticks every row and
        // empties del_list, and reloads the list when the mode closed without a menu action.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// Set only when a tap opened the mode and no action has cleared it, for example when
        	// it is dismissed with back.
        	if(contextual_menu_open){
        		contextual_menu_open = false;
        		setContactsAdapter();
        	}
        	currentMode = IN_CONTACT;
        	actionmode = null;
        	if(listAdapter != null)
        		listAdapter.resetAllCB();
        	del_list.clear();
        }

		// Delete asks for confirmation before removing the selection on the server; add offers a
		// group for the selection; unknown ids just leave the mode open.
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch(item.getItemId()){
			case R.id.delete:
				// Builds the same comma separated nickname list as the long-press prompt.
				String del = "";
				for(int i=0;i<del_list.size();i++){
					del = del + del_list.get(i).get("NICKNAME");
					if(i != del_list.size()-1)
						del = del + ", ";
				}
				// With nothing ticked there is nothing to confirm, so the mode simply closes.
				if(del_list.size() != 0){
					final AlertDialog.Builder builder = new AlertDialog.Builder(ContactManagerRoot.this).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							/* User clicked OK */
							delete_contacts();
							contextual_menu_open = false;
							currentMode = IN_CONTACT;
							mode.finish();
						}
					}).setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							/* User clicked Cancel */
						}
					}).setMessage(getResources().getString(R.string.contextual_menu_delcontact) + del + "?");
					final AlertDialog dialog = builder.create();

					dialog.show();
				}else{
					contextual_menu_open = false;
					currentMode = IN_CONTACT;
					mode.finish();
				}
				return true;
			// A fresh copy is taken because mode.finish() triggers onDestroyActionMode, which
			// clears del_list before ContactsMerge reads the selection.
			case R.id.add:
				//add the selected contacts to a group
				list_backup = new ArrayList<HashMap<String, Object>>();
				list_backup.addAll(del_list);
				// Needs at least one contact and one group, otherwise the dialog would have
				// nothing to pick.
				if(list_backup.size() == 0 || splist.length == 0){
					setContactsAdapter();
					Toast.makeText(ContactManagerRoot.this, getResources().getString(R.string.contact_or_group_empty),Toast.LENGTH_LONG).show();
				}
				else
					contacts_to_group2();
				contextual_menu_open = false;
				mode.finish();
				currentMode = IN_CONTACT;
				return true;
			default:
				contextual_menu_open = false;
				currentMode = IN_CONTACT;
				return false;
			}
		}
	};

	/**
	 * Receives a group index under "dir_index" from go_to_group's worker thread and selects that
	 * navigation item on the main thread.
	 */
	private Handler go_to_group_handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle data = new Bundle();
			data = msg.getData();
			int index = data.getInt("dir_index");
			bar.setSelectedNavigationItem(index);
		}
	};

	/**
	 * Starts an analytics session, closed again by onEndSession in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("here", "onStart");
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("here", "onResume");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("here", "onRestart");
	}

	/**
	 * Fetches the groups over the network, so it runs only on worker threads; it stores the raw
	 * records in group_list and returns their names in the same order, or an empty array for no
	 * groups.
	 */
	private String[] getGroups(){
		group_list = CM4allAPI.getInstance().getGroups();
		String[] sp;
		
		ArrayList<String> dummy = new ArrayList<String>();
		for(int i=0;i<group_list.size();i++){
			dummy.add(""+group_list.get(i).get("GROUP_NAME"));
		}
		sp = dummy.toArray(new String[dummy.size()]);
		return sp;
	}
	
	/**
	 * Shows a rename dialog prefilled with oldName; an empty entry posts nothing, and a successful
	 * post reloads the contacts.
	 */
	private void update_nickname(String contactId, String oldName){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.rename_contact_title));

		/* default value is the old nickname */
		final String contactIdFinal = contactId;
		final EditText editText = new EditText(this);
		editText.setText(oldName);
		/*set edittext selection*/
		editText.setSelectAllOnFocus(true);
		editText.setSingleLine(true);
		alert.setView(editText);

		alert.setMessage(getResources().getString(R.string.rename_contact_msg));
		alert.setCancelable(true);

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String newName = editText.getText().toString();
				if(!"".equals(newName)){
					//had something to post; the post goes over the network, which the main thread may not do
					new Thread(new Runnable() {
						public void run() {
							final Boolean result;
							result = CM4allAPI.getInstance().updateContactNickname(contactIdFinal, newName);
							
							runOnUiThread(new Runnable() {
								public void run() {
									if(result){
										//post succeed, refresh the data list
										setContactsAdapter();

										Toast.makeText(getApplication(),
												getResources().getString(R.string.rename_contact_complete),
												Toast.LENGTH_SHORT).show();
									}
									else{
										//post failed
										Log.d(tag, "result = " + result);
										Toast.makeText(getApplication(),
												getResources().getString(R.string.rename_contact_fail),
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}).start();
				}
				// The keyboard is hidden whether or not a name was posted, as it would otherwise
				// stay open after the dialog closes.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				listAdapter.notifyDataSetChanged();
			}
		};

		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		};

		alert.setPositiveButton(this.getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(this.getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	/**
	 * Builds the tabs and list listeners, registers with ViewManager and starts GrabData, which
	 * loads groups and then contacts behind a progress dialog.
	 */
	protected void onCreate(Bundle savedInstancesState) {
		super.onCreate(savedInstancesState);
		setContentView(R.layout.contact_manager_root);
		Log.i("here", "onCreate");
		
		cmr = this;
		findview();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(false);	
		bar.setIcon(R.drawable.ic_menu_home);
		
		contact_listview_member.setOnItemClickListener(listclicklistener);
		contact_listview_member.setOnItemLongClickListener(contactLongClickListener);
		contact_listview_group.setOnItemClickListener(listclicklistener);
		contact_listview_group.setOnItemLongClickListener(contactLongClickListener);
		// Once scrolling stops, avatars are requested for the visible rows still lacking the
		// "hasAvatar" marker, up to the 20-task cap; this retries rows whose earlier fetch failed
		// or had no view.
		contact_listview_member.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//when item is stop
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					int end_position = contact_listview_member.getLastVisiblePosition();
					int first_position = contact_listview_member.getFirstVisiblePosition();
					for(int po = first_position;po <= end_position;po++){
						// With 18 tasks already running only two more start; the remaining visible
						// rows wait for a later idle scroll.
						if(current_task_num < 20){
							if(!list.get(po).containsKey("hasAvatar")){
							//deal with the avatar here
								DownloadContactThumbs dt = new DownloadContactThumbs();
								dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,nickname[po],po+"",account[po]);
								current_task_num++;
							}
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
   
		// Registration lets the back and home paths elsewhere tell which screens are still open.
		ViewManager.register(this);

		hasAdd = false;
		
		GrabData grabdata = new GrabData();
		grabdata.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
	}
	
	/**
	 * Looks up the views and creates the tabs in a fixed order, member first and group second,
	 * which the IN_CONTACT and IN_GROUP indices depend on.
	 */
	private void findview(){
		contact_listview_group = (ListView)findViewById(R.id.contact_listview_group);
		contact_listview_member = (ListView)findViewById(R.id.contact_listview_member);
		empty_text_group = (TextView) findViewById(R.id.EmptyTextViewGroup);
		empty_text_member = (TextView) findViewById(R.id.EmptyTextViewMember);
		tabhost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabhost.setup();
		
		TabHost.TabSpec spec = tabhost.newTabSpec("member");
		spec.setContent(R.id.tab_member);
		View tab = LayoutInflater.from(this).inflate(R.layout.contact_tab_indicator, null);
		TextView text = (TextView)tab.findViewById(R.id.tabTextView);
		text.setText(getResources().getString(R.string.cyvato_contact_btn_label));
		spec.setIndicator(tab);
		tabhost.addTab(spec);
			spec = tabhost.newTabSpec("group");
		spec.setContent(R.id.tab_group);
		tab = LayoutInflater.from(this).inflate(R.layout.contact_tab_indicator, null);
		text = (TextView)tab.findViewById(R.id.tabTextView);
		text.setText(getResources().getString(R.string.group_title));
		spec.setIndicator(tab);
		tabhost.addTab(spec);

		// The change listener is set after the initial selection, so it does not run before the
		// options menu exists.
		tabhost.setCurrentTab(0);
		tabhost.setOnTabChangedListener(tabChangeListener);
	}
	
	/**
	 * Deletes the selected contacts on the server, but only while the member tab is shown, and
	 * then clears the selection.
	 */
	private void delete_contacts(){
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String,Object>>();
		// The payload is a copy because del_list is cleared just below while the task is still
		// running.
		if(tabhost.getCurrentTabTag().equals("member")){
			for(HashMap<String, Object> res: del_list)
				payload.add(res);
			deleteContacts dd = new deleteContacts();
			dd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
		}
        // Reloads right away and again when deleteContacts finishes, so the list shows the server
        // state once the deletions are done.
        setContactsAdapter();
		del_list.clear();
	}
	/**
	 * Sends one "delContact" call per contact behind the shared progress dialog and reloads the
	 * list afterwards.
	 */
	class deleteContacts extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String>{
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		
		@Override
		protected void onPreExecute() {
			// start waiting dialog
			aaa = ProgressDialog.show(ContactManagerRoot.this,
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_in_progress));
		}
		
		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {
			list = arg[0];
			for(HashMap<String, Object> res:list){
				String contactId = ""+res.get("ACCOUNT");
				// delete the contact on the server
				String result = CM4allAPI.getInstance().ContactModified("delContact", contactId, "");
				// Any reply other than "true" is only logged; the loop carries on with the next
				// contact.
				if(!"true".equals(result)){
					Log.v(tag,contactId+" delete failed, result= "+result);
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			//stop waiting dialog
			setContactsAdapter();
			if (aaa != null && aaa.isShowing()) 
			    aaa.dismiss();
		}

	}
	
	/**
	 * Deletes a group by name, refetches the names and, if the group adapter exists, rebuilds it
	 * with the empty-state text.
	 */
	private void delete_selected_group(final String groupname){
		// Deleting and refetching go over the network, which the main thread may not do; the views
		// are set back on the main thread.
		new Thread(new Runnable() {
			public void run() {
				CM4allAPI.getInstance().deleteGroup(groupname);
				splist = getGroups();
				runOnUiThread(new Runnable() {
					public void run() {
						if(groupListAdapter != null){
							groupListAdapter = new ContactGroupListAdapter(ContactManagerRoot.this, splist);
							contact_listview_group.setAdapter(groupListAdapter);
							if(splist.length==0)
								empty_text_group.setText(R.string.empty_folder_contact);
							else
								empty_text_group.setText("");
						}
						Toast.makeText(getApplication(), getResources().getString(R.string.del_group_done), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Shows a multi-choice list of the group names; on OK every ticked group is deleted on the
	 * server and the group tab is rebuilt.
	 */
	private void delete_group(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.del_group_title));
		alert.setCancelable(true);

		// All entries start unticked; the listener does nothing, because the ticks are read from
		// the dialog's ListView on OK.
		boolean[] checked_array = new boolean[splist.length];
		List<String> new_list = new ArrayList<String>();
		for(int i=0;i<splist.length;i++)
			new_list.add(splist[i]);
		final String[] array = new_list.toArray(new String[new_list.size()]);

		alert.setMultiChoiceItems(array, checked_array,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
					}
		});

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				/*get the list view*/
				final ListView lv = ((AlertDialog) dialog).getListView();
				
				// Deleting and refetching go over the network, which the main thread may not do;
				// the views are set back on the main thread.
				new Thread(new Runnable() {
					public void run() {
						boolean checked;
						
						// Index i of the dialog matches group_list.get(i), since getGroups builds
						// splist in group_list order.
						for (int i = 0; i < array.length; i++) {
							checked = lv.isItemChecked(i);
							if(checked){
								Log.v(tag,splist[i]+" checked");
								HashMap<String, Object> res = group_list.get(i);
								final String groupname = ""+res.get("GROUP_NAME");
								Log.v(tag,"group id = " + res.get("GROUP_ID"));
								Log.v(tag,"group name = " + groupname);
								CM4allAPI.getInstance().deleteGroup(groupname);
							}
						}
						splist = getGroups();
						runOnUiThread(new Runnable() {
							public void run() {
								if(groupListAdapter != null){
									groupListAdapter = new ContactGroupListAdapter(ContactManagerRoot.this, splist);
									contact_listview_group.setAdapter(groupListAdapter);
									if(splist.length==0)
										empty_text_group.setText(R.string.empty_folder_contact);
									else
										empty_text_group.setText("");
								}
								Toast.makeText(getApplication(), getResources().getString(R.string.del_group_done), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
			}
		};
		/* Cancel Button's Function */
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		};

		alert.setPositiveButton(this.getString(R.string.alert_dialog_delete), OkClick );
		alert.setNegativeButton(this.getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}

	/**
	 * Fetches one contact's avatar and caches it under THUMB_AVATAR in a folder named after the
	 * nickname. It is started with (nickname, row index as text, account) and applies the image on
	 * the main thread only if list is still the one it was created for.
	 */
	class DownloadContactThumbs extends AsyncTask<String, Integer,String>{
		/**
		 * Row index parsed from the second argument; it addresses list and the parallel arrays.
		 */
		int position;
		/**
		 * hasChanged is set when an avatar file path was found; handled is set when the server
		 * answered 200 and the reply was processed without an exception.
		 */
		boolean hasChanged=false;
		boolean handled=false;
		String target_path=null;
		// The list that the row index refers to; results for a list reloaded since are dropped.
		ArrayList<HashMap<String, Object>> rows = list;
	
		@Override
		protected void onPreExecute() {
		}
		
		/**
		 * Returns the HTTP status text on a non-200 reply and null otherwise; onPostExecute reads
		 * only the fields.
		 */
		@Override
		protected String doInBackground(String... arg) {
			Log.i(tag, "arg[0]=nickname :" + arg[0]);
			Log.i(tag, "arg[1]=position :" + arg[1]);
            Log.i(tag, "arg[2]=account :" + arg[2]);
            
			HttpURLConnection conn = null;
			InputStream input = null;
			OutputStream output = null;
			File partial = null;
			position = Integer.parseInt(arg[1]);
			try {
				//open the http connection
				URL url = new URL(CyvaToEnv.PORTAL_URI + "/avatar/" + arg[2].trim());
                Log.i(tag, "url: " + CyvaToEnv.PORTAL_URI + "/avatar/" + arg[2].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				conn.setInstanceFollowRedirects(false);

				// On a non-200 reply handled stays false, so the row keeps no marker and a later
				// idle scroll asks again.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}

				// The filename is taken from the text after "filename=" with quotes removed, so
				// filename="3.jpg" yields 3.jpg; a missing header throws and lands in the catch.
				String depo = conn.getHeaderField("Content-Disposition");
				Log.i(tag, arg[0] + " depo: " +depo);
				String filename = depo.split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
				Log.i(tag, arg[0] + " filename: " + filename);

				if(!"".equals(filename)){
					// made it this far, we have avatar
					//parser for version number
					String temp = arg[0] + filename;
					// The version is the filename without ".jpg": for nickname amy and filename
					// 3.jpg, temp is amy3.jpg, removing amy leaves 3.jpg and version is 3; a
					// non-numeric name throws into the catch.
					String tempFilName = temp.replace(arg[0], "").trim();
					int version = Integer.parseInt(tempFilName.replace(".jpg", ""));
					
					Log.d(tag, ""+arg[0]+" version = "+version);
					// Target path is THUMB_AVATAR + nickname + "/" + nickname + filename, for
					// example .../amy/amy3.jpg.
					String target = CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + temp;
					String nowF = "";
					int avator_version=0;
                    Log.i(tag, arg[0] + " target: " + target);
                    File folder = new File(CyvaToEnv.THUMB_AVATAR+arg[0]+"/");
					File file = new File(target);
					// Both the nickname folder and the file must resolve under the avatar folder,
					// so a nickname with ".." or separators cannot place files elsewhere.
					if (!isInsideFolder(new File(CyvaToEnv.THUMB_AVATAR), folder)
							|| !isInsideFolder(folder, file)) {
						throw new IOException("avatar path outside avatar folder: " + target);
					}
					// mkdirs returns false when the folder already exists, so the logged value is
					// false for every cached contact.
					boolean folderExist=folder.mkdirs();
					Log.i(tag, arg[0] + " folderExist: " + folderExist);
					//only check the file name here
					if (!file.exists()) {
						// Marked partial until the copy completes; if the copy throws or is
						// cancelled, the finally block deletes the unfinished file.
						partial = file;
						// expect the file is whole
						int fileLength = conn.getContentLength();
						Log.d(tag,  "file length = " + fileLength);

						// download the file
						input = conn.getInputStream();
						output = new FileOutputStream(target);
						byte data[] = new byte[4096];
						int count;
						// Copies in 4096-byte chunks until the stream reports -1.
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
						target_path = target;
					}else{
						//find the latest cache avatar
						File[] MFS = folder.listFiles();
						int count = 0;
						for(File f: MFS){
							nowF = f.getName();
							Log.i(tag, arg[0] + " f.getName: " +nowF);
							count++;
						}
						// Only a non-empty name with something left after removing the nickname is
						// parsed; otherwise avator_version stays 0.
						if(!nowF.equals("") && !nowF.replace(arg[0], "").equals("")){
							String tempFilName2 =nowF.replace(arg[0], "").trim();
							avator_version = Integer.parseInt(tempFilName2.replace(".jpg", ""));
						}
						
						//find old avatar, and replace it if the server has a newer version
						if(count>0 && avator_version<version){
							// A cached copy older than the server's version is replaced by
							// downloading the new one; for cached version 2 and server version 3
							// this branch runs.
							partial = file;
							// expect the file is whole
							int fileLength = conn.getContentLength();
							Log.d(tag,  "file length = " + fileLength);

							// download the file
							input = conn.getInputStream();
							output = new FileOutputStream(target);
							byte data[] = new byte[4096];
							while ((count = input.read(data)) != -1) {
								// allow canceling
								if (isCancelled()) {
									input.close();
									return null;
								}
								output.write(data, 0, count);
							}
							partial = null;
							// successfully download correct avatar
							if(avator_version != version ){
								try{
									//remove old avatar
									File file0 = new File(folder, nowF);
									if(file0.exists()){
										boolean result = file0.delete();
										Log.d(tag, "remove old avatar : " + result);
									}
								}catch (Exception e) {
									Log.w(tag, "remove old avatar after renew failed, " + e.getMessage());
								}
							}
							Log.d(tag, "download ok");
							target_path = target;
						}else{
							//keep the cached avatar
							Log.d(tag, "nothing changed, using old avatar");
							// Keeps the cached avatar, so the row still gets a path to show.
							target_path = target;
						}
					}
					// Reached whenever a filename was present, downloaded or cached, so the row
					// gets a path.
					hasChanged = true;
				}else{
					Log.d(tag, "no avatar record on server");
				}
				// Set even when the server has no avatar, so the row is not asked for again.
				handled = true;

			} catch (Exception e) {
				Log.w(tag, "get filename from url failed, " + e.getMessage());
				
			} finally {
				// Streams are closed first, then any unfinished file is deleted and the connection
				// is released, on success and on failure alike.
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (Exception e) {
					Log.w(tag, "close IO failed, " + e.getMessage());
				}
				if (partial != null)
					partial.delete();
				if (conn != null)
					conn.disconnect();
			}
			return null;

		}
		
		@Override
		public void onPostExecute(String result) {
			// If list was replaced since this task was created, position may point at a different
			// contact, so the result is dropped and only the task count is released.
			if(rows != list){
				current_task_num--;
				return;
			}
			// The "hasAvatar" marker stops the scroll listener from starting this row again.
			if(handled)
				list.get(position).put("hasAvatar", true);
			if(hasChanged)
				avatarPath[position] = target_path;
			try{
				// The image is set only when the adapter has a view for this row; otherwise the
				// marker is removed so the row is fetched again when it becomes visible.
				if(listAdapter != null&&listAdapter.getImageView(position) != null){
					//refresh the listview
					if (hasChanged) {
					    Log.v(tag, "refresh notify");
						listAdapter.setImage(position, avatarPath[position]);
						listAdapter.notifyDataSetChanged();
					}
				}
				else{
					//no view yet, let the avatar be loaded again later
					if(list.size()>position)
						if(list.get(position).containsKey("hasAvatar")){
							list.get(position).remove("hasAvatar");
					}
				}
			}catch(Exception e){
				Log.w(tag, "listview update failed, " + e.getMessage());
				e.printStackTrace();
				try{
					if(list.size()>position)
						if(list.get(position).containsKey("hasAvatar")){
							list.get(position).remove("hasAvatar");
					}
				}
				catch(Exception ee){
					ee.printStackTrace();
				}
			}
			// Releases this task's slot in the 20-task cap that the scroll listener, GrabContact
			// and setContactsAdapter check.
			current_task_num--;
		}
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and links. The separator appended to the base
	 * means /x/thumb/amy/a.jpg is inside /x/thumb, /x/thumbs/a.jpg is not, and the folder is never
	 * inside itself.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Number of avatar tasks started and not yet finished; new tasks start only while it is below
	 * 20.
	 */
	int current_task_num = 0;
	/**
	 * On the contact tab a tap toggles the row's tick and its place in del_list, opening the
	 * selection mode on the first tap; on the group tab it opens ContactGroup with the tapped
	 * position.
	 */
	private AdapterView.OnItemClickListener listclicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// toggle the selection of a contact, or open the clicked group
			if(tabhost.getCurrentTab() == IN_CONTACT){
				HashMap<String, Object> selectedRes = list.get(position);
				//contextual action mode
				if(currentMode != IN_CHOOSE){
					// Only the first tap starts the action mode; later taps while IN_CHOOSE just
					// toggle ticks.
					getSherlock().startActionMode(mActionModeCallback);
					contextual_menu_open = true;
					currentMode = IN_CHOOSE;
				}
				
				// checkBox and del_list are kept in step: a ticked row's map is in del_list, an
				// unticked row's is not.
				if(checkBox[position]){
					if(del_list.contains(selectedRes)){
						del_list.remove(selectedRes);
						Log.v(tag,"del "+selectedRes.get("NICKNAME"));
					}
					checkBox[position] = false;
					listAdapter.setViewCheckBox(view, position,false);
				}else{
					if(!del_list.contains(selectedRes)){
						del_list.add(selectedRes);
						
						Log.v(tag,"add "+selectedRes.get("NICKNAME"));
					}
					checkBox[position] = true;
					listAdapter.setViewCheckBox(view, position,true);
				}
				listAdapter.notifyDataSetChanged();
			}else{
				// The group is passed by position only, as "position" in the intent.
				Intent intent = new Intent();
				intent.putExtra("position", position);
				intent.setClass(ContactManagerRoot.this, ContactGroup.class);
				startActivity(intent);
			}
			
		}
	};
	
	/**
	 * Shows a dialog for a new group name; the create call and refresh run as the comment inside
	 * describes.
	 */
	private void create_group(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.create_group_title));

		final EditText editText = new EditText(this);
		editText.setText("");
		editText.setSingleLine(true);
		alert.setView(editText);

		alert.setMessage(getResources().getString(R.string.create_group_msg));
		alert.setCancelable(false);

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String name = editText.getText().toString();
				// An empty name creates nothing. The group list and empty-state text are refreshed
				// only when the server replies "true". The server calls run on a worker thread, as
				// the main thread may not use the network, and the views are set back on the main
				// thread.
				if(!"".equals(name)){
					new Thread(new Runnable() {
						public void run() {
							String result = CM4allAPI.getInstance().createGroup(name);
							if("true".equals(result)){
								splist = getGroups();
								runOnUiThread(new Runnable() {
									public void run() {
										groupListAdapter = new ContactGroupListAdapter(ContactManagerRoot.this, splist);
										contact_listview_group.setAdapter(groupListAdapter);
										if(splist.length==0)
											empty_text_group.setText(R.string.empty_folder_contact);
										else
											empty_text_group.setText("");
										Toast.makeText(getApplication(), getResources().getString(R.string.create_group_complete), Toast.LENGTH_SHORT).show();
									}
								});
							}else{
								Log.d(tag, "result = " + result);
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplication(), getResources().getString(R.string.create_group_fail), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}
				// Hides the keyboard even when the name was empty and nothing was posted.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				listAdapter.notifyDataSetChanged();
			}
		};

		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		};

		alert.setPositiveButton(this.getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(this.getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	/**
	 * Offers a single-choice list of groups; on OK ContactsMerge adds the contacts in list_backup
	 * to the chosen group.
	 */
	private void contacts_to_group2(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.add_contacts2group));

		alert.setCancelable(false);

		List<String> new_list = new ArrayList<String>();
		for(int i=0;i<splist.length;i++)
			new_list.add(splist[i]);
		final String[] array = new_list.toArray(new String[new_list.size()]);
		
		// Index 0 is preselected, so getCheckedItemPosition returns a valid index; the caller
		// opens this only when splist is not empty.
		alert.setSingleChoiceItems(array, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				// works nothing.
			}
		});

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				/*get the list view*/
				ListView lv = ((AlertDialog) dialog).getListView();
				
				int checked_index = lv.getCheckedItemPosition();
				String groupName = array[checked_index];
				
				Log.d(tag, "check item = " + groupName);
				
				ContactsMerge merge = new ContactsMerge();
				merge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,groupName);
				

			}
		};
		/* Cancel Button's Function */
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel reloads the list, which also drops the ticks shown on the rows.
				setContactsAdapter();
			}
		};

		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}

	/**
	 * Adds the selected contacts to a group by fetching its members, appending the new ones and
	 * posting the whole member list back, behind a wait dialog.
	 */
	class ContactsMerge extends AsyncTask<String, String, String>{
		 String response = "";
		 
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cancelable, so back dismisses it without stopping
			// the task.
			waitDialog = ProgressDialog.show(ContactManagerRoot.this,
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_msg), true, true);

			waitDialog.show();
		}
		
		@Override
		protected String doInBackground(String... arg) {
			String groupName = arg[0];
			ArrayList<String> upstream_list = new ArrayList<String>();
			//get ArrayList
			ArrayList<HashMap<String, Object>> payload = list_backup;
			//get group ArrayList
			ArrayList<HashMap<String, Object>> contacts_in_group = CM4allAPI.getInstance().getGroupContact(groupName);
			int old_len = contacts_in_group.size();
			//merge two arraylist
			for(HashMap<String, Object> res : payload){
				// The selected map itself gets CHECKBOX set to "gone", so this change is also seen
				// in list.
				res.remove("CHECKBOX");
				res.put("CHECKBOX", "gone");
				// The local avatar marker is left out of the comparison.
				HashMap<String, Object> member = new HashMap<String, Object>(res);
				member.remove("hasAvatar");
				// A member counts as present when every entry of its map equals an existing one; a
				// contact already in the group is not appended twice.
				if(contacts_in_group.indexOf(member) == -1){
					contacts_in_group.add(member);
				}
			}
			// The server reply is kept in a field and checked in onPostExecute; "true" means
			// success.
			response = CM4allAPI.getInstance().updateGroup(groupName,contacts_in_group);
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			//stop waiting dialog
			waitDialog.dismiss();
			if("true".equals(response)){
				//success ok
				Toast.makeText(getApplication(), getResources().getString(R.string.toast_add_success),Toast.LENGTH_SHORT).show();
			}else{
				//something wrong, please retry.
				Toast.makeText(getApplication(), getResources().getString(R.string.toast_add_fail),Toast.LENGTH_SHORT).show();
			}
			setContactsAdapter();
		}

	}
	
	
	/**
	 * First load at startup: fetches group names in the background, then on the main thread starts
	 * the contact load and fills the group tab.
	 */
	class GrabData extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			// Start dialog
			aaa = ProgressDialog.show(ContactManagerRoot.this,
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_contact_loading_msg));
		}
		
		@Override
		protected String doInBackground(String... arg) {
			// getGroups also refreshes group_list, keeping both collections in one order.
			splist = getGroups();
			for(String res:splist)
				splist2.add(res);
			return null;
		}
		
		@Override
		public void onPostExecute(String reuslt) {
			// setContactsAdapter loads the contacts in its own task, so they may arrive after this
			// dialog is dismissed.
			setContactsAdapter();
			groupListAdapter = new ContactGroupListAdapter(ContactManagerRoot.this, splist);
			contact_listview_group.setAdapter(groupListAdapter);
			if(splist.length==0)
				empty_text_group.setText(R.string.empty_folder_contact);
			else
				empty_text_group.setText("");

			if (aaa != null && aaa.isShowing()) 
			    aaa.dismiss();
		}
	}

	
	/**
	 * Reloads the contacts when hasAdd is set, rebuilding list, the arrays and the adapter, and
	 * starting avatar tasks for up to 20 rows.
	 */
	class GrabContact extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			 super.onPreExecute();
			aaa = ProgressDialog.show(ContactManagerRoot.this,
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_contact_loading_msg));
		}

		@Override
		protected String doInBackground(String... params) {
			// list is replaced before the arrays are rebuilt, so avatar tasks created below
			// already refer to the new list.
			list = CM4allAPI.getInstance().getContacts();
	    	list_backup = list;
	        
	    	account = new String[list.size()];
			nickname = new String[list.size()];
    	    avatarPath = new String[list.size()];
    	    checkBox = new boolean[list.size()]; //initial for whole array is false
    	    accountList=new ArrayList<String>();
    	
            for(int i=0;i<list.size();i++){
                account[i] = list.get(i).get("ACCOUNT").toString().trim();
                accountList.add(account[i]);
                nickname[i] = list.get(i).get("NICKNAME").toString().trim();
                checkBox[i] = false;
                
                // Starts avatar tasks in row order until the cap of 20 is reached; later rows get
                // theirs from the scroll listener.
                if(current_task_num<20){
                    DownloadContactThumbs dwn = new DownloadContactThumbs();
                    dwn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    		nickname[i],
                    		i+"",
                    		account[i]);
                    current_task_num++;
                }
            }
    	    return null;
		}

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The adapter shares the three arrays, so avatar paths written later into avatarPath
            // are visible to it.
            listAdapter = new ContactListAdapter(
                ContactManagerRoot.this,
                nickname,
                avatarPath,
                checkBox);
            contact_listview_member.setAdapter(listAdapter);

            // Empty-state texts are set for both tabs, with the group text based on the current
            // splist.
            if(list.size()==0){
                Log.d(tag,"列表是空的");
                empty_text_member.setText(R.string.empty_folder_contact);
            }else
                empty_text_member.setText("");

            if(splist.length==0)
                empty_text_group.setText(R.string.empty_folder_contact);
            else
                empty_text_group.setText("");

            if (aaa != null && aaa.isShowing())
               aaa.dismiss();
        }
	}

	/**
	 * Refetches list only and asks the existing adapter to redraw; the parallel arrays are not
	 * rebuilt here.
	 */
	class GrabContacts extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ContactManagerRoot.this,
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_contact_loading_msg), true, false);
		}

		@Override
		protected String doInBackground(String... arg) {
			list = CM4allAPI.getInstance().getContacts();
			list_backup = list;
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			listAdapter.notifyDataSetChanged();
			waitDialog.dismiss();
		}
	}
	
	/**
	 * The contacts are reloaded and the adapter rebuilt only while the contact tab is shown. The
	 * empty-state texts are updated in both tabs. The contacts are fetched in a background task, as
	 * the main thread may not use the network; list, the arrays and the views are set back on the
	 * main thread once they arrive.
	 */
	private void setContactsAdapter(){
		final boolean inContact = tabhost.getCurrentTab() == IN_CONTACT;
		// Serial, so the fetches of several refreshes arrive in the order they were asked for.
		new AsyncTask<String, String, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(String... arg) {
				// On the group tab nothing is fetched and null arrives in onPostExecute, where
				// only the empty-state texts are updated.
				return inContact ? CM4allAPI.getInstance().getContacts() : null;
			}
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> contacts) {
				// Uses the tab captured when the refresh was asked for, not the tab shown when the
				// data arrives.
				if(inContact){
					list = contacts;
					list_backup = list;
	
					account = new String[list.size()];
					nickname = new String[list.size()];
					avatarPath = new String[list.size()];
					checkBox = new boolean[list.size()]; //initial for whole array is false
	
					accountList=new ArrayList<String>();
	
					for(int i=0;i<list.size();i++){
						account[i] = list.get(i).get("ACCOUNT").toString().trim();
		
						accountList.add(account[i]);
						nickname[i] = list.get(i).get("NICKNAME").toString().trim();
						checkBox[i] = false;
					}
					listAdapter = new ContactListAdapter(ContactManagerRoot.this, nickname, avatarPath, checkBox);
					//Use async task to download avatar
					contact_listview_member.setAdapter(listAdapter);
					// Avatar tasks start after the adapter is set, so their results find an
					// adapter for this list.
					for(int i=0;i<list.size();i++){
						if(current_task_num<20){
							DownloadContactThumbs dwn = new DownloadContactThumbs();
							dwn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									nickname[i],
									i+"",
									account[i]);
							current_task_num++;
						}
					}
	
				}
				// On the group tab this uses the list left by the last contact load.
				if(list.size()==0){
					Log.d(tag,"列表是空的");
					empty_text_member.setText(R.string.empty_folder_contact);
				}else
					empty_text_member.setText("");
				if(splist.length==0)
					empty_text_group.setText(R.string.empty_folder_contact);
				else
					empty_text_group.setText("");
			}
		}.execute();
	}
	
	/**
	 * Handles the home action, group deletion and the add items, then always passes the item on to
	 * the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case android.R.id.home:
			ViewManager.unRegister(this);
		    // CyvaTo is started only when ViewManager no longer holds it. That way going back never
		    // stacks a second copy.
		    if (!ViewManager.contains("CyvaTo")) {
		    	Intent intent = new Intent();
				intent.setClass(ContactManagerRoot.this, CyvaTo.class);
				startActivity(intent);
		    }
			finish();
			break;
		case R.id.menu_delete:
			delete_group();
			break;
		case MENU_ADD:
			if(tabhost.getCurrentTab() == IN_GROUP){
				create_group();
				// The empty-state text is set from splist before the new group's create call has
				// finished.
				if(splist.length==0)
					empty_text_group.setText(R.string.empty_folder_contact);
				else
					empty_text_group.setText("");
			}
			break;
		case MENU_ADD_CONTACT:
			// With a camera the user picks manual entry or a QR scan; without one the manual
			// dialog opens directly.
			if(tabhost.getCurrentTab() == IN_CONTACT){
				if(checkCamera())
					showContactDialog();
				else{
					add_contact();
				}
			}
			break;
		case MENU_ADD_GROUP:
			create_group();
			break;
		default:
			Log.d(tag,"default");
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Inflates the base menu and keeps a reference in menu for the tab listener to rebuild later.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		ContactManagerRoot.this.getSupportMenuInflater()
		.inflate(R.menu.contact_menu_empty, menu);
		setMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clears and rebuilds the menu each time it is prepared, so the add item always matches the
	 * tab shown.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		menu.clear();
		setMenu(menu);
		
		if(tabhost.getCurrentTabTag().equals("member")){
			MenuItem item = menu.add(1, MENU_ADD_CONTACT, 0, getResources().getString(R.string.contextual_menu_addcontact));
			item.setIcon(android.R.drawable.ic_input_add);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			ContactManagerRoot.this.getSupportMenuInflater().inflate(R.menu.contact_menu_empty, menu);
		}else{
			MenuItem item = menu.add(1, MENU_ADD_GROUP, 0, getResources().getString(R.string.contextual_menu_addgroup));
			item.setIcon(android.R.drawable.ic_input_add);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			ContactManagerRoot.this.getSupportMenuInflater().inflate(R.menu.contact_menu_empty, menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Stores the menu that the tab listener clears and fills.
	 */
	private void setMenu(Menu menu){
		this.menu = menu;
	}
	
	/**
	 * Home sends the user to the launcher; back closes this screen like the home action; other
	 * keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean handled = true;
		//home key goes to the launcher, back key returns to CyvaTo
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Starts the launcher's main activity, leaving this screen in place underneath.
			Intent intent = new Intent(); 
			intent.setAction("android.intent.action.MAIN"); 
			intent.addCategory("android.intent.category.HOME"); 
			startActivity(intent);
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK ) {
		    // back key pressed
			ViewManager.unRegister(this);
		    // Same rule as the home action: reopen CyvaTo only if ViewManager does not hold it,
		    // then close this screen.
		    if (!ViewManager.contains("CyvaTo")) {
		    	Intent intent = new Intent();
		    	intent.setClass(ContactManagerRoot.this, CyvaTo.class);
		    	startActivity(intent);
		    }
		    finish();
		}else
			handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}
	
	
	/**
	 * Ends the analytics session opened in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("here", "onStop");
		FlurryAgent.onEndSession(this);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("here", "onDestroy");
		// Clears the static handle only when it still points at this instance.
		if(cmr == this)
			cmr = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("here", "onPause");
		// Finishing the mode runs onDestroyActionMode, so an open selection is dropped whenever
		// the screen pauses.
		if(actionmode != null){
			actionmode.finish();
		}
	}

	/**
	 * True when the device reports a camera, which decides whether QR scanning is offered.
	 */
	private boolean checkCamera(){
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	private void showContactDialog(){
		AlertDialog.Builder b2 = new AlertDialog.Builder(this);
		final String[] items = {
				getString(R.string.qrscan_contact_menu_manual),
				getString(R.string.qrscan_contact_menu_scan)
		};
		
		b2.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice is matched by its label text rather than its index, so reordering
				// items keeps each action.
				if(items[which].equals(getString(R.string.qrscan_contact_menu_manual))){
					add_contact();
				}else if(items[which].equals(getString(R.string.qrscan_contact_menu_scan))){
					qr_scan();
				}
			}
		});
		b2.setCancelable(true);
		AlertDialog dialog = b2.create();
		dialog.show();
	}
	
	/**scan a contact id from a QR code**/
	private void qr_scan(){
		Intent intent = new Intent();
		intent.setClass(this, QRScanActivity.class);
		// CLEAR_TOP removes any activities above an existing scanner instance before it is shown.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, CyvaToEnv.QR_NUMBER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan result that carries an "id" extra adds a contact; the id is
		// trimmed first.
		if(requestCode == CyvaToEnv.QR_NUMBER){
			if(resultCode == RESULT_OK){
				Bundle bundle = data.getExtras();
				if(bundle.containsKey("id")){
					String id = bundle.getString("id").trim();
					add_contact(id);
				}
			}
		}
	}
	
	/**
	 * Asks for a contact id by hand and passes the entered text to add_contact(String).
	 */
	private void add_contact(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.add_contact));

		final EditText editText = new EditText(this);
		editText.setSingleLine(true);
		alert.setView(editText);
		alert.setMessage(getResources().getString(R.string.add_contact_msg));
		alert.setCancelable(false);

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Concatenating with "" turns the editable text into a String.
				String id = "" + editText.getText();
				add_contact(id);
			}
		};
		/* Cancel Button's Function */
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		};

		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	/**
	 * Posts "addContact" for the id on a worker thread and shows a toast for the reply; the
	 * contact list is reloaded afterwards even when the id was empty.
	 */
	private void add_contact(final String id){
		// The post goes over the network, which the main thread may not do; the toast and the
		// refresh are run back on the main thread.
		new Thread(new Runnable() {
			public void run() {
				if(!"".equals(id)){
				    //post adding contact to server
				    final String result = CM4allAPI.getInstance().ContactModified("addContact", id, id);
				    runOnUiThread(new Runnable() {
				    	public void run() {
						    // Replies are matched exactly: "true" is success, and the two quoted
						    // messages mean an unknown user or an existing contact; anything else
						    // is logged as a failure.
						    if("true".equals(result)){
						    	//success add
						    	Toast.makeText(getApplication(), getResources().getString(R.string.add_complete), Toast.LENGTH_SHORT).show();
						    }else if("\"User not exists\"".equals(result)){
						    	//this id is not exists
						    	Toast.makeText(getApplication(), getResources().getString(R.string.contact_not_exist), Toast.LENGTH_SHORT).show();
						    }else if("\"User already in your contact list\"".equals(result)){
						    	//already added
						    	Toast.makeText(getApplication(), getResources().getString(R.string.contact_already_exist), Toast.LENGTH_SHORT).show();
						    }else{
						    	Toast.makeText(getApplication(), getResources().getString(R.string.contact_add_failed), Toast.LENGTH_SHORT).show();
						    	Log.w(tag, "result = " + result);
						    }
				    	}
				    });
				}
				// The refresh runs whether or not anything was posted.
				runOnUiThread(new Runnable() {
					public void run() {
						setContactsAdapter();
					}
				});
			}
		}).start();
	}
	/**
	 * Finds the position of a group name among freshly fetched groups on a worker thread and hands
	 * it to go_to_group_handler.
	 */
	private void go_to_group(final String groupName4Thread){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] temp = getGroups();
				// Stays 0 when the name is not found, so the first group is selected.
				int index = 0;
				for(int i=0;i<temp.length;i++){
					String res = temp[i];
					if(groupName4Thread.equals(res)){
						index = i;
						break;
					}
				}
				
				Message m = new Message();
				Bundle data = new Bundle();
				data.putInt("dir_index", index);
				m.setData(data);
				go_to_group_handler.sendMessage(m);
			}
		}).start();


	}
	
	/**
	 * Renames the group at position in splist; the old name is captured when the dialog opens, so
	 * a refresh while it is open does not change the target.
	 */
	private void renameGroup(int position){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.rename_group_title));

		final EditText editText = new EditText(this);
		final String oldName = splist[position];
		editText.setText(oldName);
		/*set edittext selection*/
		editText.setSelectAllOnFocus(true);
		editText.setSingleLine(true);
		alert.setView(editText);

		alert.setMessage(getResources().getString(R.string.rename_group_msg));
		// Not cancelable, so the dialog closes only through its buttons, both of which hide the
		// keyboard.
		alert.setCancelable(false);

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String newName = editText.getText().toString();
				if(!"".equals(newName)){
					//had something to post; the post goes over the network, which the main thread may not do
					new Thread(new Runnable() {
						public void run() {
							Boolean result = CM4allAPI.getInstance().renameGroup(oldName, newName);
							if(result){
								//post succeed, refresh the data list
								splist = getGroups();
								// Only a successful rename rebuilds the group adapter from the
								// refetched names.
								runOnUiThread(new Runnable() {
									public void run() {
										groupListAdapter = new ContactGroupListAdapter(ContactManagerRoot.this, splist);
										contact_listview_group.setAdapter(groupListAdapter);
										Toast.makeText(getApplication(), getResources().getString(R.string.rename_group_complete), Toast.LENGTH_SHORT).show();
									}
								});
							}
							else{
								//post failed
								Log.d(tag, "result = " + result);
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplication(),getResources().getString(R.string.rename_group_fail), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		};

		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		};

		alert.setPositiveButton(this.getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(this.getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	/**
	 * For each contact id passed in, removes that contact from every group in group_list, posting
	 * a group's member list only when something was removed.
	 */
	class RenewGroup extends AsyncTask<String[], String, String>{
		
		@Override
		protected void onPreExecute() {
			// start waiting dialog
			aaa = ProgressDialog.show(ContactManagerRoot.this,
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_in_progress));
		}
		
		@Override
		protected String doInBackground(String[]... arg) {
			// Costs one member fetch per contact per group, for example 3 contacts and 4 groups
			// give 12 fetches.
			for(int i=0;i<arg[0].length;i++){
				String contactId = arg[0][i];
				Log.w(tag,"del check : "+contactId);
				for(int j=0;j<group_list.size();j++){
					String name = ""+group_list.get(j).get("GROUP_NAME");
					String s = ""+group_list.get(j).get("GROUP_ID");
					
					Log.w(tag,"list "+j+" = "+name);
					ArrayList<HashMap<String, Object>> member = CM4allAPI.getInstance().getGroupContact(name);
					
					ArrayList<HashMap<String, Object>> new_list = new ArrayList<HashMap<String,Object>>();
					for(int k=0;k<member.size();k++){
						HashMap<String, Object> res = member.get(k);
						String id = ""+res.get("ACCOUNT");
						// Members match on ACCOUNT text; every other member is kept in order.
						if(contactId.equals(id)){
							Log.v(tag,"spot "+res.get("NICKNAME")+" at "+name);
						}else
							new_list.add(res);
					}
					// A shorter list means the contact was found, so only changed groups are
					// posted back.
					if(new_list.size()!=member.size()){
						//contains someone needed to be delete
						String result = CM4allAPI.getInstance().updateGroup(name, new_list);
						Log.d(tag,"result = "+result);
						if("true".equals(result))
							Log.v(tag,"更新 "+name+" 成功");
						else
							Log.w(tag,"更新 "+name+" 失敗");
					}
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			//stop waiting dialog
			if (aaa != null && aaa.isShowing()) 
			    aaa.dismiss();
			
		}
	}
}
