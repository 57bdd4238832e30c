package com.cyvato.android;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.view.list.CustomImageStringAdapter;
import java.util.ArrayList;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity {

	public static ResourceList ma;
	
	/**
	 * Mode values for currentMode. Only the two paste modes are acted on by the OK button.
	 */
	public static int IN_NORMAL = -1; //無作用
	public static int IN_COPY_PASTE = 1; //複製模式之貼上
	public static int IN_MOVE_PASTE = 2; //移動模式之貼上
	public static int IN_SELECTALL = 3; //全選模式
	
	private DomainController domain;
	
	private ListView resourceListView = null;
	private ImageButton homeBtn = null;
	public ImageButton filesdownloadBtn = null;
	
	private ImageButton backBtn = null;
	private TextView backTxt = null;
	private ImageButton refreshBtn = null;
	private TextView refreshTxt = null;
	private ImageButton sortBtn = null;
	private Button file_process = null;
	private Button file_add = null;
	private Button file_select_all = null;
	private Button file_ok = null;
	private Button file_cancel = null;
	
	private View.OnClickListener backBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button sends a synthetic back key through onKeyDown, so it and the hardware back
			// key share one handler.
			KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
			onKeyDown(KeyEvent.KEYCODE_BACK, ke);
		}
	};
	
	
	boolean isGroupSharedTop = false;
	int current_task_num = 0;
	/**
	 * Entries are indexed by list position and read by the scroll listener for avatar downloads.
	 */
	ArrayList<HashMap<String, Object>> backupList = new ArrayList<HashMap<String, Object>>();
	public int currentMode = IN_NORMAL;
	
	private void setNormalListener() {
		
		//群組共用,背景程序監聽
		resourceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				DownloadThumbsForGroupShared task;
				
				// Downloads start only once scrolling stops and only at the group-shared top, and
				// only for rows now on screen.
				if (isGroupSharedTop && (scrollState == SCROLL_STATE_IDLE)) {
					int endPos = resourceListView.getLastVisiblePosition();
					int firPos = resourceListView.getFirstVisiblePosition();
					for (int po = firPos; po <= endPos; ++po) {
						// No new task starts here once 20 have been counted; this listener only
						// ever raises the count.
						if (current_task_num < 20) {
							// A row whose map has "hasAvatar" is skipped. Any other row needs
							// "owner" and "itemText", and backupList must cover every visible
							// position.
							if (!backupList.get(po).containsKey("hasAvatar")) {
								task = new DownloadThumbsForGroupShared();
								// The parameters are owner, item name and list position, all as
								// strings. THREAD_POOL_EXECUTOR lets the downloads run side by
								// side instead of one after another.
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { backupList.get(po).get("owner").toString(), backupList.get(po).get("itemText") + "", po + "" });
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

		backBtn.setOnClickListener(backBtnClick);
		// The icon and its caption share one listener so either can be tapped.
		backTxt.setOnClickListener(backBtnClick);
		
		refreshBtn.setOnClickListener(refreshBtnClick);
		refreshTxt.setOnClickListener(refreshBtnClick);
		
		
		sortBtn.setOnClickListener(sortBtnClick);

		homeBtn.setOnFocusChangeListener(homeBtnFocusListener);
		filesdownloadBtn.setOnFocusChangeListener(filesdownloadBtnFocusListener);
		backBtn.setOnFocusChangeListener(backBtnFocusListener);
		refreshBtn.setOnFocusChangeListener(refreshBtnFocusListener);
		sortBtn.setOnFocusChangeListener(sortBtnFocusListener);
		
		file_process.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<HashMap<String, Object>> selectedRes_l = new ArrayList<HashMap<String,Object>>();

				selectedRes_l = domain.getSelectedList(DomainController.getCurrentListItem());

				if (selectedRes_l.size() > 0) {
					// A single selection opens the long-press menu and leaves multi-select mode.
					// Two or more open the extra menu.
					if (selectedRes_l.size() == 1) {
						
						HashMap<String, Object> selectedRes = selectedRes_l.get(0);
						
						showLongPressMenu(selectedRes);
						currentMode = IN_NORMAL;
						resetMultiMode();
						
					} else {
						
						String dir_path = DomainController.getCurrentURI();
						
						// The current URI may come with or without the "/dav/webdav.php" prefix.
						// It is added so the GroupShared test sees one form, e.g.
						// "/GroupShared/team" becomes "/dav/webdav.php/GroupShared/team".
						if (!dir_path.contains("/dav/webdav.php"))
							dir_path = "/dav/webdav.php" + dir_path;
						
						Log.d("debug_tag", "目錄 = " + dir_path);

						//GroupShared -> 先檢查權限再顯示功能表.
						if (dir_path.contains("/dav/webdav.php/GroupShared")) {
							
							String probe = "";
							try {
								
								// This gives the folder holding the first selected item by
								// removing its name from its absolute path, e.g.
								// "/GroupShared/a/x.txt" minus "x.txt" gives "/GroupShared/a/".
								// The permission check runs on that folder.
								probe = selectedRes_l.get(0).get("itemAbsPath") + "";
								String name = selectedRes_l.get(0).get("itemText") + "";
								probe = probe.replace(name, "");
								
								ExtraMenuCheckPermission task = new ExtraMenuCheckPermission();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {probe});
								
							} catch (Exception e) {
								Log.w("debug_tag", "權限檢查失敗, " + e.getMessage());
							}
							
						} else {
							
							// Outside GroupShared no permission lookup is done, and "-1" selects
							// the full file menu.
							showExtraMenu("-1");
							
						}
						
					}
				} else {
					Toast.makeText(ResourceList.this, R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//新增或上傳
		file_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!detectNetworkFailed()) {
					
					String dir_path = DomainController.getCurrentURI();
					if (!dir_path.contains("/dav/webdav.php"))
						dir_path = "/dav/webdav.php" + dir_path;
					
					Log.d("debug_tag", "目錄 = " + dir_path);
					
					//群組共用
					if (dir_path.lastIndexOf("/dav/webdav.php/GroupShared/") != -1) {
						//檢查目前的權限, 最後一個參數為 "4"
						dir_path = dir_path.replace("/dav/webdav.php", "");
						Log.v("debug_tag", "dir_path = " + dir_path);
						
						CheckAndUpload task = new CheckAndUpload();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {dir_path, "4"});
					
					} else if (dir_path.lastIndexOf("/dav/webdav.php/GroupShared") != -1) {
					
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_LONG).show();
					
					//一般檔案.
					} else {
						showDialog(4);
					}
			
				}
			}
		});
		
		//全選
		file_select_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This toggles between select-all and deselect-all, and the button label always
				// names the next action.
				if (currentMode != IN_SELECTALL) {
					currentMode = IN_SELECTALL;
					selectAllItems();
					file_select_all.setText(R.string.file_deselect_all_text);
				} else {
					currentMode = 0;
					deselectAllItems();
					file_select_all.setText(R.string.file_select_all_text);
				}
			}
		});
		
		//確定
		file_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//進入copy,move模式了.
				if (currentMode == IN_COPY_PASTE || currentMode == IN_MOVE_PASTE) {
					
					//是否從同一個folder進行move.
					if (currentMode == IN_MOVE_PASTE) {
						// Only the first held item is compared. If its path equals the current
						// folder plus its name, the target is the source folder, so the move is
						// dropped and a toast is shown.
						if (((HashMap) domain.getTmpListItem().get(0)).get("itemPath").toString().equals(DomainController.getCurrentURI()+"/"+((HashMap) domain.getTmpListItem().get(0)).get("itemText").toString())) {
							
							resetMultiMode();
							AppUtils.showToastLong(ResourceList.ma, R.string.dont_move);

						} else {
							pasteFiles();
						}
					} else 
						pasteFiles();

					// The adapter is rebuilt after a paste attempt whether or not the move was
					// refused.
					setResourceListAdapter();
					
				} else {
					Log.i("debug_tag", "currentMode cant handle, " + currentMode);
				}
			}
		});
		
		//取消
		file_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentMode = IN_NORMAL;
				resetMultiMode();
				
				setResourceListAdapter();
				
			}
		});
		
	}
	
	//重新整理目前目錄
	private void refresh_only() {
		
		if (!detectNetworkFailed()) {
			
			// At the root, stripping the prefix leaves "", e.g. "/dav/webdav.php" becomes "", so
			// "/" is used and openFolder never gets an empty path.
			String test = DomainController.getCurrentURI().replace("/dav/webdav.php", "");
			if ("".equals(test))
				test = "/";
			Log.i("debug_tag", "test = " + test);
			
			openFolder(test);
			
		}
		
	}
	
	/**
	 * permission takes these codes: "-2" shows only cancel, "0" to "3" show the group-shared menu,
	 * and anything else, "-1" included, shows the full file menu.
	 */
	private void showExtraMenu(String permission) {
		Log.d("debug_tag", "permission = " + permission);
		DomainController.getCurrentURI();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popview = inflater.inflate(R.layout.pop_msg, null);
		ArrayList<HashMap<String,Object>> icon_string = new ArrayList<HashMap<String,Object>>();
		// The alpha byte is 0, so this colour is fully transparent.
		popview.setBackgroundColor(0xFFFFFF);
		ListView lv = (ListView) popview.findViewById(R.id.poplist);
		
		builder.setTitle("");

		Resources r = getResources();
		
		String[] ss;
		int[] icons;

		//可以取消本次動作
		if ("-2".equals(permission)) {
			
			ss = r.getStringArray(R.array.extra_menu_groupshare_root);
			// icons runs parallel to ss by index. A position with no case keeps icon 0.
			icons = new int[ss.length];
			for (int s = 0; s < ss.length; ++s) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("string", ss[s]);
				
				switch (s) {
				case 0:
					item.put("icon", R.drawable.p_cancel);
					icons[s] = R.drawable.p_cancel;
					break;
				}
				
				icon_string.add(item);
			}
		//群組共用權限 0~3
		} else if ("0".equals(permission) ||
					"1".equals(permission) ||
					"2".equals(permission) ||
					"3".equals(permission)) {
			
			ss = r.getStringArray(R.array.extra_menu_groupshare);
			icons = new int[ss.length];
			for (int s = 0; s < ss.length; ++s) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("string", ss[s]);
				
				switch (s) {
				case 0:
					item.put("icon", R.drawable.p_add_to_favorites);
					icons[s] = R.drawable.p_add_to_favorites;
					break;
				case 1:
					item.put("icon", R.drawable.p_save_as);
					icons[s] = R.drawable.p_save_as;
					break;
				case 2:
					item.put("icon", R.drawable.p_coppy);
					icons[s] = R.drawable.p_coppy;
					break;
				case 3:
					item.put("icon", R.drawable.p_cancel);
					icons[s] = R.drawable.p_cancel;
					break;
				}
				
				icon_string.add(item);
			}
			
		//-1.檔案
		} else {
			
			ss = r.getStringArray(R.array.extra_menu);
			icons = new int[ss.length];
			
			for (int s = 0; s < ss.length; ++s) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("string", ss[s]);
				
				switch (s) {
				case 0:
					item.put("icon", R.drawable.p_add_to_favorites);
					icons[s] = R.drawable.p_add_to_favorites;
					break;
				case 1:
					item.put("icon", R.drawable.p_save_as);
					icons[s] = R.drawable.p_save_as;
					break;
				case 2:
					item.put("icon", R.drawable.p_coppy);
					icons[s] = R.drawable.p_coppy;
					break;
				case 3:
					item.put("icon", R.drawable.p_move);
					icons[s] = R.drawable.p_move;
					break;
				case 4:
					item.put("icon", R.drawable.p_delete);
					icons[s] = R.drawable.p_delete;
					break;
				case 5:
					item.put("icon", R.drawable.p_cancel);
					icons[s] = R.drawable.p_cancel;
					break;
				}
				
				icon_string.add(item);
			}
		}
		
		final ListAdapter adapter = new CustomImageStringAdapter(ResourceList.this, ss, icons);

		lv.setAdapter(adapter);
		
		builder.setView(popview);
		
		final AlertDialog dialog = builder.create();
		
		AdapterView.OnItemClickListener lvclick = new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String[] flag;

				int probe;

				// This must pick the same array as the menu build above. The tapped position
				// indexes these strings, so both branchings have to stay in step.
				if ("-2".equals(permission))
					probe = R.array.extra_menu_groupshare_root;
				else if ("0".equals(permission) ||
							"1".equals(permission) ||
							"2".equals(permission) ||
							"3".equals(permission)) {
					probe = R.array.extra_menu_groupshare;
				//-1.檔案
				} else {
					probe = R.array.extra_menu;
				}
				
				ArrayList<HashMap<String, Object>> selectedRes_l = new ArrayList<HashMap<String,Object>>();
				
				flag = getResources().getStringArray(probe);
				
				// Actions are matched by label text, not by position. Reordering an array
				// therefore changes only the order shown, not which action runs.
				if (flag[position].equals(getResources().getString(R.string.extra_menu_favorite))) {

					dialog.cancel();
					
					// Favorite, download and copy run only for "-1", "1" and "3". Codes "0", "2"
					// and "-2" get the not-available toast.
					if ("-1".equals(permission) ||
							"1".equals(permission) ||
							"3".equals(permission)) {
					
						//check file selected > 0
						ArrayList<HashMap<String, Object>> original = domain.getSelectedList(DomainController.getCurrentListItem());
						ArrayList<HashMap<String, Object>> questions = new ArrayList<HashMap<String,Object>>();
						for (HashMap<String, Object> item : original) {
							
							if ((Boolean)item.get("itemType")) {
								questions.add(item);
							} else {
								
								questions.add(item);
							
							}
							
						}
						
						if (questions.size() == 0) {
							
							AppUtils.showToastLong(ResourceList.ma, R.string.no_files_process);
							filesdownloadBtn.setSelected(false);
						} else if (DomainController.getCurrentURI().contains("/GroupShared")) {
							//check favorite and add to favorite
							CheckAndAddFavorite task = new CheckAndAddFavorite();
							// Inside GroupShared the work goes through a checking task first.
							// Elsewhere the selection is processed directly.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questions);
							
							
						} else {
							
							ProcessFavoriteFiles dw = new ProcessFavoriteFiles();
							dw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questions);
							
						}
						
						setResourceListAdapter();
						
					} else {
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
						filesdownloadBtn.setSelected(false);
						setResourceListAdapter();
						
					}
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_download))) {
					
					dialog.cancel();
					
					if ("-1".equals(permission) ||
							"1".equals(permission) ||
							"3".equals(permission)) {
					
						//check file selected > 0
						ArrayList<HashMap<String, Object>> original = domain.getSelectedList(DomainController.getCurrentListItem());
						ArrayList<HashMap<String, Object>> questions = new ArrayList<HashMap<String,Object>>();
						for (HashMap<String, Object> item : original) {
							
							if ((Boolean)item.get("itemType")) {
								questions.add(item);
							} else {
								
								questions.add(item);
							
							}
							
						}
						
						if (questions.size() == 0) {
							
							AppUtils.showToastLong(ResourceList.ma, R.string.no_files_process);
							filesdownloadBtn.setSelected(false);
						} else if (DomainController.getCurrentURI().contains("/GroupShared")) {
							
							CheckAndMultiDownload task = new CheckAndMultiDownload();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questions);
							
						} else {
							
							ProcessDownloadFiles dw = new ProcessDownloadFiles();
							dw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questions);
							dialog.cancel();
							
						}
						
						setResourceListAdapter();
						
					} else {
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
						filesdownloadBtn.setSelected(false);
						setResourceListAdapter();
						
					}
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_copy))) {
					dialog.cancel();
					if ("-1".equals(permission) ||
							"1".equals(permission) ||
							"3".equals(permission)) {
						
						//check file selected > 0
						ArrayList<HashMap<String, Object>> questions = domain.getSelectedList(DomainController.getCurrentListItem());
						
						if (questions.size() == 0) {
							
							AppUtils.showToastLong(ResourceList.ma, R.string.no_files_process);
							filesdownloadBtn.setSelected(false);
							// This return skips the adapter refresh done at the end of the other
							// paths.
							return;
						}
						
						if (DomainController.getCurrentURI().contains("/GroupShared")) {
							
							CheckAndCopy task = new CheckAndCopy();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questions);
							
						} else {
							Log.v("debug_tag", "not in gs");
							multiFileProcessCopy(questions);
							setResourceListAdapter();
							// Outside GroupShared a copy goes straight on to picking the target
							// folder.
							pick_target();
							
						}
						
					} else {
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
						filesdownloadBtn.setSelected(false);
						setResourceListAdapter();
						
					}
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_move))) {
					dialog.cancel();
					// Move is offered only for ordinary files ("-1").
					if ("-1".equals(permission)) {
					
						//check file selected > 0
						ArrayList<HashMap<String, Object>> questions = domain.getSelectedList(DomainController.getCurrentListItem());
						
						if (questions.size() == 0) {
							
							AppUtils.showToastLong(ResourceList.ma, R.string.no_files_process);
							filesdownloadBtn.setSelected(false);
						} else {
							if (DomainController.getCurrentURI().contains("/GroupShared")) {
								Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
								filesdownloadBtn.setSelected(false);
								setResourceListAdapter();
							}
							multiFileProcessMove(questions);
						}
						setResourceListAdapter();
						pick_target();
						
					} else {
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
						filesdownloadBtn.setSelected(false);
						setResourceListAdapter();
						
					}
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_delete))) {
					ArrayList<HashMap<String, Object>> questions = domain.getSelectedList(DomainController.getCurrentListItem());
					
					if (questions.size() == 0) {
						AppUtils.showToastLong(ResourceList.ma, R.string.no_files_process);
						filesdownloadBtn.setSelected(false);
					} else if (DomainController.getCurrentURI().contains("/GroupShared/")) {
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
						filesdownloadBtn.setSelected(false);
						setResourceListAdapter();
					} else {
						multiFileProcessDelete(questions);
					}
					setResourceListAdapter();
					
					dialog.cancel();
					
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_stopshare))) {
					dialog.cancel();
					ArrayList<HashMap<String, Object>> questions = domain.getSelectedList(DomainController.getCurrentListItem());
					stopsharing_multi(questions, false);
					
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_cancel))) {
					currentMode = IN_NORMAL;
					resetMultiMode();
					setResourceListAdapter();
					
					dialog.cancel();
					
				} else {
					currentMode = IN_NORMAL;
					resetMultiMode();
					setResourceListAdapter();
					
					dialog.cancel();
				}
			}
		};
		lv.setOnItemClickListener(lvclick);
		dialog.show();
	}
	
	
	private void toast() {
		Toast ts = new Toast(getApplicationContext());
		View v = this.getLayoutInflater().inflate(R.layout.spinner_item, null);
		TextView tv = (TextView) v.findViewById(R.id.sp_label);
		tv.setText("what the fuuuu");
		tv.setTextSize(40);
		tv.setTextColor(Color.RED);
		ts.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		ts.setDuration(Toast.LENGTH_LONG);
		ts.setView(v);
		ts.show();
	}
	
}
