/*
 * Shows the user's file-open history as a list read from the History table of a SQLite database,
 * and lets the user open, sort, search and clear it. onCreate finds the views, loads the saved
 * sort order, builds the list adapter and wires the listeners, in that order. refresh rebuilds the
 * adapter from the database, so any action that changes the data or the mode ends by calling it.
 * Sorting goes through FileInfoListComparator: the dialog sets its sort type, and getHistoryDir
 * sorts with it. Clearing history deletes files on disk unless they also appear in MyFavorite,
 * then clears the table.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.command.Command;
import com.cyvato.android.command.OpenFileCommand;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.view.list.CustomListAdapter;
import com.cyvato.android.view.list.SingleChoiceAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 瀏覽歷史紀錄。
 */
public class Historylistfile extends Activity {
	
	private String tag = Historylistfile.class.getSimpleName();
	
	private ListView HistoryItemListView = null;
	/** List adapter. */
	public CustomListAdapter listAdapter = null;
	
	private ImageButton homeBtn = null;
	private ImageButton backBtn = null;
	private ImageButton refreshBtn = null;
	private ImageButton multiBtn = null;
	private TextView empty_text=null;
    private ImageButton sortBtn = null;
   
    private Button file_process = null;
	private Button file_add = null;
	private Button file_select_all = null;
	private Button file_ok = null; 
	private Button file_cancel =null;
    
	private LinearLayout extra_menu_layout = null;
	private LinearLayout  extra_menu_select_layout = null;
	
	
	private ImageButton  searchBtn = null;
	private ImageButton  search_Btn = null;    
	/**
	 * Set when the HOME key reaches onKeyDown and read in onStart, which starts SecurityHomeKey
	 * when the app's security checkbox is on; onStart resets it to false in both branches.
	 */
	public boolean homeKeyPressed = false;
	
	private TextView resourcelisttitleview = null;
	
	/**
	 * Created by showLoadingBackDialog and dismissed by myThreadHandler, so the dialog must be
	 * shown before the loading thread posts its message.
	 */
	private Dialog loadingProgressDialog = null;
	
	private ImageView split_line=null;
	
	/** instance for application security. */
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	
	/**
	 * Rebuilt as a new list by each getHistoryDir call and handed to the adapter, so the previous
	 * adapter keeps its own older list.
	 */
	ArrayList<HashMap<String, Object>> listItem = null;
	
	/** normal mode. */
	private static final int IN_NORMAL = 1;
	/** multi select mode. */
	private static final int IN_MULTI_SELECT = 2;
	
	/** current mode. */
	private int currentMode = IN_NORMAL;
	
	private static final int MENU_CLEAR_HISTORY = Menu.FIRST + 0;
	private static final int MENU_REFRESH = Menu.FIRST + 1;
	private static final int MENU_CANCLE = Menu.FIRST + 2;
	
	private EditText searchBox = null;
	
	ArrayList<HashMap<String, Object>> list = null;
	
	/**
	 * Parses the time string in column 3 of History, for example "2010/05/06 07:08" becomes that
	 * moment in epoch milliseconds in the device time zone.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	/**
	 * Created on the main thread at construction, so the runnables it posts run on the main
	 * thread.
	 */
	private Handler focus_alternate_handler = new Handler();	
	
	
	/**
	 * Holds the largest History _id found by the last getHistoryDir call.
	 */
	int max_history_id;
	int max_favorite_id;
	
