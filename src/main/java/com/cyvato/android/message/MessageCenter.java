/*
 * Shows the stored messages in a list where the user can open one by tapping it and delete one, a
 * picked set, or all of them. Each resume runs GrabData on the thread pool: it shows a wait
 * dialog, fetches all messages from CM4allAPI in the background, then installs them as the
 * adapter's data and resets picking. Deleting (long-press or menu) is confirmed through
 * showDeleteDialog and runs RemoveAllMessages, which deletes by each row's "SN" and then reloads
 * through GrabData. The static currentMode decides which menu onPrepareOptionsMenu inflates, so
 * the mode changes in the pick listener and GrabData are followed by invalidateOptionsMenu.
 */
package com.cyvato.android.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.cyvato.android.ResourceList;
import com.cyvato.android.CyvaTo;
import com.cyvato.android.ViewManager;
import com.cyvato.android.environment.Item;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.view.list.CustomListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageCenter extends SherlockActivity {
	
	private static final String tag = "MessageCenter";
	private static final int IN_NORMAL = 0;
	private static final int IN_CHOOSE = 1;
	/**
	 * Static, so its value is shared by every instance of this activity. IN_NORMAL shows
	 * message_menu; IN_CHOOSE shows message_contextual_menu and is the state in which taps on rows
	 * toggle their pick.
	 */
	private static int currentMode = IN_NORMAL;
	
	private ActionBar bar = null;
	private ListView message_listview = null;
	private CustomListAdapter listAdapter = null; 
	/**
	 * Rows now shown. GrabData.onPostExecute replaces the whole list, and the adapter reads each
	 * row's map through the keys in Item.MessageCenter.ITEMS.
	 */
	private ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
	/**
	 * Rows picked for removal. These are the same map objects held in list, so toggling a row's
	 * "CHECKBOX" value also changes what the adapter draws.
	 */
	private ArrayList<HashMap<String,Object>> del_list = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String,Object>> list_backup = new ArrayList<HashMap<String,Object>>();
	/**
	 * Written by load_list on a pool thread and read by GrabData.onPostExecute on the UI thread,
	 * hence volatile.
	 */
	private volatile ArrayList<HashMap<String,Object>> loaded_list = null;
	
	private TextView emptyText;
	
	/**
	 * Set when picking starts; onDestroyActionMode reloads the list only while this is true.
	 */
	private boolean contextual_menu_open = false;
	
	/**
	 * Shared by all three tasks. Each onPreExecute replaces it and each onPostExecute dismisses
	 * whatever dialog it holds at that time.
	 */
	private ProgressDialog waitDialog = null;
	private ProgressDialog aa = null;
	
	private Handler focus_alternate_handler = new Handler();
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
    @Override
    protected void onCreate(Bundle savedInstancesState){  
        super.onCreate(savedInstancesState);
        setContentView( R.layout.message_center );
        message_listview = (ListView) findViewById(R.id.message_listview);
        emptyText = (TextView) findViewById(R.id.EmptyTextView);
        
    	// 啟動getSupportActionBar    	
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bar = getSupportActionBar();
    	bar.setTitle(getResources().getString(R.string.message_center_label));
    	bar.setDisplayShowTitleEnabled(true);
    	bar.setIcon(R.drawable.ic_menu_home);
    	
    	// 設定監聽器
    	message_listview.setOnItemClickListener(list_link_clicklistener);
    	message_listview.setOnItemLongClickListener(list_long_clicklistener);
    	
    	// 清除message_listview的focus及selection
    	message_listview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    		public void onFocusChange(View v, boolean hasFocus) {
    			if (hasFocus){ 
    				// 透過handler將選到的item移回預設位置
        	    	focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
        				public void run() { message_listview.setSelection(0); }
        			});
    		    }
    		}
		});
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	currentMode = IN_NORMAL;
    	// Runs on every return to the foreground, for example after ResourceList closes, so the
    	// list is refetched and the mode starts normal.
    	new GrabData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    	
    }
    
    //在threadpool中重新載入清單
    private void reload_list(){
    	new GrabData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    
    /**
     * Runs on a pool thread inside GrabData.doInBackground; only loaded_list is read afterwards,
     * by onPostExecute.
     */
    private void load_list(){
    	loaded_list = CM4allAPI.getInstance().getAllMessages();
    	list_backup = CM4allAPI.getInstance().getAllMessages();
    }
    
    /**
     * Must run on the UI thread. It builds a new adapter over the current list and shows the empty
     * text only when the list has no rows.
     */
    private void setlistAdapter(){
    	if (list.size() > 0)
			emptyText.setVisibility(View.GONE);
		else
			emptyText.setVisibility(View.VISIBLE);
        
    	// The four view ids are paired in order with the keys of Item.MessageCenter.ITEMS.
    	listAdapter = new CustomListAdapter(MessageCenter.this, list, R.layout.message_item,
                Item.MessageCenter.ITEMS, new int[]{R.id.msg_title, R.id.msg_content, R.id.msg_date, R.id.CheckBox1});
    	message_listview.setAdapter(listAdapter);
    }
    
    /**
     * num_of_visible_view is the child index among visible rows and site is the adapter position.
     * For example, position 12 with first visible row 10 highlights child 2 and deletes list row
     * 12.
     */
    public void showDeleteDialog(int num_of_visible_view, final int site){
    	message_listview.getChildAt(num_of_visible_view).setBackgroundResource(R.drawable.pop_selector);
    	
    	AlertDialog.Builder builder_ddaw = new AlertDialog.Builder(this)
    	.setPositiveButton(R.string.alert_dialog_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The delete runs on the pool; RemoveAllMessages reloads the list once it
				// finishes.
				new RemoveAllMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "single", String.valueOf(site));
				listAdapter.notifyDataSetChanged();
				
				dialog.cancel();
			}
		})
    	.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}) 
    	.setTitle(R.string.alert_dialog_delete_msg);
    	
    	builder_ddaw.show();
	};
    
    /**
     * delete_where is passed to RemoveAllMessages as arg[0]. "all" removes every row, and any
     * value other than "single" or "all" removes the picked rows in del_list.
     */
    public void showDeleteDialog(final String delete_where){
    	AlertDialog.Builder builder_ddaw = new AlertDialog.Builder(this)
    	.setPositiveButton(R.string.alert_dialog_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new RemoveAllMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, delete_where);
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
				
				dialog.cancel();
			}
		})
    	.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}) 
    	.setTitle(R.string.alert_dialog_delete_msg);
    	
    	builder_ddaw.show();
	}
    
    /**
     * Default tap handler. Pressing remove_message in normal mode swaps it for listclicklistener,
     * and only GrabData puts it back.
     */
    private AdapterView.OnItemClickListener list_link_clicklistener = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        		
        	// 手動變更內容項目的狀態, 得到所對應的view
        	int num_of_visible_view = position - message_listview.getFirstVisiblePosition();
        	// 變更對應的view背景底色
        	message_listview.getChildAt(num_of_visible_view).setBackgroundResource(R.drawable.pop_selector);
        	
        	// The row's "DIR_PATH" becomes the Uri handed to ResourceList. A blank or
        	// whitespace-only path only highlights the row.
        	String site = ((HashMap<?, ?>)list.get(position)).get("DIR_PATH").toString();
        	
    		Log.i(tag, "site: " + site);
    		
    		if(!site.trim().equals("")){
    			Uri uri = Uri.parse(site);
    			
				Intent intent = new Intent(getApplication(), ResourceList.class);
				intent.setData(uri);
				startActivity(intent);
   			}
        }
    };
    
    /**
     * Returning true consumes the long press, so the item-click listener does not also fire for
     * it.
     */
    private AdapterView.OnItemLongClickListener list_long_clicklistener = new AdapterView.OnItemLongClickListener(){
    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// 手動變更內容項目的狀態, 得到所對應的view
        	int num_of_visible_view = position - message_listview.getFirstVisiblePosition();
        	// 變更對應的view背景底色
        	message_listview.getChildAt(num_of_visible_view).setBackgroundResource(R.drawable.pop_selector);
        			
    		showDeleteDialog(num_of_visible_view, position);
    		
			return true;
		}
	};
    
    private ListView.OnItemClickListener listclicklistener =
    		new ListView.OnItemClickListener() {
    					
    	// 實作OnItemClickListener中的onItemClick方法
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 點選時，要變更CheckBox的狀態
				// parent: AdapterView
				// view: 選到的view	
				// position: 選到的position
				// id: id

				HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			
				// The first tap after remove_message switches to IN_CHOOSE and redraws the menu as
				// the contextual one.
				if(currentMode != IN_CHOOSE){
					//若不是設定狀態，將狀態轉為設定狀態
					contextual_menu_open = true;
					currentMode = IN_CHOOSE;
    				Log.w(tag, "changing mode into IN_CHOOSE");
	    	        // 更新選單
	    	        invalidateOptionsMenu();
				}
				
				// A "selected" row becomes "gone" and leaves del_list; any other row becomes
				// "selected" and joins it. Tapping A, B, then A leaves del_list as [B]. Tapping B
				// again empties it and returns to IN_NORMAL, but taps keep picking until the next
				// reload restores list_link_clicklistener.
				if("selected".equals(selectedRes.get("CHECKBOX"))){
					// CheckBox原有狀態為已選取，要改為未選取狀態，並把資料從刪除清單內移除
					
					if(del_list.contains(selectedRes)){
						del_list.remove(selectedRes);
						Log.v(tag, "del " + selectedRes.get("SN"));
					}
					
					selectedRes.remove("CHECKBOX");
					selectedRes.put("CHECKBOX", "gone");
				}
				else{
					// CheckBox原有狀態為未選取，要改為已選取狀態，並把資料放進刪除清單內
					selectedRes.remove("CHECKBOX");
					selectedRes.put("CHECKBOX", "selected");
					
					// The map already in del_list had its "CHECKBOX" changed in place.
					// ArrayList.contains compares with equals, and an object always equals itself,
					// so the lookup still finds it.
					if(!del_list.contains(selectedRes)){
						del_list.add(selectedRes);						
						Log.v(tag, "add " + selectedRes.get("SN"));
					}
				}
				
				// 當清單內已無資料時，取消contextual mode
				if(del_list.size() == 0){
					currentMode = IN_NORMAL;
					invalidateOptionsMenu();
				}
				
				// 呼叫自訂Adapter，執行重新載入頁面內容
				listAdapter.notifyDataSetChanged();
			}
	};
	
	class GrabData extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute(){
			// The last argument makes the dialog cancelable. Back then closes the dialog but
			// leaves the task running.
			waitDialog = ProgressDialog.show(MessageCenter.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_in_progress), true, true);
		}
		@Override
		protected String doInBackground(String... arg) {
			load_list();
			return null;
		}
		@Override
		public void onPostExecute(String result){
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			// From here list and loaded_list are the same object.
			list = loaded_list;
			setlistAdapter();
			// A fresh list has nothing picked: taps open messages again.
			del_list.clear();
			currentMode = IN_NORMAL;
			message_listview.setOnItemClickListener(list_link_clicklistener);
			invalidateOptionsMenu();
		}
	};
	
	class MarkAllAsRead extends AsyncTask<String, String, String>{
		String mode = "";
		boolean ex_result = false;
		
		@Override
		protected void onPreExecute(){
			waitDialog = ProgressDialog.show(MessageCenter.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_in_progress), true, true);
		}
		@Override
		protected String doInBackground(String... arg) {
			// arg[0] equal to "silent" suppresses the result toast; any other value shows success
			// or failure.
			mode = arg[0];
			ex_result = CM4allAPI.getInstance().MarkMessageAsRead();
			return null;
		}
		@Override
		public void onPostExecute(String result){
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			if(!"silent".equals(mode)){
				if(ex_result){
					Toast.makeText(MessageCenter.this, getResources().getString(R.string.mark_all_msg_as_read), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(MessageCenter.this, getResources().getString(R.string.execution_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	class RemoveAllMessages extends AsyncTask<String, String, String>{
		
		ArrayList<HashMap<String, Object>> target_list = new ArrayList<HashMap<String,Object>>();
		
		@Override
		protected void onPreExecute(){
			waitDialog = ProgressDialog.show(MessageCenter.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_in_progress), true, true);
		}
		@Override
		protected String doInBackground(String... arg) {
			
			// In "single" mode, arg[1] is a list position. Because of the "" + concatenation, a
			// missing "SN" becomes "null", which makes parseInt throw; that is logged and nothing
			// is deleted.
			if("single".equals(arg[0])){
				
				String temp = "" + ((HashMap<?, ?>)list.get(Integer.parseInt(arg[1]))).get("SN");
				
				try {
					int sn = Integer.parseInt(temp);
					delete_msg(sn);
				} catch (Exception e) {
					// 不應該跳進到這裡，寫這行是以防萬一
					Log.d(tag, "取得序號失敗, " + e.getMessage());
				}
				
			}else{
				// The rows are copied into target_list here, so later changes to list or del_list
				// do not affect this loop.
				if("all".equals(arg[0])){
					// 右手邊按鈕按到Remove all message
					target_list.addAll(list);
				}else{
					// 右手邊按鈕按到Remove selected message
					target_list.addAll(del_list);
				}
				
				Log.d(tag, "list size= " + target_list.size());
				
				// A row whose SN cannot be parsed is logged and skipped; the remaining rows are
				// still deleted.
				for(HashMap<String, Object> res: target_list){
	    			String temp = "" + res.get("SN");
	    			
					try {
						int sn = Integer.parseInt(temp);
						delete_msg(sn);
					} catch (Exception e) {
						// 不應該跳進到這裡，寫這行是以防萬一
						Log.d(tag, "取得序號失敗, " + e.getMessage());
					}
	    		}
				
			}
			
			return null;
		}
		@Override
		public void onPostExecute(String result){
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			// Reloading shows the rows left after the deletion and, through GrabData, clears the
			// picks and the mode.
			reload_list();
		}
	};
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	int id = item.getItemId();
    	switch(id){
    		// If ViewManager does not report "CyvaTo", CyvaTo is started before this screen
    		// finishes.
    		case android.R.id.home:
    			// When ViewManager does not report "CyvaTo", the main screen is started before
    			// finishing, so leaving this screen still lands on it.
    			if(!ViewManager.contains("CyvaTo")){
    				Intent intent = new Intent();
    				intent.setClass(this,CyvaTo.class);
    				this.startActivity(intent);
    			}
    			
    			finish();
    			break;
    		case R.id.remove_all_message:
    			showDeleteDialog("all");
    			break;
    		// The first press arms picking; once in IN_CHOOSE, the same id asks to delete the
    		// picked rows.
    		case R.id.remove_message:
    			// Until messages are picked, this lets taps pick them (listclicklistener); the
    			// menu then shown removes the picked ones.
    			if(currentMode == IN_CHOOSE)
    				showDeleteDialog("selected");
    			else
    				message_listview.setOnItemClickListener(listclicklistener);
    			break;
    		default:
    			Log.d(tag, "defualt");
    			
    	}
    	// Every item, handled or not, is also passed to super, and super's result is returned.
    	return super.onOptionsItemSelected(item);
    }
    
    public boolean onCreateOptionsMenu(Menu menu){
    	this.getSupportMenuInflater().inflate(R.menu.message_menu, menu);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared and reinflated on each prepare, so the mode alone decides what shows
    	// and the inflate in onCreateOptionsMenu is replaced.
    	menu.clear();
    	// 根據所在狀態顯示對應的選單
    	if(currentMode == IN_NORMAL){
    		getSupportMenuInflater().inflate(R.menu.message_menu, menu);
    	}else{
    		getSupportMenuInflater().inflate(R.menu.message_contextual_menu, menu);
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    private void delete_msg(int sn){
    	CM4allAPI.getInstance().deleteMessage(sn);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Home, back and search are consumed here by returning true; any other key goes to super.
		boolean returnValue = true;
		// Home starts the launcher without finishing this activity.
		if(keyCode == KeyEvent.KEYCODE_HOME){
			
			Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_MAIN);     //"android.intent.action.MAIN"
	        intent.addCategory(Intent.CATEGORY_HOME); //"android.intent.category.HOME"
	        startActivity(intent);
	        
		}else if(keyCode == KeyEvent.KEYCODE_BACK){

			// 清成返回MainActivity
			if(!ViewManager.contains("CyvaTo")){
				Intent intent = new Intent();
				intent.setClass(this,CyvaTo.class);
				this.startActivity(intent);
			}
			
			finish();
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			// 攔截搜尋鍵，不做任何動作
		}
		else{
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}
    
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
    	
    	@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// inflate the contextual menu
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.message_menu, menu);
			return true;
		}
    	
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// clear existing menu
			menu.clear();
			// populate the new menu
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.message_contextual_menu, menu);
			return false;
		}

		// Ending the action mode resets the mode, reloads if picking had started, and empties
		// del_list.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// change the state to be IN_NORMAL
			currentMode = IN_NORMAL;
			
			if(contextual_menu_open){
				// 重新取出剩餘資料
				reload_list();
			}
			// 清除選取資料清單
			del_list.clear();
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean returnValue = true;
			  switch( item.getItemId() ){
			  case R.id.remove_message:
				  // 刪除被選取到的view
				  Toast.makeText(MessageCenter.this, "刪除", Toast.LENGTH_SHORT).show();
				  break;
			  case R.id.remove_all_message:
				  // 刪除所有view
				  Toast.makeText(MessageCenter.this, "刪除所有訊息", Toast.LENGTH_SHORT).show();
				  break;
			  // Any other item returns false and clears contextual_menu_open, so the later
			  // onDestroyActionMode skips the reload.
			  default:
				  returnValue = false;
				  contextual_menu_open = false;
			  }
			  
			  return returnValue;
		}	
    };
}
