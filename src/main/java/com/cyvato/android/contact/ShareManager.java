/*
 * Shows the user's shared folders in a list and lets them open a folder's share setup, stop
 * sharing one folder with a long press, or switch to a multi-select mode and stop sharing several
 * folders at once. The getData task fills the list, contacts and groups fields from CM4allAPI off
 * the UI thread, and setList then builds a fresh adapter that matches currentMode. Selection is
 * held in two places: each item map's CHECKBOX entry and selected_list, which holds those same map
 * objects. Every mode change clears both, then rebuilds the adapter through reset_list and
 * ResetTask. Two dialog builders edit a folder's group and contact targets and its permission
 * code, then reload the list when both updates succeed.
 */
package com.cyvato.android.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.GroupShareSelect;
import com.cyvato.android.R;
import com.cyvato.android.CyvaTo;
import com.cyvato.android.ViewManager;
import com.cyvato.android.environment.Item;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.view.list.CustomListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity with two modes, normal and multi-select; most handlers branch on currentMode.
 */
public class ShareManager extends Activity {
    /**
     * List of shared folders; its adapter is replaced whenever setList runs.
     */
    private ListView FolderList = null;
    /**
     * Adapter most recently built by setList; it is null until the first setList call, so handlers
     * that call notifyDataSetChanged before the first load finishes would hit null.
     */
    private CustomListAdapter listAdapter = null;
    private ImageButton homeBtn = null;
    private ImageButton backBtn = null;
    private ImageButton refreshBtn = null;
    private ImageButton multiBtn = null;
    /**
     * Shows the empty-folder message when list has no items, and blank text otherwise.
     */
    private TextView empty_text = null;
    private Button file_process = null;
    private Button file_add = null;
    private Button file_select_all = null;
    private Button file_ok = null;
    private Button file_cancel = null;
    /**
     * Bar of multi-select actions, shown only in multi-select mode by refresh_extra_menu.
     */
    private LinearLayout extra_menu_layout = null;
    private LinearLayout extra_menu_select_layout = null;
    
    /**
     * One map per shared folder, read through keys such as PATH, PERMISSION, GIDS, UIDS and
     * CHECKBOX; getData replaces this reference with a new list on each load.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * Contacts from CM4allAPI, read through NICKNAME and ACCOUNT; the dialogs match checked names
     * back to this list by position.
     */
    private ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
    /**
     * Groups from CM4allAPI, read through GROUP_NAME and GROUP_ID.
     */
    private ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
    /**
     * Items picked in multi-select mode; these are the same map instances held in list, so a
     * change to an item's CHECKBOX shows in both.
     */
    private ArrayList<HashMap<String, Object>> selected_list = new ArrayList<HashMap<String, Object>>();
    /**
     * Progress dialog shared by getData and StopSharing; each task shows it before it starts and
     * dismisses it when done.
     */
    private ProgressDialog waitDialog = null;
    /**
     * Created with the activity on the main thread, so the Runnables posted to it run on the UI
     * thread.
     */
    private Handler focus_alternate_handler = new Handler();

    private final int IN_NORMAL = 1;
    private final int IN_MULTI_SELECT = 2;
    
    /**
     * Starts in normal mode; multiBtnClick, onKeyDown and StopSharing are the places that change
     * it.
     */
    private int currentMode = IN_NORMAL;
    /**
     * Tracks whether the select-all button currently reads as deselect-all; it is kept in step
     * with the button label each time it changes.
     */
    private boolean IS_SELECT_ALL = false;
    
    private final String tag = "ShareManager";
    
