package com.cyvato.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvato.android.api.DeleteAPI;
import com.cyvato.android.command.transfer.TransferController;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.MyFavoriteList;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.view.list.CustomListAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * 列出伺服器資料夾內容
 * 
 * @see AbstractListActivity
 */
public class ResourceList extends AbstractListActivity {

	private static TransferController transfer = null;

	private DomainController domain;

	private LayoutInflater inflater = null;
	private ListView resourceListView = null;
	private CustomListAdapter listAdapter = null;
	private ImageButton homeBtn = null;

	private TextView emptyText = null;
	private Dialog loadingProgressDialog = null;
	private AlertDialog newFolderDialog = null;

	private HashMap<String, Object> tempSelectedResForAddToMyFavorite;

	private CyvaToHandler h = null;

	public static ResourceList ma = null;

	private String selectedFileName = "";

	public JSONArray gsPermissionArray;
	public boolean homeKeyPressed = false;

	public ImageButton filesdownloadBtn = null;
	public int share_a = 0;

	// select file
	private ArrayList<String> path_record = new ArrayList<String>();
	private static String currentPath = "";
	private static String debug_tag = "debug_tag";

	private Boolean gs_mode = false;

	public static boolean reboot_status = true;

	private ImageButton backBtn = null;
	private ImageButton refreshBtn = null;
	private ImageButton sortBtn = null;

	// Mode
	public static int IN_NORMAL = -1;
	public static int IN_MOVE_PASTE = 2;
	public static int IN_SELECTALL = 3;
	public static int IN_PICKFILE = 4;

