package com.cyvato.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.view.list.CustomImageStringAdapter;
import java.util.ArrayList;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity  {

	public static boolean reboot_status = true;

	// Builds the long-press dialog for a folder or file entry; the menu depends on the path and the permission.
	private void showContextDialog(final HashMap<String, Object> selectedRes, String permission) {
		
		// Cleared every time a long-press dialog opens, before anything else runs.
		reboot_status = false;
		closeKeyboard();
		
		// String concatenation turns a missing "itemAbsPath" into the text "null" instead of
		// throwing, so the path checks below still run.
		final String probe=selectedRes.get("itemAbsPath")+"";
		final AlertDialog.Builder b2 = new AlertDialog.Builder(ResourceList.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View popview = inflater.inflate(R.layout.pop_msg, null);
		final ArrayList<HashMap<String, Object>> icon_string = new ArrayList<HashMap<String, Object>>();

		// Android colour ints are ARGB, so 0xFFFFFF has a zero alpha byte and makes the background
		// fully transparent, not white.
		popview.setBackgroundColor(0xFFFFFF);

		final ListView lv = (ListView) popview.findViewById(R.id.poplist);
		String title = selectedRes.get("itemText").toString();
		// With permission "8" a trailing " - [owner..." suffix is cut from the title, e.g. "Docs -
		// [owner x]" becomes "Docs"; titles without it pass through unchanged.
		if("8".equals(permission)){
			if(title.lastIndexOf(" - [owner")!=-1){
				title = title.substring(0, title.lastIndexOf(" - [owner"));
			}
			b2.setTitle(title);
		}else{
			b2.setTitle(title);
		}
		String[] ss = null;
		int[] icons = null;
		Log.v("debug_tag", "probe= "+probe);
		// "itemType" must be a non-null Boolean (true for a folder); a null value throws on
		// unboxing.
		if ((Boolean) selectedRes.get("itemType")) { // folder
			// A path containing "/GroupShared/" lies inside a group share. A path with
			// "/GroupShared" but no slash after it is the group share root list, handled by the
			// else branch below.
			if (probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1) {
				if (probe.lastIndexOf("/dav/webdav.php/GroupShared")==-1) {
					ss = getResources().getStringArray(R.array.longclickfoldercontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);					
						// Icons are picked by position in the string array, so reordering the
						// array resource means reordering these cases. Entries past the last case
						// get icon 0 in the icons array.
						switch (s) {
						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_group_share);
							icons[s]=R.drawable.p_group_share;
							break;
						case 2:
							item.put("icon", R.drawable.p_link_share);
							icons[s]=R.drawable.p_link_share;
							break;

						case 3:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
						case 4:
							item.put("icon", R.drawable.p_renamed);
							icons[s]=R.drawable.p_renamed;
							break;
						case 5:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
						case 6:
							item.put("icon", R.drawable.p_move);
							icons[s]=R.drawable.p_move;
							break;
						case 7:
							item.put("icon", R.drawable.p_delete);
							icons[s]=R.drawable.p_delete;
							break;

						}
						icon_string.add(item);
					}
				}else{//root groupshare list 
					ss = getResources().getStringArray(R.array.groupshare_self_longclickfoldercontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						switch (s) {
						case 0:
							item.put("icon", R.drawable.p_delete);
							icons[s]=R.drawable.p_delete;
							break;
						case 1:
							item.put("icon", R.drawable.p_renamed);
							icons[s]=R.drawable.p_renamed;
							break;
						}
						icon_string.add(item);
					}
				}

			} else if (!"9".equals(permission)) { // groupshared
				//check the permission
				if("8".equals(permission)){
					ss = getResources().getStringArray(R.array.groupshare_read_outside_longclickfoldercontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						switch (s) {
						
						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
						case 2:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
						case 3:
							item.put("icon", R.drawable.p_cancel_share);
							icons[s]=R.drawable.p_cancel_share;
							break;

						}
						icon_string.add(item);
					}
				}else if("1".equals(permission)||"3".equals(permission)){	
					ss = getResources().getStringArray(R.array.groupshare_read_longclickfoldercontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						switch (s) {
						
						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
						case 2:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
						
						}
						icon_string.add(item);
					}
				}
				
				

			}
			// The adapter shows ss and icons. Both stay null when no branch above chose a menu.
			final ListAdapter adapter = new CustomImageStringAdapter(ResourceList.this, ss, icons);
			lv.setAdapter(adapter);
			b2.setView(popview);

			final AlertDialog m= b2.create();;

			// The handler works out the same string array again from probe and permission, then
			// matches the clicked label text. These rules must match the ones that built the menu,
			// or position points at a different entry or past the end.
			AdapterView.OnItemClickListener lvclick = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					String[] items; 
					// While the network check reports failure, clicks do nothing and the dialog
					// stays open.
					if(!detectNetworkFailed()){
					if(probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1){
						if(probe.lastIndexOf("/dav/webdav.php/GroupShared")==-1){
							items = getResources().getStringArray(R.array.longclickfoldercontext);
						}else{
							items = getResources().getStringArray(R.array.groupshare_self_longclickfoldercontext);
						}
					}else{
						// Permissions other than "9" and "8" (including "1" and "3") fall through
						// to the read-only group share menu here.
						if("9".equals(permission)){
							items = getResources().getStringArray(R.array.groupshare_longclickfoldercontext);
						}else if("8".equals(permission)){
							items = getResources().getStringArray(R.array.groupshare_read_outside_longclickfoldercontext);
						}else{
							items = getResources().getStringArray(R.array.groupshare_read_longclickfoldercontext);
						}
					}
					// Actions are chosen by comparing label text, so each label in an array must
					// equal one of these string resources. With duplicate labels the first
					// matching branch wins.
					if (items[position].equals(getResources().getString(R.string.context_menu_rename))) {
						handleRename(selectedRes,0);
						m.cancel();
					} else if (items[position].equals(getResources().getString(R.string.context_menu_open))) {
						// Opening a folder leaves the dialog open; most other actions cancel it.
						String aUri = selectedRes.get("itemPath").toString();
						openFolder(aUri);
					} else if (items[position].equals(getResources().getString(R.string.context_menu_delete))) {
						
						openDeleteDialog(selectedRes, false);
				
						m.cancel();
					} 
					else if (items[position].equals(getResources().getString(R.string.context_menu_stop_share))) {
						m.cancel();
						stopsharing(selectedRes, false);
					} else if (items[position].equals(getResources().getString(R.string.context_menu_share_link))) {									
						final String fileName = selectedRes.get("itemText").toString();
						// The link payload is the parent folder with CYVATO_URL stripped, plus the
						// entry name. For example, CYVATO_URL + "/a/b" becomes "/a/" + "b",
						// assuming dirname drops the last segment.
						String folder = PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/";
						
						String payload =  folder.replace(CyvaToEnv.CYVATO_URL, "") + fileName;
						m.cancel();
						
						share_link(payload, fileName);

					}  else if (items[position].equals(getResources().getString(R.string.context_menu_groupshare))) {
						Intent it = new Intent();
						it.putExtra("list", selectedRes);
						it.putExtra("from", "ResourceList");
						it.setClass(ResourceList.this, GroupShareSelect.class);
						m.cancel();
						startActivity(it);
					} else if (items[position].equals(getResources().getString(R.string.context_menu_copy))) {
						// The source is recorded before the dialog closes and the target picker
						// opens.
						handleCopy(selectedRes);
						m.cancel();
						pick_target();


					}
					else if (items[position].equals(getResources().getString(R.string.context_menu_move))) {
						handleMove(selectedRes);
						m.cancel();
						pick_target();
					}
					else if (items[position].equals(getResources().getString(R.string.context_menu_myfavorite))) {
						ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();		
						temp_list.add(selectedRes);
						m.cancel();
						ProcessFavoriteFiles task = new ProcessFavoriteFiles();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);

					}
					else if (items[position].equals(getResources().getString(R.string.context_menu_download_folder))) {
						m.cancel();
						ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();									
						temp_list.add(selectedRes);
						// This decides using the current browsing URI, not probe, to send group
						// share folders to CheckAndMultiDownload.
						if(DomainController.getCurrentURI().contains("/GroupShared")){
							
							CheckAndMultiDownload task = new CheckAndMultiDownload();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
							
						}else{	
							ProcessDownloadFiles task = new ProcessDownloadFiles();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
							
						}
						
					} 
										
					}
				}
				
			};
			lv.setOnItemClickListener(lvclick);

			m.show();
		} else { // file
			// The extension is lower-cased so the icon lookup ignores case, e.g. "MP4" and "mp4"
			// match alike.
			String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();					
			Boolean isVideo = false;
			// A file counts as video only when its extension maps to the video icon. The video
			// menus have the extra wizard entry.
			if (IconParser.file_Icon(filetype)==R.drawable.video)
				isVideo = true;
			
			if (probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1) {
				if(isVideo){
					ss = getResources().getStringArray(R.array.longclickvideofilecontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						
						// Same index-to-icon rule as the folder menus: cases follow the order of
						// the string array.
						switch (s) {

						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_other_use);
							icons[s]=R.drawable.p_other_use;
							break;
						case 2:
							item.put("icon", R.drawable.p_link_share);
							icons[s]=R.drawable.p_link_share;
							break;
						case 3:
							item.put("icon", R.drawable.p_file_wizard);
							icons[s]=R.drawable.p_file_wizard;
							break;
						case 4:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
						case 5:
							item.put("icon", R.drawable.p_renamed);
							icons[s]=R.drawable.p_renamed;
							break;
						case 6:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
						case 7:
							item.put("icon", R.drawable.p_move);
							icons[s]=R.drawable.p_move;
							break;
						case 8:
							item.put("icon", R.drawable.p_delete);
							icons[s]=R.drawable.p_delete;
							break;

						}
						icon_string.add(item);
					}
				}else{
					ss = getResources().getStringArray(R.array.longclickfilecontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						

						switch (s) {

						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_other_use);
							icons[s]=R.drawable.p_other_use;
							break;
						case 2:
							item.put("icon", R.drawable.p_link_share);
							icons[s]=R.drawable.p_link_share;
							break;
						case 3:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
						case 4:
							item.put("icon", R.drawable.p_renamed);
							icons[s]=R.drawable.p_renamed;
							break;
						case 5:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
						case 6:
							item.put("icon", R.drawable.p_move);
							icons[s]=R.drawable.p_move;
							break;
						case 7:
							item.put("icon", R.drawable.p_delete);
							icons[s]=R.drawable.p_delete;
							break;

						}
						icon_string.add(item);
					}
				}
			} else {					
				if(isVideo){
					ss = getResources().getStringArray(R.array.groupshare_longclickvideofilecontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						

						switch (s) {

						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_other_use);
							icons[s]=R.drawable.p_other_use;
							break;
						
						case 2:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
					
						case 3:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
				
						}
						icon_string.add(item);
					}
				}else{
					ss = getResources().getStringArray(R.array.groupshare_longclickfilecontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						
						switch (s) {

						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_other_use);
							icons[s]=R.drawable.p_other_use;
							break;
						
						case 2:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
					
						case 3:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
				
						}
						icon_string.add(item);
					}
				}
			}		
			
			final ListAdapter adapter = new CustomImageStringAdapter(ResourceList.this, ss, icons);

			lv.setAdapter(adapter);
			b2.setView(popview);

			final AlertDialog m= b2.create();;

			AdapterView.OnItemClickListener lvclick = new AdapterView.OnItemClickListener() {				
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					String[] items; 
					if(!detectNetworkFailed()){
						// isVideo is worked out again with the same rule as when the menu was
						// built, so the array chosen here lines up with the shown rows.
						String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();					
						Boolean isVideo = false;
						if (IconParser.file_Icon(filetype)==R.drawable.video)
							isVideo = true;
						if (probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1){				
							if(isVideo){
								items = getResources().getStringArray(R.array.longclickvideofilecontext);
							}else{
								items = getResources().getStringArray(R.array.longclickfilecontext);
							}
						}else{
							if(isVideo){
								items = getResources().getStringArray(R.array.groupshare_longclickvideofilecontext);
							}else{
								items = getResources().getStringArray(R.array.groupshare_longclickfilecontext);
							}
						}
						if (items[position].equals(getResources().getString(R.string.context_menu_download))) {
							m.cancel();
							ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();									
							temp_list.add(selectedRes);
							ProcessDownloadFiles task = new ProcessDownloadFiles();
	
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);

						} else if (items[position].equals(getResources().getString(R.string.context_menu_open))) {
							openFile(selectedRes);

						} 
						else if (items[position].equals(getResources().getString(R.string.context_menu_share))) {										
							m.cancel();
							// The local path is the local root plus "itemFilePath". The cache path
							// replaces every CYVATO_LOCAL_DIR occurrence in it with
							// CYVATO_LOCAL_CACHE.
							final String localFolder = DomainController.getLocalRootPath() + selectedRes.get("itemFilePath").toString();
							final String cacheFolder = localFolder.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
							
							String fn = "" + selectedRes.get("itemText");
							String ext = "";
				            // If reading the extension throws, ext stays "" and sharing still goes
				            // ahead.
				            try {
								ext = FileUtils.getExtension(fn).toLowerCase();
				            }
				            catch(Exception e) {
				                Log.w("debug_tag", "get ext failed, "+e.getMessage());
				            }
				            
				            boolean isApk  = "apk".equals(ext);
				            
				            share_file(selectedRes, localFolder, cacheFolder);
							
						} else if (items[position].equals(getResources().getString(R.string.context_menu_share_link))) {									
							final String fileName = selectedRes.get("itemText").toString();
							final String folder = PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/";
							
							String payload =  folder.replace(CyvaToEnv.CYVATO_URL, "") + fileName;
							m.cancel();
							
							share_link(payload, fileName);
	
						} else if (items[position].equals(getResources().getString(R.string.context_menu_myfavorite))) {
							ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();		
							temp_list.add(selectedRes);
							m.cancel();
							ProcessFavoriteFiles task = new ProcessFavoriteFiles();
	
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
						} else if (items[position].equals(getResources().getString(R.string.context_menu_rename))) {
							handleRename(selectedRes, 1);
							m.cancel();
						} else if (items[position].equals(getResources().getString(R.string.files_copy))) {
							handleCopy(selectedRes);
							m.cancel();
							pick_target();
						}
						else if (items[position].equals(getResources().getString(R.string.files_move))) {
							handleMove(selectedRes);
							m.cancel();
							pick_target();
						}
						else if (items[position].equals(getResources().getString(R.string.files_delete))) {													
							
							m.cancel();
							openDeleteDialog(selectedRes, true);
						}								
						else if (items[position].equals(getResources().getString(R.string.context_menu_video_wizard))) {													
							// The format picker opens before the dialog closes, and the list
							// adapter is rebuilt afterwards.
							pick_format(selectedRes);
							m.cancel();	
							
							setResourceListAdapter();
						}
					}
				}							
			};
			lv.setOnItemClickListener(lvclick);
			m.show();
		}// end of else file


	}

}