	/**
	 * Shared by getHistoryDir and the clear-history dialog; each opens it with
	 * openDataBase_history and closes it when done.
	 */
	SQLiteDatabase db;
	/**
	 * Builds a key event but passes KEYCODE_BACK as the key code, and onKeyDown looks only at the
	 * key code, so this button acts exactly like the back key.
	 */
	private View.OnClickListener backBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
			KeyEvent.KEYCODE_SOFT_LEFT);
			onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
	};
	
	private View.OnClickListener refreshBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			currentMode = IN_NORMAL;
			refresh();
		}
	};
	
	/**
	 * Toggles between the two modes, keeping the button's selected state equal to the mode;
	 * refresh then shows or hides the extra menu bar to match.
	 */
	private View.OnClickListener multiBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
            
			if(multiBtn.isSelected()){
				multiBtn.setSelected(false);
				currentMode = IN_NORMAL;
				refresh();
			}else{
				multiBtn.setSelected(true);
				currentMode = IN_MULTI_SELECT;
				refresh();
			}
		}
	};
	
	
	
	
	
	  //排序BUTTON
	  private View.OnClickListener sortBtnClick = new View.OnClickListener(){
		  // Opens a single-choice dialog preselected with the current sort type, and applies the
		  // chosen type to the shared comparator.
		  public void onClick(View v) {
			  
			 
			  FileInfoListComparator.getComparator();
				
				
				// Maps the comparator's sort type code to the dialog row: 0 to row 0, 5 to row 1,
				// 2 to row 2, 6 to row 3, and any other code to row 0.
				int which = 0;
   	        	
				switch (FileInfoListComparator.getType().toInt()) 
				   {
				      case 0:				    	  
				    	  which = 0;
				            break;
				            
				        case 2:
				             which = 2;
				            break;
				            
				        case 5:
				            which = 1;
				            break;
				            
				        case 6:
				              which = 3;
				            break;				        
				            
				        default:
				              which = 0;
				            break;
				   }
				
				 
				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Historylistfile.this);
				final String[] items = getResources().getStringArray(R.array.file_list_sort_option);

				builder.setCancelable(true);
				final AlertDialog dialog = builder.create();
				
				
				View alertView = LayoutInflater.from(Historylistfile.this).inflate(R.layout.sort_dialog, null);
				ListView lv = (ListView)alertView.findViewById(R.id.sortlist);
				
				SingleChoiceAdapter adapter = new SingleChoiceAdapter(Historylistfile.this, items, which);
				
				lv.setAdapter(adapter);
				// Maps the tapped row back to a sort type code, the reverse of the switch above:
				// row 0 to 0, row 1 to 5, row 2 to 2, row 3 to 6. Rows are matched by label text,
				// so two equal labels would both pick the first branch.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	        public void onItemClick(AdapterView<?> menuparent, View menuview, int menuposition, long menuid) {
		    	        	String menuselected = (String) ((Adapter) menuparent.getAdapter()).getItem(menuposition);
		    	        	
		    	        	RadioButton b = (RadioButton) menuview.findViewById(R.id.radio);
		    	            
		    	        	if(menuselected.equals(items[0])){
		    	        		FileInfoListComparator.getComparator();				            		
			            		SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
			            		FileInfoListComparator.setSort(sort);
		    	        	}
		    	        	else if(menuselected.equals(items[1])){
		    	        		FileInfoListComparator.getComparator();				            		
			            		SiteEnum.ListSortType sort = SiteEnum.toSortType(5);
			            		FileInfoListComparator.setSort(sort);
		    	        	}
		    	        	else if(menuselected.equals(items[2])){
		    	        		FileInfoListComparator.getComparator();				            		
			            		SiteEnum.ListSortType sort = SiteEnum.toSortType(2);
			            		FileInfoListComparator.setSort(sort);
		    	        	}
		    	        	else if(menuselected.equals(items[3])){
		    	        		FileInfoListComparator.getComparator();				            		
			            		SiteEnum.ListSortType sort = SiteEnum.toSortType(6);
			            		FileInfoListComparator.setSort(sort);
		    	        	}
		    	        	
		    	        	// The dialog is closed before refresh so the rebuilt list, now sorted
		    	        	// with the new type, is not covered.
		    	        	dialog.dismiss();
		    	        	
		    	        	currentMode = IN_NORMAL;
		    	        	refresh(); // Important!
							
		    	        	
					}
		    	    });	
				// Uses the inflated layout with zero padding as the dialog's whole content, so the
				// builder's own list and buttons are not used.
				dialog.setView(alertView, 0, 0, 0, 0);
				dialog.show();//显示对话框 
				
			  
			 
			  
		  }
	  };
	  
	  /**
	   * Opens the dialog offering search and clearing of history.
	   */
	  private View.OnClickListener FileProcessClick = new View.OnClickListener() {
			public void onClick(View v) {
				
				showOptionMenu();
			}
		};
		private View.OnClickListener FileAddClick = new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				Toast.makeText(getApplicationContext(),R.string.file_function_not_available,Toast.LENGTH_SHORT).show();
			}
		};
	   
		private View.OnClickListener FileSelectAllClick = new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Toast.makeText(getApplicationContext(),R.string.file_function_not_available,Toast.LENGTH_SHORT).show();
				
				
				
			}
		};	

		private boolean IS_SELECT_ALL = false; 
		
		
	/**
	 * Opens the tapped history entry by its full path, read from the "ItemPath" key that
	 * getHistoryDir stores in each row map.
	 */
	private AdapterView.OnItemClickListener HistoryListItemClickListener  = new AdapterView.OnItemClickListener() {
    	
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position,long id)
		{
			HashMap<String, Object> selectedRes = (HashMap<String, Object>) ((Adapter) parent.getAdapter()).getItem(position);
			
			// The concatenation turns a missing "itemText" into the text "null" instead of a null
			// reference.
			String fn = "" + selectedRes.get("itemText");
			String ext = "";
			try {
				ext = FileUtils.getExtension(fn).toLowerCase();
			} catch (Exception e) {
				// A failed extension lookup is only logged and leaves the extension empty, so the
				// file is still opened.
				Log.w(tag, "取得副檔名失敗, " + e.getMessage());
			}
			
			if( !"apk".equals(ext)  )
			{

            }
            Command openCommand = new OpenFileCommand(Historylistfile.this, selectedRes.get("ItemPath").toString());
            openCommand.execute();
		  }
    };
    
	
	/**
	 * 回到主畫面
	 */
	private View.OnClickListener homeBtnItemClickListener = new View.OnClickListener(){
	  // Does what the back key does in normal mode: this screen leaves ViewManager, a CyvaTo
	  // screen is started only if none is registered, and this one finishes.
	  public void onClick(View v) 
			  {
		        ViewManager.unRegister(Historylistfile.this);
		        
				if(ViewManager.contains("CyvaTo") == false)
				{
				  startActivity(new Intent(Historylistfile.this,CyvaTo.class));
				}
				Historylistfile.this.finish();

			  }
		
	  };
	
	/**
	 * Switches the title bar into search mode only when the search button is not yet selected, and
	 * then marks it selected, so further clicks do nothing.
	 */
	private View.OnClickListener search_BtnClickListener = new View.OnClickListener()
    {
		
		public void onClick(View v) 
		{
		      
			searchBtn = (ImageButton) findViewById(R.id.SearchButton);
			searchBox = (EditText) findViewById(R.id.SearchQueryEditText);
            
			if (!search_Btn.isSelected())
			{
				homeBtn.setVisibility(View.GONE);
				
				search_Btn.setVisibility(View.GONE);
				
				
				resourcelisttitleview.setVisibility(View.GONE);
				split_line.setVisibility(View.GONE);
				
				
				searchBtn.setVisibility(View.VISIBLE);
				searchBox.setVisibility(View.VISIBLE);
				
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

	            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	            searchBox.requestFocus();
				// The watcher, focus, key and button listeners are attached here, when the search
				// box is first shown, not in setListeners.
				searchBox.addTextChangedListener(searchBoxWatcher);
				searchBox.setOnFocusChangeListener(searchTextOnFocusListener);
				searchBox.setOnKeyListener(searchTextOnKeyListener);
				searchBtn.setOnClickListener(searchBtnClickListener);
				search_Btn.setSelected(true);
				                       
			}
			
		}
	};	
	
	
	/**
	 * Leaves search mode: clearing the text first runs the watcher with an empty query, so the
	 * adapter shows every row again before the box is hidden.
	 */
	private View.OnClickListener searchBtnClickListener = new View.OnClickListener()
    {
		 public void onClick(View v) 
		 {
			 clearSearchQueryText();
			 closeKeyboard();
				
			 homeBtn.setVisibility(View.VISIBLE);
				
			 resourcelisttitleview.setVisibility(View.VISIBLE);
			 split_line.setVisibility(View.VISIBLE);
				 
			
			 searchBtn.setVisibility(View.GONE);
	         searchBox.setVisibility(View.GONE);	        	
		 }
	};
	
	/**
	 * Handles BACK pressed inside the search box the same way as the search button, leaving search
	 * mode instead of leaving the screen.
	 */
	private View.OnKeyListener searchTextOnKeyListener  =    new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) 
        {
       
        	boolean retValue = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                // cancel search
            	
            	clearSearchQueryText();            	
				
				closeKeyboard();

            	homeBtn.setVisibility(View.VISIBLE);
				
				resourcelisttitleview.setVisibility(View.VISIBLE);
				
				split_line.setVisibility(View.VISIBLE);
			
				searchBtn.setVisibility(View.GONE);
            	searchBox.setVisibility(View.GONE);
            	
            	// Returning true consumes the key, so the activity's onKeyDown never sees this
            	// BACK and does not finish the screen.
            	retValue = true;
            } 
            return retValue;
        }
    };
    
    
    /**
     * Hides the soft keyboard whenever the search box loses focus.
     */
    private View.OnFocusChangeListener searchTextOnFocusListener   = new View.OnFocusChangeListener() 
    {
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                AppUtils.closeKeyboard(Historylistfile.this, view);
            }
        }
    };
    
    private TextWatcher searchBoxWatcher = new TextWatcher()
    {
        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {
        	if(searchBox.getText().length() == 0)
         	{
         	    searchBtn.setImageResource(R.drawable.cancel);
         	}
         	else
         	{   
         		searchBtn.setImageResource(R.drawable.cancel);
         	}
            
        	// Each change to the query narrows the adapter's rows through its filter; an empty
        	// query gives back the full list.
        	listAdapter.getFilter().filter(s);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,int after) 
        {

        }

        public void afterTextChanged(Editable s) 
        {      
        	
            
        }
    };  	
	
    /**
     * The custom title feature must be requested before setContentView, and setFeatureInt must
     * follow it, or the title layout is not applied.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	
		setContentView(R.layout.history_list);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.history_listtitle);


		// Must run before getSortSetting, setListAdapter and setListeners, since those read the
		// view fields it fills.
		findviews();		
	
	    //取排序方式: before the list is built, which sorts it
	    getSortSetting();
	    
		setListAdapter();
		
		setListeners();
		
		// Registers this screen with ViewManager, so the home button and back key can unregister
		// it before checking for a CyvaTo screen.
		ViewManager.register(this);
		
	    this.homeKeyPressed = false;;
	   
	    // Called directly here as well as by the system when the window attaches, so the window
	    // type below is set during onCreate.
	    this.onAttachedToWindow();
	    
	}
    
    //取排序方式
    private void getSortSetting()
    {
    	FileInfoListComparator.getComparator();		
    	
    	 
    	
    	SharedPreferences settings = getSharedPreferences("pref", MODE_PRIVATE);
		// Reads the saved sort code from the "pref" preferences; with no stored value it is 0, and
		// SiteEnum.toSortType turns it into the comparator's sort type.
		int type = settings.getInt("pref_sorting", 0);
		
		Log.d(tag, "type = " + type);
		
		SiteEnum.ListSortType sort = SiteEnum.toSortType(type);
		FileInfoListComparator.setSort(sort);
    	
 
    }
	
	
	//取物件
	private void findviews()
	{	
		
		HistoryItemListView= (ListView)findViewById(R.id.HistoryListView);				
		homeBtn= (ImageButton) findViewById(R.id.homeBtn);	
		backBtn= (ImageButton) findViewById(R.id.backBtn);
		refreshBtn= (ImageButton) findViewById(R.id.refreshBtn);
		multiBtn= (ImageButton) findViewById(R.id.multiBtn);
		empty_text=(TextView) findViewById(R.id.EmptyTextView);    
		sortBtn = (ImageButton) findViewById(R.id.sortBtn);

		
		file_process= (Button) findViewById(R.id.file_process);									
		file_add=(Button) findViewById(R.id.file_add); 
		file_select_all=(Button) findViewById(R.id.file_select_all);
		
		extra_menu_layout= (LinearLayout) findViewById(R.id.extra_menu_layout);
				
		
		file_ok=(Button) findViewById(R.id.file_ok);
		file_cancel=(Button) findViewById(R.id.file_cancel);
		
		extra_menu_select_layout= (LinearLayout) findViewById(R.id.extra_menu_select_layout);
		
		
		resourcelisttitleview = (TextView)findViewById(R.id.TitleLabel);
		
		split_line=(ImageView)findViewById(R.id.split_line);

	}
    
  
    	/**
    	 * Loads every History row whose file still exists into a row map for the adapter, deletes
    	 * rows whose file is gone, updates the empty-list message and returns the list sorted by
    	 * the current comparator.
    	 */
    	private ArrayList<HashMap<String, Object>> getHistoryDir(){
    	listItem = new ArrayList<HashMap<String, Object>>();   	    	
	 
		try
    	{   
	        String sql;

    	    /**直接跟資料庫撈資料來用 */
			db = DataBaseHelper.openDataBase_history();
	        // The aggregate query sets max_history_id and gates the row loop.
	        sql = "SELECT Max(_id) FROM History;";
	      	Cursor cursor = db.rawQuery(sql, null);  
	    	if(cursor.moveToFirst())
	    	{ 
		      max_history_id = cursor.getInt(0);
		   
		      sql = "SELECT * FROM History;";
		      cursor = db.rawQuery(sql, null);		
		      
		      
		      // Walks the rows from last to first; the final sort decides the shown order anyway.
		      cursor.moveToLast();
		      
		      
		      for(int i = 0 ;i < cursor.getCount(); i++)
		   	  {  
		            // Column 2 holds the file's full path; it becomes both the row's "ItemPath"
		            // and, trimmed to its file name, the "itemText".
		            File file = new File(cursor.getString(2));
		          	  
		            // 以下判斷是為了讓history 不會出現已經不存在的檔案
		    		
		    		// 初始化hashmap物件.
		    		HashMap<String, Object> map = new HashMap<String, Object>();
		      
		            
		    		// Only rows whose file is on disk are listed, so a file deleted outside the
		    		// app drops out of history.
		    		if (file.exists() )
		            {
		            	
		            	String filename = PathUtils.filename(cursor.getString(2));
		        			
		                
		    			// An unparsable time string is logged and leaves itemPreciseTime at 0,
		    			// while the raw text still shows under "Time".
		    			String time_toString = cursor.getString(3);
		    			long time = 0;
		    			try {
		    				time = sdf.parse(time_toString).getTime();
		    			} catch (Exception e) {
		    				Log.w(tag, "sdf convert failed, " + e.getMessage());
		    			}
		    			
		    			map.put("itemText", filename);
		    			// 存放檔案大小
		    			map.put("Size", cursor.getString(5) + ", ");
		    			// 時間
		      			map.put("Time", time_toString);
		    			
		    			// Columns 5 and 7 fill the size text, with ", " appended so it reads as a
		    			// prefix to the time, and the image; for example "12 KB" is stored as "12
		    			// KB, ".
		    			map.put("Image", cursor.getString(7));
		            	
		    			map.put("ItemPath", cursor.getString(2));
		    			
		        		// The false item type marks the row as a file.
		        		map.put("itemType", Boolean.valueOf(false));
		                map.put("itemText", filename);     //檔名  
		                map.put("itemPreciseTime",time);  //date時間  
		                
		                listItem.add(map);
     
		            }
		            else
		            {
		            	
		            	// Removes the stale row by its _id in column 0, so the next load does not
		            	// check that path again.
		            	DataBaseHelper.getInstance().deleteHistory(cursor.getString(0));
		            	 
		            }	
		            
		    		cursor.moveToPrevious();  
		      				
				}
		      
		      
		    	db.close();
		    	
	    	}
	    	
      
    	}
    	
    	catch (Exception e) 
    	{
    		Log.w(tag, "grab history failed");
    	}

        // Any exception above is caught and logged, and the rows gathered before it are still
        // returned and shown.
        final boolean empty = listItem.size()==0;
        // The refresh thread reads the list too, and only the main thread may change a view.
        runOnUiThread(new Runnable() {
        	public void run() {
        		if(empty){
        			empty_text.setText(R.string.empty_folder_history);
        		}else{
        			empty_text.setText("");
        		}
        	}
        });
        
        // Sorts with whatever type was last set by getSortSetting or the sort dialog.
        FileInfoListComparator sorter = FileInfoListComparator.getComparator();
        Collections.sort(listItem, sorter);
		
	   return listItem;
	   
    }
    
    //setAdapter
    public void setListAdapter(){
    	// Builds a new adapter over a fresh database read each time, binding the keys in
    	// Item.HistoryItemList.ITEMS in order to the four views below, so a search filter on the
    	// old adapter is dropped.
    	listAdapter = new CustomListAdapter(this,
				getHistoryDir(), R.layout.historylistitem,
				Item.HistoryItemList.ITEMS, new int[] {
						R.id.ResourceTextView,
						R.id.LastModifiedTimeTextView,
						R.id.FileSizeTextView,
						R.id.History_ResImageView });

		HistoryItemListView.setAdapter(listAdapter);
}
 
    //加入點事件
    public void setListeners(){
    	 // Wires list, title bar and extra menu buttons; the search box listeners are attached
    	 // later, when search opens.
    	 HistoryItemListView.setOnItemClickListener(HistoryListItemClickListener);
         homeBtn.setOnClickListener(homeBtnItemClickListener);
         backBtn.setOnClickListener(backBtnClick);
         refreshBtn.setOnClickListener(refreshBtnClick);
    	 multiBtn.setOnClickListener(multiBtnClick); 
    	 sortBtn.setOnClickListener(sortBtnClick); 
         
         
         file_process.setOnClickListener(FileProcessClick);
         file_add.setOnClickListener(FileAddClick);
         file_select_all.setOnClickListener(FileSelectAllClick);
    	
         
		 HistoryItemListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
 			public void onFocusChange(View v, boolean hasFocus) 
 		      {
 				if(hasFocus)
 				{
 					
 						// Posted at the front of the queue so the selection moves to the first row
 						// right after the focus change is handled, ahead of other queued work.
 						focus_alternate_handler.postAtFrontOfQueue(new Runnable() 
 						{
 			                public void run() 
 			                {
 			                	HistoryItemListView.setSelection(0);
 		                		 
 							}
 			            });
 						
 				}
 		      }
 		   });
    }
    
   //manage dialog
    private void showOptionMenu()   	
	  {
        // Offers the history menu items; the tapped item is matched by its text against the search
        // and reset string resources, and any other item is only logged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        
        final String[] items = getResources().getStringArray(R.array.history_extra_menu);
        
     
        builder.setItems(R.array.history_extra_menu, new DialogInterface.OnClickListener() {
      	    public void onClick(DialogInterface dialog, int item) {
      	        
      	        
      	        	// Returns to normal mode and reloads the list before opening search, so the
      	        	// filter starts from the complete history.
      	        	if(items[item].equals(getString(R.string.history_extra_menu_search))){
      	        		
      	        		currentMode = IN_NORMAL;
                    	refresh();
                    	open_search();
      	        		
      	        	}else if(items[item].equals(getString(R.string.history_extra_menu_reset))){
      	        		
      	        		ClearHistoryDialog();
      	        		
      	        	}else{
      	        		Log.i(tag, "例外選項, " + items[item]);
      	        	}
      	        
      	        
      	        
      	    }
      	 
      	});
    	
      	
        AlertDialog dialog = builder.create();
        dialog.show();//显示对话框 
 
    }
   
    //開啟搜尋
   private void open_search(){
	   // Does the same view switch as the search title button but leaves that button visible and
	   // unselected.
	   searchBtn = (ImageButton) findViewById(R.id.SearchButton);
		searchBox = (EditText) findViewById(R.id.SearchQueryEditText);

		homeBtn.setVisibility(View.GONE);
		
		resourcelisttitleview.setVisibility(View.GONE);

		split_line.setVisibility(View.GONE);

		searchBtn.setVisibility(View.VISIBLE);
		searchBox.setVisibility(View.VISIBLE);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        searchBox.requestFocus();
		searchBox.addTextChangedListener(searchBoxWatcher);
		searchBox.setOnFocusChangeListener(searchTextOnFocusListener);
		searchBox.setOnKeyListener(searchTextOnKeyListener);
		searchBtn.setOnClickListener(searchBtnClickListener);
		
		
	   
	        
   }
	  
    //刷新列表
    private void refresh() {
	    // Both modes rebuild the adapter from the database; they differ only in the multi-select
	    // button state and, through refresh_extra_menu, in which menu bar is shown.
	    if (currentMode == IN_NORMAL) 
	    {
	    	multiBtn.setSelected(false);
	    	refresh_extra_menu();
			
			setListAdapter();
			
			listAdapter.notifyDataSetChanged();

		} 
	    else if (currentMode == IN_MULTI_SELECT) 
	    {
            
	    	multiBtn.setSelected(true);
			refresh_extra_menu();
			
			setListAdapter();
			
			listAdapter.notifyDataSetChanged();

		} 
	    
	}
    
    
    //依模式顯示額外選單
    private void refresh_extra_menu()
    {
    	// Only multi-select mode shows the extra menu bar; the selection bar stays hidden in every
    	// mode.
    	if (currentMode == IN_NORMAL) 
	    {
    		extra_menu_layout.setVisibility(LinearLayout.GONE);
    		extra_menu_select_layout.setVisibility(LinearLayout.GONE);
	    }
	    else if (currentMode == IN_MULTI_SELECT) 
	    {
	        extra_menu_layout.setVisibility(LinearLayout.VISIBLE);
	        extra_menu_select_layout.setVisibility(LinearLayout.GONE);
	    }
	       
    	else
    	{
    		extra_menu_layout.setVisibility(LinearLayout.GONE);
    		extra_menu_select_layout.setVisibility(LinearLayout.GONE);
    	}

    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
  
	   
       super.onCreateOptionsMenu(menu);
	   
	   return true;
	  
	}
    
    /**
     * Every item is reported as handled by returning true, including ids not matched below.
     */
    public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		 
		    case MENU_CLEAR_HISTORY:
			
			/*------ 清除                   -----*/
		    	ClearHistoryDialog();
				break;
				
		    case MENU_REFRESH:
		    	// The progress dialog is shown before the thread starts, because the thread's
		    	// completion message dismisses it.
		    	showLoadingBackDialog();
		    	createLoadingListThread();
				break;
				
			
		}
		return true;
	}
    
    /**
     * Asks for confirmation; on OK it deletes history files from disk according to the favourites
     * check, clears the history records, closes the database and reloads the list.
     */
    public void ClearHistoryDialog(){
    	
		new AlertDialog.Builder(this)
		.setTitle(R.string.history_view)
		.setMessage(R.string.clear_history_view_ok)
		.setIcon(android.R.drawable.ic_menu_help)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
		{
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    
					
				     /*------ 刪除紀錄                   -----*/
				    	
				    	db = DataBaseHelper.openDataBase_history();
					
				    	String sql_history;
				    	sql_history = "SELECT Max(_id) FROM History;";
					  	Cursor cursor = db.rawQuery(sql_history, null); 
					  	Cursor cursor_history = db.rawQuery(sql_history, null); 
					  	
					  	Log.w(tag,"刪除歷史紀錄 -> CyvaToEnv.CYVATO_LOCAL_DIR = " + CyvaToEnv.CYVATO_LOCAL_DIR);
					  	
					  	// When History has rows, a file on disk is deleted only if no MyFavorite
					  	// row has the same path in column 0. If MyFavorite is empty, the whole
					  	// CYVATO_LOCAL_DIR tree is deleted instead. For example, with three
					  	// existing history files and one of them in MyFavorite, two files are
					  	// deleted and the favourite stays.
					  	if(!cursor.moveToFirst() && !cursor_history.moveToFirst()){
					  		File file = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/");
				  			if (file.exists()) {
				  				FileUtils.deleteTree(file);
				  			}
					  	}
					  	
					  	////如果history有資料，必須清除所有的檔案
					  	if(cursor.moveToFirst()){ 
					  		
					  		// The History cursor is reassigned to all rows and the second cursor
					  		// to all MyFavorite rows; both old cursors are replaced at this point.
					  		sql_history = "SELECT * FROM History;";
					  		cursor = db.rawQuery(sql_history, null); 
					  		
					  		// 預設cursor回到object最前面
					  		String sql_favorite;
					  		sql_favorite = "SELECT * FROM MyFavorite;";
					  		cursor_history = db.rawQuery(sql_favorite, null); 
					  		cursor.moveToFirst();
							
							// 如果最愛有檔案，就要判斷
							if(cursor_history.moveToFirst())
							{
								// Compares each history row against every favourite, so the work
								// grows with history rows times favourites; rows whose file is
								// already gone are skipped.
								for(int i = 0 ;i < cursor.getCount(); i++){  
									
									File file = new File(cursor.getString(2));
						    		int checkFavorite = 0;
						    		// 預設是cursor_history回到object最前面
						    		cursor_history.moveToFirst();
						    		
						    		if (file.exists()) {
				
						    			// The favourite cursor is rewound for each history row, so
						    			// every favourite path in column 0 is compared with the
						    			// history path in column 2.
						    			for(int j = 0;j<cursor_history.getCount();j++)
						    			{
						    				if(cursor_history.getString(0).equals(cursor.getString(2)))
						    				{
						    					checkFavorite++;
						    				}
						    				cursor_history.moveToNext();
						    			}
						    			
						    			// 表示過去沒有使用最愛
						    			if(checkFavorite ==0){
						    				// Deletes the single file only; the history record
						    				// itself goes in the bulk delete below.
						    				file.delete();
						    				Log.d(tag, "最愛沒有檔案");
						    			}
						    		}
						    		// 也就是說該檔案已經在最愛，不用做其他動作
						        	
										    		
						    		cursor.moveToNext();  						    		
						    	}
								
							}
							// 使用者沒有最愛壓縮檔案
					  		else{							
					  			File file = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/");
					  			if (file.exists()) {
					  				FileUtils.deleteTree(file);
					  			}
							}
					  	}// history 有資料

				    	// Runs after the file checks because those checks read the History rows
				    	// being removed here.
				    	DataBaseHelper.getInstance().deleteHistory();
			    		    		
			    		
			    		db.close();
			    		
			    		
			    	    // Returning to normal mode before refresh keeps the extra menu hidden over
			    	    // the now empty list.
			    	    currentMode = IN_NORMAL;
				    	refresh();
				    	
				    } 
					  
		}
		
		)
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
			    	   
			    	   /*----------    取消時執行事件       ------*/
			  }
		}
		)
		.show();
	
    } 
  
    
    /**
     * Setting the text fires the search watcher, so clearing also resets the list filter.
     */
    public void clearSearchQueryText() {
		searchBox.setText("");
	}
    
    
    public void closeKeyboard() {
		

		// Hides the keyboard for whichever view holds focus, which may be a view other than the
		// search box.
		View currentFocus = getWindow().getCurrentFocus();
		AppUtils.closeKeyboard(Historylistfile.this, currentFocus);
	}
	
   //上一頁
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// HOME and BACK are always reported as consumed; every other key goes to the superclass.
		boolean consumed = true;
		// Records the HOME press so onStart can ask for the security screen, then brings up the
		// launcher itself.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			
			homeKeyPressed = true;
			//home key pressed
			Intent startMain = new Intent();
			startMain.setAction(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startActivity(startMain);
			
			
		}else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In normal mode BACK leaves the screen; in multi-select mode it only returns to
			// normal mode and stays.
			if (currentMode == IN_NORMAL) {
				ViewManager.unRegister(this);
				// A new CyvaTo screen is started only when ViewManager holds none under "CyvaTo".
				// This screen is unregistered first.
				if(ViewManager.contains("CyvaTo") == false)
				{
				  startActivity(new Intent(Historylistfile.this,CyvaTo.class));
				}

				finish();
			} else if (currentMode == IN_MULTI_SELECT) {
				currentMode = IN_NORMAL;
				refresh();
			}
			
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		
		return consumed;
	}
	
	/**
	 * Reloads history off the main thread, then lets myThreadHandler close the progress dialog and
	 * rebuild the adapter on the main thread.
	 */
	public void createLoadingListThread() {
		
		Thread t1 = new Thread(new Runnable() {

			public void run() {
		
				if(getHistoryDir()!=null)
				{
					myThreadHandler.sendEmptyMessage(0);
				}
			}
		});
		t1.start();
	}

	
	/**
	 * Created on the main thread at construction, so handleMessage runs there and may touch the
	 * views; any message, whatever its code, does the same work.
	 */
	private Handler myThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			// setListAdapter reads the database again here, on the main thread, to build the shown
			// adapter.
			loadingProgressDialog.dismiss();
			setListAdapter();
			
			
		}
	};
	
	/**
	 * Shows the white home icon while the home button is focused and the normal one otherwise.
	 */
	private View.OnFocusChangeListener homeBtnFocusListener=new View.OnFocusChangeListener() {
		
		public void onFocusChange(View v, boolean hasFocus) 
		{
			if(hasFocus)
				homeBtn.setImageResource(R.drawable.ic_menu_home_white);
			else
				homeBtn.setImageResource(R.drawable.ic_menu_home);
		}
		
	};
	
