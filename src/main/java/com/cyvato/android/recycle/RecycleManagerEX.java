/*
 * Lists recycle-bin entries fetched through RecycleAPI one folder level at a time, and lets the
 * user recover or delete them, either singly from a menu or in a multi-select mode with
 * checkboxes. The current level is held in current_sn and current_path, and each level visited is
 * pushed onto path_record. Opening a folder pushes a level and calls load_data. load_data runs
 * GetData, which fetches and sorts the rows in the background and then calls setList to rebuild
 * the adapter for the current mode. Recover and delete act on selected_list through ItemProcess,
 * which afterwards returns to normal mode and reloads. Switching modes goes through ResetTask,
 * which clears the checkbox marks before the list is rebuilt.
 */
package com.cyvato.android.recycle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.android.R;
import com.cyvato.android.CyvaTo;
import com.cyvato.android.ViewManager;
import com.cyvato.android.api.RecycleAPI;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.view.list.CustomListAdapter;
import com.cyvato.android.view.list.SingleChoiceAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class RecycleManagerEX extends Activity {

	private ListView listview;
	private CustomListAdapter listAdapter = null;
	private ImageButton homeBtn = null;
	private ImageButton backBtn = null;
	private ImageButton refreshBtn = null;
	private ImageButton multiBtn = null;
	private TextView empty_text = null;
	private ImageButton sortBtn = null;

	/**
	 * currentMode takes one of these two values; it chooses the row layout in setList, what a row
	 * click does, and what the back key does.
	 */
	private final int IN_NORMAL = 1;
	private final int IN_MULTI_SELECT = 2;
	private int currentMode = IN_NORMAL;
	/**
	 * Tracks whether every row is selected, so the select-all button can toggle between its two
	 * labels.
	 */
	private boolean IS_SELECT_ALL = false;

	/**
	 * Replaced as a whole by each GetData run; rows are maps read here under the keys IS_DIR, SN,
	 * ASSIGN_PATH, CHECKBOX and FILE_NAME.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds row maps taken from list; contains and remove compare maps by content through HashMap
	 * equality.
	 */
	private ArrayList<HashMap<String, Object>> selected_list = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Stack of visited levels, each a JSON object under SN_TAG and PATH_TAG; its first entry is
	 * the root pushed in onCreate, and the back key pops it only while more than one entry
	 * remains.
	 */
	private ArrayList<JSONObject> path_record = new ArrayList<JSONObject>();
	private final String SN_TAG = "sn";
	private final String PATH_TAG = "assign_path";
	
	private String current_sn = "";
	private String current_path = "";

	private ProgressDialog waitDialog = null;
	private Handler focus_alternate_handler = new Handler();
	private String tag = RecycleManagerEX.class.getSimpleName();

	private LinearLayout extra_menu_layout;
	private Button file_ok;
	private Button file_cancel;
	private LinearLayout extra_menu_select_layout;
	private Button file_process;
	private Button file_add;
	private Button file_select_all;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.recycle_manager_ex);
		//不要隱藏狀態
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.recycle_manager_title);
		findviews();
		setlistener();

		// The root level (empty sn and path) is pushed before the first load, so the back key
		// always finds at least one entry.
		current_sn = "";
		current_path = "";
		AddRecord(current_sn, current_path);
		
		load_data();
		getSortSetting();

	}

	/**
	 * Reads the stored sort type ("pref_sorting" in the "pref" preferences, default 0) and
	 * installs it on the shared static comparator used by GetData.
	 */
	private void getSortSetting(){
		FileInfoListComparator.getComparator();
		SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		int type = pref.getInt("pref_sorting", 0);
		Log.d(tag, "type = " + type);
		SiteEnum.ListSortType sort = SiteEnum.toSortType(type);
		FileInfoListComparator.setSort(sort);
	}
	
	//儲存路徑使用
	private boolean AddRecord(String sn, String assign_path){
		JSONObject path = new JSONObject();
		try{
			path.put(SN_TAG, sn);
			path.put(PATH_TAG, assign_path);
			
			path_record.add(path);
			return true;
			
		}catch(Exception e){
			Log.w(tag, "儲存路徑紀錄失敗, " + e.getMessage());
		}
		return false;
	}
	
	//還原路徑使用 (使用上次路徑) 預留功能
	//目前未使用
	private boolean RevertRecord(){
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}

	private void findviews() {
		homeBtn = (ImageButton) this.findViewById(R.id.homeBtn);
		backBtn = (ImageButton) this.findViewById(R.id.backBtn);
		refreshBtn = (ImageButton) this.findViewById(R.id.refreshBtn);
		multiBtn = (ImageButton) this.findViewById(R.id.multiBtn);
		sortBtn = (ImageButton) this.findViewById(R.id.sortBtn);
		listview = (ListView) this.findViewById(R.id.listview);
		empty_text = (TextView) findViewById(R.id.EmptyTextView);
		
		extra_menu_layout = (LinearLayout)findViewById(R.id.extra_menu_layout);
		file_process = (Button)findViewById(R.id.file_process);
		file_add = (Button)findViewById(R.id.file_add);
		file_select_all = (Button)findViewById(R.id.file_select_all);
		extra_menu_select_layout = (LinearLayout)findViewById(R.id.extra_menu_select_layout);
		file_ok = (Button)findViewById(R.id.file_ok);
		file_cancel = (Button)findViewById(R.id.file_cancel);
		
	}

	private void setlistener() {
		homeBtn.setOnClickListener(homeBtnClick);
		backBtn.setOnClickListener(backBtnClick);
		refreshBtn.setOnClickListener(refreshBtnClick);
		multiBtn.setOnClickListener(multiBtnClick);
		sortBtn.setOnClickListener(sortBtnClick);
		listview.setOnItemClickListener(listItemClick);
		listview.setOnItemLongClickListener(listItemLongClick);
		file_process.setOnClickListener(FileProcessClick);
		file_select_all.setOnClickListener(FileSelectAllClick);
		
		// Each time the list gains focus, a selection reset to the first row is posted at the
		// front of the main-thread queue, so it runs ahead of other pending messages.
		listview.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
						public void run() {
							listview.setSelection(0);
						}
					});
				}
			}
		});
	}

	/**
	 * Runs on the thread-pool executor, so a load can overlap with other tasks; the single
	 * empty-string argument is ignored by GetData.
	 */
	private void load_data() {
		
		GetData task = new GetData();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
	}

	/**
	 * Shows a progress dialog, fetches the rows for current_sn/current_path, and sorts them off
	 * the UI thread; it then dismisses the dialog and rebuilds the view on the UI thread.
	 */
	class GetData extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			String msg = getString(R.string.dialog_reading_msg);
			waitDialog = ProgressDialog.show(RecycleManagerEX.this, "", msg);
		}

		@Override
		protected String doInBackground(String... arg) {
			// The list field is reassigned on the background thread, and setList later binds this
			// new object into a fresh adapter.
			list = RecycleAPI.getInstance().getRecycleSubList(current_sn, current_path);
			FileInfoListComparator sorter = FileInfoListComparator.getComparator();
			Collections.sort(list, sorter);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			setList();
		}

	}

	/**
	 * Normal-mode adapter: four view ids bound per row, with no checkbox.
	 */
	private void setAdapter() {
		listAdapter = new CustomListAdapter(this, list,
				R.layout.recycle_item_ex, Item.RecycleItem.NEW_ITEM, new int[] {
						R.id.RecycleImageView, R.id.RecyclePath,
						R.id.FileName, R.id.RecycleTime });

		listview.setAdapter(listAdapter);
	}

	/**
	 * Multi-select adapter: the same four ids plus CheckBox1, using the multi-item row layout and
	 * item type.
	 */
	private void setAdapters() {
		listAdapter = new CustomListAdapter(this, list,
				R.layout.recycle_items_ex, Item.RecycleItem.NEW_ITEMS, new int[] {
						R.id.RecycleImageView, R.id.RecyclePath,
						R.id.FileName, R.id.RecycleTime, R.id.CheckBox1});

		listview.setAdapter(listAdapter);
	}

	/**
	 * Acts on the whole selected_list. The chosen label is matched against the recover and delete
	 * strings, so the menu array entries must equal those strings exactly; recover passes 1 and
	 * delete passes -1.
	 */
	private void showOptions() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecycleManagerEX.this);
        builder.setTitle("");
        int menu = R.array.recycle_manager_extra_menu;
        final String[] items = getResources().getStringArray(menu);
        builder.setItems(menu, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
                if(items[which].equals(getString(R.string.recycle_extra_menu_recover))){
                	itemModified(1);
                }
                else if(items[which].equals(getString(R.string.recycle_extra_menu_delete))){
                	itemModified(-1);
                }
                else{
                	Log.w(tag, "option not found, " + items[which]);
                }
			}
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Reached only in normal mode. Every path back to normal mode clears selected_list, so after
	 * the add it holds just this item when ItemProcess runs. Cancelling the dialog adds nothing.
	 */
	private void showClickOptions(final HashMap<String, Object> item){
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecycleManagerEX.this);
        builder.setTitle("");
        int menu = R.array.recycle_manager_extra_menu;
        final String[] items = getResources().getStringArray(menu);
        builder.setItems(menu, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
                if(items[which].equals(getString(R.string.recycle_extra_menu_recover))){
                	selected_list.add(item);
                	itemModified(1);
                }
                else if(items[which].equals(getString(R.string.recycle_extra_menu_delete))){
                	selected_list.add(item);
                	itemModified(-1);
                }
                else{
                	Log.w(tag, "option not found, " + items[which]);
                }
			}
        });

        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	
	/**
	 * The type (1 recover, -1 delete) is boxed and passed as the task's single argument.
	 */
	private void itemModified(int type){
		ItemProcess task = new ItemProcess();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
	}
	
	private void reset_list(){
		ResetTask task = new ResetTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
	}

	/**
	 * Rebuilds the adapter for the current mode rather than just notifying, because the two modes
	 * use different row layouts.
	 */
	private void setList() {
		if (currentMode == IN_NORMAL) {
			setAdapter();
		} else {
			setAdapters();
		}

		// An empty result shows the empty-folder message; otherwise the message is cleared.
		if (list.size() == 0) {
			empty_text.setText(R.string.empty_folder_recycle);
		} else {
			empty_text.setText("");
		}
		refresh_extra_menu();
	}
	
	/**
	 * The recover/delete/select-all menu is shown only in multi-select mode.
	 */
	private void refresh_extra_menu(){
		if (currentMode == IN_NORMAL) {
			extra_menu_layout.setVisibility(View.GONE);
		}else{
			extra_menu_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clearing and notifying first removes the stale rows while the reload runs; listAdapter must
	 * already exist, which it does once the first setList has run.
	 */
	private void refresh_list() {
		list.clear();
		listAdapter.notifyDataSetChanged();
		load_data();
	}
	
	/**
	 * Marks every row as selected and adds each row not already present, so repeated calls do not
	 * create duplicates in selected_list.
	 */
	private void select_all(){
		for(HashMap<String, Object> res : list){
			res.remove("CHECKBOX");
			res.put("CHECKBOX", "selected");
			if (!selected_list.contains(res)) {
				selected_list.add(res);
			}
		}
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Unmarks every row and drops it from selected_list, leaving CHECKBOX as an empty string
	 * rather than removing the key.
	 */
	private void deselect_all(){
		for(HashMap<String, Object> res : list){
			if (selected_list.contains(res)) {
				selected_list.remove(res);
			}
			res.remove("CHECKBOX");
			res.put("CHECKBOX", "");
		}
		listAdapter.notifyDataSetChanged();
	}
	
	private OnClickListener homeBtnClick = new OnClickListener() {
		public void onClick(View v) {
			// Opens CyvaTo only when ViewManager does not already hold it, then closes this screen.
			if (!ViewManager.contains("CyvaTo")) {
				startActivity(new Intent(RecycleManagerEX.this, CyvaTo.class));
			}
			finish();
		}
	};

	/**
	 * Builds a back-key down event and feeds it to onKeyDown, so the on-screen button follows the
	 * same navigation rules as the hardware key.
	 */
	private OnClickListener backBtnClick = new OnClickListener() {
		public void onClick(View v) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_BACK);
			onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
	};

	private OnClickListener refreshBtnClick = new OnClickListener() {
		public void onClick(View v) {
			refresh_list();
		}
	};

	/**
	 * Flips the mode and resets the selection state and the select-all label. ResetTask then
	 * clears the row marks and rebuilds the adapter for the new mode.
	 */
	private OnClickListener multiBtnClick = new OnClickListener() {
		public void onClick(View v) {
			if (currentMode == IN_NORMAL) {
				currentMode = IN_MULTI_SELECT;
			} else {
				currentMode = IN_NORMAL;
			}
			selected_list.clear();
			IS_SELECT_ALL = false;
			file_select_all.setText(getString(R.string.file_select_all_text));
			reset_list();
		}
	};

	private OnClickListener sortBtnClick = new OnClickListener() {
		public void onClick(View v) {

			FileInfoListComparator.getComparator();
			// Maps the comparator's current type to the radio position shown as checked: 0→0, 5→1,
			// 2→2, 6→3; any other type leaves position 0 checked.
			int type = FileInfoListComparator.getType().toInt();
			int checked = 0;
			switch(type)
			{
			case 0:
				checked = 0;
				break;
			case 2:
				checked = 2;
				break;
			case 5:
				checked = 1;
				break;
			case 6:
				checked = 3;
				break;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(RecycleManagerEX.this);
			final String[] items = getResources().getStringArray(
					R.array.file_list_sort_option);

			builder.setCancelable(true);
			final AlertDialog dialog = builder.create();

			LayoutInflater inflater = LayoutInflater.from(RecycleManagerEX.this);
			View view = inflater.inflate(R.layout.sort_dialog, null);
			ListView lv = (ListView) view.findViewById(R.id.sortlist);
			SingleChoiceAdapter adapter = new SingleChoiceAdapter(RecycleManagerEX.this, items,checked);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					String msg = (String) parent.getAdapter().getItem(position);
					RadioButton btn = (RadioButton) view.findViewById(R.id.radio);

					// The reverse of the mapping above, matched on the clicked label. For example,
					// picking items[1] installs type 5, and the next time the dialog opens, type 5
					// maps back to position 1. Only the in-memory comparator changes here.
					if (msg.equals(items[0])) {
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
						FileInfoListComparator.setSort(sort);
					} else if (msg.equals(items[1])) {
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(5);
						FileInfoListComparator.setSort(sort);
					} else if (msg.equals(items[2])) {
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(2);
						FileInfoListComparator.setSort(sort);
					} else if (msg.equals(items[3])) {
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(6);
						FileInfoListComparator.setSort(sort);
					}
					dialog.dismiss();
					// Multi-select mode is left before reloading, so the sorted rows come back in
					// the normal single-item layout.
					if(currentMode==IN_MULTI_SELECT){
						currentMode = IN_NORMAL;
						selected_list.clear();
					}
					refresh_list();
				}
			});
			// 设置对话框的内容view
			dialog.setView(view, 0, 0, 0, 0);
			// 显示alert对话框
			dialog.show();
		}
	};

	private OnClickListener FileProcessClick = new OnClickListener() {

		public void onClick(View v) {
			// With nothing selected, a toast is shown instead of the recover/delete menu.
			if(selected_list.size()==0){
				Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
			}
			else{
				showOptions();
			}
		}
	};
	
	private OnClickListener FileSelectAllClick = new OnClickListener() {
        public void onClick(View v) {
        	//全選/全消全選
        	if(IS_SELECT_ALL){
        		deselect_all();
        		IS_SELECT_ALL = false;
        		file_select_all.setText(getString(R.string.file_select_all_text));
        	}
        	else{
        		select_all();
        		IS_SELECT_ALL = true;
        		file_select_all.setText(getString(R.string.file_deselect_all_text));
        	}
        }
	};
	
	private OnItemClickListener listItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			showItemClickOptions(item);
		}
	};

	private OnItemLongClickListener listItemLongClick = new OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			// Consumes the long press only in normal mode; in multi-select mode it returns false
			// and leaves the event unhandled.
			boolean no_conflict = false;
			if(currentMode==IN_NORMAL){
				showItemLongClickOptions(item);
				no_conflict = true;
			}
			return no_conflict;
		}
	};
	
	// 列表內容short click
	private void showItemClickOptions(HashMap<String, Object> item) {
		// In normal mode, folders open a new level and files open the recover/delete menu. In
		// multi-select mode, a click toggles the row's mark.
		if (currentMode == IN_NORMAL) {
			// 點選檔案
			String IS_DIR = item.get("IS_DIR") + "";
			// The value is turned into a string by concatenation, so a missing IS_DIR key reads as
			// "null" and the row is treated as a file.
			if ("true".equals(IS_DIR)) {
				current_sn = item.get("SN") + "";
				current_path = item.get("ASSIGN_PATH") + "";
				AddRecord(current_sn, current_path);
				
				load_data();
			} else {
				showClickOptions(item);
			}
		}
		// 多選模式判斷
		else {
			// Relies on CHECKBOX being present, which ResetTask ensures by setting it to "" on
			// every row when the mode changes.
			if (item.get("CHECKBOX").equals("selected")) {
				if (selected_list.contains(item)) {
					selected_list.remove(item);
					Log.v(tag, "del " + item.get("FILE_NAME"));
				}
				item.remove("CHECKBOX");
				item.put("CHECKBOX", "");
			} else {
				item.remove("CHECKBOX");
				item.put("CHECKBOX", "selected");
				if (!selected_list.contains(item)) {
					selected_list.add(item);
					Log.v(tag, "add " + item.get("FILE_NAME"));
				}
			}

			//檢查是否為全選
			if (selected_list.size() == list.size()) {
				Log.d(tag, "select all");
				IS_SELECT_ALL = true;
				file_select_all.setText(getString(R.string.file_deselect_all_text));
			} else {
				IS_SELECT_ALL = false;
				file_select_all.setText(getString(R.string.file_select_all_text));
			}
			
			listAdapter.notifyDataSetChanged();
		}
	}
	
	// 列表內容Long click
	private void showItemLongClickOptions(HashMap<String, Object> item){
		showClickOptions(item);
	}
	
	//於button down時
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		
		if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 一般模式時回上一層目錄，在根目錄時離開
			if(currentMode == IN_NORMAL){
				// For example, with the stack [root, A, B], len is 3: entry A at index 1 becomes
				// current, B is removed, and A's rows are loaded. At len 1 only the root remains,
				// so the screen closes, opening CyvaTo first if ViewManager does not hold it.
				int len = path_record.size();
				if(len > 1){
					JSONObject temp = path_record.get(len-2);
					path_record.remove(len-1);
					try {
						current_sn = temp.getString(SN_TAG);
						current_path = temp.getString(PATH_TAG);
					} catch (Exception e) {
						Log.w(tag, "路徑讀取失敗, " + e.getMessage());
					}
					load_data();
				}
				else{
					Log.d(tag, "根目錄 back key event");
					if (!ViewManager.contains("CyvaTo")) {
						startActivity(new Intent(RecycleManagerEX.this, CyvaTo.class));
					}
					finish();
				}
			}
			else{
				// In multi-select mode, back only leaves that mode and redraws the current folder;
				// it does not go up a level.
				currentMode = IN_NORMAL;
				selected_list.clear();
				reset_list();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * status is written in doInBackground and read in onPostExecute, which runs on the UI thread
	 * after the background step finishes.
	 */
	class ItemProcess extends AsyncTask<Integer, String, String> {

		boolean status = false;
		@Override
		protected void onPreExecute() {
			String msg = getString(R.string.dialog_in_progress);
			waitDialog = ProgressDialog.show(RecycleManagerEX.this, "", msg);
		}

		@Override
		protected String doInBackground(Integer... arg) {
			int type = arg[0];
			// Sends the whole selected_list with the chosen type (1 recover, -1 delete); the
			// returned flag decides the success or failure toast.
			status = RecycleAPI.getInstance().ItemsModified(selected_list, type);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			if(status){
				Toast.makeText(getApplicationContext(), R.string.recycle_response_success, Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(getApplicationContext(), R.string.recycle_response_fail, Toast.LENGTH_SHORT).show();
			}
			// Whatever the outcome, the screen returns to normal mode with an empty selection and
			// reloads the current folder.
			currentMode = IN_NORMAL;
			selected_list.clear();
			load_data();
		}

	}
	
	/**
	 * Clears every row's checkbox mark in the background, then rebuilds the adapter for whatever
	 * mode is current when it finishes.
	 */
	class ResetTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			String msg = getString(R.string.dialog_in_progress);
			waitDialog = ProgressDialog.show(RecycleManagerEX.this, "", msg);
		}

		@Override
		protected String doInBackground(String... arg) {

			for(HashMap<String, Object> res : list){
				res.remove("CHECKBOX");
				res.put("CHECKBOX", "");
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			setList();
		}
	}
}
