/*
 * Shows the user's favorite files in a list sorted by display name, with a selection mode for
 * acting on several files at once. Each tap opens the file; if the open fails, a dialog offers to
 * remove the entry. A long press offers share or remove. The multi-file button toggles selection
 * mode: the list is rebuilt with a checkbox column, and the static fa_Files_mdata list holds each
 * row's "itemListCheckBox" mark. The options menu then copies, moves, shares or removes the marked
 * rows. Most actions end by reloading fa_Files_mdata from getMyFavorites(), which clears the
 * marks.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.command.Command;
import com.cyvato.android.command.OpenFileCommand;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.Item;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.MyFavoriteList;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.MimeTypeParser;
import com.cyvato.android.util.MimeTypes;
import com.cyvato.android.view.list.CustomListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class Favorites extends Activity {

	/**
	 * Menu item ids that onOptionsItemSelected switches on, so they must stay distinct.
	 */
	private static final int MENU_FILES_COPY = Menu.FIRST;
	private static final int MENU_FILES_MOVE = Menu.FIRST + 2;
	private static final int MENU_FILES_DELETE = Menu.FIRST + 3;
	private static final int MENU_FILES_SHARE = Menu.FIRST + 4;
	private static final int MENU_FILES_SELECTEDALL = Menu.FIRST + 5;
	private static final int MENU_FILES_CLOSE = Menu.FIRST + 6;
	
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static Favorites  fa;
	/**
	 * Holds FA_IN_NORMAL or FA_IN_SELECTALL. onOptionsItemSelected sets it, and
	 * onPrepareOptionsMenu reads it to choose between select-all and unselect-all.
	 */
	public int fa_currentMode;

	static ListView favoriteItemList = null;
	private ImageButton homeBtn = null;
	public static CustomListAdapter favoriteItemListAdapter = null;
		
	/**
	 * homeKeyPressed is set when HOME is handled in onKeyDown, and onStart reads and clears it.
	 */
	public boolean resumeOnHomeKey = false;
	public boolean backgroundApplication = false;
	public boolean homeKeyPressed = false;

	/**
	 * Replaced in onStart by the settings read from the database.
	 */
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();

	public ImageButton favorite_filesdownloadBtn = null;
	
	/**
	 * Counts calls to refresh_share; each call adds one.
	 */
	public int share_f = 0;
	
	//多檔版本
	public static int FA_IN_NORMAL = -1;
	/**
	 * Mode values for fa_currentMode; -1 is the plain mode, 3 is the mode after select-all was
	 * chosen.
	 */
	public static int FA_IN_SELECTALL = 3;
	/**
	 * Row maps for selection mode, read for keys "itemListCheckBox" ("selected" or ""), "itemType"
	 * (false for a file), "ItemLocalPath", "Id" and "itemText". It is static, so every instance
	 * shares it.
	 */
	private static ArrayList<HashMap<String, Object>> fa_Files_mdata;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the framework rejects the request; the custom title
		// layout is applied after the content is set.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.favoriteslist);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE , R.layout.favoritelisttitle);
		 
		 //多檔版本
		 fa_Files_mdata = new ArrayList<HashMap<String, Object>>();
		 // fa_Files_mdata starts empty here and is filled when selection mode is first switched
		 // on.
		 fa = this;
		favoriteItemList = (ListView) findViewById(R.id.FavoritesListView);
		homeBtn = (ImageButton) findViewById(R.id.HomeButton);
		favorite_filesdownloadBtn = (ImageButton) findViewById(R.id.Favorite_FilesButton);
		// Needs favoriteItemList from findViewById above, since the adapter is attached to it.
		setFavoriteListAdapter();
		
		setListeners();
		// Registered here; the home button and BACK unregister before finishing.
		ViewManager.register(Favorites.this);
		
		homeKeyPressed = false;
		// Invoked directly as well as by the framework, so that below API 14 the window type is
		// set during creation.
		onAttachedToWindow();
		
		homeBtn.setOnFocusChangeListener(homeBtnFocusListener);
		favorite_filesdownloadBtn.setOnFocusChangeListener(favorite_filesdownloadBtnFocusListener);
		}


		private void setListeners() {
			favoriteItemList.setOnItemClickListener(favoriteItemClickListener);
			favoriteItemList.setOnItemLongClickListener(favoriteItemLongClickListener);
			homeBtn.setOnClickListener(homeBtnItemClickListener);
			favorite_filesdownloadBtn.setOnClickListener(favorite_filesdownloadBtnItemClickListener);
		}

		/**
		 * Sort by DisplayName
		 * @param list
		 */
		public static void sortByName(ArrayList<HashMap<String, Object>> list) {
			// Sorts the list in place by display name. Both the adapter list and fa_Files_mdata
			// are sorted this way, so their positions line up.
			Comparator<HashMap<String, Object>> comp = new FileInfoListComparator.SortByDisplayName();
			Collections.sort(list, comp);
		}
		private void setFavoriteListAdapter() {
			// Loads a fresh list (getMyFavorites refreshes first) for the normal-mode layout, with
			// no checkbox.
			ArrayList<HashMap<String, Object>> list = Favorites.getMyFavorites();
			sortByName(list);

			// Binds the ITEMS keys to five views: name, modified time, size, icon and sync state.
			favoriteItemListAdapter = new CustomListAdapter(this, list
					,R.layout.favoritefile_listitem 
					,Item.MyFavoriteItemList.ITEMS
					 ,  new int[] {R.id.FavoriteTextView,R.id.FavoriteLastModifiedTimeTextView,R.id.FavoriteFileSizeTextView,R.id.FavoriteImageView,R.id.FavoriteSyncStateImageView} );
			favoriteItemList.setAdapter(favoriteItemListAdapter);
			
		}

		private OnItemClickListener favoriteItemClickListener  = new OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent
						.getAdapter().getItem(position);
				// Sorted again so that fa_Files_mdata.get(position) is the same file as the tapped
				// adapter row.
				sortByName(fa_Files_mdata);
				// The button's selected state is the only marker of selection mode.
				if(favorite_filesdownloadBtn.isSelected()){
					// Toggles the mark on both the shown row and its fa_Files_mdata twin. Tapping
					// the same row twice goes "" to "selected" and back to "".
					if(selectedRes.get("itemListCheckBox").equals("")){
					selectedRes.remove("itemListCheckBox");
					selectedRes.put("itemListCheckBox", "selected");
					fa_Files_mdata.get(position).remove("itemListCheckBox");
					fa_Files_mdata.get(position).put("itemListCheckBox", "selected");		
					}
					else{
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "");
						fa_Files_mdata.get(position).remove("itemListCheckBox");
						fa_Files_mdata.get(position).put("itemListCheckBox", "");
					}
					// Redraws the rows so the checkbox shows the new mark.
					favoriteItemListAdapter.notifyDataSetChanged();
				}else{
					String fileLocalPath = selectedRes.get("ItemLocalPath")
							.toString();
					String item_ID = selectedRes.get("Id").toString();

					// In normal mode a tap opens the file. A false result leads to the removal
					// dialog with the missing-link message.
					Command openCommand = new OpenFileCommand(Favorites.this,
							fileLocalPath);
					Boolean result = openCommand.execute();
					if (result == false) {
						openRemoveFavoriteDialog(item_ID,
								R.string.myfavorite_remove_dialog_msg_linkmiss,
								fileLocalPath);
					}
				}
			}

		};

		private OnItemLongClickListener favoriteItemLongClickListener  = new OnItemLongClickListener(){

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent
						.getAdapter().getItem(position);

				// Returning true consumes the long press, so the plain click listener does not
				// also open the file.
				showContextDialog(selectedRes);

				return true;
			}

		};
		 
		
		private OnClickListener homeBtnItemClickListener = new OnClickListener() {
			public void onClick(View v) {
				// Leaves the screen the same way BACK does in onKeyDown.
				ViewManager.unRegister(Favorites.this);
				Favorites.this.finish();
				// CyvaTo is started only if ViewManager does not already hold it, so a second copy
				// is not stacked.
				if (!ViewManager.contains("CyvaTo")) {
					startActivity(new Intent(Favorites.this, CyvaTo.class));
				}
			}
		};
		
		private OnClickListener favorite_filesdownloadBtnItemClickListener = new OnClickListener(){   //多檔管理
			
			public void onClick(View v){
				
				// With no favorites a toast is shown and the mode does not change.
				if(getMyFavorites().size()==0){
					AppUtils.showToastLong(Favorites.this,
							R.string.favorites_no_filesprocess);
				}else{
				if (!favorite_filesdownloadBtn.isSelected()) {//如果沒有啟用多檔功能
					// Switches the adapter to the checkbox layout, then shows a short toast for
					// each favorite whose local file no longer exists.
					setFavoriteListAdapters();
					for(int i=0;i<getMyFavorites().size();i++){
						final File file = new File(getMyFavorites().get(i).get("ItemLocalPath").toString());
						if(!file.exists()){
							AppUtils.showToastShort(Favorites.this,
									String.format(getString(R.string.myfavorite_linkmiss), file.getName()));
						}
					}
					favorite_filesdownloadBtn.setSelected(true);
					// Loads a fresh list with no marks as the selection state for this session.
					fa_Files_mdata = getMyFavorites();
					Log.v("debug_tag", "多檔處理開啟");
					
				}else{
					// Leaving selection mode restores the plain layout.
					setFavoriteListAdapter();
					favorite_filesdownloadBtn.setSelected(false);
					Log.v("debug_tag", "多檔處理關閉");
				}
				}
			}
			
		};
		
		
		private void showContextDialog(final HashMap<String, Object> selectedRes) {
			AlertDialog.Builder longClickContextDialogBuilder = new AlertDialog.Builder(
					this);
			// The dialog title is the row's "itemText"; the choices come from a string array.
			longClickContextDialogBuilder.setTitle(selectedRes.get("itemText")
					.toString());
			longClickContextDialogBuilder.setItems(
					R.array.myfavoritelongclickfilecontext,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The choice is matched by comparing its label with the share string,
							// not by index. Every other choice opens the removal dialog.
							String[] item_names = getResources().getStringArray(
									R.array.myfavoritelongclickfilecontext);
							String fileLocalPath = selectedRes.get(
									"ItemLocalPath").toString();
							String item_ID = selectedRes.get("Id").toString();
							
							if(item_names[which].equals(getResources().getString(R.string.context_menu_share))){
								// Checks the file exists before sharing; a missing file offers
								// removal instead.
								Boolean result = FileUtils.getFileExists(fileLocalPath);
								if (result == false) {
									openRemoveFavoriteDialog(item_ID,R.string.myfavorite_remove_dialog_msg_linkmiss,fileLocalPath);
								}
								else{
									// Emptied so SD_shareFile sees size 0 and takes the
									// single-file branch for this path. SD_shareFile reloads the
									// list afterwards.
									fa_Files_mdata.clear();
									SD_shareFile(fileLocalPath,fa_Files_mdata);
								}
							}
							else{
							openRemoveFavoriteDialog(item_ID,R.string.myfavorite_remove_dialog_msg,fileLocalPath);
							}
						}
					});

			longClickContextDialogBuilder.show();
		}

		private void openRemoveFavoriteDialog(final String favoriteItemId,
				int messageId, final String fileLocalPath) {
			// Confirming deletes the local file as well as the favorite record, then reloads,
			// sorts and shows the list. fa_Files_mdata is also reloaded, so any marks are lost.
			// Cancel does nothing.
			new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(
									R.string.myfavorite_remove_dialog_title))
					.setMessage(messageId)
					.setIcon(android.R.drawable.ic_menu_help)
					.setPositiveButton(R.string.myfavorite_remove_dialog_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									File file = new File(fileLocalPath);
									// The boolean result is not read; for a file that is already
									// gone, delete() simply returns false.
									file.delete();
									DataBaseHelper.getInstance().deleteFavorite(
											favoriteItemId);
									ArrayList<HashMap<String, Object>> list = getMyFavorites();
									sortByName(list);
									favoriteItemListAdapter.reset(list);
									favoriteItemListAdapter.notifyDataSetChanged();			
									fa_Files_mdata = getMyFavorites();
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}

		/**
		 * Runs refresh before each read, so every caller gets the list from the current favorite
		 * state.
		 */
		public static ArrayList<HashMap<String, Object>> getMyFavorites() {
			com.cyvato.android.service.MyFavoriteList.refresh();
			MyFavoriteList myFavoriteList = MyFavoriteList.newInstance();
			return myFavoriteList.getMyFavoriteListByMap();
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// HOME sets the flag and opens the launcher. BACK unregisters, finishes and starts CyvaTo
		// if it is not held. Other keys go to the default handling.
		boolean bol = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			homeKeyPressed = true;
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewManager.unRegister(Favorites.this);
			Favorites.this.finish();
			if (!ViewManager.contains("CyvaTo")) {
				startActivity(new Intent(Favorites.this, CyvaTo.class));
			}
		} else {
			bol = super.onKeyDown(keyCode, event);
		}
		return bol;
	}
	

	
	
	//多檔版本
	public void setFavoriteListAdapters(){
		
		// Same as setFavoriteListAdapter, but uses the FILES keys and a sixth view, CheckBox1, for
		// the selection mark.
		ArrayList<HashMap<String, Object>> list = Favorites.getMyFavorites();
		sortByName(list);
		
		favoriteItemListAdapter = new CustomListAdapter(this, list
				,R.layout.favoritefile_listitem 
				,Item.MyFavoriteItemList.FILES
				 ,  new int[] {R.id.FavoriteTextView,R.id.FavoriteLastModifiedTimeTextView,R.id.FavoriteFileSizeTextView,R.id.FavoriteImageView,R.id.FavoriteSyncStateImageView,R.id.CheckBox1} );
		favoriteItemList.setAdapter(favoriteItemListAdapter);

		
	}

	/*
	 * Selected All to Selected Item
	 */
	
	public void selectAllItems(){
		// Marks every row in fa_Files_mdata as selected and rebuilds the list.
		setAllCheckBox(fa_Files_mdata,true);
	}
	
	/*
	 * Unselected All to Unselected Item
	 */
	
	public void deselectAllItems(){
		// Clears the mark on every row in fa_Files_mdata.
		setAllCheckBox(fa_Files_mdata,false);
	}
	
	/*
	 * Selected / Unselected 
	 */
	private void setAllCheckBox(ArrayList<HashMap<String, Object>> mapList,boolean state){
        // Sets the mark on every row of fa_Files_mdata, folders included; the Fa_Self_check_all
        // count ignores folders.
        for (int i = 0; i < fa_Files_mdata.size(); i++) {
            if (state==true) {
            	fa_Files_mdata.get(i).remove("itemListCheckBox");
            	fa_Files_mdata.get(i).put("itemListCheckBox", "selected");  
            } else {           	
            	fa_Files_mdata.get(i).remove("itemListCheckBox");
            	fa_Files_mdata.get(i).put("itemListCheckBox", "");           	
            }
        }
		sortByName(fa_Files_mdata);

		// Unlike setFavoriteListAdapters, the adapter is built over fa_Files_mdata itself. Each
		// shown row is then the same map that getSelectedList later reads.
		favoriteItemListAdapter = new CustomListAdapter(this, fa_Files_mdata
				,R.layout.favoritefile_listitem 
				,Item.MyFavoriteItemList.FILES
				 ,  new int[] {R.id.FavoriteTextView,R.id.FavoriteLastModifiedTimeTextView,R.id.FavoriteFileSizeTextView,R.id.FavoriteImageView,R.id.FavoriteSyncStateImageView,R.id.CheckBox1} );
		favoriteItemList.setAdapter(favoriteItemListAdapter);
		
	}
	
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Please make sure you clear the menu each time before creating it
		menu.clear();
		// Outside selection mode the menu stays empty and the mode returns to FA_IN_NORMAL. Inside
		// it, the four actions are always offered, plus either select-all or unselect-all.
		if(favorite_filesdownloadBtn.isSelected()){
		    // After select-all was chosen, the menu offers unselect-all without recounting the
		    // marks.
		    if(fa_currentMode==FA_IN_SELECTALL){
		        menu.add(1, MENU_FILES_COPY, 0, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
		        menu.add(1, MENU_FILES_MOVE, 2, R.string.files_move).setIcon(R.drawable.mutidata_move);
		        menu.add(1, MENU_FILES_DELETE, 3, R.string.myfavorite_context_remove).setIcon(R.drawable.mutidata_delete);
		        menu.add(1, MENU_FILES_SHARE, 4, R.string.context_menu_share).setIcon(R.drawable.mutidata_share);
				
		        menu.add(1, MENU_FILES_CLOSE, 6, R.string.files_unselectedall).setIcon(R.drawable.mutidata_close);
			}else{
			    // Compares two totals: file rows whose itemListCheckBox is "selected" against rows
			    // whose itemType is false. With 3 files and 1 folder, 3 checked files give true and
			    // the menu offers unselect-all instead of select-all. An empty list gives 0 == 0,
			    // which is also true.
			    if(Fa_Self_check_all()){
			        menu.add(1, MENU_FILES_COPY, 0, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
			        menu.add(1, MENU_FILES_MOVE, 2, R.string.files_move).setIcon(R.drawable.mutidata_move);
			        menu.add(1, MENU_FILES_DELETE, 3, R.string.myfavorite_context_remove).setIcon(R.drawable.mutidata_delete);
			        menu.add(1, MENU_FILES_SHARE, 4, R.string.context_menu_share).setIcon(R.drawable.mutidata_share);
					
			        menu.add(1, MENU_FILES_CLOSE, 6, R.string.files_unselectedall).setIcon(R.drawable.mutidata_close);
			    }else{
			        menu.add(1, MENU_FILES_COPY, 0, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
			        menu.add(1, MENU_FILES_MOVE, 2, R.string.files_move).setIcon(R.drawable.mutidata_move);
			        menu.add(1, MENU_FILES_DELETE, 3, R.string.myfavorite_context_remove).setIcon(R.drawable.mutidata_delete);
			        menu.add(1, MENU_FILES_SHARE, 4, R.string.context_menu_share).setIcon(R.drawable.mutidata_share);
					menu.add(1, MENU_FILES_SELECTEDALL, 5, R.string.files_selectedall).setIcon(R.drawable.mutidata_choose);
			   }
			}
		}else{
		menu.clear();
		fa_currentMode=FA_IN_NORMAL;
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only rows whose "itemType" is false count, in both totals, so folders never affect the
	 * result.
	 */
	private boolean Fa_Self_check_all(){
	    int Self_check_item=0;
	    int file_type=0;
		
		for(int i=0;i<fa_Files_mdata.size();i++){
		    if(fa_Files_mdata.get(i).get("itemListCheckBox").equals("selected")
		            && (Boolean) fa_Files_mdata.get(i).get("itemType")==false){//被勾選了
		        Self_check_item++;
		    }
		    if((Boolean) fa_Files_mdata.get(i).get("itemType")==false){//是檔案
		        file_type++;
		    }
		}
		

		if(Self_check_item==file_type){//全選
		    return true;
		}else{//未全選
		    return false;
		}
		
	}
		
	public boolean onOptionsItemSelected(MenuItem item){
	    // Rebuilds the plain adapter first, for every menu item, so the checkbox column goes away.
	    // The marks stay in fa_Files_mdata for getSelectedList. Select-all then puts the checkbox
	    // layout back through setAllCheckBox.
	    Intent it = new Intent();
	    setFavoriteListAdapter();
		switch(item.getItemId()){
		  case MENU_FILES_SELECTEDALL:
			  fa_currentMode=FA_IN_SELECTALL;
			  selectAllItems();
			  break; 
		  case MENU_FILES_SHARE:
			  fa_currentMode=FA_IN_NORMAL;
			  MyFavoriteList fitems = MyFavoriteList.newInstance();
				// Builds the list of marked rows from fa_Files_mdata. If it is empty, a toast is
				// shown and nothing is shared.
				ArrayList<HashMap<String, Object>> soure_sharelist = fitems.getSelectedList(fa_Files_mdata);
				if(soure_sharelist.size()==0){//沒有選到檔案
					AppUtils.showToastLong(Favorites.this, R.string.no_files_process);
				}else{
			  // The first marked file supplies the name used for the MIME type and the path for
			  // the single-file case.
			  String fileLocalPath = soure_sharelist.get(0).get("ItemLocalPath").toString();
			  SD_shareFile(fileLocalPath,soure_sharelist);
				}
				  // Share leaves selection mode whether or not anything was shared.
				  favorite_filesdownloadBtn.setSelected(false);
				 
			  break;
		  case MENU_FILES_COPY:
			  fa_currentMode=FA_IN_NORMAL;
			  MyFavoriteList fimes = MyFavoriteList.newInstance();
			  ArrayList<HashMap<String, Object>> soure_listc = fimes.getSelectedList(fa_Files_mdata);
			  
				if(soure_listc.size()==0){//沒有選到檔案
					AppUtils.showToastLong(Favorites.this, R.string.no_files_process);
				}else{
					// Copy queues the marked rows in DomainController's temporary list. It then
					// opens Location_SendFileDialog, passing the localized copy label under
					// "SD_CM" to name the operation.
					multiFileProcessCopy(soure_listc);
					// 跳出選擇目的地
					it.setClass(Favorites.this,Location_SendFileDialog.class);
					it.putExtra("SD_CM", getString(R.string.files_copy));
					startActivity(it);
				}
			  Favorites.this.favorite_filesdownloadBtn.setSelected(false);
			  
			  // Reloaded so the marks from this round are dropped.
			  fa_Files_mdata = getMyFavorites();
			  break;
		  case MENU_FILES_MOVE:
			  fa_currentMode=FA_IN_NORMAL;
			  MyFavoriteList fimem = MyFavoriteList.newInstance();
			  ArrayList<HashMap<String, Object>> soure_listm = fimem.getSelectedList(fa_Files_mdata);
				if(soure_listm.size()==0){//沒有選到檔案
					AppUtils.showToastLong(Favorites.this, R.string.no_files_process);
				}else{
					// Same as copy, except the "SD_CM" extra carries the move label.
					multiFileProcessMove(soure_listm);
					// 跳出選擇目的地
					it.setClass(Favorites.this, Location_SendFileDialog.class);
					it.putExtra("SD_CM", getString(R.string.files_move));
					startActivity(it);
				}
			  Favorites.this.favorite_filesdownloadBtn.setSelected(false);
			  
			  fa_Files_mdata = getMyFavorites();
			  break;
		  case MENU_FILES_CLOSE:
			  fa_currentMode=FA_IN_NORMAL;
			  // Clears all marks, leaves selection mode and restores the plain list.
			  deselectAllItems();
			  favorite_filesdownloadBtn.setSelected(false);
			  setFavoriteListAdapter();
			  break;  
		  case MENU_FILES_DELETE:
			  fa_currentMode=FA_IN_NORMAL;
			  MyFavoriteList fimel = MyFavoriteList.newInstance();
			  ArrayList<HashMap<String, Object>> soure_listl = fimel.getSelectedList(fa_Files_mdata);
				if(soure_listl.size()==0){//沒有選到檔案
					AppUtils.showToastLong(Favorites.this, R.string.no_files_process);
				}else{
					// Only opens the confirmation; the deletion happens in that dialog's positive
					// button.
					multiFileProcessDelete(soure_listl);
				}
					// Selection mode is switched off here, before the dialog is answered.
					favorite_filesdownloadBtn.setSelected(false);
				  
				  break;
		}
		 return true;
	}
	
	/*
	 * 準備複製
	 */
	
	public void multiFileProcessCopy(ArrayList<HashMap<String, Object>> soure_list){
	    
	    // Queues each row for the destination picker opened by onOptionsItemSelected, then
	    // confirms with a toast.
	    for(HashMap<String, Object> selectedRes : soure_list){
	        DomainController.insertItemToTmpList_fa(selectedRes);
	    }//將要移動複製的檔案放到暫存區
	    AppUtils.showToastLong(Favorites.this, R.string.ready_files_process);
	    
	}
	
	/*
	 * 準備移動
	 */
	
	public void multiFileProcessMove(ArrayList<HashMap<String, Object>> soure_list){
	   
	    // Does the same as multiFileProcessCopy; the copy/move difference is carried only by the
	    // "SD_CM" extra.
	    for(HashMap<String, Object> selectedRes : soure_list){
	        DomainController.insertItemToTmpList_fa(selectedRes);
	    }
	    AppUtils.showToastLong(Favorites.this, R.string.ready_files_process);
	}
	
	/*
	 * 執行刪除
	 */
	
	public void multiFileProcessDelete(ArrayList<HashMap<String, Object>> soure_list){
	    // The list passed in must be non-empty: openDeleteDialog reads its first row for the
	    // message.
	    openDeleteDialog(soure_list);
	    
	}
	
	/*
     * 分享已下載完成之檔案
     */
      private void SD_shareFile(String localFilePath,ArrayList<HashMap<String, Object>> soure_list){
      	// The MIME type comes from localFilePath's name, looked up in the mimetypes XML. With
      	// a.jpg and b.pdf marked, the whole multi-file share is typed from a.jpg.
      	File file = new File(localFilePath);
      	String fileName = file.getName();
      	
      	// Two or more rows send one ACTION_SEND_MULTIPLE with a URI per row. A size of 0 or 1
      	// shares only localFilePath.
      	if(soure_list.size()>1){//多檔分享
      		Intent sharefiles = new Intent();
      		sharefiles.setAction(Intent.ACTION_SEND_MULTIPLE);
      		MimeTypes mimetypes = null;
      		try {
      			MimeTypeParser mtp = new MimeTypeParser();
      			// A parse or read failure is only printed, and mimetypes keeps its null value.
      			XmlResourceParser in = getResources().getXml(
      					R.xml.mimetypes);
      			mimetypes = mtp.load(in);
      		} catch (XmlPullParserException e) {
      			e.printStackTrace();
      		} catch (IOException e) {
      			e.printStackTrace();
      		}       		
      		ArrayList<Uri> imageUris =new  ArrayList<Uri>();
			for(int i=0;i<soure_list.size();i++)
      		{
      			File sd_file1 = new File(soure_list.get(i).get("ItemLocalPath").toString());
      			imageUris.add(FileUtils.getUri(sd_file1));      			
      		}
			sharefiles.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris); 
      		// 取得檔案的MimeType
      		sharefiles.setType(mimetypes.getMimeType(fileName));
      		startActivity(Intent.createChooser(sharefiles, getString(R.string.context_menu_share)));
      	}
      	else{
      		Intent sendIntent = new Intent();
      		sendIntent.setAction(android.content.Intent.ACTION_SEND);
      		MimeTypes mimetypes = null;
      		try {
      			MimeTypeParser mtp = new MimeTypeParser();
      			XmlResourceParser in = getResources().getXml(
      					R.xml.mimetypes);
      			mimetypes = mtp.load(in);
      		} catch (XmlPullParserException e) {
      			e.printStackTrace();
      		} catch (IOException e) {
      			e.printStackTrace();
      		}       		
      		// 取得檔案的MimeType
      		sendIntent.setType(mimetypes.getMimeType(fileName));
      		sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
      		sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(file));
      		// Wrapped in a chooser so the user picks the receiving app each time.
      		sendIntent = Intent.createChooser(sendIntent, getString(R.string.context_menu_share));
      		
      		try {
      		    startActivity(sendIntent);
      		} catch (ActivityNotFoundException e) {
      		    // If no app can take the share, a toast is shown.
      		    AppUtils.showToastLong(Favorites.this, R.string.activity_not_found_error);
      		}
      	}
      	// Reloads fa_Files_mdata, dropping the marks and refilling it after the context-dialog
      	// path cleared it.
      	fa_Files_mdata=getMyFavorites();
      }
      
      private void openDeleteDialog(final ArrayList<HashMap<String, Object>> de_Files_mdata) {
          // The title is formatted with the row count, and the message with the first row's
          // "itemText".
          new AlertDialog.Builder(Favorites.this)
              .setTitle(String.format(getString(R.string.delete_files_items), de_Files_mdata.size()))
              .setMessage(String.format(getString(R.string.delete_files_items_msg), de_Files_mdata.get(0).get("itemText")))
              .setIcon(android.R.drawable.ic_menu_help)
              .setPositiveButton(R.string.alert_item_delete, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                      
                	  // For each row: delete the local file, then the favorite record by "Id",
                	  // then reload and show the sorted list.
                	  for(HashMap<String, Object> selectedRes : de_Files_mdata){
                		  String[] item_names = getResources().getStringArray(
    									R.array.myfavoritelongclickfilecontext);
    							String item_ID = selectedRes.get("Id").toString();
    							String fileLocalPath = selectedRes.get("ItemLocalPath").toString();
    													
    							final String favoriteItemId = selectedRes.get("Id").toString();
                        	  
                  			File file = new File(fileLocalPath);
    									boolean result = file.delete();
    									DataBaseHelper.getInstance().deleteFavorite(
    											favoriteItemId);
    									ArrayList<HashMap<String, Object>> list = getMyFavorites();
    									sortByName(list);
    									favoriteItemListAdapter.reset(list);
    									favoriteItemListAdapter.notifyDataSetChanged();
    							}
        	  
                      // After the loop: plain layout, completion toast, selection mode off, and
                      // fa_Files_mdata reloaded.
                      setFavoriteListAdapter();
                      AppUtils.showToastLong(Favorites.this, R.string.delete_complete);
                     
                      Favorites.this.favorite_filesdownloadBtn.setSelected(false);
                      
                      fa_Files_mdata = getMyFavorites();
                  }
              })
              .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                      // Cancel also leaves selection mode and reloads fa_Files_mdata, so the marks
                      // are discarded.
                      setFavoriteListAdapter();
                      Favorites.this.favorite_filesdownloadBtn.setSelected(false);
                      
                      fa_Files_mdata = getMyFavorites();
                  }
              })
              .show();
      }
      
      /*
       * 執行刪除(執行取消來源檔)
       */
      
      public static void Del_SDfile(){
          
          // Removes the favorite database record for each row in DomainController's temporary
          // list. The files themselves are not touched here.
          for(int i=0;i<DomainController.getTmpListItem_fa().size();i++){
          String favoriteItemId = DomainController.getTmpListItem_fa().get(i).get("Id").toString();
          DataBaseHelper.getInstance().deleteFavorite(
                  favoriteItemId);
          }          
      }      
      
      public void refresh_share(){
          // Hides the list while its data is swapped, reloads the sorted favorites into the
          // current adapter, shows it again and counts the call in share_f.
          favoriteItemList.setVisibility(View.GONE);
    ArrayList<HashMap<String, Object>> list = getMyFavorites();
      	  
    sortByName(list);
    favoriteItemListAdapter.reset(list);
    favoriteItemListAdapter.notifyDataSetChanged();
    favoriteItemList.setVisibility(View.VISIBLE);
     share_f++;
}

	@Override
	public void onAttachedToWindow() {
		// Below API 14 the window is typed as a keyguard dialog.
		if (android.os.Build.VERSION.SDK_INT < 14) {
			this.getWindow().setType(
					WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();

	}

	/**
	 * Swaps the home icon to its white variant while focused and back when focus leaves.
	 */
	private OnFocusChangeListener homeBtnFocusListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean focused) {
			if (focused) {
				homeBtn.setImageResource(R.drawable.ic_menu_home_white);
			} else {
				homeBtn.setImageResource(R.drawable.ic_menu_home);
			}
		}
	};

	/**
	 * Same icon swap for the multi-file button.
	 */
	private OnFocusChangeListener favorite_filesdownloadBtnFocusListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean focused) {
			if (focused) {
				favorite_filesdownloadBtn.setImageResource(R.drawable.mutidata_white);
			} else {
				favorite_filesdownloadBtn.setImageResource(R.drawable.mutidata);
			}
		}
	};

	@Override
	protected void onStart() {
		// Reads the security settings on every start; a checkbox status of 0 means the lock is
		// off.
		DataBaseHelper myAppLock = new DataBaseHelper(Favorites.this);
		myAppLock.openDataBase();
		applicarionSecurity = myAppLock.selectApplicationSecurity();
		myAppLock.close();
		if (applicarionSecurity.getCheckBoxStatus() == 0) {// 未啟用
			homeKeyPressed = false;
		} else {
			// When the lock is on and HOME was pressed, the lock screen opens once. The flag is
			// cleared in both branches, so it does not open again on the next start.
			if (homeKeyPressed == true) {
				homeKeyPressed = false;
				Intent securityHomeKeyUI = new Intent(this, SecurityHomeKey.class);
				startActivity(securityHomeKeyUI);
			}
		}
		super.onStart();
		// Starts a FlurryAgent session after super.onStart; onStop ends it after super.onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}



}