/**
 * Swaps the search title button between its white and normal icons as it gains and loses focus.
 */
private View.OnFocusChangeListener searchBtnFocusListener=new View.OnFocusChangeListener() {
		
		public void onFocusChange(View v, boolean hasFocus) 
		{
			if(hasFocus)
				search_Btn.setImageResource(R.drawable.ic_btn_search_white);
			else
				search_Btn.setImageResource(R.drawable.ic_btn_search);
		}
		
	};
	
	/**
	 * Shows an indeterminate progress dialog that the user cannot cancel, so it stays until
	 * myThreadHandler dismisses it.
	 */
	public void showLoadingBackDialog() {
		
		loadingProgressDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.msg_progress_loading), true,
				false);
	}
	
	
	/**
	 * 投射到window上
	 */
		public void onAttachedToWindow() {
		// On API levels below 14 the window type is set to a keyguard dialog before the superclass
		// call.
		if (android.os.Build.VERSION.SDK_INT < 14)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
		
	}
	
	
	/**
	 * Reads the security settings from the database on every start, so a change made on another
	 * screen applies when returning here.
	 */
	@Override
	protected void onStart() {
		
		DataBaseHelper cyvaToEnv = new DataBaseHelper(this);
		cyvaToEnv.openDataBase();
		this.applicarionSecurity = cyvaToEnv.selectApplicationSecurity();
		cyvaToEnv.close();
		
		// With the checkbox status non-zero, a return after a HOME press starts SecurityHomeKey;
		// with it zero the flag is just cleared.
		if(this.applicarionSecurity.getCheckBoxStatus() != 0 )
		{ 
	      	if (this.homeKeyPressed) 
	    	{
	    		 this.homeKeyPressed = false;
	    		 startActivity(new Intent(this, SecurityHomeKey.class));		
	    	}
		}
		else
		{
			 this.homeKeyPressed = false;
		}
		
		super.onStart();
		
		// Starts an analytics session for this screen; onStop ends it, so the two calls stay
		// paired across each start and stop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
}
