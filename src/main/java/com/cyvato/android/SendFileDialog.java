/*
 * Android share target that takes one or several shared files, opens the first WebDAV site stored
 * in the local database, lets the user browse its folders and uploads the files into the folder
 * being shown. onCreate runs checkInitialState, which reads the shared URIs and copies the site's
 * data into the intent extras; initialize then reads those extras back to build the
 * DomainController, settings, handler and transfer controller before login starts. Folder lists
 * load on background threads and report to the CyvaToHandler, and the rows come from
 * DomainController's static current list. Leaving or finishing refreshes ResourceList.ma and
 * Favorites.fa when they exist.
 */
package com.cyvato.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvato.android.command.transfer.TransferController;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.event.DomainErrorEventListener;
import com.cyvato.android.service.SettingsInfo;
import com.cyvato.android.service.WebDAVSite;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.view.dialog.AlertDialogFactory;
import com.cyvato.android.view.dialog.DomainControllerLoginProgressDialog;
import com.cyvato.android.view.list.CustomListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SendFileDialog extends AbstractListActivity implements DomainErrorEventListener {

	private SettingsInfo settings;
	private CustomListAdapter listAdapter = null;
	private CyvaToHandler h = null;
	private DataBaseHelper myDBHelper = null;
	private DomainController domain = null;
	private TransferController transfer = null;
	private ListView resourceListView = null;
	private TextView emptyText = null;
	private Button cancelBtn = null;
	private Button sendFileBtn = null;
	private Dialog loadingProgressDialog = null;

	/**
	 * Set by checkInitialState for ACTION_SEND. The send button treats a null value here as
	 * multiple-file mode, so after a successful check exactly one of fileURI and imageUris is
	 * non-null.
	 */
	private Uri fileURI = null;
	private ArrayList<Uri> imageUris = null;

	/**
	 * Only rows whose itemType is true are entered, and only while connected; other rows do
	 * nothing.
	 */
	private AdapterView.OnItemClickListener resourcelistItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			if ((Boolean) selectedRes.get("itemType") == true) {
				if (!detectNetworkFailed()) {
					String aUri = selectedRes.get("itemPath").toString();
					openFolder(aUri);
				}
			}
		}
	};

	/**
	 * Logout also releases the shared TransferController. onPause is called directly before the
	 * other screens are refreshed and the activity finishes.
	 */
	private View.OnClickListener cancelBtnClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			setResult(RESULT_CANCELED);
			logout();
			onPause();
			if (ResourceList.ma != null)
				ResourceList.ma.refreshDataSetChanged_share();
			if (Favorites.fa != null)
				Favorites.fa.refresh_share();
			finish();
		}
	};

	private View.OnClickListener sendFileBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (fileURI == null) {
				sendMultipleFiles(0);
			}

			else {

				// The shared URI is decoded and turned into a file path. Its file name is checked
				// against the listing of the current folder to decide whether to ask before
				// overwriting.
				String uristr = PathUtils.decoderUrl(fileURI.toString());
				String handledfp = PathUtils.paserPathFromFileManager(SendFileDialog.this, uristr);

				if (!detectNetworkFailed()) {
					if (DomainController.isExistInCurrentList(PathUtils.filename(handledfp))) {
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								uploadFileAndFinish(handledfp);
							}
						};

						// The negative listener is null, so declining only closes the dialog and
						// the activity stays open on the same folder.
						AlertDialogFactory.createDialog(SendFileDialog.this,
								AlertDialogFactory.DialogType.OVERWRITE_ALERT, listener, null).show();
					} else
						uploadFileAndFinish(handledfp);
				}
			}
		}
	};

	/**
	 * Uploads imageUris from index start onward, and only the last one finishes the activity. On a
	 * name collision the loop shows a dialog and returns, and the dialog's callbacks resume it
	 * from next. With three files where the second exists: file 0 is uploaded, the loop stops at
	 * 1, Overwrite uploads 1 and calls sendMultipleFiles(2), and Skip calls it directly; either
	 * way file 2 uploads and finishes. Skipping the last file calls the method with size, which
	 * loops zero times and leaves the activity open.
	 */
	private void sendMultipleFiles(int start) {
		for (int i = start; i < imageUris.size(); i++) {

			String uristr = PathUtils.decoderUrl(imageUris.get(i).toString());
			String handledfp = PathUtils.paserPathFromFileManager(SendFileDialog.this, uristr);
			// last and next are copied into locals so the anonymous dialog listeners can capture
			// them.
			boolean last = (i == imageUris.size() - 1);
			int next = i + 1;

			// A lost connection stops the loop, but uploads already started for earlier indexes
			// are not undone.
			if (detectNetworkFailed())
				return;
			if (DomainController.isExistInCurrentList(PathUtils.filename(handledfp))) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (last)
							uploadFileAndFinish(handledfp);
						else {
							asyncUploadFile(handledfp);
							sendMultipleFiles(next);
						}
					}
				};
				DialogInterface.OnClickListener skip = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendMultipleFiles(next);
					}
				};

				AlertDialogFactory.createDialog(SendFileDialog.this,
						AlertDialogFactory.DialogType.OVERWRITE_ALERT, listener, skip).show();
				return;
			} else if (last)
				uploadFileAndFinish(handledfp);
			else
				asyncUploadFile(handledfp);
		}
	}

	/**
	 * Cancelling the loading dialog acts like the back key. At the top folder it logs out and
	 * closes; otherwise it moves up one level and reloads in the background.
	 */
	private DialogInterface.OnCancelListener cancelLoadingDialogListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			if (domain.isLocatTop()) {
				logout();
				finish();
				if (ResourceList.ma != null)
					ResourceList.ma.refreshDataSetChanged_share();
				if (Favorites.fa != null)
					Favorites.fa.refresh_share();
			} else {
				domain.doUpperDir();
				refreshListTitle();
				createLoadingListForBackThread();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the check fails, finish has already been called and no controller or view is
		// created.
		if (checkInitialState()) {
			initialize();
			initializeUI();
			DomainControllerLoginProgressDialog login = new DomainControllerLoginProgressDialog(this, domain);
			login.setAfterLoginHandler(h.afterLoginHandler);
			login.login();
		}
	}

	/**
	 * Accepts only ACTION_SEND and ACTION_SEND_MULTIPLE. For a single send it looks for
	 * EXTRA_STREAM, then EXTRA_TEXT, then a "channel" string.
	 */
	private boolean checkInitialState() {
		if (!getIntent().getAction().equals(Intent.ACTION_SEND)
				&& !getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
			finish();
			return false;
		}
		if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
			Bundle b = getIntent().getExtras();

			if (b.containsKey(Intent.EXTRA_STREAM)) {
				fileURI = (Uri) b.getParcelable(Intent.EXTRA_STREAM);
			} else if (b.containsKey(Intent.EXTRA_TEXT)) {
				fileURI = (Uri) b.getParcelable(Intent.EXTRA_TEXT);
			} else if (b.containsKey("channel")) {
				String temp = "" + b.getString("channel");
				String tag = "ChannelSelector";
				// A literal plus in the channel string is percent-encoded before Uri.parse, so it
				// stays a plus in the stored Uri text.
				temp = temp.replace("+", "%2B");
				Log.v(tag, "temp = " + temp);
				fileURI = Uri.parse(temp);

				Log.v(tag, "fileURI = " + fileURI.toString());
			}
		} else if (getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
			Bundle b = getIntent().getExtras();
			if (b.containsKey(Intent.EXTRA_STREAM)) {
				imageUris = b.getParcelableArrayList(Intent.EXTRA_STREAM);
			}

		}

		if (fileURI == null && imageUris == null) {
			AppUtils.showToastLong(SendFileDialog.this, R.string.no_resource);
			finish();
			return false;
		}

		// No stored site means there is nothing to log in to, so the screen closes with a toast.
		WebDAVSite siteInfo = loadSiteData();
		if (siteInfo == null) {
			AppUtils.showToastLong(SendFileDialog.this, R.string.no_login);
			finish();
			return false;
		}
		// This must run before initialize, which reads Url, Username, Password, Id, Animation and
		// Sort from the extras written here.
		putSiteData(siteInfo);

		return true;
	}

	private void initialize() {
		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("Url");
		String userID = bundle.getString("Username");
		String password = bundle.getString("Password");
		String siteId = bundle.getString("Id");
		boolean animationState = bundle.getBoolean("Animation");
		int selectedSort = bundle.getInt("Sort");
		// Optional intent data selects the DomainController constructor that starts in that path
		// instead of the default one.
		Uri defaultPath = getIntent().getData();
		domain = (defaultPath == null) ? new DomainController(url, userID, password) : new DomainController(url, userID,
				password, defaultPath.toString());
		settings = new SettingsInfo(siteId);
		settings.setSortType(selectedSort);
		settings.setAnimationState(animationState);
		// Registers this activity for the domain's error events. The handler is created here
		// because onCreate passes h.afterLoginHandler to the login dialog right after.
		domain.addEventListener(this);
		h = new CyvaToHandler(this);
		transfer = TransferController.newInstance();
	}

	private void initializeUI() {
		setContentView(R.layout.resourcelist_sendfile);
		resourceListView = (ListView) findViewById(R.id.ResourceListView);
		emptyText = (TextView) findViewById(R.id.SendFile_EmptyTextView);
		cancelBtn = (Button) findViewById(R.id.SendFile_Cancel_Button);
		sendFileBtn = (Button) findViewById(R.id.Send_This_Folder_Button);
	}

	/**
	 * Creates the database if needed and opens it. An IOException is turned into an Error and
	 * SQLException is rethrown, so either one ends onCreate. Returns the first site, or null when
	 * the list is empty.
	 */
	private WebDAVSite loadSiteData() {
		myDBHelper = DataBaseHelper.newInstance(SendFileDialog.this);
		try {
			myDBHelper.createDataBase();
			myDBHelper.openDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		} catch (SQLException sqle) {
			throw sqle;
		}

		List<WebDAVSite> sites = myDBHelper.getSites();
		return (sites.size() > 0) ? sites.get(0) : null;
	}

	private void putSiteData(WebDAVSite aSiteInfo) {
		Bundle bundle = new Bundle();
		String siteId = aSiteInfo.getId();

		if (fileURI != null)
			bundle.putString(CyvaToEnv.URI, fileURI.toString());
		else
			bundle.putString(CyvaToEnv.URI, imageUris.toString());

		bundle.putString("PhoneNum", aSiteInfo.getDisplayName());
		bundle.putString("Id", siteId);
		bundle.putString("Url", aSiteInfo.getUrl());
		bundle.putString("Username", aSiteInfo.getUsername());
		bundle.putString("Password", aSiteInfo.getPassword());
		bundle.putString("SiteType", aSiteInfo.getType().toString());
		bundle.putBoolean("Animation", aSiteInfo.getAnimationState());
		bundle.putInt("Sort", aSiteInfo.getListSortType().toInt());
		getIntent().putExtras(bundle);
	}

	/**
	 * Listeners are attached here rather than in initializeUI, so buttons and rows do nothing
	 * until this is called.
	 */
	public void setResourceListClickListener() {
		resourceListView.setOnItemClickListener(resourcelistItemClickListener);
		cancelBtn.setOnClickListener(cancelBtnClickListener);
		sendFileBtn.setOnClickListener(sendFileBtnClickListener);
	}

	public void setResourceListAdapter() {
		// The keys in ITEMS_FOR_SEND_FILE map in order onto the seven view ids, and the adapter
		// reads the shared static current list.
		listAdapter = new CustomListAdapter(this, DomainController.getCurrentListItem(),
				R.layout.send_file_listitem, Item.FileList.ITEMS_FOR_SEND_FILE, new int[] { R.id.DirTextView,
						R.id.FileTextView, R.id.FileSizeTextView, R.id.LastModifiedTimeTextView, R.id.Dir_ResImageView,
						R.id.File_ResImageView, R.id.SyncStateImageView });
		resourceListView.setAdapter(listAdapter);
	}

	/**
	 * Empties the shared list before a folder is entered, so old rows are not shown while the new
	 * listing loads.
	 */
	private void clearCurrentListItem() {
		DomainController.getCurrentListItem().clear();
		listAdapter.reset(DomainController.getCurrentListItem());
		resourceListView.setVisibility(ListView.GONE);
		listAdapter.notifyDataSetChanged();
		resourceListView.setVisibility(ListView.VISIBLE);
	}

	private void uploadFileAndFinish(String handledfp) {
		asyncUploadFile(handledfp);
		setResult(RESULT_OK);
		onPause();
		if (ResourceList.ma != null)
			ResourceList.ma.refreshDataSetChanged_share();
		if (Favorites.fa != null)
			Favorites.fa.refresh_share();

		finish();
	}

	/**
	 * The intent's component is pointed at ResourceList and stored with setIntent before the
	 * transfer controller starts the upload with this activity.
	 */
	private void asyncUploadFile(String filePath) {
		Intent intent = getIntent();
		intent.setComponent(new ComponentName("com.cyvato.android",
				"com.cyvato.android.ResourceList"));
		setIntent(intent);

		transfer.upload(this, filePath, "");
	}

	/**
	 * Shows the network-failure toast and returns true when disconnected; every caller aborts on
	 * true.
	 */
	private boolean detectNetworkFailed() {
		if (!DomainController.isConnect()) {
			AppUtils.showToastLong(this, R.string.msg_network_failed);
			return true;
		} else
			return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean result;
			// At the top folder, back logs out and closes. Deeper down, it moves up one level,
			// reloads and consumes the key.
			if (domain.isLocatTop()) {
				logout();
				finish();
				if (ResourceList.ma != null)
					ResourceList.ma.refreshDataSetChanged_share();
				if (Favorites.fa != null)
					Favorites.fa.refresh_share();
				result = super.onKeyDown(keyCode, event);
			} else {
				domain.doUpperDir();
				refreshListTitle();
				createLoadingListForBackThread();
				result = true;
			}
			return result;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void openFolder(String folderURI) {
		// Order matters here: the domain enters the folder, the stale list is cleared and the
		// loading dialog and title are shown before the background load starts.
		domain.doEnterDir(folderURI);
		clearCurrentListItem();
		showLoadingDialog();
		refreshListTitle();
		createLoadingListThread();
	}

	public void refreshDataSetChanged() {
		// Loads the file list on the calling thread, unlike the thread helpers below.
		listAdapter.reset(domain.loadFileList());
		refreshListView(ResourceList.RefreshState.Next);
	}

	public void refreshListView(ResourceList.RefreshState state) {
		if (DomainController.getCurrentListItem() != null) {
			listAdapter.reset(DomainController.getCurrentListItem());

			// An empty folder shows the empty_folder text above the list; a non-empty one clears
			// it.
			if (DomainController.getCurrentListItem().size() == 0) {
				emptyText.setText(R.string.empty_folder);
			} else {
				emptyText.setText("");
			}
			resourceListView.setVisibility(ListView.GONE);
			listAdapter.notifyDataSetChanged();
			resourceListView.setVisibility(ListView.VISIBLE);
		}
	}

	public void refreshListTitle() {
		setTitle(domain.getTitle());
	}

	public void showLoadingDialog() {
		// Cancelable progress dialog. Cancelling it runs cancelLoadingDialogListener, and the
		// reference is kept for dismissLoadingProgressDialog and getLoadingProgressDialog.
		loadingProgressDialog = ProgressDialog.show(this, "", getResources().getString(
				R.string.msg_progress_loading), true, true, cancelLoadingDialogListener);
	}

	public void dismissLoadingProgressDialog() {
		// Needs showLoadingDialog to have run first, or the field is still null.
		loadingProgressDialog.dismiss();
	}

	/**
	 * The first load always messages firstLoadingHandler, whatever loadFileList returns.
	 */
	public void createFirstLoadingListThread() {
		Thread loadingThread = new Thread(new Runnable() {
			public void run() {
				domain.loadFileList();
				h.firstLoadingHandler.sendEmptyMessage(0);
			}
		});
		loadingThread.start();
	}

	private void createLoadingListThread() {
		Thread loadingThread = new Thread(new Runnable() {
			public void run() {
				// The handler is only messaged when loadFileList returns a non-null list.
				if (domain.loadFileList() != null)
					h.loadingHandler.sendEmptyMessage(0);
			}
		});
		loadingThread.start();
	}

	private void createLoadingListForBackThread() {
		Thread loadingThread = new Thread(new Runnable() {
			public void run() {
				domain.loadFileList();
				// After moving up a level the back handler is always messaged, even if loading
				// returned nothing.
				h.loadingBackHandler.sendEmptyMessage(0);
			}
		});
		loadingThread.start();
	}

	public Dialog getLoadingProgressDialog() {
		return loadingProgressDialog;
	}

	private boolean logout() {
		// The shared transfer controller is released before the domain logout, whose result is
		// returned.
		TransferController.release();
		return domain.logout();
	}

	/**
	 * Empty: this screen does nothing when an upload or download finishes.
	 */
	public void afterAsyncUploadDone(String fileURI, String fileName, int size, long modifyTime) {
		return;
	}

	public void afterAsyncDownloadDone(String fileURI, String fileName) {
		return;
	}

	@Override
	public CyvaToHandler getHandler() {
		return h;
	}

	@Override
	public DomainController getDomain() {
		return domain;
	}

	/**
	 * Empty: favorites are not offered from this screen.
	 */
	public void addToMyFavorite() {
		return;
	}
}
