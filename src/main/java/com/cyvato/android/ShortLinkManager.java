/*
 * Lists the user's short links fetched through ShortLinkAPI and lets the user edit, share, copy or
 * remove them, one at a time or by multi-selection. Every fetch, update or removal runs as an
 * AsyncTask on the thread pool, shows the shared waitDialog while it works, and ends by reloading
 * through loadData or rebuilding the rows through setList. Rows are HashMaps held in list; in
 * multi-select mode each row's CHECKBOX entry and the parallel selected_list record which rows are
 * marked, and currentMode decides which row layout setList binds. Sorting goes through the
 * comparator held by FileInfoListComparator, whose type is read from preferences at creation and
 * changed later by the sort dialog.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.api.ShortLinkAPI;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.view.list.CustomListAdapter;
import com.cyvato.android.view.list.SingleChoiceAdapter;
import com.cyvato.android.widget.IconGridAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Screen state lives in fields shared by the listeners and the inner tasks. Each GetData run
 * replaces list with a new object, so setList builds a fresh adapter over that new list after
 * every load instead of only notifying the old one.
 */
public class ShortLinkManager extends Activity{
	private static final String tag = "ShortLinkManager";
	private ListView LinkList = null;
	private CustomListAdapter listAdapter = null;

	private ImageButton homeBtn = null;
	private ImageButton backBtn = null;
	private ImageButton refreshBtn = null;
	private ImageButton multiBtn = null;
	private TextView empty_text = null;
	private ImageButton sortBtn = null;
	
	private Button file_process = null;
	private Button file_add = null;
	private Button file_select_all = null;
	private Button file_ok = null;
	private Button file_cancel = null;
	
	private LinearLayout extra_menu_layout = null;
	private LinearLayout extra_menu_select_layout = null;
	
	/**
	 * Only two modes exist: IN_NORMAL (1) opens a row's popup on tap, and IN_MULTI_SELECT (2)
	 * toggles the row's mark. Returning to normal from the sort dialog, the back key or the multi
	 * button also clears selected_list.
	 */
	private final int IN_NORMAL = 1;
	private final int IN_MULTI_SELECT = IN_NORMAL + 1;
	private int currentMode = IN_NORMAL;
	/**
	 * True means every row is marked and the select-all button currently reads as deselect-all.
	 * Row taps recompute it by comparing selected_list.size() with list.size().
	 */
	private boolean IS_SELECT_ALL = false;

	/**
	 * Each row map carries the link's values under keys such as SHORTLINK, TARGET, PASSWORD,
	 * CREATE_DATE, DEADLINE, LIMIT and FILE_NAME, plus CHECKBOX in multi-select mode.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds the same map objects as list. Its contains and remove calls use HashMap.equals, so
	 * rows are matched by content rather than by identity.
	 */
	private ArrayList<HashMap<String, Object>> selected_list = new ArrayList<HashMap<String, Object>>();

	/**
	 * Shared by every task: each onPreExecute overwrites it with a new dialog, and each
	 * onPostExecute dismisses whatever dialog it holds at that moment.
	 */
	private ProgressDialog waitDialog = null;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the screen counts as one
		// analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView; setFeatureInt can only
		// set the title layout after the content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.short_link_manager);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.short_link_manager_title);
		
		// Views must be found before setlistener attaches handlers to them. loadData returns at
		// once, and the rows appear only when GetData's onPostExecute calls setList.
		findviews();
		setlistener();
		
		// show list
		loadData();
		// The screen is registered here and unregistered on home or back, before the check for
		// CyvaTo.
		ViewManager.register(this);
		