	public int currentMode = IN_NORMAL;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Left/right on a list item opens its context menu, unless a toolbar button has focus
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
			|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (currentMode == IN_NORMAL && filesdownloadBtn.isSelected() == false) {
				if (currentMode != IN_PICKFILE
					&& (!homeBtn.isFocused())
					&& (!backBtn.isFocused())
					&& (!refreshBtn.isFocused())
					&& (!filesdownloadBtn.isFocused())
					&& (!sortBtn.isFocused())) {
					// With no list item selected, getSelectedItem yields null and the map lookups
					// throw. That is caught and logged, so the key is otherwise ignored.
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> selectedRes = (HashMap<String, Object>) resourceListView

							.getSelectedItem();
						// Concatenating with "" turns a missing key into the text "null" rather
						// than throwing.
						String name = selectedRes.get("itemText") + "";
						String path = selectedRes.get("itemAbsPath") + "";
						// 如果是在GS的資料夾 或是特殊狀況的資料夾
						String d = path.replace(name, "");
						if (d.contains("/dav/webdav.php/GroupShared/")) {
							Log.v(debug_tag, "gs 長按選單");

							CheckReadPermission task = new CheckReadPermission();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedRes);

						} else {
							showContextDialog(selectedRes, "-2");
						}
					} catch (Exception e) {
						Log.w(debug_tag, "detection failed, " + e.getMessage());
					}

				}
			}

		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Cleared and flagged before the home screen is launched. Returning true keeps the key
			// from reaching the default handler.
			reboot_status = false;
			homeKeyPressed = true;
			Log.v("the homeKeyPressed ", "homeKeyPressed....................");
			Intent itt = new Intent();
			itt.setAction(Intent.ACTION_MAIN);
			itt.addCategory(Intent.CATEGORY_HOME);
			startActivity(itt);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			reboot_status = false;
			// 多選模式下按下back應關閉多選
			if (currentMode == IN_NORMAL || currentMode == IN_SELECTALL) {
				resetMultiMode();
			}

			Boolean special = false;

			// The URI has "/dav/webdav.php" removed first, so "/dav/webdav.php/GroupShared"
			// compares as "/GroupShared". In gs mode, Back at these three top folders leaves the
			// screen instead of going up a level.
			if (gs_mode
				&& "/GroupShared".equals(DomainController.getCurrentURI().replace(
					"/dav/webdav.php", ""))) {
				special = true;
			} else if (gs_mode
				&& "/MediaWizard".equals(DomainController.getCurrentURI().replace(
					"/dav/webdav.php", ""))) {
				special = true;
			} else if (gs_mode
				&& "/U-Drive".equals(DomainController.getCurrentURI().replace("/dav/webdav.php", ""))) {
				special = true;
			}

			Log.v(debug_tag, "current = " + DomainController.getCurrentURI() + " special = "
				+ special);

			// Go up only when not at the local root, a title exists and the folder is not one of
			// the special tops. Otherwise the activity closes.
			if ((!domain.isLocatRoot()) && (domain.getTitle().length() != 0) && !special) {
				domain.doUpperDir();
				clearCurrentListItem();

				// The blocking progress dialog is shown only when the history is empty.
				if (domain.isHistoryEmpty()) {
					showLoadingBackDialog();
				}

				refreshListTitle();
				createLoadingListForBackThread();
				return true;
			} else {
				if (currentMode != IN_PICKFILE) {
					ViewManager.unRegister(this);
					dismissAllDialog();
					reboot_status = false;
					// CyvaTo is started again only if it is not already registered, so leaving
					// never ends with no screen.
					if (!ViewManager.contains("CyvaTo")) {
						Intent intent = new Intent(ResourceList.this, CyvaTo.class);
						startActivity(intent);
					}
					finish();
					return super.onKeyDown(keyCode, event);
				} else {
					Log.d(debug_tag, "按下返回鍵");
					// path_record的最後一個值是目前已經在使用的資料夾，再前一個才是上一層資料夾
					int index = path_record.size();

					// The last entry of path_record is the folder on screen and the one before it
					// is its parent. At a single entry the root is reloaded in place. This needs
					// at least one entry, because an empty list makes index - 1 equal -1.
					if (index > 1) {
						String temp = path_record.get(index - 2);
						path_record.remove(index - 1);

						Log.d(debug_tag, "temp= " + temp);
						currentPath = temp;
						LoadFile task = new LoadFile();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp);
					} else {
						Log.d(debug_tag, "根目錄");
						String temp = path_record.get(index - 1);
						currentPath = temp;
						LoadFile task = new LoadFile();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp);
					}
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 單選模式的開啟資料夾
	 * 
	 * @param folderURI
	 */
	private void openFolder(String folderURI) {
		if (!detectNetworkFailed()) {
			Log.v(debug_tag, "打開目錄");
			Log.v(debug_tag, "folderURI= " + folderURI);
			// The dav prefix is added only when it appears nowhere in the URI. For example,
			// "/Photos" becomes "/dav/webdav.php/Photos".
			if(folderURI.lastIndexOf("/dav/webdav.php") == -1){
				folderURI = "/dav/webdav.php" + folderURI;
			}
			Log.v(debug_tag, "after patch= " + folderURI);

			// reset 多選模式
			if (currentMode == IN_NORMAL || currentMode == IN_SELECTALL) {
				resetMultiMode();
			}

			setResourceListAdapter();
			// In move/paste mode the list item is reset to the folder instead of entering it
			// through doEnterDir.
			if (currentMode != ResourceList.IN_MOVE_PASTE)
				domain.doEnterDir(folderURI);
			else
				domain.resetListItem(folderURI);

			// The old items are cleared and the dialog shown before the worker thread starts. The
			// thread's handler message comes after these.
			clearCurrentListItem();
			showLoadingDialog();
			refreshListTitle();
			createLoadingListThread();

		}

	}

	public enum TYPEINTRANSMISSION {
		MONOPOLIZEDOWNLOAD, ASYNCDOWNLOADFILE, ASYNCDOWNLOADFILE_MULTI, ASYNCUPLOADFILE, ASYNCUPLOADFILE_MULTI, ASYNCDOWNLOADFILE_MULTI_FAVORITE;
	}

	public static enum OPERATIONAFTERDOWNLOADFILE {
		OPEN, SHARE, MYFAVORITE;
	}

	public enum RefreshState {
		Next, Back;
	}

	private void monopolizeDownload(HashMap<String, Object> selectedRes, OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile) {

		// With the transmission alert on, the alert is skipped only when the file already exists
		// locally.
		if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) {
			String serverFileFolder = selectedRes.get("itemFilePath").toString();
			String davFilePath = selectedRes.get("itemPath").toString();

			String localFolder = DomainController.getLocalRootPath() + PathUtils.dirname(serverFileFolder);

			if (domain.checkLocalExist(localFolder, davFilePath)) {
				monopolizeDownload1(selectedRes, operationAfterDownloadFile);
			} else {
				transmissionAlertCheck(selectedRes, operationAfterDownloadFile, TYPEINTRANSMISSION.MONOPOLIZEDOWNLOAD);
			}
		} else {
			monopolizeDownload1(selectedRes, operationAfterDownloadFile);
		}
	}

	public void monopolizeDownload1(HashMap<String, Object> selectedRes, OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile) {

		String fileName = selectedRes.get("itemText").toString();
		selectedFileName = fileName;

		// Nothing happens unless storage for the file exists.
		if (transfer.isStorageExist(this, fileName)) {
			// Entering the item's path, clearing, then going up leaves the list positioned on the
			// parent again.
			domain.doEnterDir(selectedRes.get("itemPath").toString());
			clearCurrentListItem();
			domain.doUpperDir();

			String serverFileFolder = selectedRes.get("itemFilePath").toString();
			String davFilePath = selectedRes.get("itemPath").toString();
			String localFolder = DomainController.getLocalRootPath() + PathUtils.dirname(serverFileFolder);
			// itemPreciseTime and itemPreciseSize must be present Long values. A null unboxes to a
			// NullPointerException.
			long serverFileModificationDate = (Long) selectedRes.get("itemPreciseTime");
			long serverFileTotalSize = (Long) selectedRes.get("itemPreciseSize");
			if (operationAfterDownloadFile == OPERATIONAFTERDOWNLOADFILE.OPEN) {
				openDownloadFile(fileName, serverFileFolder, davFilePath, serverFileModificationDate, serverFileTotalSize);
			} else if (operationAfterDownloadFile == OPERATIONAFTERDOWNLOADFILE.SHARE) {
				transfer.monopolizeShareFile(this, fileName, serverFileFolder, davFilePath, serverFileModificationDate, serverFileTotalSize);
			} else if (operationAfterDownloadFile == OPERATIONAFTERDOWNLOADFILE.MYFAVORITE) {
				tempSelectedResForAddToMyFavorite = selectedRes;

				Log.w(debug_tag, "fileName= " + fileName);
				Log.w(debug_tag, "serverFileFolder= " + serverFileFolder);
				Log.w(debug_tag, "davFilePath= " + davFilePath);

				if (domain.checkLocalExist(localFolder, davFilePath)) {
					addToMyFavorite();
					refreshDataSetChanged();
				} else {
					// addToMyFavorite below runs in both branches, whether the download started or
					// only the alert was shown.
					if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
						transmissionAlertCheck(selectedRes, null, TYPEINTRANSMISSION.ASYNCDOWNLOADFILE);
					} else {
						String absFilePath = selectedRes.get("itemFilePath").toString();
						long serverFileModificationSize = (Long) selectedRes.get("itemPreciseSize");
						asyncDownloadFile(absFilePath, davFilePath, serverFileModificationDate, serverFileModificationSize);
					}

					addToMyFavorite();
					refreshDataSetChanged();
				}
			}
		}
	}

	/**
	 * Show a alert dialog to confirm delete such files or folders
	 * 
	 * 
	 * @param selectedRes
	 * @param isFile
	 */
	private void openDeleteDialog(final HashMap<String, Object> selectedRes, final boolean isFile) {
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(
				isFile == true ? R.string.alert_dialog_file
					: R.string.alert_dialog_folder)
				+ selectedRes.get("itemText"))
			.setMessage(R.string.alert_dialog_delete_msg)
			.setIcon(android.R.drawable.ic_menu_help)
			.setPositiveButton(
				R.string.alert_item_delete,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(
						final DialogInterface dialog,
						final int which) {
						// Deletion is addressed by the parent path plus the item name, not by
						// itemAbsPath.
						boolean isDelete = new DeleteAPI()
							.deleteItems(
								selectedRes
									.get("itemParentPath")
									.toString(), selectedRes
									.get("itemText")
									.toString());

						if (isDelete) {
							String absPath = selectedRes
								.get("itemAbsPath")
								.toString();
							String localFileLocation = DomainController
								.getLocalDirFullPath() + "/" + PathUtils.filename(absPath);
							// The matching favorite id is only looked up and logged here.
							String id = MyFavoriteList
								.getMatchFavoriteId(localFileLocation);

							Log.d("CyvaTo", "id is : " + id);
							refreshDataSetChanged();

							AppUtils.showToastLong(
								ResourceList.this,
								isFile == true ? R.string.toast_file_delete_1
									: R.string.toast_folder_delete_1,
								(String) selectedRes
									.get("itemText"),
								isFile == true ? R.string.toast_file_delete_2
									: R.string.toast_folder_delete_2);
						}
					}

					private void cleanMyFavoriteRecord(
						final String id) {
						MyFavoriteList.deleteFavorite(id);
						DataBaseHelper.getInstance()
							.deleteFavorite(id);
						refreshDataSetChanged();
					}
				}
			).setNegativeButton(
				R.string.alert_dialog_cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(
						final DialogInterface dialog,
						final int whichButton) {
					}
				}).show();
	}

	private void stopsharing(HashMap<String, Object> selectedRes, boolean isFile) {
		// Unlike openDeleteDialog, this removes by itemPath through DomainController.
		boolean isDelete = DomainController.delete(selectedRes
			.get("itemPath")
			.toString());

		if (isDelete) {
			refreshDataSetChanged();

			AppUtils.showToastLong(
				ResourceList.this,
				isFile == true ? R.string.toast_file_delete_1
					: R.string.toast_unshare_folder_1,
				(String) selectedRes
					.get("itemText"),
				isFile == true ? R.string.toast_file_delete_2
					: R.string.toast_unshare_folder_2);
		}
	}

	private void stopsharing_multi(ArrayList<HashMap<String, Object>> multiResArrayList, boolean isFile) {

		Iterator<HashMap<String, Object>> iter = multiResArrayList.iterator();

		// Each removed item triggers its own refresh and toast. Items that fail are skipped
		// silently.
		while (iter.hasNext()) {
			HashMap<String, Object> selectedRes = iter.next();
			boolean isDelete = DomainController.delete(selectedRes
				.get("itemPath")
				.toString());

			if (isDelete) {
				refreshDataSetChanged();
				AppUtils.showToastLong(
					ResourceList.this,
					isFile == true ? R.string.toast_file_delete_1
						: R.string.toast_unshare_folder_1,
					(String) selectedRes
						.get("itemText"),
					isFile == true ? R.string.toast_file_delete_2
						: R.string.toast_unshare_folder_2);
			}

		}
	}

	private void openCreateFolderDialog() {
		View newFolderDialogView = inflater.inflate(R.layout.new_folder, null);
		final EditText fdText = (EditText) newFolderDialogView.findViewById(R.id.new_folder_name);
		newFolderDialog = new AlertDialog.Builder(this).create();
		newFolderDialog
			.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.alert_dialog_create),
				new DialogInterface.OnClickListener() {
					public void onClick(
						final DialogInterface dialog,
						final int which) {
						closeKeyboard(newFolderDialog,
							which);
						// The text is read before the thread starts, so the worker never touches
						// the view.
						final String folderName = fdText
							.getText()
							.toString();

						// mkDir runs off the UI thread. Its result reaches new_dir_handler as a
						// Bundle with "folderName" and "mkdirResult".
						new Thread(new Runnable() {
							@Override
							public void run() {
								int mkdirResult = domain.mkDir(folderName);
								Message m = new Message();
								Bundle data = new Bundle();
								data.putString("folderName",
									folderName);
								data.putInt("mkdirResult",
									mkdirResult);
								m.setData(data);
								ResourceList.this.new_dir_handler
									.sendMessage(m);
							}
						}).start();
					}
				});
		newFolderDialog.setButton(
			DialogInterface.BUTTON_NEGATIVE,
			getResources().getString(
				R.string.alert_dialog_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					final DialogInterface dialog,
					final int whichButton) {
					closeKeyboard(newFolderDialog,
						whichButton);
				}
			});
		newFolderDialog.setView(newFolderDialogView);
		newFolderDialog.show();
	}

	/**
	 * @see RefreshState
	 */
	@Override
	public void refreshDataSetChanged() {
		// Multi-select is cleared before the list is reloaded. refreshListView then resets the
		// adapter again from getCurrentListItem.
		resetMultiMode();
		closeKeyboard();
		setResourceListAdapter();
		listAdapter.reset(domain.loadFileList());
		refreshListView(RefreshState.Next);
	}

	/**
	 * @see RefreshState
	 */
	public void refreshDataSetChanged_share() {
		resourceListView.setVisibility(View.GONE);

		// The step up happens only on the first call, while the title equals the resource list
		// label. share_a grows on every call, so later calls only notify the adapter.
		if (domain.getTitle().equals(
			getResources().getString(R.string.cyvato_resourcelist_btn_label))
			&& share_a == 0) {

			domain.doUpperDir();
			clearCurrentListItem();

			if (domain.isHistoryEmpty()) {
				showLoadingBackDialog();
			}

			refreshListTitle();
			createLoadingListForBackThread();
			listAdapter.reset(domain.loadFileList());
			refreshListView(RefreshState.Next);
			refreshListTitle();
		} else {
			listAdapter.notifyDataSetChanged();
			refreshListTitle();

		}
		resourceListView.setVisibility(View.VISIBLE);
		share_a = share_a + 1;

	}

	/**
	 * @see RefreshState
	 */
	@Override
	public void refreshListView(RefreshState state) {
		String uri = DomainController.getCurrentURI();
		Log.d("debug_tag", "目前路徑 = " + uri);
		listAdapter.reset(DomainController.getCurrentListItem());

		// 資料夾沒有檔案時提示訊息
		if (DomainController.getCurrentListItem().size() == 0) {
			if (emptyText.getVisibility() != View.VISIBLE) {
				emptyText.setVisibility(View.VISIBLE);
			}

			String text = "";

			// 是共享檔案夾
			if (uri.contains("/GroupShared")) {
				text = getString(R.string.empty_folder_groupshare);
			}
			// 是Wizard區檔案夾
			else if (uri.contains("/MediaWizard")) {
				text = getString(R.string.empty_folder_media_wizard);
			} else if (uri.equalsIgnoreCase("/U-Drive/")) {
				text = getString(R.string.udrive_unused_hint);
			} else if (uri.equals("/dav/webdav.php")) {
				text = getString(R.string.empty_folder_resource_list);
			} else {
				text = getString(R.string.empty_folder);
			}

			emptyText.setText(text);
		} else {
			// The empty-hint view keeps its visibility and only loses its text.
			emptyText.setText("");
		}

		// 重新設定adapter並切換顯示, 讓列表重新繪製
		setResourceListAdapter();
		resourceListView.setVisibility(View.GONE);
		listAdapter.notifyDataSetChanged();
		resourceListView.setVisibility(View.VISIBLE);

		setLayoutAnimation(state);
	}

	/**
	 * @see RefreshState
	 */
	@Override
	public void refreshListTitle() {
		TextView resourcelisttitleview = (TextView) this.findViewById(R.id.TitleLabel);

		if (domain.getTitle().length() != 0) {
			String title = domain.getTitle();

			if ("GroupShared".equals(title)) {
				resourcelisttitleview.setText(getResources().getString(R.string.groupshare_label));
			} else if ("MediaWizard".equals(title)) {
				resourcelisttitleview.setText(getResources().getString(R.string.media_wizard_label));
			} else if ("U-Drive".equals(title)) {
				resourcelisttitleview.setText(getResources().getString(R.string.udrive_label));
			}

			else {
				if (domain.isLocatRoot()) {
					resourcelisttitleview.setText(getString(R.string.app_name));
				} else {
					// Everything from the last " - [owner" onward is dropped. For example, "Docs -
					// [owner: x]" shows as "Docs".
					if (title.contains(" - [owner")) {
						title = title.substring(0, title.lastIndexOf(" - [owner"));
					}
					resourcelisttitleview.setText(title);
				}
			}
		} else {
			// 沒有標題時,標題欄改用app名稱
			resourcelisttitleview.setText(ma.getString(R.string.app_name));
		}

	}

	/**
	 * 顯示Loading時的轉圈
	 */
	@Override
	public void showLoadingDialog() {
		// The dialog is shown only while this screen is registered with ViewManager. It cannot be
		// cancelled by the user.
		if (ViewManager.contains("ResourceList")) {
			loadingProgressDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.msg_progress_loading), true, false,
				cancelLoadingDialogListener);
		}
	}

	/**
	 * 上一層使用
	 */
	public void showLoadingBackDialog() {
		// Unlike showLoadingDialog, this shows without the ViewManager check and with no cancel
		// listener.
		loadingProgressDialog = ProgressDialog.show(this, "",
			getResources().getString(R.string.msg_progress_loading), true, false);
	}

	/**
	 * 產生首次的執行緒
	 */
	@Override
	public void createFirstLoadingListThread() {
		reboot_status = false;
		DownloadThumbs task = new DownloadThumbs();
		final String path = DomainController.getCurrentURI();

		Log.v("debug_tag", "current uri = " + path);

		// The dav root is passed to the thumbnail task as "/".
		if ("/dav/webdav.php".equals(path)) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/");
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 特殊處理 因為gs需要permission
				if (path.endsWith("/GroupShared") || path.endsWith("/GroupShared/")) {
					gsPermissionArray = CM4allAPI.getInstance()
						.getSharedFolderPermissions();
				}
				domain.loadFileList();
				h.firstLoadingHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * 產生Loading時的執行緒
	 */
	public void createLoadingListThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// When loadFileList returns null, no message is sent, so loadingHandler does not
				// run for this load.
				if (domain.loadFileList() != null) {
					// 特殊處理 因為gs需要permission
					if (DomainController.getCurrentURI().endsWith("/GroupShared")
						|| DomainController.getCurrentURI().endsWith("/GroupShared/")) {
						gsPermissionArray = CM4allAPI.getInstance()
							.getSharedFolderPermissions();
					}
					h.loadingHandler.sendEmptyMessage(0);
				}

			}
		}).start();
	}

	/**
	 * 產生返回上一層時Loading的執行緒
	 */
	private void createLoadingListForBackThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (domain.loadFileList() != null) {
					// 特殊處理 因為gs需要permission
					if (DomainController.getCurrentURI()
						.endsWith("/GroupShared")
						|| DomainController
							.getCurrentURI().endsWith("/GroupShared/")) {
						gsPermissionArray = CM4allAPI
							.getInstance()
							.getSharedFolderPermissions();
					}

					// Sent only after a non-null list, and after the GroupShared permissions when
					// they apply.
					h.loadingBackHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

}
