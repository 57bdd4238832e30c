package com.cyvato.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.Toast;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.MyFavoriteList;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.PathUtils;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceList extends AbstractListActivity {

	// 定義進入何種狀態
	public static int IN_NORMAL = -1;
	public static int IN_MOVE_PASTE = 2;
	public static int IN_SELECTALL = 3;
	public static int IN_PICKFILE = 4;

	private static String debug_tag = "debug_tag";

	public static boolean reboot_status = true;

	public ImageButton filesdownloadBtn = null; // 下載多個檔案
	private ArrayList<HashMap<String, Object>> file_list = null; // 下載 or 上傳的檔案清單

	private DomainController domain = null;

	// setup group shared permission info
	public JSONArray gsPermissionArray;

	private HashMap<String, Object> tempSelectedResForAddToMyFavorite = null;
	// 加入我的最愛使用

	private Boolean gs_mode = false;
	/**
	 * Holds one of the IN_* constants. IN_PICKFILE stops onOptionsItemSelected from resetting the
	 * adapter.
	 */
	public int currentMode = ResourceList.IN_NORMAL;

	/**
	 * Static reference used as the context for toasts in the multi-select cases.
	 */
	public static ResourceList ma;

	public enum TYPEINTRANSMISSION {
		MONOPOLIZEDOWNLOAD, ASYNCDOWNLOADFILE, ASYNCDOWNLOADFILE_MULTI, ASYNCUPLOADFILE, ASYNCUPLOADFILE_MULTI, ASYNCDOWNLOADFILE_MULTI_FAVORITE;
	}

	@Override
	public void addToMyFavorite() {
		Log.i(debug_tag, "已經在清單內? " + tempSelectedResForAddToMyFavorite.get("itemFavorite"));
		// tempSelectedResForAddToMyFavorite must be set before this is called, and its
		// "itemFavorite" entry must be a non-null Boolean, or the unboxing throws.
		if ((Boolean) tempSelectedResForAddToMyFavorite.get("itemFavorite")) {
			Log.i(debug_tag, "已經在我的最愛清單內");
			AppUtils.showToastLong(this, R.string.toast_favorite_exist);

		} else {

			String absPath = tempSelectedResForAddToMyFavorite
					.get("itemAbsPath").toString();
			Log.i(debug_tag, "absPath= " + absPath);

			String temp = DomainController.getLocalDirFullPath();
			Log.i(debug_tag, "domain_dir= "
					+ temp);

			// If the local directory path ends with "/", this suffix is just "/" and no separator
			// is added below. Example: "/sdcard/cyvato/" + "a.txt" gives "/sdcard/cyvato/a.txt", and
			// "/sdcard/cyvato" + "/" + "a.txt" gives the same. The path must contain a "/", since
			// lastIndexOf returns -1 and substring(-1) throws.
			int last_index = temp.lastIndexOf("/");
			temp = temp
					.substring(last_index);

			String localFileLocation = DomainController
					.getLocalDirFullPath();

			if ("/".equals(temp)) {
				localFileLocation += PathUtils.filename(absPath);
			} else {
				localFileLocation += "/" + PathUtils.filename(absPath);
			}

			
			String itemName = tempSelectedResForAddToMyFavorite.get("itemFileText").toString();
			String displayTime = tempSelectedResForAddToMyFavorite.get("itemTime").toString();
			// "itemPreciseTime" must hold a Long and "itemImage" an Integer, or these casts throw.
			long preciseTime = (Long) tempSelectedResForAddToMyFavorite.get("itemPreciseTime");
			String displaySize = tempSelectedResForAddToMyFavorite.get("itemSize").toString();
			int imageFlag = (Integer) tempSelectedResForAddToMyFavorite.get("itemImage");
			
			String favoriteId = DataBaseHelper.getInstance().newFavorite(localFileLocation,
					itemName, displayTime, preciseTime, displaySize, imageFlag);

			Log.d(debug_tag, "itemName= " + itemName);
			Log.d(debug_tag, "absPath= " + absPath);
			Log.d(debug_tag, "localFileLocation= " + localFileLocation);
			Log.d(debug_tag, "imageFlag= " + imageFlag);
			Log.d(debug_tag, "size= " + displaySize);
			Log.d(debug_tag, "favoriteId= " + favoriteId);

			// The favorite is read back by the id the database returned, so the in-memory list
			// holds the stored row, not the map it was built from.
			MyFavoriteList.addTempFavorite(DataBaseHelper.getInstance()
					.getFavorite(favoriteId));
			refreshDataSetChanged();

			AppUtils.showToastLong(this, R.string.toast_favorite_add_success);

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Keeps only entries whose absolute path contains a shared-folder target with permission "1"
	 * or "3". The match is a substring test, not a prefix test. With no permission array the
	 * result is empty. On a JSON error, the entries kept so far are returned.
	 */
	private ArrayList<HashMap<String, Object>> GetReadableList(
			ArrayList<HashMap<String, Object>> payload) {
		String dir_path;
		boolean status = false;
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		gsPermissionArray = CM4allAPI.getInstance()
				.getSharedFolderPermissions();
		try {
			for (HashMap<String, Object> res : payload) {
				dir_path = "" + res.get("itemAbsPath");
				status = false;
				for (int i = 0; gsPermissionArray != null
						&& i < gsPermissionArray.length(); i++) {
					JSONObject object = gsPermissionArray.getJSONObject(i);
					String path = "" + object.getString("target");
					String permission = "" + object.getString("permission");
					if (dir_path.contains(path)
							&& ("1".equals(permission) || "3"
									.equals(permission)))
						status = true;
				}
				if (status) {
					result.add(res);
				}
			}
		} catch (Exception e) {
			Log.w("debug_tag", "取得 JSON Object 失敗, " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the permission of the first target contained in dir_path. It returns "-1" when
	 * nothing matches or the JSON cannot be read.
	 */
	private String GetCurrentPermission(String dir_path) {
		String permission = "-1";
		gsPermissionArray = CM4allAPI.getInstance()
				.getSharedFolderPermissions();
		try {
			for (int i = 0; gsPermissionArray != null
					&& i < gsPermissionArray.length(); i++) {
				JSONObject object = gsPermissionArray.getJSONObject(i);
				String path = "" + object.getString("target");
				if (dir_path.contains(path)) {
					permission = "" + object.getString("permission");
					return permission;
				}
			}
		} catch (Exception e) {
			Log.w("debug_tag", "取得 JSON Object 物件失敗, " + e.getMessage());
		}
		return permission;
	}

	private void NoPermissionAlert() {
		Log.v("debug_tag", "沒有操作權限");
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.access_denied_title));
		b.setMessage(getResources().getString(R.string.access_denied_msg));
		b.setPositiveButton(
				getResources().getString(R.string.alert_dialog_ok), null);
		b.setCancelable(true);
		b.show();

	}

  // AppMenu function
  ///////////////////////////////
  @Override
  public boolean onOptionsItemSelected( MenuItem item ){
    reboot_status = false;
    String dir_path = DomainController.getCurrentURI();
    // In pick-file mode the adapter is left as it is, so the picker's list is not replaced.
    if ( currentMode != IN_PICKFILE ) setResourceListAdapter();
    switch(item.getItemId()){
    // 新增資料夾
      case 1:
        if ( detectNetworkFailed() ) break;

        // Under GroupShared the permission is checked asynchronously before acting. The second
        // argument ("2" here, "3" for upload) tells CheckAndUpload which action follows. Example:
        // "/dav/webdav.php/GroupShared/team" becomes "/GroupShared/team".
        if (dir_path.contains("/dav/webdav.php/GroupShared")) {
          // 在群組分享下
          dir_path = dir_path.replace("/dav/webdav.php", "");
          Log.v("debug_tag", "dir_path = " + dir_path);
          CheckAndUpload task = new CheckAndUpload();
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
              dir_path, "2" });

        } else {
          showDialog(2);
        }
        break;

      // 上傳檔案
      case 2:
      {
        if ( detectNetworkFailed() ) break;

        if (dir_path.contains("/dav/webdav.php/GroupShared")) {
          dir_path = dir_path.replace("/dav/webdav.php", "");
          Log.v("debug_tag", "dir_path = " + dir_path);

          CheckAndUpload task = new CheckAndUpload();
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
              dir_path, "3" }); // 檢查資料夾 PERMISSION
        } else {
          showDialog(3);
        }
        break;
      }
      // refresh
      case 3:
      {
        if ( detectNetworkFailed() ) break;

        DownloadThumbs dwT = new DownloadThumbs();
        Log.w( "debug_tag" , "重新整理 "+ DomainController.getCurrentURI() );
        // At the WebDAV root, stripping the prefix leaves "", which is mapped to "/". Example:
        // "/dav/webdav.php" gives "" and then "/".
        String test = DomainController.getCurrentURI().replace("/dav/webdav.php", "");
        if("".equals(test))
        	test = "/";
        openFolder(test);
        dwT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {test});

        break;
      }
      // help
      case 4:
      {
        Intent helpActivityIntent = new Intent(this, Help.class);
        startActivity(helpActivityIntent);
        break;
      }

      // settings
      case 5:
      {
        showSettingsActivity();
        break;
      }
      // multi-select: download
      case 6:
      {
        ArrayList<HashMap<String , Object>> list =
              domain.getSelectedList( DomainController.getCurrentListItem() );
            if ( list.size() == 0 ){
              AppUtils.showToastLong(ma, R.string.no_files_process);
              filesdownloadBtn.setSelected( false );
            } else if ( CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G() )
              transmissionAlertCheck(list,TYPEINTRANSMISSION.ASYNCDOWNLOADFILE_MULTI);
            else
              multiFileProcessDownload(list);
          setResourceListAdapter();
          break;
      }
      // multi-select: copy
      case 7:
      {
        ArrayList<HashMap<String, Object>> list = domain.getSelectedList( DomainController.getCurrentListItem() );
        if( list.size()==0 )
        {
          AppUtils.showToastLong(ma, R.string.no_files_process);
          filesdownloadBtn.setSelected(false);
        }
        else
        {
          // This break skips the adapter reset and the jump to the root picker below. Only the
          // CheckAndCopy task handles group-shared copies.
          if ( DomainController.getCurrentURI().contains("/GroupShared") )
          {
            CheckAndCopy task = new CheckAndCopy();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);
            break;
          }
          else
          {
            Log.v("debug_tag", "not in gs");
            multiFileProcessCopy(list);
          }
        }
        setResourceListAdapter();
        pick_target();
        break;
      }

      // multi-select: paste
      case 8:
      {
        // In move mode, only the first held item is compared. If its path equals the current
        // folder plus its name, the target is its own parent and nothing is pasted. The held list
        // must not be empty here.
        if(currentMode == IN_MOVE_PASTE)
       {
         if(domain.getTmpListItem().get(0).get("itemPath").toString().equals(DomainController.getCurrentURI() + "/" + domain.getTmpListItem().get(0).get("itemText").toString()))
        {
          resetMultiMode();
          AppUtils.showToastLong(ma, R.string.dont_move);
         }
        else
          pasteFiles();
       }
       else
        pasteFiles();
        
        setResourceListAdapter();
        break;
      }

      // multi-select: move
      case 9:
      {
        ArrayList<HashMap<String, Object>> list = domain.getSelectedList( DomainController.getCurrentListItem() );
        if( list.size()==0 )
        {
          AppUtils.showToastLong(ma, R.string.no_files_process);
          filesdownloadBtn.setSelected(false);
        }
        else
        {
          if ( DomainController.getCurrentURI().contains("/GroupShared") )
          {
            Toast.makeText(this, "無法使用此功能", Toast.LENGTH_SHORT).show();
            filesdownloadBtn.setSelected(false);
            setResourceListAdapter();
            break;
          }
          else{
            multiFileProcessMove(list);
          }
        }
        setResourceListAdapter();
        pick_target();
        break;
      }

      // multi-select: delete
      case 10:
      {
        ArrayList<HashMap<String, Object>> list = domain.getSelectedList( DomainController.getCurrentListItem() );
        if( list.size()==0 )
        {
          AppUtils.showToastLong(ma, R.string.no_files_process);
          filesdownloadBtn.setSelected(false);
        }
        else
        {
          // Unlike the other checks, this one needs the trailing slash. Folders below GroupShared
          // are blocked, but a path ending exactly in "/GroupShared" is not.
          if ( DomainController.getCurrentURI().contains("/GroupShared/") )
          {
            Toast.makeText(this, "無法使用此功能", Toast.LENGTH_SHORT).show();
            filesdownloadBtn.setSelected(false);
            setResourceListAdapter();
            break;
          }
          else
          {
            multiFileProcessDelete(list);
          }
        }
        setResourceListAdapter();
        break;
      }

      // multi-select: add to favorites
      case 11:
      {
        ArrayList<HashMap<String, Object>> target = domain.getSelectedList( DomainController.getCurrentListItem() );
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for( HashMap<String, Object> res:target )
        {
          // Indicate if it is directory
    			if (!(Boolean)res.get("itemType"))
            list.add(res);
    			else
            list.add(res);
        }
        if( list.size()==0)
        {
          AppUtils.showToastLong(ma, R.string.no_files_process);
          filesdownloadBtn.setSelected(false);
        }
        else
        {
          // Group-shared favorites go through a permission check first. The break skips the
          // adapter reset that follows.
          if ( DomainController.getCurrentURI().contains( "/GroupShared" ) )
          {
            CheckAndAddFavorite task = new CheckAndAddFavorite();
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, list);
            break;
          }
          else
          {
            ProcessFavoriteFiles task = new ProcessFavoriteFiles();
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, list);
          }
        }
        setResourceListAdapter();
        break;
      }

      // multi-select: select all
      case 12:
      {
        // The mode is set before selecting, so the selection code sees IN_SELECTALL.
        currentMode = IN_SELECTALL;
        selectAllItems();
        break;
      }
      // multi-select: cancel
      case 13:
      {
        currentMode = IN_NORMAL;
        resetMultiMode();
        setResourceListAdapter();
        break;
      }

      // favorite mode: add new folder
      case 16:
      {
        add_to_playlist();
        back_to_playnow( 2 );
        break;
      }
      // favorite mode: copy
      case 17:
      {
        back_to_playnow( 1 );
        break;
      }
      // favorite mode: move
      case 18:
      {
        back_to_playnow( 2 );
        break;
      }
    }
    return true;
  }

	/**
	 * Recursively flattens a folder into its files only. Each subfolder is entered through a new
	 * call, which logs in again. A failed login yields an empty list. A listing error yields the
	 * files gathered up to that point.
	 */
	private ArrayList<HashMap<String, Object>> scanFolder(
			HashMap<String, Object> selectedRes) {
		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();

		WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
				CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

		Boolean login_status = mani.login();
		if (login_status) { // 登入成功才繼續

			ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
			String folderPath = "" + selectedRes.get("itemAbsPath");
			// The host part is removed so list() gets a server-relative path.
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");// 強制清除主機資訊
			Log.d("debug_tag", "folderPath = " + folderPath);
			try {
				result = mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_DIR)
						.getFileInfoListByMap();
				for (HashMap<String, Object> res : result) {
					// Indicate if it is directory
					if (!(Boolean) res.get("itemType"))
						file_list.add(res);
					else
					{
						file_list.addAll(scanFolder(res));
					}
				}
			} catch (Exception e) {
				Log.w("debug_tag", "無法取得資料夾檔案清單, " + e.getMessage());
			}

		}
		return file_list;
	}

	private void wifiOnlyDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.app_name));
		alert.setMessage(R.string.favorite_add_wifi_warning);
		alert.setCancelable(true);
		alert.setPositiveButton(
				getResources().getString(R.string.alert_dialog_ok), null);
		alert.show();
	}

	/**
	 * Returns to the WebDAV root and leaves group-shared mode, so a copy or move target can be
	 * picked from the top.
	 */
	private void pick_target() {
		domain.setDefaultPath("/dav/webdav.php");
		gs_mode = false;
		openFolder("/dav/webdav.php");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item ids 1 to 5 must match the case labels in onOptionsItemSelected.
		menu.add(0, 1, 0, R.string.menu_new)
				.setIcon(R.drawable.ic_menu_add_big);

		menu.add(0, 2, 1, R.string.menu_upload).setIcon(
				R.drawable.ic_menu_upload);
		menu.add(0, 3, 2, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh_72_white);

		menu.add(0, 4, 3, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(0, 5, 4, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}

}