		// Reads the stored sort type and installs it on the shared comparator that GetData uses.
		getSortSetting();
	}
	
	private void getSortSetting()
	{
		FileInfoListComparator.getComparator();
		SharedPreferences settings = getSharedPreferences("pref", 0);
		// A missing preference falls back to type 0, which the sort dialog shows as its first
		// option.
		int sort = settings.getInt("pref_sorting", 0);
		Log.d(tag, "type = " + sort);
		SiteEnum.ListSortType t = SiteEnum.toSortType(sort);
		FileInfoListComparator.setSort(t);

	}
	
	private void loadData() {
		GetData task = new GetData();
		// The single empty-string argument is never read by doInBackground. THREAD_POOL_EXECUTOR
		// lets this task run alongside the other tasks instead of queuing behind them.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	private void findviews()
	{
		homeBtn = (ImageButton) findViewById(R.id.homeBtn);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
		multiBtn = (ImageButton) findViewById(R.id.multiBtn);
		LinkList = (ListView) findViewById(R.id.ShortLinkList);
		empty_text = (TextView) findViewById(R.id.EmptyTextView);

		file_process = (Button) findViewById(R.id.file_process);
		file_add = (Button) findViewById(R.id.file_add);
		file_select_all = (Button) findViewById(R.id.file_select_all);
		
		extra_menu_layout = (LinearLayout) findViewById(R.id.extra_menu_layout);

		file_ok = (Button) findViewById(R.id.file_ok);
		file_cancel = (Button) findViewById(R.id.file_cancel);
		
		extra_menu_select_layout = (LinearLayout) findViewById(R.id.extra_menu_select_layout);
		sortBtn = (ImageButton) findViewById(R.id.sortBtn);
	}

	private void setlistener() {
		homeBtn.setOnClickListener(homeBtnClickListener);
		backBtn.setOnClickListener(backBtnClick);
		refreshBtn.setOnClickListener(refreshBtnClick);
		multiBtn.setOnClickListener(multiBtnClick);
		LinkList.setOnItemClickListener(listitemclicklistener);
		file_process.setOnClickListener(FileProcessClick);
		file_select_all.setOnClickListener(FileSelectAllClick);

		LinkList.setOnFocusChangeListener(new  View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					// When the list gains focus, a job posted to the front of the main-thread
					// queue moves the selection to the first row ahead of any pending messages.
					focus_alternate_handler.postAtFrontOfQueue(new Runnable()
					{

						@Override
						public void run()
						{
							LinkList.setSelection(0);
						}

					});
				}
			}

		});
		sortBtn.setOnClickListener(sortBtnClick);
	}
	
	
	/**
	 * Opens a single-choice dialog of sort options. Picking one sets the comparator type, leaves
	 * multi-select mode and reloads the list so the new order applies.
	 */
	private View.OnClickListener sortBtnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) 
		{				
			FileInfoListComparator.getComparator();
			int nowType = FileInfoListComparator.getType().toInt();
			int checkedItem = 0;
			// Maps the current type code to its row in the option list: 0 gives row 0, 5 gives row
			// 1, 2 gives row 2, 6 gives row 3, and any other code gives row 0. The item handler
			// below reverses the same mapping.
			switch(nowType)
			{
				case 0:
					checkedItem = 0;
					break;
				case 2:
					checkedItem = 2;
					break;
				case 5:
					checkedItem = 1;
					break;
				case 6:
					checkedItem = 3;
					break;
				default:
					checkedItem = 0;
					break;
			}
			AlertDialog.Builder b2 = new AlertDialog.Builder(ShortLinkManager.this);
			final String[] items = getResources().getStringArray(R.array.file_list_sort_option);
			b2.setCancelable(true);
			final AlertDialog dialog = b2.create();

			LayoutInflater layoutInflater = LayoutInflater.from(ShortLinkManager.this);
			View alertView = layoutInflater.inflate(R.layout.sort_dialog, null);
			ListView lv = (ListView) alertView.findViewById(R.id.sortlist);
			// checkedItem marks the current option, so with type 5 active the second row shows as
			// checked.
			final SingleChoiceAdapter adapter = new SingleChoiceAdapter(ShortLinkManager.this, items, checkedItem);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					String item = (String) parent.getAdapter().getItem(position);
					RadioButton button = (RadioButton) view.findViewById(R.id.radio);
					// The tapped text is compared with the option array, so the array order must
					// stay in line with the type codes used here and in the switch above.
					if(item.equals(items[0]))
					{
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType t = SiteEnum.toSortType(0);
						FileInfoListComparator.setSort(t);
					}
					else if(item.equals(items[1]))
					{
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType t = SiteEnum.toSortType(5);
						FileInfoListComparator.setSort(t);
					}
					else if(item.equals(items[2]))
					{
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType t = SiteEnum.toSortType(2);
						FileInfoListComparator.setSort(t);
					}
					else if(item.equals(items[3]))
					{
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType t = SiteEnum.toSortType(6);
						FileInfoListComparator.setSort(t);
					}					

					dialog.dismiss();	
					// Leaving multi-select here means the reload uses the normal layout and no
					// stale marks remain in selected_list.
					if(currentMode == IN_MULTI_SELECT)
					{
						currentMode = IN_NORMAL;
						selected_list.clear();
					}	
					refresh_list();
				}
			});

			dialog.setView(alertView, 0, 0, 0, 0);
			dialog.show();
			
		}
		
	};
	
	/**
	 * Rebuilds the visible rows from the current list without fetching again; ResetTask first
	 * clears every row's CHECKBOX mark.
	 */
	private void reset_list()
	{
		ResetTask task = new ResetTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	/**
	 * 設定要顯示的連結列表
	 */
	private void setList() {
		// The multi-select layout adds the CheckBox1 view, so the adapter must be rebuilt whenever
		// currentMode changes.
		if (currentMode == IN_NORMAL) {
			setAdapter();
		} else {
			setAdapters();
		}
		
		// An empty list shows the empty-folder message in place of the rows; a non-empty one
		// clears that text.
		if(list.size() == 0)
		{
			empty_text.setText(R.string.empty_folder_short_link_manager);
		}
		else
		{
			empty_text.setText("");
		}
		refresh_extra_menu();
	}
	
	/**
	 * The extra menu holding the process and select-all buttons is shown only in multi-select
	 * mode.
	 */
	private void refresh_extra_menu() 
	{
		if(currentMode == IN_NORMAL)//normal mode, disable extra menu button
		{
			extra_menu_layout.setVisibility(View.GONE);
		}
		else//multiple select mode, enable extra menu button
		{
			extra_menu_layout.setVisibility(View.VISIBLE);
		}
		
	}

	private void setAdapter() {
		listAdapter = new CustomListAdapter(this,list,
				R.layout.short_link_list_item,
				Item.ShortLinkItem.ITEM,
				new int[] { R.id.link_dir_path, R.id.link_file_name, R.id.link_url, R.id.link_expire_date });

		LinkList.setAdapter(listAdapter);
	}

	private void setAdapters() 
	{
		listAdapter = new CustomListAdapter(this, list, 
				R.layout.short_link_list_items, 
				Item.ShortLinkItem.ITEMS, 
				new int[] { R.id.link_dir_path, R.id.link_file_name, R.id.link_url, R.id.link_expire_date,R.id.CheckBox1});
		LinkList.setAdapter(listAdapter);
	}

	/**
	 * 重新整理連結列表, 清空後於背景重新載入
	 */
	private void refresh_list() {
		// Clearing first empties the screen while the progress dialog is up. This step relies on
		// listAdapter having been built by an earlier setList.
		list.clear();
		listAdapter.notifyDataSetChanged();
		loadData();
	}

	/**
	 * Shows one link's details, with copy, send, remove and an expiry date picker. Saving sends
	 * the picked date and the edited password through UpdateShare.
	 */
	private void popup(HashMap<String, Object> res) {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setCancelable(true);

		LayoutInflater inflater = LayoutInflater.from(this);
		View alertView = inflater.inflate(R.layout.short_link_pop, null);
		alert.setView(alertView);
		// Concatenating with "" turns a missing key into the text "null", so these strings are
		// never null themselves.
		final String short_link = ""  + res.get("SHORTLINK");
		final String target = ""  + res.get("TARGET");
		String pwd = "" + res.get("PASSWORD");

		final DatePicker dp = (DatePicker) alertView.findViewById(R.id.datePicker1);
		EditText et = (EditText) alertView.findViewById(R.id.short_link);
		Button copyBtn = (Button) alertView.findViewById(R.id.copyBtn);
		Button removeBtn = (Button) alertView.findViewById(R.id.removeLinkBtn);
		Button sendBtn = (Button) alertView.findViewById(R.id.sendBtn);
		TextView hintText = (TextView) alertView.findViewById(R.id.short_link_hint);
		final EditText pw_edit = (EditText) alertView.findViewById(R.id.pw_edit);
		pw_edit.setText(pwd);
		
		et.setText(short_link);
		// The short link is displayed read-only; only the password and the date can be changed.
		et.setEnabled(false);
		copyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Below API level 11 only the older text ClipboardManager exists, so the class is
				// chosen by SDK version; both are reached through CLIPBOARD_SERVICE.
				if(android.os.Build.VERSION.SDK_INT < 11)
				{
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(short_link);
				}
				else
				{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(short_link);
				}

				Toast.makeText(ShortLinkManager.this, R.string.already_copy_to_clipboard,Toast.LENGTH_LONG).show();
			}
		});

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed before the share grid opens, so only one dialog is on
				// screen.
				alert.dismiss();
				showSendChooser(short_link);
			}
		});

		String createDate = "" + res.get("CREATE_DATE");

		String deadline = "" + res.get("DEADLINE");

		String limit = "" + res.get("LIMIT");
		// The hint shows LIMIT plus one, so a LIMIT of "7" displays a, then 8, then b. A value
		// that does not parse, including "null", only logs a warning and leaves the hint as it is.
		if(!"".equals(limit))
		{
			try
			{
			int ds = Integer.parseInt(limit.trim()) + 1;
			String a = getString(R.string.short_link_hint_title_a);
			String b = getString(R.string.short_link_hint_title_b);
			hintText.setText(a + " " + ds + " " + b);
			}
			catch (NumberFormatException e)
			{
				Log.w(tag, "limit parse failed, " + e.getMessage());
			}
		}
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		try 
		{
			// The earliest allowed date is one second before now, so picking today passes the
			// later check while yesterday does not.
			Date temp = new Date();
			temp.setTime(new Date().getTime() - 1000);
			min.setTime(temp);
			Date date = sdf.parse(createDate);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			
			
			// Paid users get 365 days of range; others get LIMIT days. A LIMIT that does not parse
			// throws here and jumps to the catch below, so the picker gets no range listener at
			// all.
			int i = 0;
			SystemAPI sysAPI = new SystemAPI();
			if(sysAPI.isPaidUser(CyvaToSiteInfo.USERNAME))
			{
				i = 365;
			}
			else
			{
				i = Integer.parseInt(limit.trim());	
			}
			
			
			
			// Formatting and parsing again drops the time of day. For a link created on day D with
			// LIMIT 7, max becomes midnight at the start of day D+7.
			c.add(Calendar.DATE, i);
			String max_date = sdf.format(c.getTime());
			date = sdf.parse(max_date);
			max.setTime(date);

			// The picker opens on the link's current DEADLINE; ii carries the day count into the
			// listener, which can only capture final values.
			Date aa = sdf2.parse(deadline);
			c.setTime(aa);
			final int ii = i;
			
			
			dp.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),new DatePicker.OnDateChangedListener() {
				
				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day) {
					// On every change, both bounds are recomputed from the current time rather
					// than from CREATE_DATE: min is now minus one second, and max is midnight of
					// today plus ii days.
					Calendar now = Calendar.getInstance();
					Date d = new Date();
					d.setTime(now.getTimeInMillis() - 1000);
					min.setTime(d);
					now.add(Calendar.DATE, ii);
					String max_temp = sdf.format(now.getTime());
					Log.i("here", "max_temp: " + max_temp );
					
					try
					{
						// If this parse fails, d still holds the one-second-earlier time, so max
						// is set to that time instead.
						d = sdf.parse(max_temp);	
					}
					catch(Exception ee)
					{
						Log.w(tag, "設定時間上限失敗 ," + ee.getMessage());
					}

					max.setTime(d);
		
					// newDate keeps the current time of day. Picking the max day itself therefore
					// falls after midnight of that day and is reset by the next branch to that
					// same day.
					Calendar newDate = Calendar.getInstance();
					newDate.set(year,month,day);	

					// keep the picked date between min and max
					if (min!=null && min.after(newDate))
					{
						// Re-initializing with this keeps the same listener attached while moving
						// the picker back inside the range.
						dp.init(min.get(Calendar.YEAR), min.get(Calendar.MONTH) ,min.get(Calendar.DAY_OF_MONTH) ,this);
					}
					else if(max!=null && max.before(newDate))
					{
						dp.init(max.get(Calendar.YEAR), max.get(Calendar.MONTH) ,max.get(Calendar.DAY_OF_MONTH) ,this);
					}
					
				}
			});
			
			
		} 
		catch (Exception e) 
		{
			// Any parse or number failure above ends here. The picker then keeps its default date
			// and has no clamping listener.
			Log.w(tag, "date convertion failed, " + e.getMessage());
		}

		
		
		
		//OK
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save_share_link), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picked date is set into a Calendar of the current moment; the yyyy-MM-dd
				// format then drops the time of day.
				int day = dp.getDayOfMonth();
				int month = dp.getMonth();
				int year = dp.getYear();
				
				
				Calendar b = Calendar.getInstance();

				b.set(Calendar.YEAR, year);
				b.set(Calendar.MONTH, month);
				b.set(Calendar.DAY_OF_MONTH, day);

				String new_deadline = sdf2.format(b.getTime());
				String password = "" + pw_edit.getText();
				UpdateShare task = new UpdateShare();
				// The argument order target, deadline, password must match the order
				// UpdateShare.doInBackground reads.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target,new_deadline,password);
			}
		});

		//Cancel
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.unsave_share_link), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only closes the dialog; nothing is sent.
				Log.v(tag, "cancel");
			}
		});

		
		//Remove
		removeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Removal runs in CloseShare, which reports the result and then reloads the list.
				alert.dismiss();
				CloseShare task = new CloseShare();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target);
			}
		});
		alert.show();
	}

	private void sendWithOldSchool(AlertDialog alert, String short_link) {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_TEXT, short_link);
		startActivity(Intent.createChooser(i, getResources().getString(R.string.context_menu_share_link)));
		alert.dismiss();
	}

	private void showSendChooser(String short_link)
	{

		share_link(short_link);
	}

	private void share_link(String shortURL)
	{
		// Queries every activity that accepts a plain-text ACTION_SEND; the grid dialog then
		// narrows these to a fixed set of apps.
		PackageManager pm = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shortURL);
		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

		showIconGridWithExtend(resInfo, shortURL);
	}

	private void showIconGridWithExtend(List<ResolveInfo> resInfo,  final String msg)
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View alertView = LayoutInflater.from(this).inflate(R.layout.short_link_gridview, null);
		TextView title = (TextView)alertView.findViewById(R.id.dialog_title);
		title.setText(R.string.share_grid_dialog_title);
		GridView gv = (GridView) alertView.findViewById(R.id.gridView);

		// resInfo_filter and intentList are filled together, so a grid position indexes both
		// lists; any new branch must add to both.
		List<ResolveInfo> resInfo_filter = new ArrayList<ResolveInfo>();
		final List<Intent> intentList = new ArrayList<Intent>();
		for (ResolveInfo res: resInfo )
		{
			String name = res.activityInfo.name;
			String package_name = res.activityInfo.packageName;
			Intent share = getShareIntent(package_name,name,msg);
			// The messaging app is matched by exact package name; the other apps are matched by a
			// substring of the activity class name.
			if("com.android.mms".equals(package_name))
			{
				resInfo_filter.add(res);
				intentList.add(share);
			}
			else if(name.contains("com.google.android.gm"))
			{
				resInfo_filter.add(res);
				intentList.add(share);
			}
			else if(name.contains("com.facebook"))
			{
				resInfo_filter.add(res);
					// This app gets its own intent with a subject and flags that start a fresh
					// task, clearing any task already running for it.
					Intent facebook_share = new Intent(android.content.Intent.ACTION_SEND);
					facebook_share.setType("text/plain");
					facebook_share.putExtra(android.content.Intent.EXTRA_SUBJECT, "share from u-sync app");
					
					facebook_share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
					facebook_share.addCategory(Intent.CATEGORY_LAUNCHER);
					facebook_share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					ComponentName comp = new ComponentName(package_name, name);
					facebook_share.setComponent(comp);
				intentList.add(facebook_share);
			}
			else if(name.contains("jp.naver.line.android"))
			{
				resInfo_filter.add(res);
				intentList.add(share);	
			}
			else if(name.contains("com.tencent"))
			{
				resInfo_filter.add(res);
				intentList.add(share);
			}
			else if(name.contains("com.twitter.android"))
			{
				resInfo_filter.add(res);
				intentList.add(share);
			}
		}

		// The adapter shows only the filtered activities, in the same order as intentList.
		IconGridAdapter adapter = new IconGridAdapter(this, R.layout.short_link_gridview_item, resInfo_filter, 6);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Launches the prepared explicit intent for the tapped icon, so no system chooser
				// appears.
				startActivity(intentList.get(position));
				dialog.dismiss();
			}
		});		
		dialog.setView(alertView, 0, 0, 0, 0);
		// The dialog's one button copies the link to the clipboard instead of sharing it.
		dialog.setButton(getString(R.string.share_grid_dialog_copy), new DialogInterface.OnClickListener()
		{
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	copyToClip(msg);
	        	dialog.dismiss();
	        }
	    });
		dialog.show();
	}
	
	/**
	 * Builds an explicit plain-text share aimed at one activity. FLAG_ACTIVITY_NEW_TASK starts it
	 * in its own task.
	 */
	private Intent getShareIntent(String package_name, String name, String msg)
	{
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_TEXT,msg);
		share.addCategory(Intent.CATEGORY_LAUNCHER);
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName comp = new ComponentName(package_name, name);
		share.setComponent(comp);
		return share;
	}
	
	private void copyToClip(String shortURL)
	{
		if(android.os.Build.VERSION.SDK_INT < 11)
		{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(shortURL);
		}
		else
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(shortURL);
		}
		Toast.makeText(this, R.string.already_copy_to_clipboard,Toast.LENGTH_LONG).show();
	}

	/**
	 * Offers the multi-select actions. An option is recognized by comparing its text with the
	 * disable-sharing string; any other choice is only logged.
	 */
	private void showOptions() 
	{
		AlertDialog.Builder b2 = new AlertDialog.Builder(this);
		b2.setTitle("");
		final int menu = R.array.short_link_manager_extra_menu;
		final String items[] = getResources().getStringArray(menu);
		b2.setItems(menu, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				//取消分享選項處理
				if(items[which].equals(getString(R.string.short_link_manager_extra_menu_disable))) 
				{
					cancel_sharing();
				}
				else
				{
					Log.w(tag, "option not found, " + items[which]);
				}
			}
		});
		AlertDialog dialog = b2.create();
		dialog.show();
	}

	private void cancel_sharing() {
		StopSharing task = new StopSharing();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	/**
	 * Runs the network removal synchronously, so it must only be called from a background thread
	 * such as CloseShare or StopSharing.
	 */
	private boolean stop_sharing(String target) {
		boolean ok = ShortLinkAPI.getInstance().removeShortURL(target);
		return ok;
	}

	/**
	 * Marks every row and adds each one to selected_list once; the contains check keeps repeated
	 * presses from adding duplicates.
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
	 * Unmarks every row and removes it from selected_list, then redraws so the checkboxes clear.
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

	/**
	 * Created while the Activity is constructed, so its jobs run on the main thread as the list
	 * selection needs.
	 */
	private Handler focus_alternate_handler = new Handler();

	private View.OnClickListener backBtnClick;

	
	private View.OnClickListener refreshBtnClick;
	

	private View.OnClickListener multiBtnClick;

	private View.OnClickListener FileProcessClick;

	private View.OnClickListener FileSelectAllClick;
	private AdapterView.OnItemClickListener listitemclicklistener;

	private void toast(String payload) {
		Toast.makeText(this, payload, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fetches the link list in the background, sorts it, and hands it to setList on the main
	 * thread.
	 */
	class GetData extends AsyncTask<String, String, String> 
	{
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ShortLinkManager.this, "", getResources().getString(R.string.short_link_dialog_content));
		}

		@Override
		protected String doInBackground(String... arg0) {
			// get list by ShortLinkAPI
			
			list = ShortLinkAPI.getInstance().getShortURLList(getResources().getString(R.string.short_list_item_title), getResources().getString(R.string.short_link_item_expire_title));
			if(list.size() == 0)// retry once when the list comes back empty
			{
				list = ShortLinkAPI.getInstance().getShortURLList(getResources().getString(R.string.short_list_item_title), getResources().getString(R.string.short_link_item_expire_title));
			}
			
			// Sorts with whatever type was last set, from preferences or from the sort dialog.
			FileInfoListComparator c = FileInfoListComparator.getComparator();  
			Collections.sort(list, c);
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
	 * Removes one link, named by its TARGET, then toasts success or failure and reloads the list.
	 */
	class CloseShare extends AsyncTask<String, String, String> 
	{
		Boolean status = false;

		@Override
		protected void onPreExecute() 
		{
			String content = getResources().getString(R.string.short_link_dialog_title);
			waitDialog = ProgressDialog.show(ShortLinkManager.this, content, content);
		}

		@Override
		protected String doInBackground(String... arg0) {
			String target = arg0[0];
			status = stop_sharing(target);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			// status is written in doInBackground and read here; AsyncTask runs onPostExecute
			// after doInBackground returns.
			if (status) {
				toast(getResources().getString(R.string.remove_success));
			} else {
				toast(getResources().getString(R.string.remove_failed));
			}
			loadData();
		}

	}

	/**
	 * Saves a new deadline and password for one link, toasts the result and reloads.
	 */
	class UpdateShare extends AsyncTask<String, String, String> 
	{
		Boolean status = false;

		@Override
		protected void onPreExecute() 
		{
			String content = getResources().getString(R.string.short_link_dialog_title);
			waitDialog = ProgressDialog.show(ShortLinkManager.this, content, content);
		}

		@Override
		protected String doInBackground(String... arg0) 
		{
			String target = arg0[0];
			String deadline = arg0[1];
			String password = arg0[2];
			status = ShortLinkAPI.getInstance().updateShortURL(target, deadline, password);
			return null;
		}

		@Override
		public void onPostExecute(String result) 
		{
			if (waitDialog != null && waitDialog.isShowing()) 
			{
				waitDialog.dismiss();
			}

			if (status) 
			{
				toast(getResources().getString(R.string.update_success));
			} 
			else 
			{
				toast(getResources().getString(R.string.update_failed));
			}
			
			loadData();
		}
	}

	/**
	 * Removes every link in selected_list one by one. Each result is only logged, so a failed
	 * removal still ends with the same reload.
	 */
	class StopSharing extends AsyncTask<String, String, String> 
	{
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ShortLinkManager.this, "", getString(R.string.dialog_in_progress));
		}

		@Override
		protected String doInBackground(String... arg0) {
			Log.v(tag, "===");
			for (HashMap<String, Object> res : selected_list) {
				String target = "" + res.get("TARGET");
				boolean status = stop_sharing(target);
				Log.i(tag, "item = " + res.get("FILE_NAME") + ", " + status);
			}
			Log.v(tag, "===");
			return null;
		}

		@Override
		public void onPostExecute(String result) {

			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			// Back in normal mode, the reload draws the rows without checkboxes.
			currentMode = IN_NORMAL;
			loadData();
		}

	}

	/**
	 * Does no background work; the task clears every row's CHECKBOX mark and then rebuilds the
	 * rows for the current mode while the progress dialog shows.
	 */
	class ResetTask extends AsyncTask<String, String, String> 
	{
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ShortLinkManager.this, "", getString(R.string.dialog_in_progress));
			for (HashMap<String, Object> res : list) {

				res.remove("CHECKBOX");
				res.put("CHECKBOX", "");

			}
		}

		@Override
		protected String doInBackground(String... arg0) {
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The home key starts the launcher activity and leaves this screen in place.
		if (keyCode == KeyEvent.KEYCODE_HOME) 
		{
			Intent intent= new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} 
		else if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// In normal mode, back leaves the screen and reopens CyvaTo if it is no longer
			// registered. In multi-select mode, back only leaves that mode and clears the marks.
			if (currentMode == IN_NORMAL) 
			{
				ViewManager.unRegister(this);
				if(!ViewManager.contains("CyvaTo"))
				{
					Intent intent = new Intent(this,CyvaTo.class);
					startActivity(intent);
				}
				finish();
			} 
			else 
			{
				currentMode = IN_NORMAL;
				selected_list.clear();
				reset_list();
			}
			// Returning true consumes the key, so the default back handling does not also finish
			// the Activity.
			return true;
		} 
		else 
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Bounds for the expiry picker in popup, shared with its date listener; they are reset each
	 * time a popup opens.
	 */
	Calendar min = Calendar.getInstance(); 
	Calendar max = Calendar.getInstance();
	
	/**
	 * 按回首頁鈕
	 */
	private View.OnClickListener homeBtnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			// If CyvaTo is no longer registered, it is restarted before this screen closes, so the
			// user is not left without a home screen.
			ViewManager.unRegister(ShortLinkManager.this);
			if(!ViewManager.contains("CyvaTo"))
			{
				Intent intent = new Intent(ShortLinkManager.this,CyvaTo.class);
				startActivity(intent);
			}
			finish();
		}
	};

	/**
	 * Switches the home icon to its white version while the button has focus.
	 */
	private View.OnFocusChangeListener homeBtnFocusListener = new View.OnFocusChangeListener() 
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			if (hasFocus) 
			{
				homeBtn.setImageResource(R.drawable.ic_menu_home_white);
			} 
			else 
			{
				homeBtn.setImageResource(R.drawable.ic_menu_home);
			}

		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();
		// Ends the analytics session started in onStart.
		FlurryAgent.onEndSession(this);
	}

	{
	
		// These assignments sit in an instance initializer, so they run before onCreate;
		// setlistener would otherwise attach null listeners.
		backBtnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routes the on-screen back button through onKeyDown, which reads only its keyCode
				// argument here, so both back paths behave the same.
				KeyEvent event = new KeyEvent(0, 1);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		};
		refreshBtnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// refresh list
				refresh_list();
			}
		};
		multiBtnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Each press flips the mode and clears the selection; reset_list then clears every
				// row's mark and rebuilds the rows with the matching layout.
				if(currentMode == IN_NORMAL)
				{
					currentMode = IN_MULTI_SELECT;
					selected_list.clear();
					reset_list();
					//多選模式
				}
				else
				{
					currentMode = IN_NORMAL;
					selected_list.clear();
					reset_list();
					//正常模式
				}
			}
		};
		FileProcessClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// With nothing selected, a toast is shown and the options menu stays closed.
				if(selected_list.size() == 0 )
				{
					Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
				}
				else
				{
					showOptions();
				}
			}
		};

		FileSelectAllClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Toggles between marking and unmarking all rows, then relabels the button to show
				// the next action.
				if (IS_SELECT_ALL) 
				{
					deselect_all();
					IS_SELECT_ALL = false;
					file_select_all.setText(getString(R.string.file_select_all_text));
				} 
				else 
				{
					select_all();
					IS_SELECT_ALL = true;
					file_select_all.setText(getString(R.string.file_deselect_all_text));
				}
			}
		};
		listitemclicklistener = new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				@SuppressWarnings("unchecked")
				HashMap<String, Object> target = (HashMap<String, Object>) ((AdapterView) parent).getAdapter().getItem(position);
				if(currentMode == IN_NORMAL)
				{
					popup(target);
				}
				else
				{	
					// if res is picked, remove it.
					if(target.get("CHECKBOX").equals("selected"))
					{
						
						if(selected_list.contains(target))
						{
							selected_list.remove(target);
							Log.v(tag, "del " + target.get("SHORTLINK_TITLE"));
						}
						
						target.remove("CHECKBOX");
						target.put("CHECKBOX", "");
					}
					else
					{
						target.remove("CHECKBOX");
						target.put("CHECKBOX", "selected");
						
						if(!selected_list.contains(target))
						{
							selected_list.add(target);
							Log.v(tag, "add " + target.get("SHORTLINK_TITLE"));
						}
					}
					
					// Example: with 3 rows, marking the third one makes the sizes equal, so the
					// button switches to deselect-all; unmarking any row switches it back.
					if (selected_list.size() == list.size()) 
					{
						IS_SELECT_ALL = true;
						file_select_all.setText(getString(R.string.file_deselect_all_text));
					} 
					else 
					{
						IS_SELECT_ALL = false;
						file_select_all.setText(getString(R.string.file_select_all_text));
					}
					listAdapter.notifyDataSetChanged();
				}
			}
		};
	}
	
}