    private View.OnClickListener FileProcessClick= new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // In multi-select mode, the process button opens the options only when at least one
            // folder is picked; otherwise it shows a toast.
            if (selected_list.size() == 0) {
                Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
            } else {
                showOptions();
            }
        }
        
    };
    
    private View.OnClickListener FileSelectAllClick= new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles between selecting and clearing every item, and flips the button label so
            // that it offers the opposite action next time.
            if (IS_SELECT_ALL) {
                deselect_all();
                IS_SELECT_ALL = false;
                file_select_all.setText(getString(R.string.file_select_all_text));
            } else {
                select_all();
                IS_SELECT_ALL = true;
                file_select_all.setText(getString(R.string.file_deselect_all_text));
            }
        }
        
    };
    
    // go home
    private View.OnClickListener homeBtnClickListener = new View.OnClickListener() {
        // Unregisters this screen, makes sure a CyvaTo screen remains, then closes; this is the
        // same path that onKeyDown takes for back in normal mode.
        public void onClick(View view) {
            // unregister from view manager
            ViewManager.unRegister(ShareManager.this);
            // Leaving this screen must end on CyvaTo. A new one is started only when ViewManager
            // has no "CyvaTo" entry.
            if (!ViewManager.contains("CyvaTo")) {
                startActivity(new Intent(ShareManager.this, CyvaTo.class));
            }
            finish();
        }
    };
    
    // go back
    private View.OnClickListener backBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The synthetic event's own key code is never read; onKeyDown branches only on the
            // keyCode argument, so passing KEYCODE_BACK gives the normal back behaviour.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
            ShareManager.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
        }
        
    };
    
    // refresh
    private View.OnClickListener refreshBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Empties the visible list at once so the user sees it clear; load_data then swaps in
            // a new list and a new adapter when the fetch finishes.
            list.clear();
            if (listAdapter != null) listAdapter.notifyDataSetChanged();
            load_data();
        }
        
    };
    
    // multi-select
    private View.OnClickListener multiBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both branches clear the selection and rebuild the list, so entering or leaving
            // multi-select mode always starts with nothing checked and with the adapter layout
            // that fits the new mode.
            if (currentMode == IN_NORMAL) {
                currentMode = IN_MULTI_SELECT;
                selected_list.clear();
                reset_list();
            } else {
                currentMode = IN_NORMAL;
                selected_list.clear();
                reset_list();
            }
        }
        
    };
    
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> target = (HashMap<String, Object>)((Adapter)parent.getAdapter()).getItem(position);
            String RelativePath = ""+target.get("PATH");
            // A long press asks for confirmation before sharing stops, in either mode; returning
            // true keeps a normal click from also firing.
            close_confirm(RelativePath);
            return true;
        }
        
    };
    
    private AdapterView.OnItemClickListener listitemclicklistener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> target = (HashMap<String, Object>)((Adapter)parent.getAdapter()).getItem(position);
            // Normal mode opens GroupShareSelect with the whole item map as the "list" extra and
            // "ShareManager" as its origin, then finishes this screen.
            if (currentMode == IN_NORMAL) {
                String s = "" + target.get("PATH");
                Intent it = new Intent();
                it.putExtra("list", target);
                it.putExtra("from", "ShareManager");
                it.setClass(ShareManager.this, GroupShareSelect.class);
                // unregister from view manager
                ViewManager.unRegister(ShareManager.this);
                startActivity(it);
                finish();
            } else {
                // Multi-select mode toggles the item: the map's CHECKBOX value ("selected" or
                // empty) drives the row checkbox, and selected_list is kept in step with it.
                // contains and remove compare maps by content (HashMap.equals), not by instance.
                if (target.get("CHECKBOX").equals("selected")) {
                    if (selected_list.contains(target)) {
                        selected_list.remove(target);
                        Log.v(tag, "del "+target.get("PATH"));
                    }
                    target.remove("CHECKBOX");
                    target.put("CHECKBOX", "");
                } else {
                    target.remove("CHECKBOX");
                    target.put("CHECKBOX", "selected");
                    if (!selected_list.contains(target)) {
                        selected_list.add(target);
                        Log.v(tag, "add "+target.get("PATH"));
                    }
                }
                //更新全選鈕的顯示狀態
                if (selected_list.size() == list.size()) {
                    IS_SELECT_ALL = true;
                    file_select_all.setText(getString(R.string.file_deselect_all_text));
                } else {
                    IS_SELECT_ALL = false;
                    file_select_all.setText(getString(R.string.file_select_all_text));
                }
                // The adapter reads CHECKBOX from the same maps, so a refresh is enough to redraw
                // the checkboxes.
                listAdapter.notifyDataSetChanged();
            }
        }
    };
    
    // for view lose focus listener
    private View.OnFocusChangeListener homeBtnFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Swaps in the white home icon while the button has focus, for visible D-pad focus.
            if (hasFocus) {
                homeBtn.setImageResource(R.drawable.ic_menu_home_white);
            } else {
                homeBtn.setImageResource(R.drawable.ic_menu_home);
            }
        }
    };
    
    @Override
    protected void onStart() {
        super.onStart();
        // call flurry
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("GroupMg");
    }
    
    @Override
    protected void onCreate(Bundle savedInstancesState) {
        super.onCreate(savedInstancesState);
        // Android requires the custom-title feature to be requested before setContentView; the
        // title layout is set after it with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.share_manager);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.share_manager_title);

        // setup view
        findviews();
        // Listeners are attached before load_data starts the first fetch, so the views are wired
        // when the list appears.
        setlistener();
        
        // load data
        load_data();
        
        // register to view manager
        ViewManager.register(this);
        
        onAttachedToWindow();
    }
    
    /**
     * Binds every view field; all later handlers assume these lookups returned non-null views from
     * share_manager.
     */
    private void findviews() {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
        multiBtn = (ImageButton) findViewById(R.id.multiBtn);
        FolderList = (ListView) findViewById(R.id.SharedList);
        empty_text = (TextView) findViewById(R.id.EmptyTextView);
        file_process= (Button) findViewById(R.id.file_process);
        file_add= (Button) findViewById(R.id.file_add);
        file_select_all = (Button) findViewById(R.id.file_select_all);
        
        extra_menu_layout = (LinearLayout)findViewById(R.id.extra_menu_layout);
        file_ok = (Button)findViewById(R.id.file_ok);
        file_cancel = (Button)findViewById(R.id.file_cancel);
        extra_menu_select_layout = (LinearLayout)findViewById(R.id.extra_menu_select_layout);
    }
    
    private void setlistener() {
        homeBtn.setOnClickListener(homeBtnClickListener);
        backBtn.setOnClickListener(backBtnClick);
        refreshBtn.setOnClickListener(refreshBtnClick);
        multiBtn.setOnClickListener(multiBtnClick);
        FolderList.setOnItemClickListener(listitemclicklistener);
        FolderList.setOnItemLongClickListener(itemLongClickListener);
        file_process.setOnClickListener(FileProcessClick);
        file_select_all.setOnClickListener(FileSelectAllClick);
        // When the list gains focus, selection jumps to the first row. Posting at the front of the
        // queue makes this run before other pending UI messages.
        FolderList.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange (View view, boolean isFocused) {
                if(isFocused) {
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            FolderList.setSelection(0);
                        }
                    });
                }
            }
        });
    }
    
    private void load_data() {
        // Every load runs a new getData on the thread pool, so a load does not wait behind other
        // AsyncTasks; the empty-string argument is ignored.
        getData task = new getData();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    
    private void close_confirm(final String RelativePath) {
        // Builds a confirm dialog whose text is the first message, then the folder path, then the
        // second message.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getResources().getString(R.string.close_share));
        String msg = getResources().getString(R.string.close_share_msg1);
        msg += RelativePath;
        msg += getResources().getString(R.string.close_share_msg2);
        
        alert.setMessage(msg);

        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The close call runs in the background; its result only picks which toast
                // appears, and the list reloads whether it succeeded or failed.
                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... arg) {
                        return CM4allAPI.getInstance().closeShareFolder(RelativePath);
                    }
                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            Toast.makeText(getApplication(), getResources().getString(R.string.close_complete), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplication(), getResources().getString(R.string.close_fail), Toast.LENGTH_SHORT).show();
                        }
                        getData task = new getData();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        };
        alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
        // A null listener makes Cancel just dismiss the dialog.
        alert.setNegativeButton(getString(R.string.alert_dialog_cancel), null);
        alert.show();
    
    }
    
    /**
     * Returns one nickname string per contact, in contact order; a missing NICKNAME becomes the
     * text "null" because of the string concatenation.
     */
    private ArrayList<String> getContactList() {
        ArrayList<String> contact_list = new ArrayList<String>();
        
        for (int i=0; i<contacts.size(); i++) {
            String nickname = ""+contacts.get(i).get("NICKNAME");
            contact_list.add(nickname);
        }
        
        return contact_list;
    }
    
    /**
     * Returns one name per group, in group order, built the same way as getContactList.
     */
    private ArrayList<String> getGroupList() {
        ArrayList<String> group_list = new ArrayList<String>();
        
        for (int i=0; i<groups.size(); i++) {
            String group_name = ""+groups.get(i).get("GROUP_NAME");
            group_list.add(group_name);
        }
        
        return group_list;
    }
    
    /**
     * Builds the share dialog with one list that shows a group section and a contact section, each
     * added only when it has entries. It pre-checks the folder's current targets and permission,
     * then on OK sends the checked IDs and the new permission code.
     */
    private void ShowMeWhatYouGot2(HashMap<String, Object> target) {
        ArrayList<String> contact_list = new ArrayList<String>();
        ArrayList<String> group_list = new ArrayList<String>();
        
        // PERMISSION is read as a text code: "1" read, "2" write, "3" both; any other value leaves
        // both boxes unchecked.
        String permission = ""+target.get("PERMISSION");
        Log.v("ShareManager", "permission = "+permission);
        
        for (int i=0; i<contacts.size(); i++) {
            String nickname = ""+contacts.get(i).get("NICKNAME");
            contact_list.add(nickname);
        }
        for (int i=0; i<groups.size(); i++) {
            String group_name = ""+groups.get(i).get("GROUP_NAME");
            group_list.add(group_name);
        }
 
        ArrayList<String> cis = new ArrayList<String>();
        ArrayList<String> gis = new ArrayList<String>();
        
        // share target
        final String RelativePath = ""+target.get("PATH");
        // The slice starts at the last slash and keeps it; for example "/docs/photos" gives
        // "/photos", and that text is appended to the dialog title.
        String FolderName = RelativePath.substring(RelativePath.lastIndexOf("/"), RelativePath.length());
        // GIDS and UIDS hold JSON arrays of objects; only the names are kept, because matching
        // against the lists below is done by display name. Both are parsed inside one try, so a
        // bad GIDS value also skips UIDS.
        try {
            // group
            
            JSONArray items = new JSONArray(""+target.get("GIDS"));
            for (int i=0; i<items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String s = ""+item.get("gid");
                String group_name = ""+item.get("name");
                gis.add(group_name);
            }
            // contact
            items = new JSONArray(""+target.get("UIDS"));
            for (int i=0; i<items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String s = ""+item.getString("uid");
                String nickname = ""+item.getString("nickname");
                cis.add(nickname);
            }
        } catch (Exception e) {
            Log.w("ShareManager", "JSON decode failed : "+e.getMessage());
        }
        
        SpannableStringBuilder font = new SpannableStringBuilder(FolderName);
        new StyleSpan(android.graphics.Typeface.ITALIC);
        new ScaleXSpan((float) 1.0);
        font.setSpan(new RelativeSizeSpan((float) 0.75), 0, FolderName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        View alertView = inflater.inflate(R.layout.popup_ex, null);
        alert.setView(alertView,0,0,0,0);

        View titleView = inflater.inflate(R.layout.popup_title, null);
        TextView title = (TextView)titleView.findViewById(R.id.popup_title);
        // set title
        title.setText(getResources().getString(R.string.sharing)+FolderName);
        alert.setCustomTitle(titleView);
        
        final ListView pop_lv = (ListView) alertView.findViewById(R.id.pop_listview);
        final ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(this, R.layout.popup_ex_item, group_list);
        ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(this, R.layout.popup_ex_item, contact_list);
              
        pop_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final SeparatedListAdapter pop_adapter = new SeparatedListAdapter(this);
        // A section is added only when it has entries, so the row layout can have zero, one or two
        // header rows; the offsets below depend on which ones exist.
        if (group_adapter.getCount() > 0) pop_adapter.addSection(getResources().getString(R.string.group_title), group_adapter);
        if (contact_adapter.getCount() > 0) pop_adapter.addSection(getResources().getString(R.string.contact_title), contact_adapter);
        pop_lv.setAdapter(pop_adapter);
        
        pop_lv.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange (View view, boolean isFocused) {
                if(isFocused) {
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            pop_lv.setSelection(0);
                        }
                    });
                }
            }
        });
        
        Button okBtn = (Button) alertView.findViewById(R.id.okBtn);
        Button abortBtn = (Button) alertView.findViewById(R.id.abortBtn);
        final CheckBox writeBox = (CheckBox) alertView.findViewById(R.id.writeBox);
        final CheckBox readBox = (CheckBox) alertView.findViewById(R.id.readBox);

        
        if ("1".equals(permission)) {
            readBox.setChecked(true);
        } else if ("2".equals(permission)) {
            writeBox.setChecked(true);
        } else if ("3".equals(permission)) {
            readBox.setChecked(true);
            writeBox.setChecked(true);
        }
        
        // The code treats a view-type count of 3 as both sections present and 2 as one section
        // present.
        final int type_amount = pop_adapter.getViewTypeCount();
        Log.v("ShareManager", "type amount : "+type_amount);
        
        // Positions assume each section header takes one row. Groups start at 1. Contacts start
        // after the group header, every group and the contact header, which is
        // group_list.size()+2. Example: 3 groups and contact index 1 give position 6.
        if (type_amount == 3) {         // when group and contact are exist  
            for (int i=0; i<gis.size(); i++) {
                int index = group_list.indexOf(gis.get(i));
                Log.v(tag, gis.get(i)+" = " + index);
                if (index != -1) {
                    pop_lv.setItemChecked(index+1, true);
                }
            }

            for (int i=0; i<cis.size(); i++) {
                int index = contact_list.indexOf(cis.get(i));
                // The position is computed before the -1 check, but it is used only when the name
                // was found.
                int add = group_list.size()+index+2;
                Log.v(tag, cis.get(i)+" = " + add);
                if (index != -1) {
                    pop_lv.setItemChecked(add, true);
                }
            }
        } else if (type_amount == 2) {  // one section exist, group or contact
            // With one section, its header is row 0, so item index i sits at position i+1
            // whichever section it is.
            if (group_adapter.getCount() > 0) {   // group exist, contact not exist
                for (int i=0; i<gis.size(); i++) {
                    int index = group_list.indexOf(gis.get(i));
                    if (index != -1) {
                        pop_lv.setItemChecked(index+1, true);
                    }
                }
            } else {    // contact exist, group not exist
                for (int i=0; i<cis.size(); i++) {
                    int index = contact_list.indexOf(cis.get(i));
                    if (index != -1) {
                        pop_lv.setItemChecked(index+1, true);
                    }
                }
            }
        }
        
        // Final copies so that the OK listener can look checked names back up in the same order
        // that the adapters show.
        final ArrayList<String> gl = group_list;
        final ArrayList<String> cl = contact_list;
        
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions never checked read as false from SparseBooleanArray.get, so header
                // rows count as unchecked.
                SparseBooleanArray lv_checked = pop_lv.getCheckedItemPositions();
                String gids = "";
                String uids = "";
                
                if (type_amount == 3) {  // group and contact are exist
                    for (int i = 0; i < pop_adapter.getCount(); i++) {
                        // In the two-section case, view type 1 is treated as a group row and 2 as
                        // a contact row; other types, such as headers, are skipped.
                        int type = pop_adapter.getItemViewType(i);
                        String temp = (String)pop_adapter.getItem(i);
                        Boolean status = lv_checked.get(i);
                        if (status) {
                            if (type == 1) {
                                // The row text is mapped back to its list entry by name; with
                                // duplicate names, indexOf returns the first match, so that
                                // entry's ID is sent.
                                int index = gl.indexOf(temp);
                                String gid = new StringBuilder().append(groups.get(index).get("GROUP_ID")).toString();
                                gids += gid + ";";
                            } else if (type == 2) {
                                int index = cl.indexOf(temp);
                                String uid = new StringBuilder().append(contacts.get(index).get("ACCOUNT")).toString();
                                uids += uid + ";";
                            }
                        }
                    }
                } else if (type_amount == 2) {  // one section exist, group or contact
                    if (group_adapter.getCount() > 0) {   // group exist, contact not exist
                        for (int i = 0; i < pop_adapter.getCount(); i++) {
                            Boolean status = lv_checked.get(i);
                            if (status) {
                                String temp = (String)pop_adapter.getItem(i);
                                int index = gl.indexOf(temp);
                                String gid = new StringBuilder().append(groups.get(index).get("GROUP_ID")).toString();
                                gids += gid + ";";
                            }
                        } 
                    } else {    // contact exist, group not exist
                        for (int i = 0; i < pop_adapter.getCount(); i++) {
                            Boolean status = lv_checked.get(i);
                            if (status) {
                                String temp = (String)pop_adapter.getItem(i);
                                int index = cl.indexOf(temp);
                                String uid = new StringBuilder().append(contacts.get(index).get("ACCOUNT")).toString();
                                uids += uid + ";";
                            }
                        } 
                    }
                } else {    // groups and contacts are not exist
                    Log.w("ShareManager", "群組及聯絡人列表均為空白");
                }
                
                // Drops the one trailing separator; for example "12;34;" becomes "12;34", and an
                // empty string stays empty.
                if (gids.lastIndexOf(";") == (gids.length() - 1) && gids.length() != 0) {
                    gids = gids.substring(0, gids.length()-1);
                }
                if (uids.lastIndexOf(";") == (uids.length() - 1) && uids.length() != 0) {
                    uids = uids.substring(0, uids.length()-1);
                }
                Boolean update_status = false;
                // The target list is sent first and the permission second; both calls run on the
                // UI thread inside this click handler.
                update_status = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
   
                String new_permission = null;
                // Maps the boxes back to a code: both checked gives "3", only write "2", only read
                // "1", neither "0", which is the reverse of the mapping used when the dialog
                // opened.
                if (readBox.isChecked() && writeBox.isChecked()) {
                    new_permission = "3";
                } else if (writeBox.isChecked()) {
                    new_permission = "2";
                } else if (readBox.isChecked()) {
                    new_permission = "1";
                } else {
                    new_permission = "0";
                }
                
                Boolean update_status2 = false;
                update_status2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
                
                // The list reloads only when both updates succeed; the dialog closes either way.
                if (update_status && update_status2) {
                    Toast.makeText(getApplication(), getResources().getString(R.string.update_complete), Toast.LENGTH_LONG).show();
                    getData task = new getData();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    Toast.makeText(getApplication(), getResources().getString(R.string.update_fail), Toast.LENGTH_LONG).show();
                }
                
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
    /**
     * Older form of the share dialog that uses two separate multiple-choice lists, one for groups
     * and one for contacts. No headers sit in these lists, so a checked position is the index into
     * groups or contacts directly.
     */
    private void ShowMeWhatYouGot(HashMap<String, Object> target) {
        ArrayList<String> contact_list = new ArrayList<String>();
        ArrayList<String> group_list = new ArrayList<String>();
        
        String permission = ""+target.get("PERMISSION");
        Log.v("ShareManager", "permission = "+permission);
        
        for (int i=0; i<contacts.size(); i++) {
            String nickname = ""+contacts.get(i).get("NICKNAME");
            contact_list.add(nickname);
        }
        for (int i=0; i<groups.size(); i++) {
            String group_name = ""+groups.get(i).get("GROUP_NAME");
            group_list.add(group_name);
        }
 
        ArrayList<String> cis = new ArrayList<String>();
        ArrayList<String> gis = new ArrayList<String>();
        
        // share target
        final String RelativePath = ""+target.get("PATH");
        // Keeps the slash before the folder name; for example "/a/b" gives "/b".
        String FolderName = RelativePath.substring(RelativePath.lastIndexOf("/"), RelativePath.length());
        // Collects the group names and contact nicknames that the folder is shared with; parse
        // errors are logged, and the lists keep whatever was added before the failure.
        try {
            // group
            
            JSONArray items = new JSONArray(""+target.get("GIDS"));
            for (int i=0; i<items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String s = ""+item.get("gid");
                String group_name = ""+item.get("name");
                gis.add(group_name);
            }
            // contact
            items = new JSONArray(""+target.get("UIDS"));
            for (int i=0; i<items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String s = ""+item.getString("uid");
                String nickname = ""+item.getString("nickname");
                cis.add(nickname);
            }
        } catch (Exception e) {
            Log.w("ShareManager", "JSON decode failed : "+e.getMessage());
        }
        
        SpannableStringBuilder font = new SpannableStringBuilder(FolderName);
        new StyleSpan(android.graphics.Typeface.ITALIC);
        new ScaleXSpan((float) 1.0);
        font.setSpan(new RelativeSizeSpan((float) 0.75), 0, FolderName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        View alertView = inflater.inflate(R.layout.popup, null);
        alert.setView(alertView);

        View titleView = inflater.inflate(R.layout.popup_title, null);
        TextView title = (TextView)titleView.findViewById(R.id.popup_title);
        // set title
        title.setText(getResources().getString(R.string.sharing)+FolderName);
        alert.setCustomTitle(titleView);
        
        final ListView group_lv = (ListView) alertView.findViewById(R.id.group_listview);
        // The adapters are built from group_list and contact_list, which follow the order of
        // groups and contacts, so row i is groups.get(i) or contacts.get(i).
        ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, group_list);
        group_lv.setAdapter(group_adapter);
        group_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final ListView contact_lv = (ListView) alertView.findViewById(R.id.contact_listview);
        ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, contact_list);
        contact_lv.setAdapter(contact_adapter);
        contact_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        group_lv.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange (View view, boolean isFocused) {
                if(isFocused) {
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            group_lv.setSelection(0);
                        }
                    });
                }
            }
        });
        contact_lv.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange (View view, boolean isFocused) {
                if(isFocused) {
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            contact_lv.setSelection(0);
                        }
                    });
                }
            }
        });
        
        Button okBtn = (Button) alertView.findViewById(R.id.okBtn);
        Button abortBtn = (Button) alertView.findViewById(R.id.abortBtn);
        final CheckBox writeBox = (CheckBox) alertView.findViewById(R.id.writeBox);
        final CheckBox readBox = (CheckBox) alertView.findViewById(R.id.readBox);
        
        // Sets the read and write boxes from the stored permission code, using the same code
        // mapping as ShowMeWhatYouGot2.
        if ("1".equals(permission)) {
            readBox.setChecked(true);
        } else if ("2".equals(permission)) {
            writeBox.setChecked(true);
        } else if ("3".equals(permission)) {
            readBox.setChecked(true);
            writeBox.setChecked(true);
        }
        
        
            // Pre-checks contacts and groups by name; names not present in the current lists are
            // ignored.
            for (int i=0; i<cis.size(); i++) {
                int index = contact_list.indexOf(cis.get(i));
                if (index != -1) {
                    contact_lv.setItemChecked(index, true);
                }
            }

            for (int i=0; i<gis.size(); i++) {
                int index = group_list.indexOf(gis.get(i));
                if (index != -1) {
                    group_lv.setItemChecked(index, true);
                }
            }
        
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SparseBooleanArray group_checked = group_lv.getCheckedItemPositions();
                SparseBooleanArray contact_checked = contact_lv.getCheckedItemPositions();
                String gids = "";
                String uids = "";
                // Because rows and data share one order, checked position i maps straight to
                // groups.get(i) for its GROUP_ID; the same holds for contacts and ACCOUNT below.
                for (int i=0; i<groups.size(); i++) {
                    if (group_checked.get(i)) {
                        String gid = ""+groups.get(i).get("GROUP_ID");
                        gids += gid + ";";
                    }
                }
                for (int i=0; i<contacts.size(); i++) {
                    if (contact_checked.get(i)) {
                        String uid = ""+contacts.get(i).get("ACCOUNT");
                        uids += uid + ";";
                    }
                }
                Log.v("ShareManager", "read and download : "+readBox.isChecked());
                Log.v("ShareManager", "upload : "+writeBox.isChecked());
                // Trims the trailing separator so that the ID lists are sent as "a;b" rather than
                // "a;b;".
                if (gids.lastIndexOf(";") == (gids.length() - 1) && gids.length() != 0) {
                    gids = gids.substring(0, gids.length()-1);
                }
                if (uids.lastIndexOf(";") == (uids.length() - 1) && uids.length() != 0) {
                    uids = uids.substring(0, uids.length()-1);
                }
                Boolean update_status = false;
                update_status = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
                // Starts at "0" so that neither box checked sends the no-access code.
                String new_permission = "0";
                if (readBox.isChecked() && writeBox.isChecked()) {
                    new_permission = "3";
                } else if (writeBox.isChecked()) {
                    new_permission = "2";
                } else if (readBox.isChecked()) {
                    new_permission = "1";
                }
                
                Boolean update_status2 = false;
                update_status2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
                
                // A success toast and a reload happen only when both the share-list and the
                // permission update succeed.
                if (update_status && update_status2) {
                    Toast.makeText(getApplication(), getResources().getString(R.string.update_complete), Toast.LENGTH_LONG).show();
                    getData task = new getData();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    Toast.makeText(getApplication(), getResources().getString(R.string.update_fail), Toast.LENGTH_LONG).show();
                }
                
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
    
    /**
     * Resets the select-all state and its label, then lets ResetTask clear each item's CHECKBOX
     * and rebuild the adapter for the current mode.
     */
    private void reset_list() {
        IS_SELECT_ALL = false;
        file_select_all.setText(getString(R.string.file_select_all_text));
        ResetTask task = new ResetTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    
    /**
     * Picks the row layout from the mode: normal mode uses the plain rows, and multi-select adds a
     * checkbox column; it then updates the empty message and the extra menu.
     */
    private void setList() {
        if (currentMode == IN_NORMAL) {
            setAdapter();
        } else {
            setAdapters();
        }
        
        if (list.size() == 0) {
            empty_text.setText(R.string.empty_folder_share_manager);
        } else {
            empty_text.setText("");
        }
        refresh_extra_menu();
    }
    
    private void setAdapter() {        
        // Binds the list's maps to sharedlist_item, pairing the Item.SharedFolder.ITEM keys with
        // the four view ids in order.
        listAdapter = new CustomListAdapter(
                this,
                list,
                R.layout.sharedlist_item,
                Item.SharedFolder.ITEM,
                new int[] { R.id.folder_title, R.id.folder_groups, R.id.folder_contacts, R.id.folder_permission });
        FolderList.setAdapter(listAdapter);
    }
    
    private void setAdapters() {
        // Same as setAdapter, but with Item.SharedFolder.ITEMS and a fifth target, CheckBox1,
        // which shows each item's CHECKBOX value.
        listAdapter = new CustomListAdapter(
                this,
                list,
                R.layout.sharedlist_items,
                Item.SharedFolder.ITEMS,
                new int[] { R.id.folder_title, R.id.folder_groups, R.id.folder_contacts, R.id.folder_permission, R.id.CheckBox1 });
        FolderList.setAdapter(listAdapter);
        
    }
    
    /**
     * The action bar is shown only in multi-select mode.
     */
    private void refresh_extra_menu() {
        if (currentMode == IN_NORMAL) {
            extra_menu_layout.setVisibility(View.GONE);
        } else {
            extra_menu_layout.setVisibility(View.VISIBLE);
        }
        
    
    }
    
    private void showOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");//設定對話框標題
        final int menu = R.array.share_manager_extra_menu;
        // The clicked entry is matched by its text against the disable label, not by its position;
        // any other entry only logs a warning.
        final String[] items = getResources().getStringArray(menu);
        builder.setItems(menu, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(ShareManager.this.getString(R.string.share_manager_extra_menu_disable))) {
                    cancel_sharing();
                } else {
                    Log.w("ShareManager", "option not found, "+items[which]);
                }
            }
            
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Runs StopSharing on the thread pool for every folder in selected_list.
     */
    private void cancel_sharing() {
        StopSharing task = new StopSharing();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    
    /**
     * Marks every item selected and adds any not yet in selected_list, so calling it twice adds no
     * duplicates.
     */
    private void select_all() {
        for (HashMap<String, Object> res : list) {
            res.remove("CHECKBOX");
            res.put("CHECKBOX", "selected");
            if (!selected_list.contains(res)) {
                selected_list.add(res);
            }
        }
        listAdapter.notifyDataSetChanged();
    }
    
    /**
     * Removes every item from selected_list and clears its CHECKBOX; notifyDataSetChanged redraws
     * the checkboxes from the maps.
     */
    private void deselect_all() {
        for (HashMap<String, Object> res : list) {
            if (selected_list.contains(res)) {
                selected_list.remove(res);
            }
            res.remove("CHECKBOX");
            res.put("CHECKBOX", "");
        }
        listAdapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        
        // The home key starts the launcher's home screen, and this activity stays open.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In normal mode, back leaves the screen in the same way as the home button. In
            // multi-select mode, back only returns to normal mode and keeps the screen open.
            if (currentMode == IN_NORMAL) {
                // unregister from view manager
                ViewManager.unRegister(ShareManager.this);
                if (!ViewManager.contains("CyvaTo")) {
                    startActivity(new Intent(this, CyvaTo.class));
                }
                finish();
            } else {
                currentMode = IN_NORMAL;
                selected_list.clear();
                reset_list();
            }
        } else {
            // Other keys go to the default handling, and its result is returned; home and back
            // always report that they were handled.
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Ends the analytics session that onStart opened, so each start is paired with one end.
        super.onStop();
        
        // flurry end session
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * This task rewrites CHECKBOX on every item, then rebuilds the adapter through setList, both
     * on the UI thread. Every path that switches mode goes through here.
     */
    class ResetTask extends AsyncTask<String, String, String> {
        /**
         * Not read by the task.
         */
        ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
        
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg) {
            // No background work is done; the task only defers its work to onPostExecute.
            return null;
        }
        
        @Override
        public void onPostExecute(String result) {
            // clear the checkbox state of every item
            for (HashMap<String, Object> res : list) {
                // Rewrites the key so that every item shows unchecked under the new adapter; after
                // this, CHECKBOX is present on each item that the multi-select click handler
                // reads.
                res.remove("CHECKBOX");
                res.put("CHECKBOX", "");
            }
            // Rebuilds the adapter for whatever mode is current when this runs.
            setList();
        }
    }
    
    /**
     * Stops sharing for every folder in selected_list on a background thread, with a progress
     * dialog, then returns to normal mode and reloads.
     */
    class StopSharing extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // The dialog is stored in waitDialog so onPostExecute can dismiss it.
            waitDialog = ProgressDialog.show(ShareManager.this, "", getString(R.string.dialog_in_progress));
        }

        @Override
        protected String doInBackground(String... arg) {
            // Folders are closed one at a time. Results are only logged, and an exception ends the
            // loop for the remaining folders.
            try {
                Log.v(tag, "===");
                for (HashMap<String, Object> res : selected_list) {
                    String RelativePath = ""+res.get("PATH");
                    Boolean result = CM4allAPI.getInstance().closeShareFolder(RelativePath);
                    Log.i(tag, "stop: "+RelativePath+", "+result);
                }
                Log.v(tag, "===");

            } catch (Exception e) {
                Log.w(tag, "stop sharing failed, "+e.getMessage());
            }
            
            return null;
        }
        
        public void onPostExecute(String reuslt) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            // Switches to normal mode directly rather than through reset_list; getData's setList
            // then builds the normal-mode adapter from the new data.
            currentMode = IN_NORMAL;
            load_data();
        }
    }
    
    /**
     * Fetches shared folders, contacts and groups in the background, then rebuilds the adapter on
     * the UI thread.
     */
    class getData extends AsyncTask<String, String, String> {
        ArrayList<HashMap<String, Object>> dummy = new ArrayList<HashMap<String, Object>>();
        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable progress dialog; cancelling it hides the dialog but
            // does not stop the task.
            waitDialog = ProgressDialog.show(ShareManager.this,
                    getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_sharelist_loading_msg), true, true);
        }
        @Override
        protected String doInBackground(String... arg) {
            // The localized permission labels and section titles are read here and passed to
            // getShareFolders, which uses them for the folder rows.
            String allow_all = getResources().getString(R.string.folder_permission_allow_all);
            String allow_download = getResources().getString(R.string.folder_permission_allow_download);
            String allow_upload = getResources().getString(R.string.folder_permission_allow_upload);
            String deny = getResources().getString(R.string.folder_permission_deny);
            String group = getResources().getString(R.string.share_list_group_title);
            String contact = getResources().getString(R.string.share_list_contact_title);
            
            // Replaces the list reference rather than filling the old list, so any adapter built
            // earlier still points at the old data until setList builds a new one.
            list = CM4allAPI.getInstance().getShareFolders(allow_all, allow_download, allow_upload, deny, group, contact);
    
            contacts = CM4allAPI.getInstance().getContacts();

            groups = CM4allAPI.getInstance().getGroups();

            return null;
        }
        public void onPostExecute(String result) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            // Builds the adapter for the current mode from the new data and updates the empty
            // message.
            setList();
        }
    }
}
