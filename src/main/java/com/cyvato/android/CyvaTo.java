/*
 * Runs the app's home screen: a grid of entry tiles in portrait or a cover flow in landscape, a
 * quota panel, music mini-controls, a photo-upload status strip and a message badge. Remote
 * entries go through AccountCheck, which tries a WebDAV login at most twice on a worker thread
 * and, on failure, hands off to SiteCheck to choose between a restart prompt and a network toast.
 * Quota and counter figures come from InfoUpdate, which queries the server, caches a JSON summary
 * at CyvaTo_SYSINFO_PATH and redraws; readInfo and InfoRead replay that cache so the panel is
 * filled before the network answers. Two broadcast receivers keep the player and upload widgets
 * current, and the static cyvato field lets FlowAdapter reach the live activity.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.zxing.BarcodeFormat;
import com.readystatesoftware.viewbadger.BadgeView;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.command.transfer.TransferController;
import com.cyvato.android.contact.ContactManagerRoot;
import com.cyvato.android.contact.ShareManager;
import com.cyvato.android.ebook.eBookActivity;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.message.MessageCenter;
import com.cyvato.android.message.MessageDialogActivity;
import com.cyvato.android.qr.encoding.QREncoder;
import com.cyvato.android.qr.scan.QRScanActivity;
import com.cyvato.android.recycle.RecycleManagerEX;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.FolderPlayerService;
import com.cyvato.android.service.LocalManipulate;
import com.cyvato.android.service.MyFavoriteList;
import com.cyvato.android.service.PhotoUploader;
import com.cyvato.android.service.PlayerService;
import com.cyvato.android.service.SettingsInfo;
import com.cyvato.android.service.CyvaToService;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.DeviceUtils;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.UnitUtils;
import com.cyvato.android.view.list.CustomCoverFlowAdapter;
import com.cyvato.android.view.list.CustomListAdapter;
import com.cyvato.android.view.list.MenuIconAdapter;
import com.cyvato.android.view.list.SingleChoiceAdapter;
import com.cyvato.android.widget.CircleImageView;
import com.cyvato.android.widget.CustomCoverFlow;
import com.cyvato.android.widget.ProgressCircle;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class CyvaTo extends Activity {
	/**
	 * Assigned in onCreate before anything else. FlowAdapter reads screen_width and screen_height
	 * through it when its fields are initialised and calls getMainAction through it, so an adapter
	 * must only be built after onCreate has run and getScreenSize has filled the dimensions.
	 */
	public static CyvaTo cyvato;

	/**
	 * Request code for showSettingsActivity; onActivityResult only applies returned settings when
	 * it sees this code together with non-null data.
	 */
	private final static int SETTINGS_MANAGER = 0;
	private final static int MENU_FINISH = Menu.FIRST;

	/**
	 * Ids for the managed exit dialogs. showExitDialog picks EXIT_TRANS_APP while
	 * TransferController reports an active transfer, and onCreateDialog maps each id to a
	 * different message.
	 */
	private final static int EXIT_APP = 2;
	private final static int EXIT_TRANS_APP = 3;
	private final static int QR_SCAN = 79979;

	public final int createCount = 1;
	public int HomeKeyCount = 0;

	private ImageButton myFavoriteBtn, resourceListBtn, playlistBtn;
	private CircleImageView settingBtn2;
	private ImageButton groupshareBtn, mediawizardBtn, UDriveBtn;
	private ImageButton settingBtn, historyBtn;

	private TextView myFavoriteTxt, resourceListTxt, playlistTxt;
	private TextView groupshareTxt, mediawizardTxt, UDriveTxt;
	private TextView contactTxt;
	private TextView settingTxt, historyTxt;

	private ImageButton MessageCenterBtn;
	private ImageButton contactBtn;
	private ImageButton shareManagerBtn;
	private TextView shareManagerTxt;

	private LinearLayout uDriveLayout;
	private LinearLayout myFavoriteLayout;
	private LinearLayout resourceListLayout;
	private LinearLayout playlistLayout;
	private LinearLayout groupshareLayout;
	private LinearLayout mediawizardLayout;

	private LinearLayout frame_file, frame_favorite, frame_playlist, frame_groupshare, frame_media_wizard, frame_udrive, frame_message_center, frame_setting;

	private ProgressBar usage_progressbar;
	private ProgressDialog progressDialog = null;
	public boolean backgroundApplication = false;
	public boolean homeKeyPressed = false;
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();

	/**
	 * These fields mirror keys in the "pref" SharedPreferences: restore_record overwrites them at
	 * startup and save_record writes every one of them back, so a new setting needs a line in both
	 * methods.
	 */
	public boolean animation = false;
	public boolean transmission = true;
	/**
	 * 15728640 bytes is 15 * 1024 * 1024, the same 15 MB default that restore_record falls back
	 * to.
	 */
	public long size_limit = 15728640;
	public boolean share_notify = true;
	public boolean file_browser = true;
	public boolean video_player = true;
	public int selectedSort = 0;
	public boolean photo_upload = false;
	public boolean wifi_upload = true;

	/**
	 * Filled by readInfo, InfoRead and InfoUpdate, then drawn by display_data or
	 * display_data_land. percent holds degrees (0 to 360) for the quota circle and percent_old
	 * holds a percentage (0 to 100) for the landscape progress bar; for example, 25 % used gives
	 * percent 90 and percent_old 25.
	 */
	public int gs_count = 0;
	public int ps_count = 0;
	public int recv_count = 0;
	public int percent = 0;
	public int percent_old = 0;
	public String usage_info_display = "0.00GB of 0.00GB";
	public long space_used = 0;
	public long space_total = 0;
	public long space_remain = 0;
	public String used_display = "";
	public String remain_display = "";
	public String total_display = "";
	public String user_info_display = "loading...";

	private final String tag = "CyvaTo";

	/**
	 * Set by getScreenSize. popup, msg_popup and GetMsg treat 0 as "not measured yet" and fall
	 * back to fixed pixel widths.
	 */
	public int screen_width = 0;
	public int screen_height = 0;
	private float screen_density = 0;

	private ProgressCircle quota_circle;
	private TextView gs_info, ps_info, recv_info, user_info;
	private TextView space_used_info, space_remain_info;
	private TextView usage_info_land;
	private LinearLayout info_layout;
	private LinearLayout loading_layout;

	/**
	 * An AsyncTask instance can be executed only once, so onResume and the message button replace
	 * these with fresh instances before running them again.
	 */
	private CheckShare CheckShareTask = new CheckShare();
	private InfoUpdate InfoUpdateTask = new InfoUpdate();
	private InfoRead InfoReadTask = new InfoRead();

	private ImageButton main_playlist, main_prev, main_play, main_next, main_playnow;
	private TextView upload_info, upload_title;
	private ImageView upload_icon;

	private HorizontalScrollView hScrollView;
	private CustomCoverFlow mainCoverFlow;

	/**
	 * Destination codes for accountCheckAndGoToSite. They travel as strings through AccountCheck
	 * and are mapped back to screens in its onPostExecute switch, so a new destination needs a
	 * constant, a case there and a caller.
	 */
	private final int RESOURCE_LIST = 0;
	private final int GROUP_SHARED = 1;
	private final int MEDIA_WIZARD = 2;
	private final int UDRIVE = 3;
	private final int CONTACT_MANAGER = 4;
	private final int MESSAGE_CENTER = 5;
	private final int SHARE_MANAGER = 6;
	private final int SHORT_LINK_MANAGER = 7;
	private final int RECYCLE_MANAGER = 8;

	/** background unbind service **/
	private CyvaToService mMyService;

	/**
	 * Used only by unlinkConfirm. Once the service is bound it clears the domain controller, opens
	 * LoginView, and unbinds at once, so the binding lasts for this single round.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("hey", "onServiceConnected");
			mMyService = ((CyvaToService.MyBinder) service).getService();
			mMyService.clearDomainController();
			Intent intent = new Intent(CyvaTo.this, LoginView.class);
			startActivity(intent);
			// The unbind goes through the application context because unlinkConfirm binds through
			// the application context; a binding must be released on the same context that made
			// it.
			getApplicationContext().unbindService(this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("hey", "onServiceDisconnected");
			mMyService = null;
		}
	};
	/** background unbind service **/

	GCMCheck gcmCheck = new GCMCheck();

	private Handler update_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			display_data();
		}
	};

	/**
	 * Loaded from "pref" in onCreate. avatar_check_date holds the millisecond time of the last
	 * server check, which setAvatar uses to allow at most one check every 30 seconds while a local
	 * file exists.
	 */
	private String avatar_path = "";
	private int avatar_version = 0;
	private long avatar_check_date = 0;

	/**
	 * Tapping the upload strip toggles the uploader: upload_status 1, which UploadStatusReceiver
	 * shows as the pause icon, sends PAUSE, and -1 sends RESUME. Any other status is only logged.
	 * When uploading is turned off, the tap offers to turn it on.
	 */
	private View.OnClickListener uploadCancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (photo_upload) {
				if (upload_status == -1) {
					photo_cmd_sender(PhotoUploader.UPLOAD_RESUME);
				} else if (upload_status == 1) {
					photo_cmd_sender(PhotoUploader.UPLOAD_PAUSE);
				} else {
					Log.i(tag, "cant define cmd type, " + upload_status);
				}
			} else {
				Log.d(tag, "upload not enabled...");
				uploadAlertDialog();
			}
		}
	};

	/**
	 * Each focus listener swaps a tile's frame between a coloured border and the plain white
	 * piece, so the tile that has keyboard or D-pad focus stays visible. The colour matches that
	 * tile's cover-flow frame in FlowAdapter.
	 */
	private View.OnFocusChangeListener resourceListBtnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true) {
				resourceListLayout.setBackgroundResource(R.drawable.main_indigo_frame);
			} else {
				// lose focus
				resourceListLayout.setBackgroundResource(R.drawable.white_piece);
			}
		}
	};

	private View.OnFocusChangeListener myFavoriteBtnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true) {
				myFavoriteLayout.setBackgroundResource(R.drawable.main_yellow_frame);
			} else {
				// lose focus
				myFavoriteLayout.setBackgroundResource(R.drawable.white_piece);
			}
		}
	};

	private View.OnFocusChangeListener playlistBtnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true) {
				playlistLayout.setBackgroundResource(R.drawable.main_red_frame);
			} else {
				// lose focus
				playlistLayout.setBackgroundResource(R.drawable.white_piece);
			}
		}
	};

	private View.OnFocusChangeListener settingBtnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true) {
				frame_setting.setBackgroundResource(R.drawable.orange_piece);
			} else {
				// lose focus
				frame_setting.setBackgroundResource(R.drawable.pop_bg);
			}
		}
	};

	private View.OnFocusChangeListener groupshareBtnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true) {
				groupshareLayout.setBackgroundResource(R.drawable.main_green_frame);
			} else {
				// lose focus
				groupshareLayout.setBackgroundResource(R.drawable.white_piece);
			}
		}
	};

	private View.OnFocusChangeListener mediawizardBtnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true) {
				mediawizardLayout.setBackgroundResource(R.drawable.main_blue_frame);
			} else {
				// lose focus
				mediawizardLayout.setBackgroundResource(R.drawable.white_piece);
			}
		}
	};

	private View.OnFocusChangeListener UdriveBtnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true) {
				uDriveLayout.setBackgroundResource(R.drawable.main_purple_frame);
			} else {
				// lose focus
				uDriveLayout.setBackgroundResource(R.drawable.white_piece);
			}
		}
	};

	/**
	 * Unlike the tile listeners, this also swaps the button's own icon to its selected variant,
	 * because the message button sits on the title bar frame rather than on a tile.
	 */
	private View.OnFocusChangeListener mcBtnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true) {
				frame_message_center.setBackgroundResource(R.drawable.orange_piece);
				MessageCenterBtn.setImageResource(R.drawable.msg_icon_btnnn_select);
			} else {
				// lose focus
				frame_message_center.setBackgroundResource(R.drawable.pop_bg);
				MessageCenterBtn.setImageResource(R.drawable.msg_icon_btnnn);
			}
		}
	};

	/**
	 * Favorites are kept on external storage, so the screen only opens when the storage is
	 * mounted; otherwise noSDDialog explains the refusal.
	 */
	private View.OnClickListener myFavoriteBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (isSDExist()) {
				Log.d(tag, "favorite sd 檢查通過");
				Intent favoritesActivityIntent = new Intent(CyvaTo.this, FavoriteActivity.class);
				CyvaTo.this.startActivity(favoritesActivityIntent);

			} else {
				noSDDialog();
			}
		}
	};

	/**
	 * Checks only that some network is connected; the login itself happens in AccountCheck, which
	 * shows its own wait dialog and decides whether ResourceList opens.
	 */
	private View.OnClickListener resourceListBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (isConnection()) {
				accountCheckAndGoToSite(RESOURCE_LIST);
			} else {
				Toast.makeText(CyvaTo.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
			}

		}
	};

	private View.OnClickListener historyBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			progressDialog = ProgressDialog.show(CyvaTo.this, getString(R.string.msg_progress_loading), getString(R.string.msg_progress_login), true, false);
			progressDialog.dismiss();

			Thread workThread = new Thread(new Runnable() {

				public void run() {

					// Set Intent
					Intent historyActivityIntent = new Intent(CyvaTo.this, Historylistfile.class);

					// Start Activity
					CyvaTo.this.startActivity(historyActivityIntent);

					try {
						Thread.sleep(5000);
					}

					catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			});
			workThread.start();
		}
	};

	private View.OnClickListener settingBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			popup();
		}
	};

	/**
	 * Built on the first tap of the avatar and kept, so later taps only show or dismiss the same
	 * window.
	 */
	private PopupWindow popup = null;
	int ID = 5566;
	/**
	 * A row is matched by its TITLE text against the same resource strings popup() used to build
	 * the list, so the action follows the label, not the row position. Remote managers check
	 * connectivity first and then go through AccountCheck; the local screens open directly. The
	 * popup is dismissed after any branch.
	 */
	private AdapterView.OnItemClickListener lvItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			// Concatenating with "" turns a missing TITLE into the text "null", which matches no
			// label, instead of throwing.
			String res = "" + item.get("TITLE");
			if (getResources().getString(R.string.history_view).equals(res)) {
				Intent historyActivityIntent = new Intent(CyvaTo.this, Historylistfile.class);
				CyvaTo.this.startActivity(historyActivityIntent);
			} else if (getResources().getString(R.string.settings_label).equals(res)) {
				showSettingsActivity();
			} else if (getResources().getString(R.string.cyvato_contact_btn_label).equals(res)) {
				if (isConnection()) {
					accountCheckAndGoToSite(CONTACT_MANAGER);
				} else {
					Toast.makeText(CyvaTo.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
				}
			} else if (getResources().getString(R.string.cyvato_sharemanager_btn_label).equals(res)) {
				if (isConnection()) {
					accountCheckAndGoToSite(SHARE_MANAGER);
				} else {
					Toast.makeText(CyvaTo.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
				}
			} else if (getResources().getString(R.string.recycle_label).equals(res)) {
				if (isConnection()) {
					accountCheckAndGoToSite(RECYCLE_MANAGER);
				} else {
					Toast.makeText(CyvaTo.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
				}
			} else if (getResources().getString(R.string.short_link_label).equals(res)) {
				if (isConnection()) {
					accountCheckAndGoToSite(SHORT_LINK_MANAGER);
				} else {
					Toast.makeText(CyvaTo.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
				}
			} else if (getResources().getString(R.string.channel_selector_label).equals(res)) {
				showChannelActivity();
			} else if (getResources().getString(R.string.message_center_label).equals(res)) {
				showMessageActivity();
			} else if ((" " + getResources().getString(R.string.eBook)).equals(res)) {
				showEBookActivty();
			}

			if (popup.isShowing()) {
				popup.dismiss();
			}
		}
	};

	private View.OnClickListener playlistBtnCLickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showPlaylistActivity();
		}
	};

	private Handler myThreadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			progressDialog.dismiss();
		}
	};

	/**
	 * Receives ShowAuthDialog's login result on the main thread. It closes the wait dialog first
	 * in both cases; on success it sends CyvaToService the "renew_pw" command so the service takes
	 * up the new password.
	 */
	private Handler auth_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			Bundle data = new Bundle();
			data = msg.getData();
			boolean login_status = data.getBoolean("login_status");
			if (!login_status) {
				Toast.makeText(CyvaTo.this, "登入失敗...", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CyvaTo.this, "登入成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("cmd", "renew_pw");
				intent.setClass(CyvaTo.this, CyvaToService.class);
				startService(intent);
			}
		}
	};

	ProgressDialog waitDialog;

	private Handler notify_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = new Bundle();
			data = msg.getData();
			int amount = data.getInt("amount");
			int count = data.getInt("count");
			notification(count, amount);
		}
	};

	private Handler myThreadHandler_prod = new Handler() {

		public void handleMessage(Message msg) {
			progressDialog.dismiss();

			if (CyvaToSiteInfo.PRODUCT_NAME != null) {
				if (CyvaToSiteInfo.PRODUCT_NAME.equals("free-6GB")) {
					CyvaToEnv.PORTAL_URI = CyvaToEnv.PORTAL_URI_6GFREE;
				}
			}
		}
	};

	/**
	 * Each return to the screen clears the cache folder, checks for shared messages, checks
	 * storage, makes sure the photo uploader matches the setting, and restarts the background
	 * tasks. InfoRead always runs from the local cache, InfoUpdate only with a connection, and
	 * GCMCheck every time.
	 */
	@Override
	protected void onResume() {
		Log.w("CyvaTo", "Cyvato onResume");
		super.onResume();

		clearCacheDir();
		checkShareMSG();
		if (!isSDExist()) {
			showSDDialog();
		} else {
			checkAvailableSpace();
		}
		check_upload_service();
		// A task that is still RUNNING is left alone, so quick repeated resumes do not stack
		// copies; a PENDING or FINISHED one is replaced and started on the thread pool so the
		// tasks run in parallel.
		if (InfoReadTask.getStatus() != AsyncTask.Status.RUNNING) {
			InfoReadTask = new InfoRead();
			InfoReadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
		if (SystemAPI.getInstance().isConnected(this)) {
			if (InfoUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
				InfoUpdateTask = new InfoUpdate();
				InfoUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
		}
		if (gcmCheck.getStatus() != AsyncTask.Status.RUNNING) {
			gcmCheck = new GCMCheck();
			gcmCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}

	/**
	 * Warns when less than 50 MB is free on external storage. Example: a block size of 4096 and
	 * 10000 available blocks give 40,960,000 bytes, and 40,960,000 / 1,048,576 is about 39.1 MB,
	 * which is below 50, so the dialog appears. The two longs are multiplied before the float
	 * division, so the byte count does not round early.
	 */
	private void checkAvailableSpace() {
		try {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				String sdcard = Environment.getExternalStorageDirectory().getPath();
				StatFs statFs = new StatFs(sdcard);

				long blockSize = statFs.getBlockSize();
				long ablocks = statFs.getAvailableBlocks();
				float current = ablocks * blockSize / (1024f * 1024f); // MB

				if (current < 50) {
					AlertDialog alert = new AlertDialog.Builder(this).create();
					alert.setTitle(R.string.space_warning_title);
					alert.setMessage(getString(R.string.space_warning_content));
					alert.show();
				}
			}
		} catch (Exception e) {
			// A failure here is only logged, so the screen still loads without the warning.
			Log.w(tag, "空間檢查失敗, " + e.getMessage());
		}
	}

	/**
	 * Three cases: service not running and uploading enabled starts it plainly; service running
	 * and uploading enabled sends OPEN_SCAN so it scans again; uploading disabled sends nothing
	 * and leaves any running service alone.
	 */
	private void check_upload_service() {
		boolean status = checkServiceStatus();
		Log.d(tag, "photo upload service: " + status);
		if (status == false && photo_upload == true) {
			Intent intent = new Intent(CyvaTo.this, PhotoUploader.class);
			startService(intent);
		} else if (status == true && photo_upload == true) { // resume scanning
			Intent intent = new Intent(CyvaTo.this, PhotoUploader.class);
			Bundle bundle = new Bundle();
			bundle.putInt("cmd", PhotoUploader.OPEN_SCAN);
			intent.putExtras(bundle);
			startService(intent);
		}
	}

	/**
	 * Detects the uploader by comparing the class name of each running service; Integer.MAX_VALUE
	 * asks for the whole list so no running service is cut off.
	 */
	private boolean checkServiceStatus() {
		boolean status = false;

		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (PhotoUploader.class.getName().equals(service.service.getClassName())) {
				status = true;
				break;
			}
		}

		return status;
	}

	/**
	 * Landscape rendering uses percent_old, the 0 to 100 value, on the progress bar, and rebuilds
	 * the "used of total" line from the display strings on every call.
	 */
	private void display_data_land() {
		Drawable draw;
		draw = getResources().getDrawable(R.drawable.custom_progressbar);
		usage_progressbar.setProgressDrawable(draw);
		usage_progressbar.setProgress(percent_old);
		user_info.setText(user_info_display);
		usage_info_display = used_display + " of " + total_display;
		usage_info_land.setText(usage_info_display);
	}

	/**
	 * The circle is reset to zero and then stepped percent times, where percent is in degrees; for
	 * example, a quota 25 % used gives percent 90, so incrementProgress runs 90 times. The user
	 * line is emptied in portrait.
	 */
	private void display_data() {
		quota_circle.setProgress(0);
		quota_circle.setText("0%");
		quota_circle.setTextColor(Color.BLACK);

		gs_info.setText("" + gs_count);
		ps_info.setText("" + ps_count);
		recv_info.setText("" + recv_count);

		space_used_info.setText(used_display);
		space_remain_info.setText(remain_display);

		user_info.setText("");

		for (int i = 0; i < percent; i++) {
			quota_circle.incrementProgress();
		}
	}

	/**
	 * Reads the cached JSON summary synchronously during onCreate so the panel shows the last
	 * known values before InfoUpdate answers. Keys are read in order into locals, so a parse error
	 * keeps the values read before it: with "pa" missing, gsc, psc and recv are set and every
	 * later value stays 0 or "". A missing file leaves all of them zero or empty.
	 */
	private void readInfo() {
		int gsc = 0, psc = 0, recv = 0, pa = 0, per = 0;
		String total_title = "";
		String used_title = "";
		String remain_title = "";
		String user_title = "";
		String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;
		try {
			File f = new File(sd_path);
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(sd_path);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);

				String content = "";
				String line;
				while ((line = br.readLine()) != null) {
					content += line;
				}
				br.close();

				String payload = content;
				try {
					JSONObject object = new JSONObject(payload);
					gsc = object.getInt("gsc");
					psc = object.getInt("psc");
					recv = object.getInt("recv");
					pa = object.getInt("pa");
					per = object.getInt("per");

					total_title = object.getString("total");
					used_title = object.getString("use");
					remain_title = object.getString("remain");
					user_title = object.getString("nickname");
				} catch (Exception e) {
					Log.w(tag, "拆解 JSON 失敗, " + e.getMessage());
				}
			} else {
				Log.d(tag, "找不到暫存檔");
			}
		} catch (Exception e) {
			Log.w(tag, "讀取暫存系統資訊失敗, " + e.getMessage());
		}
		// Copied to the fields only after reading finishes, so the display methods never see half
		// of an earlier file mixed with half of this one.
		gs_count = gsc;
		ps_count = psc;
		recv_count = recv;
		percent = pa;
		percent_old = per;
		used_display = used_title;
		remain_display = remain_title;
		total_display = total_title;
		user_info_display = user_title;
		usage_info_display = used_title + " of " + total_title;

		// Portrait drawing needs info_layout, so it is skipped when the current layout has no such
		// view.
		int screen = getResources().getConfiguration().orientation;
		if (screen == Configuration.ORIENTATION_LANDSCAPE) {
			display_data_land();
		} else {
			if (info_layout != null) {
				display_data();
			}
		}
	}

	/**
	 * Startup order matters here: window features before content, views before listeners,
	 * listeners before the cached figures, receivers before services broadcast, then preferences
	 * and databases, avatar, services and an optional update check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w("CyvaTo", "Cyvato onCreate");

		cyvato = this;

		// LoginView-style callers can start this screen with status "login fail"; that opens a
		// dialog whose only button finishes the activity.
		try {
			Bundle getStatus = this.getIntent().getExtras();
			if (getStatus != null) {
				String msg = getStatus.getString("status");
				Log.i("hey", "status msg: " + msg);
				if ("login fail".equals(msg)) {
					Log.i("hey", "login fail");
					showdialog();
				} else {
					Log.i("hey", "suc");
				}
			}
		} catch (Exception ex) {
			Log.v(tag, ex.getMessage());
		}

		// requestWindowFeature has to come before the first setContentView, or the custom title
		// cannot be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		// In landscape the portrait layout just set is replaced by main_v3, and init() then looks
		// up views from whichever layout is current.
		int screen = getResources().getConfiguration().orientation;
		if (screen == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.main_v3);
		}

		init();
		setlistener();

		readInfo();

		// Receivers are registered once, in onCreate, so a layout swap in onConfigurationChanged
		// does not register them again.
		reg();

		// restore_record returns true when the "pref_db" marker is missing. This branch prepares
		// the history and transmission-alert tables, converts the stored alert size from megabytes
		// to bytes (15 becomes 15,728,640) and writes the marker so later launches take the other
		// branch.
		if (restore_record() == true) {
			DataBaseHelper.getInstance().Create_History();
			DataBaseHelper.getInstance().checkTransmissionAlertTable();
			CyvaToSiteInfo.TRANSMISSION_ALERT_STATE = true;
			CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE = DataBaseHelper.getInstance().getTransmissionAlertFilesSize() * 1024 * 1024;

			DataBaseHelper.getInstance().CheckDomainInfo();
			save_record("not first time");

		} else {
			try {
				DataBaseHelper.getInstance().Create_History();
			} catch (Exception ex) {
				Log.w(tag, "產生歷史紀錄 db 失敗, " + ex.getMessage());
			}

			// On later launches the restored preference fields become the shared CyvaToSiteInfo
			// settings before any other screen reads them.
			CyvaToSiteInfo.ANIMATION_STATE = animation;
			CyvaToSiteInfo.TRANSMISSION_ALERT_STATE = transmission;
			CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE = size_limit;
			CyvaToSiteInfo.LIST_SORT = selectedSort;

			try {
				// restore domain information
				DataBaseHelper.getInstance().CheckDomainInfo();

				// Loads each server address from the domain-info table into CyvaToEnv and then
				// stores the same six values back. A missing key makes get(...) return null, and
				// toString() then throws into the catch below.
				CyvaToEnv.CYVATO_URL = DataBaseHelper.getInstance().GetDomainInfo().get("CYVATO_URL").toString();
				CyvaToEnv.GATEWAY_PATH = DataBaseHelper.getInstance().GetDomainInfo().get("GATEWAY_PATH").toString();
				CyvaToEnv.GATEWAY_URL = DataBaseHelper.getInstance().GetDomainInfo().get("GATEWAY_URL").toString();
				CyvaToEnv.PORTAL_URI = DataBaseHelper.getInstance().GetDomainInfo().get("PORTAL_URI").toString();
				CyvaToEnv.PORTAL_URI_6GFREE = DataBaseHelper.getInstance().GetDomainInfo().get("PORTAL_URI_6GFREE").toString();
				CyvaToEnv.THUMB_DAV = DataBaseHelper.getInstance().GetDomainInfo().get("THUMB_DAV").toString();
				// The alternative host is the WebDAV URL with its "/dav/webdav.php" path removed.
				CyvaToEnv.host_alternative = CyvaToEnv.CYVATO_URL.replace("/dav/webdav.php", "");
				DataBaseHelper.getInstance().StoreDomainInfo(CyvaToEnv.CYVATO_URL, CyvaToEnv.GATEWAY_PATH, CyvaToEnv.GATEWAY_URL, CyvaToEnv.PORTAL_URI, CyvaToEnv.PORTAL_URI_6GFREE,
						CyvaToEnv.THUMB_DAV);

			} catch (Exception ex) {
				Log.w(tag, "讀取 domain 失敗, 載入預設值");
				// finish() only schedules the close; the remaining steps of onCreate still run
				// after it.
				finish();
			}
		}

		try {
			DataBaseHelper.getInstance().checkGrabSongsTable();
			DataBaseHelper.getInstance().checkPlaylistDownloadTable();
		} catch (Exception ex) {
			Log.w(tag, "檢查音樂下載列表失敗, " + ex.getMessage());
			finish();
		}

		// Avatar state must be loaded before setAvatar, which decides from avatar_path whether to
		// show a local file or ask the server.
		SharedPreferences settings = getSharedPreferences("pref", 0);
		avatar_path = settings.getString("pref_avatar_path", "");
		avatar_version = settings.getInt("pref_avatar_version", 0);
		avatar_check_date = settings.getLong("pref_avatar_check_date", 0);
		setAvatar();
		loadMyFavorites();
		// Started through the application context, so the service is not tied to this activity's
		// context; the exit dialog and onDestroy stop it the same way.
		getApplicationContext().startService(new Intent(this, CyvaToService.class));
		initTransferController();

		ViewManager.register(this);
		homeKeyPressed = false;

		// Checks for a newer release on a worker thread: the body of a remote text file is read as
		// an integer and compared with the installed versionCode. The prompt is posted to the main
		// thread through mHandler only if this screen is still registered and update_check is
		// still true; the flag is cleared first so the prompt appears once. A body that is not a
		// plain integer makes Integer.valueOf throw, and the catch logs it.
		if (update_check) {
			mHandler = new Handler();
			SharedPreferences prefs = getPreferences(0);
			long lastUpdateTime = prefs.getLong("lastUpdateTime", System.currentTimeMillis());

			int versionCode = 0;
			try {
				versionCode = getPackageManager().getPackageInfo("com.cyvato.android", 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if ((lastUpdateTime + 1L) < System.currentTimeMillis()) {
				lastUpdateTime = System.currentTimeMillis();
				SharedPreferences.Editor editor = getPreferences(Activity.MODE_PRIVATE).edit();
				// The check time is written before the request starts, so it is recorded whether
				// or not the request succeeds.
				editor.putLong("lastUpdateTime", lastUpdateTime);
				editor.commit();

				new Thread() {
					public void run() {
						try {
							URL updateURL = new URL("http://updates.example/version/update_phone.txt");
							URLConnection conn = updateURL.openConnection();
							InputStream is = conn.getInputStream();
							BufferedInputStream bis = new BufferedInputStream(is);
							ByteArrayBuffer baf = new ByteArrayBuffer(50);

							int current = 0;
							while ((current = bis.read()) != -1) {
								baf.append((byte) current);
							}

							/* Convert the Bytes read to a String. */
							final String s = new String(baf.toByteArray());

							int curVersion = CyvaTo.this.getPackageManager().getPackageInfo("com.cyvato.android", 0).versionCode;
							int newVersion = Integer.valueOf(s);
							Log.i(tag, "curVersion: " + curVersion + " newVersion: " + newVersion);
							if (newVersion > curVersion) {
								if (ViewManager.contains("CyvaTo") && update_check) {
									update_check = false;
									mHandler.post(showUpdate);
								}
							}
						} catch (Exception e) {
							Log.i("Web Excepiton", e.getMessage());
						}
					}
				}.start();
			}
		} else {
			Log.d(tag, "關閉更新檢查");
		}
	}

	/**
	 * Looks up every view from the current content view and must run after each setContentView
	 * (onCreate and onConfigurationChanged) so the fields never point at views of a discarded
	 * layout. A new BadgeView is created on the message button each time, replacing the earlier
	 * one.
	 */
	private void init() {
		Log.d("CyvaTo", "初始化元件");
		myFavoriteBtn = (ImageButton) findViewById(R.id.CYVATO_My_Favorite_Btn);
		resourceListBtn = (ImageButton) findViewById(R.id.CYVATO_Resource_List_Btn);
		playlistBtn = (ImageButton) findViewById(R.id.CYVATO_Playlist_Btn);
		settingBtn2 = (CircleImageView) findViewById(R.id.btn_user_avatar);
		groupshareBtn = (ImageButton) findViewById(R.id.CYVATO_Groupshare_Btn);
		mediawizardBtn = (ImageButton) findViewById(R.id.CYVATO_MediaWizard_Btn);
		UDriveBtn = (ImageButton) findViewById(R.id.CYVATO_UDrive_Btn);
		MessageCenterBtn = (ImageButton) findViewById(R.id.msgCenterBtn);
		badge = new BadgeView(this, MessageCenterBtn);

		myFavoriteTxt = (TextView) findViewById(R.id.cyvato_my_favorite_btn_text);
		resourceListTxt = (TextView) findViewById(R.id.cyvato_resourcelist_btn_text);
		playlistTxt = (TextView) findViewById(R.id.cyvato_playlist_btn_text);
		groupshareTxt = (TextView) findViewById(R.id.cyvato_groupshare_btn_text);
		mediawizardTxt = (TextView) findViewById(R.id.cyvato_media_wizard_btn_text);
		UDriveTxt = (TextView) findViewById(R.id.cyvato_udrive_btn_text);

		frame_file = (LinearLayout) findViewById(R.id.frame_file);
		frame_favorite = (LinearLayout) findViewById(R.id.frame_favorite);
		frame_groupshare = (LinearLayout) findViewById(R.id.frame_groupshare);
		frame_media_wizard = (LinearLayout) findViewById(R.id.frame_media_wizard);
		frame_udrive = (LinearLayout) findViewById(R.id.frame_udrive);
		frame_playlist = (LinearLayout) findViewById(R.id.frame_playlist);
		frame_message_center = (LinearLayout) findViewById(R.id.frame_message_center);
		frame_setting = (LinearLayout) findViewById(R.id.frame_setting);

		resourceListLayout = (LinearLayout) findViewById(R.id.Resource_List_Layout);
		myFavoriteLayout = (LinearLayout) findViewById(R.id.My_Favorite_Layout);
		groupshareLayout = (LinearLayout) findViewById(R.id.Groupshare_Layout);
		mediawizardLayout = (LinearLayout) findViewById(R.id.MediaWizard_Layout);
		uDriveLayout = (LinearLayout) findViewById(R.id.UDrive_Layout);
		playlistLayout = (LinearLayout) findViewById(R.id.Playlist_Layout);

		quota_circle = (ProgressCircle) findViewById(R.id.quata_circle);
		gs_info = (TextView) findViewById(R.id.gs_info_content);
		ps_info = (TextView) findViewById(R.id.ps_info_content);
		recv_info = (TextView) findViewById(R.id.recv_info_content);
		space_used_info = (TextView) findViewById(R.id.space_used_content);
		space_remain_info = (TextView) findViewById(R.id.space_remain_content);
		info_layout = (LinearLayout) findViewById(R.id.info_layout);
		loading_layout = (LinearLayout) findViewById(R.id.loading_layout);

		user_info = (TextView) findViewById(R.id.user_info_content);
		usage_progressbar = (ProgressBar) findViewById(R.id.usage_progressbar);
		usage_info_land = (TextView) findViewById(R.id.usage_info_land);

		main_playlist = (ImageButton) findViewById(R.id.main_playlistBtn);
		main_prev = (ImageButton) findViewById(R.id.main_prevBtn);
		main_play = (ImageButton) findViewById(R.id.main_playBtn);
		main_next = (ImageButton) findViewById(R.id.main_nextBtn);
		main_playnow = (ImageButton) findViewById(R.id.main_playnowBtn);
		upload_info = (TextView) findViewById(R.id.upload_info_content);
		upload_title = (TextView) findViewById(R.id.upload_info_title);
		upload_icon = (ImageView) findViewById(R.id.upload_icon);

		// Tile sizing needs the tile and layout fields that were just looked up.
		setMainButtonAndLayoutSize();

		/** for horizontal scrollview **/
		hScrollView = (HorizontalScrollView) findViewById(R.id.main_scrollview);
		// The horizontal scroll view exists only in some layouts, hence the null check.
		if (hScrollView != null) {
			hScrollView.setSmoothScrollingEnabled(true);
		}
		/** for horizontal scrollview **/

	}

	private void init_land() {
		Log.d("CyvaTo", "初始化元件");

		getScreenSize();

		settingBtn2 = (CircleImageView) findViewById(R.id.btn_user_avatar);
		MessageCenterBtn = (ImageButton) findViewById(R.id.msgCenterBtn);
		badge = new BadgeView(this, MessageCenterBtn);

		frame_message_center = (LinearLayout) findViewById(R.id.frame_message_center);
		frame_setting = (LinearLayout) findViewById(R.id.frame_setting);

		user_info = (TextView) findViewById(R.id.user_info_content);
		usage_progressbar = (ProgressBar) findViewById(R.id.usage_progressbar);
		usage_info_land = (TextView) findViewById(R.id.usage_info_land);
		upload_info = (TextView) findViewById(R.id.upload_info_content);
		upload_title = (TextView) findViewById(R.id.upload_info_title);
		upload_icon = (ImageView) findViewById(R.id.upload_icon);
	}

	/**
	 * From API 17 the real display size is used, which includes system bars; older versions use
	 * the metrics, which leave out screen decorations. Density is stored in both cases for the
	 * dp-to-pixel offsets of the popups.
	 */
	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (Build.VERSION.SDK_INT >= 17) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			screen_width = size.x;
			screen_height = size.y;
			screen_density = dm.density;
			Log.i("here", "RealScreenWidth" + screen_width);
			Log.i("here", "RealScreenHeight" + screen_height);
		} else {
			screen_width = dm.widthPixels;
			screen_height = dm.heightPixels;
			screen_density = dm.density;
		}
	}

	/**
	 * Every tile is a square one quarter of the screen height in landscape or one quarter of the
	 * width in portrait. Example: a portrait screen 1080 pixels wide gives 270 × 270 for each tile
	 * and its button.
	 */
	private void setMainButtonAndLayoutSize() {
		getScreenSize();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int image_size = screen_height / 4;
			mainImageLayoutSize(resourceListLayout, image_size, image_size);
			mainImageLayoutSize(myFavoriteLayout, image_size, image_size);
			mainImageLayoutSize(groupshareLayout, image_size, image_size);
			mainImageLayoutSize(playlistLayout, image_size, image_size);
			mainImageLayoutSize(mediawizardLayout, image_size, image_size);
			mainImageLayoutSize(uDriveLayout, image_size, image_size);

			mainImageButtonSize(myFavoriteBtn, image_size, image_size);
			mainImageButtonSize(resourceListBtn, image_size, image_size);
			mainImageButtonSize(groupshareBtn, image_size, image_size);
			mainImageButtonSize(playlistBtn, image_size, image_size);
			mainImageButtonSize(mediawizardBtn, image_size, image_size);
			mainImageButtonSize(UDriveBtn, image_size, image_size);
			Log.i("here", "btn width or height: " + image_size);
		} else {
			int image_size = screen_width / 4;
			mainImageLayoutSize(resourceListLayout, image_size, image_size);
			mainImageLayoutSize(myFavoriteLayout, image_size, image_size);
			mainImageLayoutSize(groupshareLayout, image_size, image_size);
			mainImageLayoutSize(playlistLayout, image_size, image_size);
			mainImageLayoutSize(mediawizardLayout, image_size, image_size);
			mainImageLayoutSize(uDriveLayout, image_size, image_size);

			mainImageButtonSize(myFavoriteBtn, image_size, image_size);
			mainImageButtonSize(resourceListBtn, image_size, image_size);
			mainImageButtonSize(groupshareBtn, image_size, image_size);
			mainImageButtonSize(playlistBtn, image_size, image_size);
			mainImageButtonSize(mediawizardBtn, image_size, image_size);
			mainImageButtonSize(UDriveBtn, image_size, image_size);
			Log.i("here", "btn width or height: " + image_size);
		}
	}

	/**
	 * Edits the existing layout params in place and sets them again, which requests a new layout.
	 * The button must already carry params, as views inflated from XML do.
	 */
	private void mainImageButtonSize(ImageButton mainButton, int width, int height) {
		ViewGroup.LayoutParams params = mainButton.getLayoutParams();
		params.width = width;
		params.height = height;
		mainButton.setLayoutParams(params);
	}

	private void mainImageLayoutSize(LinearLayout mainLayout, int width, int height) {
		ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
		params.width = width;
		params.height = height;
		mainLayout.setLayoutParams(params);
	}

	/**
	 * Landscape wiring through the cover flow. On API 14 and 15 each item gets its own click
	 * listener inside FlowAdapter; on every other level the flow's item listener is used. The two
	 * version checks are exact opposites, so each tap takes exactly one path.
	 */
	private void setlistener_land() {
		Log.v(tag, "set listener");
		mainCoverFlow = (CustomCoverFlow) findViewById(R.id.main_ccf);

		String[] mainTitle = {
				getString(R.string.cyvato_resourcelist_btn_label),
				getString(R.string.cyvato_my_favorite_btn_label),
				getString(R.string.groupshare_label),
				getString(R.string.media_wizard_label),
				getString(R.string.udrive_label),
				getString(R.string.cyvato_playlist_btn_label) };

		FlowAdapter adapter = new FlowAdapter(mainTitle);
		mainCoverFlow.setUnselectedAlpha(1.0f);
		mainCoverFlow.setAdapter(adapter);
		// on API 14/15 the items handle their own clicks (see FlowAdapter)
		if (Build.VERSION.SDK_INT != 14 && Build.VERSION.SDK_INT != 15) {
			mainCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					getMainAction(position);
				}
			});

		}
		settingBtn2.setOnClickListener(settingBtnClickListener);

		settingBtn2.setOnFocusChangeListener(settingBtnFocusListener);

		MessageCenterBtn.setOnClickListener(mcBtnClickListener);

		MessageCenterBtn.setOnFocusChangeListener(mcBtnFocusListener);

	}

	/**
	 * Positions follow the title order in setlistener_land and the drawable order in FlowAdapter,
	 * so all three must change together. Unlike the portrait buttons, the remote entries call
	 * account_check, which logs in on the calling thread before opening the screen.
	 */
	public void getMainAction(int position) {
		switch (position) {
		case 0:
			// 資源清單
			if (account_check()) {
				loginSite();
			}
			break;

		case 1:
			// 我的最愛
			if (isSDExist()) {
				Log.d(tag, "favorite sd 檢查通過");
				Intent favoritesActivityIntent = new Intent(CyvaTo.this, FavoriteActivity.class);
				CyvaTo.this.startActivity(favoritesActivityIntent);

			} else {
				noSDDialog();
			}
			break;

		case 2:
			// 群組共享
			if (account_check()) {
				showGroupShareActivity();
			}
			break;

		case 3:
			if (account_check()) {
				showMediaWizardActivity();
			}
			break;

		case 4:
			// U碟
			if (account_check()) {
				showUDriveActivity();
			}
			break;

		case 5:
			// 音樂播放清單
			showPlaylistActivity();
			break;

		default:
			break;

		}
	}

	BadgeView badge;

	/**
	 * Binds the portrait and shared controls. The mini player buttons exist only in the portrait
	 * layout, so they are wired only outside landscape; the upload strip and both title-bar
	 * buttons are wired in either orientation.
	 */
	private void setlistener() {
		Log.v(tag, "set listener");
		myFavoriteBtn.setOnClickListener(myFavoriteBtnClickListener);
		resourceListBtn.setOnClickListener(resourceListBtnClickListener);
		playlistBtn.setOnClickListener(playlistBtnCLickListener);
		settingBtn2.setOnClickListener(settingBtnClickListener);
		groupshareBtn.setOnClickListener(groupshareBtnClickListener);
		mediawizardBtn.setOnClickListener(mediawizardBtnClickListener);
		UDriveBtn.setOnClickListener(udriveBtnClickListener);

		MessageCenterBtn.setOnClickListener(mcBtnClickListener);

		settingBtn2.setOnFocusChangeListener(settingBtnFocusListener);
		MessageCenterBtn.setOnFocusChangeListener(mcBtnFocusListener);
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			main_playlist.setOnClickListener(mainPlaylistClick);
			main_prev.setOnClickListener(mainPrevClick);
			main_play.setOnClickListener(mainPlayClick);
			main_next.setOnClickListener(mainNextClick);
			main_playnow.setOnClickListener(mainPlaynowClick);
		}

		upload_title.setOnClickListener(uploadCancelClick);
		upload_info.setOnClickListener(uploadCancelClick);

	}

	/**
	 * Three cases: a stored path with an existing file shows it and asks the server again only
	 * after 30 seconds and with a connection; a stored path without a file asks the server when
	 * connected; no stored path asks the server when connected. Any failure is logged and the
	 * current image stays.
	 */
	private void setAvatar() {
		Log.d(tag, "setAvatar: " + avatar_path);
		try {
			if ("".equals(avatar_path) == false) {
				File file = new File(avatar_path);
				if (file.exists()) {
					Uri uri = Uri.parse("file://" + avatar_path);
					Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
					settingBtn2.setImageBitmap(bm);

					// get server version at most once every 30 seconds
					Time t = new Time();
					t.setToNow();
					long current = t.toMillis(true);
					Log.d(tag, "current = " + current);
					long offset = 1000 * 30;

					// 檢查 server avatar 版本, 有連線的話才做
					boolean connected = SystemAPI.getInstance().isConnected(this);
					Log.d(tag, "connected? " + connected);
					if (current > avatar_check_date + offset && connected) {
						Log.d(tag, "update");
						avatar_check_date = current;
						getAvatar();
					} else {
						Log.d(tag, "use current");
					}
				} else {
					boolean connected = SystemAPI.getInstance().isConnected(this);
					Log.d(tag, "connected? " + connected);
					Log.w(tag, "cant find user avatar file from pref path");
					if (connected) {
						getAvatar();
					}
				}
			} else {
				// get avatar file from server
				boolean connected = SystemAPI.getInstance().isConnected(this);
				Log.d(tag, "connected? " + connected);
				if (connected) {
					getAvatar();
				}
			}
		} catch (Exception e) {
			Log.w(tag, "set bm failed, " + e.getMessage());
		}

	}

	/**
	 * Downloads in the background; GetAvatarInfo calls setAvatar again when the server names an
	 * avatar file.
	 */
	private void getAvatar() {
		String url = SystemAPI.getInstance().getAvatarAPI();
		GetAvatarInfo task = new GetAvatarInfo();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	/**
	 * Agreeing turns uploading on, saves it through save_record so it survives restarts, and then
	 * starts or resumes the uploader service.
	 */
	private void uploadAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage(R.string.photo_upload_main_enable);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				photo_upload = true;
				save_record("not first time");
				check_upload_service();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);

		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Player and upload status arrive as broadcasts with these action strings; the services
	 * sending them must use exactly the same text.
	 */
	private void reg() {
		// 註冊廣播監聽器
		receiver = new PlayerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.progress-cyvato");
		registerReceiver(receiver, filter);

		upload_receiver = new UploadStatusReceiver();
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("android.intent.action.upload-cyvato");
		registerReceiver(upload_receiver, filter2);
		Log.i(tag, "註冊監聽器");
	}

	/**
	 * Both controllers are singletons created here at startup; the exit dialog releases them.
	 */
	private void initTransferController() {
		TransferController.newInstance();
	}

	private void loadMyFavorites() {
		MyFavoriteList.newInstance();
		MyFavoriteList.refresh();
	}

	/**
	 * Managed dialogs are created once per id and reused by Activity, so each message is fixed
	 * when its dialog is first built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case EXIT_TRANS_APP:
			dialog = createExitDialog(R.string.exit_trans_desc);
			break;
		case EXIT_APP:
			dialog = createExitDialog(R.string.exit_desc);
			break;

		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * The confirm button shuts down in this order: stop music while current_status is still known,
	 * release the transfer controller and favorites, unregister from ViewManager, stop the three
	 * services, then finish.
	 */
	private Dialog createExitDialog(int messageID) {
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_help)
				.setTitle(R.string.exit_app_title)
				.setMessage(messageID)
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						stop_music();
						TransferController.release();
						MyFavoriteList.releaseInstance();
						ViewManager.unRegister(CyvaTo.this);

						getApplicationContext().stopService(new Intent(CyvaTo.this, CyvaToService.class));
						getApplicationContext().stopService(new Intent(CyvaTo.this, PlayerService.class));
						getApplicationContext().stopService(new Intent(CyvaTo.this, FolderPlayerService.class));
						before_close();
						finish();
					}
				}).create();
	}

	public void before_close() {
	}

	/**
	 * A stop command is sent only when the player last reported play or pause, so a stopped player
	 * does not get an extra start.
	 */
	private void stop_music() {
		try {
			if (current_status == PlayerService.PLAYER_PLAY || current_status == PlayerService.PLAYER_PAUSE) {
				Log.i(tag, "停止音樂撥放");
				command_sender(PlayerService.PLAYER_STOP);
			}
		} catch (Exception e) {
			Log.w(tag, "停止音樂失敗, " + e.getMessage());
		}
	}

	/**
	 * Passes the account and list preferences as extras, so ResourceList opens with the values
	 * current at the moment of the tap.
	 */
	private void loginSite() {
		Intent siteIntent = new Intent(this, ResourceList.class);
		Bundle bundle = new Bundle();

		bundle.putString("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
		bundle.putString("Url", CyvaToSiteInfo.URL);
		bundle.putString("Username", CyvaToSiteInfo.USERNAME);
		bundle.putString("Password", CyvaToSiteInfo.PASSWORD);
		bundle.putString("Id", CyvaToSiteInfo.ID);
		bundle.putBoolean("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		bundle.putInt("Sort", CyvaToSiteInfo.LIST_SORT);

		siteIntent.putExtras(bundle);
		startActivity(siteIntent);
	}

	/**
	 * The drop-down sits 5 dp below the avatar; with density 2.0 the offset is 10 pixels. Width is
	 * half the screen, or 300 pixels if the screen was never measured. After the first build, each
	 * call only toggles the popup.
	 */
	private void popup() {
		int offset = (int) (5 * screen_density);

		if (popup == null) {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View popview = inflater.inflate(R.layout.pop, null);
			// 0x00FFFFFF has zero alpha, so the view itself is transparent and only the pop_bg
			// drawable of the popup shows.
			int color = 0x00FFFFFF;
			popview.setBackgroundColor(color);
			ListView lv = (ListView) popview.findViewById(R.id.poplist);

			ArrayList<String> list = new ArrayList<String>();
			ArrayList<Integer> icon_list = new ArrayList<Integer>();

			// The labels and icons are added in pairs, so list and icon_list keep the same index
			// for each row.
			list.add(getResources().getString(R.string.cyvato_contact_btn_label));
			icon_list.add(R.drawable.ic_contact_manager);
			list.add(getResources().getString(R.string.cyvato_sharemanager_btn_label));
			icon_list.add(R.drawable.ic_groupshare_manager);
			list.add(getResources().getString(R.string.short_link_label));
			icon_list.add(R.drawable.ic_shortlink_manager);
			list.add(getResources().getString(R.string.history_view));
			icon_list.add(R.drawable.ic_recently_viewed);
			list.add(getResources().getString(R.string.recycle_label));
			icon_list.add(R.drawable.ic_recycle_manager);
			list.add(getResources().getString(R.string.settings_label));
			icon_list.add(R.drawable.ic_setting);

			ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

			for (int i = 0; i < list.size(); i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();

				item.put("ICON", icon_list.get(i));
				item.put("TITLE", list.get(i));

				items.add(item);
			}
			MenuIconAdapter adapter = new MenuIconAdapter(this, items);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(lvItemClick);

			int width = 300;
			if (screen_width != 0) {
				width = screen_width / 2;
			}
			// Passing true makes the popup focusable, so taps outside it or Back close it.
			popup = new PopupWindow(popview, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_bg));
			popup.showAsDropDown(settingBtn2, 0, offset);
		} else {
			if (popup.isShowing()) {
				popup.dismiss();
			} else {
				popup.showAsDropDown(settingBtn2, 0, offset);
			}
		}
	}

	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;

	private void test() {
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle("Picture Download").setContentText("Download in progress").setSmallIcon(R.drawable.grid);

		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int incr = 0; incr <= 100; incr += 5) {
					// Sets the progress indicator to a max value, the
					// current completion percentage, and "determinate" state
					mBuilder.setProgress(100, incr, false);

					// Displays the progress bar for the first time.
					mNotifyManager.notify(0, mBuilder.build());

					// Sleeps the thread, simulating an operation
					// that takes time
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						Log.d(tag, "sleep failure");
					}
				}

				// When the loop is finished, updates the notification
				// and removes the progress bar
				mBuilder.setContentText("Download complete").setProgress(0, 0, false);
				mNotifyManager.notify(ID, mBuilder.build());
			}
		}).start();
	}

	private void showShortLinkManagerActivity() {
		Intent intent = new Intent(this, ShortLinkManager.class);
		startActivityForResult(intent, 0);
	}

	private void showContactManagerActivity() {
		Intent intent = new Intent(this, ContactManagerRoot.class);
		startActivityForResult(intent, 0);
	}

	private void showShareManagerActivity() {
		Intent intent = new Intent(this, ShareManager.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * The folder screens all reuse ResourceList and differ only in the root path given as the
	 * intent data.
	 */
	private void showGroupShareActivity() {
		Intent intent = new Intent();
		Uri uri = Uri.parse("/GroupShared/");
		intent.setData(uri);
		intent.setClass(this, ResourceList.class);
		startActivity(intent);
	}

	private void showMediaWizardActivity() {
		Intent intent = new Intent();
		Uri uri = Uri.parse("/MediaWizard/");
		intent.setData(uri);
		intent.setClass(this, ResourceList.class);
		startActivity(intent);
	}

	private void showUDriveActivity() {
		Intent intent = new Intent();
		Uri uri = Uri.parse("/U-Drive/");
		intent.setData(uri);
		intent.setClass(this, ResourceList.class);
		startActivity(intent);
	}

	private void showRecycleActivity() {
		Intent intent = new Intent(this, RecycleManagerEX.class);
		startActivity(intent);
	}

	private void showMessageActivity() {
		Intent intent = new Intent(this, MessageCenter.class);
		startActivity(intent);
	}

	/**
	 * The home screen unregisters and finishes before starting the eBook screen, so it is no
	 * longer in the back stack; finish() does not stop the startActivity that follows.
	 */
	private void showChannelActivity() {
		Intent intent = new Intent(this, eBookActivity.class);
		ViewManager.unRegister(this);
		finish();
		startActivity(intent);
	}

	private void showEBookActivty() {
		Intent intent = new Intent(this, eBookActivity.class);
		ViewManager.unRegister(this);
		finish();
		startActivity(intent);
	}

	/**
	 * Current values go out as extras; the edited values come back in onActivityResult under the
	 * same "Sort" and "Animation" keys.
	 */
	private void showSettingsActivity() {

		Intent intent = new Intent(this, SettingsView.class);
		intent.putExtra("Sort", CyvaToSiteInfo.LIST_SORT);
		intent.putExtra("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		intent.putExtra("Username", CyvaToSiteInfo.USERNAME);
		intent.putExtra("PhoneNum", CyvaToSiteInfo.PHONE_NUM);

		startActivityForResult(intent, SETTINGS_MANAGER);
	}

	/**
	 * An empty last_time_playlist_path is passed, and the screen only opens when external storage
	 * is mounted.
	 */
	private void showPlaylistActivity() {

		if (isSDExist()) {
			Log.d(tag, "playlist sd 檢查通過");
			Bundle bundle = new Bundle();
			bundle.putString("last_time_playlist_path", "");
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(this, Playlists.class);
			startActivity(intent);
		} else {
			noSDDialog();
		}
	}

	/**
	 * SettingsInfo is loaded with the old values, the returned sort int is turned into a
	 * ListSortType, and then both the shared CyvaToSiteInfo fields and the stored settings are
	 * updated. Missing extras fall back to sort 0 and animation on. The avatar is reloaded as
	 * well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null && requestCode == SETTINGS_MANAGER) {
			SettingsInfo settings = new SettingsInfo(CyvaToSiteInfo.ID);
			settings.setSortType(CyvaToSiteInfo.LIST_SORT);
			settings.setAnimationState(CyvaToSiteInfo.ANIMATION_STATE);
			SiteEnum.ListSortType sort = SiteEnum.toSortType(data.getIntExtra("Sort", 0));
			boolean aniState = data.getBooleanExtra("Animation", true);

			CyvaToSiteInfo.ANIMATION_STATE = aniState;
			CyvaToSiteInfo.LIST_SORT = sort.toInt();

			settings.updateSortType(sort);
			settings.updateAnimationState(aniState);
			setAvatar();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Returning true consumes the key. HOME records homeKeyPressed so onStart can demand the
	 * security screen and then opens the launcher; BACK opens the exit dialog instead of
	 * finishing; SEARCH is swallowed; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			homeKeyPressed = true;
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			DataBaseHelper.getInstance();
			showExitDialog();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// search key is consumed
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The only menu item is exit, which shows the same confirmation as the Back key.
		menu.add(0, MENU_FINISH, 0, getResources().getString(R.string.menu_exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Rebuilds the screen in place for the new orientation: drop tile drawables, swap the layout,
	 * look the views up again, rebind listeners, then redraw from the cached figures without
	 * querying the server.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(tag, "onConfigurationChanged");
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// set layout: landscape
			unbindDrawables();
			System.gc();
			setContentView(R.layout.main_v3);
			init();
			setlistener();
			display_data_land();
		} else {
			// set layout: portrait
			unbindDrawables();
			System.gc();
			setContentView(R.layout.main);
			init();
			setlistener();
			display_data();
		}
		super.onConfigurationChanged(newConfig);
	}

	private void showSortDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] items = this.getResources().getStringArray(R.array.file_list_sort_option);
		int checkedItem = 0; // 預設預選選項索引
		builder.setCancelable(true);
		final AlertDialog dialog = builder.create();
		View alertView = LayoutInflater.from(this).inflate(R.layout.sort_dialog, null);
		ListView lv = (ListView) alertView.findViewById(R.id.sortlist);
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, items, checkedItem);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String) parent.getAdapter().getItem(position);
				RadioButton button = (RadioButton) view.findViewById(R.id.radio);
				Toast.makeText(CyvaTo.this, "select " + item, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
		dialog.setView(alertView, 0, 0, 0, 0);
		dialog.show();
	}

	private void regGCM() {
		String ProjectID = "YOUR_GCM_SENDER_ID";
		String tag = "gcm";
		try {
			// 檢查 google play servcie 元件
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			String regId = GCMRegistrar.getRegistrationId(this);
			if ("".equals(regId)) {
				Log.d(tag, "嘗試註冊...");
				GCMRegistrar.register(this, ProjectID);
				regId = GCMRegistrar.getRegistrationId(this);
				Log.d(tag, "註冊結束");
			} else {
				Log.d(tag, "已註冊");
				Log.d(tag, "regId = " + regId);
			}
		} catch (Exception e) {
			Log.w(tag, "註冊 gcm 失敗, " + e.getMessage());
		}
	}

	private void unRegGCM() {
		try {
			String regId = GCMRegistrar.getRegistrationId(this);
			if ("".equals(regId) == false) {
				GCMRegistrar.unregister(this);
				boolean regStatus = GCMRegistrar.isRegistered(this);
				Log.d(tag, "regStatus = " + regStatus);
			}
		} catch (Exception e) {
			Log.w(tag, "取消註冊失敗, " + e.getMessage());
		}
	}

	private void showGCMDialog() {
		boolean status = false;
		try {
			status = GCMRegistrar.isRegistered(this);
		} catch (Exception e1) {
			Log.w(tag, "");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("GCM test");
		builder.setMessage("GCM reg / unreg test" + "\nregStatus = " + status);
		builder.setPositiveButton("reg", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				regGCM();
			}
		});
		builder.setNegativeButton("unreg", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				unRegGCM();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showNotification(Context context, String msg) {
		Random random = new Random();
		int id = random.nextInt();

		Intent intent = new Intent();
		intent.setClass(context, MessageDialogActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setContentTitle(id + "").setContentText(msg);
		notifBuilder.setContentIntent(contentIntent);
		notifBuilder.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notifBuilder.build());
	}

	private void qr_scan() {
		Intent intent = new Intent();
		intent.setClass(this, QRScanActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivityForResult(intent, QR_SCAN);
	}

	private void qr_gen() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final EditText id_edit = new EditText(this);
		id_edit.setSingleLine();
		builder.setView(id_edit);

		builder.setPositiveButton("產生 QR code", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String id = "" + id_edit.getText();
				qr_gen(id);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void qr_gen(String id) {
		try {
			// example: u-sync/qfaxpcvk/KB90
			QREncoder encoder = new QREncoder("u-sync/qfaxpcvk/" + id, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 400);
			Bitmap bitmap = encoder.encodeAsBitmap();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View alertView = LayoutInflater.from(this).inflate(R.layout.grid_viewer_item, null);
			ImageView iv = (ImageView) alertView.findViewById(R.id.thumbImage);
			iv.setImageBitmap(bitmap);
			builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			builder.setCancelable(true);
			dialog.setView(alertView, 0, 0, 0, 0);
			dialog.show();
		} catch (Exception e) {
			Log.w(tag, "failed, " + e.getMessage());
		}
	}

	/**
	 * Every item returns true, marking the selection as handled, including ids that have no case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_FINISH:
			showExitDialog();
			break;
		default:
			break;
		}
		return true;
	}

	private void showNotification() {
		Intent emptyIntent = new Intent();

		int NOT_USED = 293045;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOT_USED, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setProgress(100, 20, true)// max, current progress, indeterminate
				.setSmallIcon(R.drawable.notification_icon).setContentInfo("this is info").setContentTitle("this is title").setContentText("how do you turn this on").setContentIntent(pendingIntent);

		int notifyID = 333;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notifyID, builder.build());
	}

	/**
	 * Logs in on the calling thread, at most twice: if the first attempt fails and the second
	 * succeeds, it returns true after two calls. If both fail, SiteCheck runs in the background to
	 * choose a message and false is returned so the caller does not navigate. With no network it
	 * shows a toast and returns false.
	 */
	private boolean account_check() {
		boolean login_status = false;
		int retry = 0;

		boolean connect = isConnection();
		Log.v(tag, "connected ? " + connect);
		if (connect) {
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			while ((retry < 2) && (login_status != true)) {
				login_status = mani.login();
				retry++;
			}
			if (!login_status) {
				SiteCheck task = new SiteCheck();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, login_status + "");
			}
		} else {
			Toast.makeText(CyvaTo.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
		}

		return login_status;
	}

	/**
	 * The destination code goes through as a string because AccountCheck's parameters are strings;
	 * doInBackground parses it back.
	 */
	private void accountCheckAndGoToSite(int type) {
		AccountCheck accountTask = new AccountCheck();
		accountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type + "");
	}

	/**
	 * Confirming finishes the screen and then ends the whole process, so the next launch starts
	 * from a clean state.
	 */
	private void showReStartDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.restart_app_title));
		builder.setMessage(getResources().getString(R.string.restart_app_msg));
		builder.setPositiveButton(getResources().getString(R.string.exit_app_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Fetches ok.html from the portal and counts 200 or 401 as reachable: both mean the server
	 * answered, 401 only that it asked for credentials. Any other code, including a failed
	 * request, counts as unreachable.
	 */
	private boolean site_check() {
		String url = CyvaToEnv.PORTAL_URI + "/ok.html";
		HttpToolkit tk = new HttpToolkit();
		String resp = tk.httpGet(url);
		int statusCode = tk.statusCode;
		Log.w("debug_tag", "trust, statusCode= " + statusCode);
		Log.w("debug_tag", "resp = " + resp);
		if (statusCode == 200 || statusCode == 401) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Re-enter-password dialog. Login saves the typed password, waits three seconds, tests it over
	 * WebDAV on a worker thread and reports through auth_handler; the change button closes this
	 * dialog and offers to unlink the device; cancel only closes it. Each button hides the
	 * keyboard first.
	 */
	private void ShowAuthDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View alertView = LayoutInflater.from(this).inflate(R.layout.re_auth_dialog, null);
		builder.setView(alertView);

		final AlertDialog alert = builder.create();
		alert.setCancelable(true);

		final EditText pw_edit = (EditText) alertView.findViewById(R.id.pw_edit);
		Button loginBtn = (Button) alertView.findViewById(R.id.loginBtn);
		Button changeBtn = (Button) alertView.findViewById(R.id.changeBtn);
		Button cancelBtn = (Button) alertView.findViewById(R.id.cancelBtn);

		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close_kb(pw_edit);

				final String pw = "" + pw_edit.getText();
				waitDialog = ProgressDialog.show(CyvaTo.this, "", "驗證中...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							DataBaseHelper.getInstance().updatePassword(CyvaToSiteInfo.USERNAME, pw);
							CyvaToSiteInfo.PASSWORD = pw;

							Thread.sleep(1000 * 3);

							WebDavManipulate tester = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, pw);
							boolean login_status = tester.login();
							Log.d(tag, "login_status = " + login_status);

							// The result goes through auth_handler because the toast, the wait
							// dialog and startService have to run on the main thread.
							Message m = new Message();
							Bundle data = new Bundle();
							data.putBoolean("login_status", login_status);
							m.setData(data);
							auth_handler.sendMessage(m);

							if (login_status) {
								alert.cancel();
							}

						} catch (Exception e) {
							Log.w(tag, "sleep failed, " + e.getMessage());
						}
					}
				}).start();
			}
		});

		changeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close_kb(pw_edit);
				alert.cancel();
				unlinkConfirm();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close_kb(pw_edit);
				alert.cancel();
			}
		});

		alert.show();
	}

	/**
	 * Confirming wipes everything local to the account: the temporary folder, the database tables,
	 * the local, thumbnail and playlist folders and the cached summary. It then clears the
	 * registered views, resets the service and binds to it; mServiceConnection opens LoginView.
	 * Each folder is removed only if it exists, and a failure is logged and the remaining steps
	 * still run.
	 */
	private void unlinkConfirm() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.unlink_device_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.unlink_device_tip)
				.setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						try {
							/* 清除檔案 & db */
							File file = new File(LocalManipulate.newInstance().getTmpPath());
							if (file.exists())
								FileUtils.deleteTree(file);
							DataBaseHelper.getInstance().resetTransmissionAlertState();
							DataBaseHelper.getInstance().resetApplicarionSecurity();
							DataBaseHelper.getInstance().resetDomainInfo();
							DataBaseHelper.getInstance().deleteHistory();
							DataBaseHelper.getInstance().deleteAllSite();
							DataBaseHelper.getInstance().deleteFavorites();

							// delete APP FOLDERS
							// 刪除資料夾: 本地資料夾

							File localDir = new File(CyvaToEnv.CYVATO_LOCAL_DIR);
							if (localDir.exists()) {
								FileUtils.deleteFolder(new File(CyvaToEnv.CYVATO_LOCAL_DIR));
							}

							// 清除縮圖資料夾
							File thumbDir = new File(CyvaToEnv.THUMB_LOCATION);
							boolean status = false;
							if (thumbDir.exists()) {
								status = FileUtils.deleteFolder(new File(CyvaToEnv.THUMB_LOCATION));
							}
							Log.w(tag, "刪除縮圖資料夾 " + status);

							// 播放清單
							File playlistDir = new File(CyvaToEnv.ABOX_PLAYLIST);
							if (playlistDir.exists()) {
								status = FileUtils.deleteFolder(new File(CyvaToEnv.ABOX_PLAYLIST));
							}
							Log.w(tag, "刪除播放清單資料夾 " + status);

							// 系統資訊
							File sysInfo = new File(CyvaToEnv.CyvaTo_SYSINFO_PATH);
							if (sysInfo.exists()) {
								status = sysInfo.delete();
							}
							Log.w(tag, "刪除系統資訊" + status);
						} catch (Exception e) {
							Log.w(tag, "清除資料失敗, " + e.getMessage());
						}
						ViewManager.clearViews();
						resetService();

						getApplicationContext().bindService(new Intent(CyvaTo.this, CyvaToService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

					}
				}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/* User clicked Cancel */
					}
				}).show();
	}

	/**
	 * Passes the "reset" command to CyvaToService through an intent extra; startService also
	 * creates the service if it is not running.
	 */
	private void resetService() {
		Intent intent = new Intent();
		intent.putExtra("cmd", "reset");
		intent.setClass(this, CyvaToService.class);
		startService(intent);
	}

	/**
	 * Logs in on the thread pool and then opens the screen chosen by type. Cancelling the wait
	 * dialog calls onCancelled directly rather than cancelling the task, so onPostExecute still
	 * runs; the cancel flag is what stops navigation. Between attempts the login loop checks the
	 * flag too, so at most the attempt in progress finishes.
	 */
	class AccountCheck extends AsyncTask<String, String, String> {
		boolean cancel = false;
		boolean isLogin = false;
		int type = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			// waitDialog is shared with SiteCheck and auth_handler, so an older one is dismissed
			// first to keep only one visible.
			waitDialog = new ProgressDialog(CyvaTo.this);
			waitDialog.setTitle("");
			waitDialog.setMessage(getResources().getString(R.string.msg_progress_loading));
			waitDialog.setCancelable(true);
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					onCancelled();
				}
			});
			waitDialog.show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel = true;
		}

		@Override
		protected String doInBackground(String... params) {
			// A code that does not parse leaves type at -1, which reaches the default case and
			// opens nothing.
			if (params[0] != null) {
				try {
					type = Integer.parseInt(params[0]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			int retry = 0;
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			// Up to two attempts: the loop stops at the first success, after the second try, or as
			// soon as the dialog is cancelled.
			while ((retry < 2) && (isLogin != true) && !cancel) {
				isLogin = mani.login();
				retry++;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!cancel) {
				if (isLogin) {
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					switch (type) {
					case RESOURCE_LIST:
						loginSite();
						break;
					case GROUP_SHARED:
						showGroupShareActivity();
						break;
					case MEDIA_WIZARD:
						showMediaWizardActivity();
						break;
					case UDRIVE:
						showUDriveActivity();
						break;
					case CONTACT_MANAGER:
						showContactManagerActivity();
						break;
					case MESSAGE_CENTER:
						showMessageActivity();
						break;
					case SHARE_MANAGER:
						showShareManagerActivity();
						break;
					case SHORT_LINK_MANAGER:
						showShortLinkManagerActivity();
						break;
					case RECYCLE_MANAGER:
						showRecycleActivity();
						break;
					default:
						break;
					}
				} else {
					// On failure the wait dialog is left open; SiteCheck dismisses it when its own
					// check ends.
					SiteCheck task = new SiteCheck();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isLogin + "");

				}
			}
		}

	}

	/**
	 * Chooses the failure message. If the portal answered and the login failed, the restart prompt
	 * appears; in every other case, including an unreachable portal, a toast asks the user to
	 * check the network. Example: login false and status 401 give status true, so the restart
	 * dialog is shown.
	 */
	class SiteCheck extends AsyncTask<String, String, String> {
		boolean login_status = false;
		boolean status = false;

		@Override
		protected void onPreExecute() { }

		@Override
		protected String doInBackground(String... arg) {
			login_status = Boolean.parseBoolean(arg[0]);
			status = site_check();
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			if (status && !login_status) {
				showReStartDialog();
			} else {
				Toast.makeText(CyvaTo.this, "請檢查網路連線", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * True as soon as any network reports CONNECTED; the answer is false when the service or the
	 * list is missing.
	 */
	private boolean isConnection() {
		boolean connected = false;

		ConnectivityManager connect = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connect != null) {
			NetworkInfo[] info = connect.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						connected = true;
						break;
					}
				}
			}
		}
		return connected;
	}

	/**
	 * Uses the window token of the given field, so it must be a view that is still attached.
	 */
	private void close_kb(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void get_notify() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				CM4allAPI.getInstance().getMessageAmount();
				Log.v("debug_tag", "-----------------");
				CM4allAPI.getInstance().getAllMessages();
			}
		}).start();
	}

	private void notify_test() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int amount = 100;
				Message message = new Message();
				Bundle data = new Bundle();
				for (int i = 0; i < amount; i++) {
					try {
						Thread.sleep(200);
						data.putInt("amount", amount);
						data.putInt("count", i);
						message.setData(data);
						notify_handler.sendMessage(message);
					} catch (Exception e) {
						Log.w("debug_tag", "sleep failed, " + e.getMessage());
					}
				}
			}
		}).start();
	}

	int notifyID = 55666;

	@SuppressWarnings("deprecation")
	private void notification(int count, int amount) {
		Notification notification = new Notification(R.drawable.icon_downloading, getText(R.string.notify_downloading), System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_view_ex);

		notification.contentView.setProgressBar(R.id.NotifyProgressBar, 100, 0, true);

		notification.contentView.setTextViewText(R.id.NotifyFileTextView, "測試測試測試.rar");
		notification.contentView.setTextViewText(R.id.ProgressTextView, "" + count + "/" + amount);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyID, null, 0);
		notification.contentIntent = pendingIntent;
		// 主要是設置點擊通知欄打開的頁面
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(notifyID, notification);
	}

	/**
	 * Updated only by PlayerReceiver. current_status starts at PLAYER_STOP and the playlist
	 * strings start empty, so the play-now button does nothing until the player has sent a
	 * broadcast.
	 */
	PlayerReceiver receiver = null;
	int current_status = PlayerService.PLAYER_STOP;
	String playlist_path = "", playlist_name = "", song_title = "";

	/**
	 * Stores the player state and swaps the mini play button between pause and play icons. A
	 * broadcast without extras leaves a null bundle, and the resulting exception is swallowed,
	 * keeping the previous values.
	 */
	class PlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			try {
				current_status = bundle.getInt("playback_status");
				song_title = bundle.getString("song_title");
				playlist_path = bundle.getString("playlist_path");
				playlist_name = bundle.getString("playlist_name");
				if (current_status == PlayerService.PLAYER_PLAY) {
					main_play.setImageResource(R.drawable.playback_pause_mini_selector);
				} else {
					main_play.setImageResource(R.drawable.playback_play_mini_selector);
				}
			} catch (Exception ex) {
			}

		}

	}

	/**
	 * Deletes the whole cache folder on every resume. It returns true when there was nothing to
	 * delete, otherwise the result of deleteFolder.
	 */
	private boolean clearCacheDir() {
		boolean status = true;
		String path = CyvaToEnv.CACHE_DIR_PATH;
		File file = null;
		Log.v(tag, "path = " + path);
		file = new File(path);
		if (file.exists()) {
			status = false;
			status = FileUtils.deleteFolder(file);
			Log.w(tag, "刪除快取結果 " + status);
		} else {
			Log.v(tag, "資料夾不存在");
		}
		return status;
	}

	/**
	 * An empty ".nomedia" file tells the Android media scanner to skip its folder, keeping
	 * thumbnails and cached files out of the gallery. The name is appended directly to the paths,
	 * so they have to end with a separator.
	 */
	private void NoMediaCheck() {
		File nomediaThumb = new File(CyvaToEnv.THUMB_LOCATION + ".nomedia");
		if (!nomediaThumb.exists()) {
			try {
				Log.v(tag, "沒有 .nomedia 檔案, 建立一個");
				nomediaThumb.createNewFile();
			} catch (Exception e) {
				Log.w(tag, e.getMessage());
			}
		}

		File nomediaCache = new File(CyvaToEnv.CACHE_DIR_PATH + ".nomedia");
		if (!nomediaCache.exists()) {
			try {
				Log.v(tag, "沒有 .nomedia 檔案, 建立一個");
				nomediaCache.createNewFile();
			} catch (Exception e) {
				Log.w(tag, e.getMessage());
			}
		}
	}

	/**
	 * The message depends on whether TransferController reports a transfer in progress, so the
	 * user is warned before transfers stop.
	 */
	public void showExitDialog() {
		if (TransferController.newInstance().isTransmit()) {
			showDialog(EXIT_TRANS_APP);
		} else {
			showDialog(EXIT_APP);
		}

	}

	/**
	 * Below API 14 the window becomes a keyguard-dialog type, which on those versions lets
	 * KEYCODE_HOME reach onKeyDown.
	 */
	@Override
	public void onAttachedToWindow() {
		if (Build.VERSION.SDK_INT < 14)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}

	/**
	 * The protection setting is read from the database on every start. When it is on and HOME was
	 * pressed earlier, SecurityHomeKey opens before the screen is shown again; the flag is cleared
	 * either way, so one HOME press asks once. The Flurry session opened here is closed in onStop.
	 */
	@Override
	protected void onStart() {
		// 開啟資料庫
		DataBaseHelper cyvaTo = new DataBaseHelper(this);
		cyvaTo.openDataBase();
		applicarionSecurity = cyvaTo.selectApplicationSecurity();
		cyvaTo.close();
		// 檢查是否開啟應用程式保護機制
		if (applicarionSecurity.getCheckBoxStatus() != 0) {
			if (homeKeyPressed) {
				homeKeyPressed = false;
				startActivity(new Intent(this, SecurityHomeKey.class));
			}
		} else {
			// 未開啟應用程式保護機制
			homeKeyPressed = false;
		}

		Log.w(tag, "Cyvato onStart");
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onPause() {
		Log.w(tag, "Cyvato onPuase");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.w(tag, "CyvaTo onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * The same three services that the exit dialog stops are stopped again here, so they do not
	 * outlive the home screen.
	 */
	@Override
	protected void onDestroy() {
		Log.w(tag, "CyvaTo onDestroy");
		super.onDestroy();
		getApplicationContext().stopService(new Intent(this, CyvaToService.class));
		getApplicationContext().stopService(new Intent(this, PlayerService.class));
		getApplicationContext().stopService(new Intent(this, FolderPlayerService.class));

	}

	/**
	 * Clears the drawables of every tile button and frame before a layout swap so the old layout's
	 * images are no longer referenced; onConfigurationChanged calls System.gc right after.
	 */
	private void unbindDrawables() {
		if (myFavoriteBtn != null) {
			myFavoriteBtn.setBackgroundDrawable(null);
			myFavoriteBtn.setImageDrawable(null);
		}
		if (UDriveBtn != null) {
			UDriveBtn.setBackgroundDrawable(null);
			UDriveBtn.setImageDrawable(null);
		}
		if (resourceListBtn != null) {
			resourceListBtn.setBackgroundDrawable(null);
			resourceListBtn.setImageDrawable(null);
		}
		if (playlistBtn != null) {
			playlistBtn.setBackgroundDrawable(null);
			playlistBtn.setImageDrawable(null);
		}
		if (groupshareBtn != null) {
			groupshareBtn.setBackgroundDrawable(null);
			groupshareBtn.setImageDrawable(null);
		}
		if (mediawizardBtn != null) {
			mediawizardBtn.setBackgroundDrawable(null);
			mediawizardBtn.setImageDrawable(null);
		}
		if (myFavoriteLayout != null) {
			myFavoriteLayout.setBackgroundDrawable(null);
		}
		if (uDriveLayout != null) {
			uDriveLayout.setBackgroundDrawable(null);
		}
		if (resourceListLayout != null) {
			resourceListLayout.setBackgroundDrawable(null);
		}
		if (playlistLayout != null) {
			playlistLayout.setBackgroundDrawable(null);
		}
		if (groupshareLayout != null) {
			groupshareLayout.setBackgroundDrawable(null);
		}
		if (mediawizardLayout != null) {
			mediawizardLayout.setBackgroundDrawable(null);
		}

	}

	private void getProductName() {
		progressDialog = ProgressDialog.show(this, getString(R.string.msg_progress_loading), getString(R.string.msg_progress_login), true, false);

		Thread workThread = new Thread(new Runnable() {
			public void run() {
				CyvaToSiteInfo.PRODUCT_NAME = FileUtils.getCurrentProductName();
				myThreadHandler_prod.sendEmptyMessage(0);
			}
		});
		workThread.start();
	}

	/**
	 * Writes the first-run marker and every preference field; each key is committed separately, so
	 * each commit is its own write.
	 */
	private void save_record(String input) {
		SharedPreferences settings = getSharedPreferences("pref", 0);
		settings.edit().putString("pref_db", input).commit(); // 寫入指定key名稱的資料

		settings.edit().putBoolean("pref_animation", animation).commit();
		settings.edit().putBoolean("pref_transmission", transmission).commit();
		settings.edit().putLong("pref_sizelimit", size_limit).commit();
		settings.edit().putBoolean("pref_share_notify", share_notify).commit();
		settings.edit().putBoolean("pref_file_browser", file_browser).commit();
		settings.edit().putBoolean("pref_video_player", video_player).commit();
		settings.edit().putInt("pref_sorting", selectedSort).commit();
		settings.edit().putBoolean("pref_photo_upload", photo_upload).commit();
		settings.edit().putBoolean("pref_wifi_upload", wifi_upload).commit();
	}

	/**
	 * 
	 * @return 是否為第一次啟動
	 */
	private boolean restore_record() {
		SharedPreferences settings = getSharedPreferences("pref", 0);
		String version = settings.getString("pref_db", ""); // 讀取不到key值，則填入空字串

		animation = settings.getBoolean("pref_animation", false);
		transmission = settings.getBoolean("pref_transmission", true);
		size_limit = settings.getLong("pref_sizelimit", 15 * 1024 * 1024);
		share_notify = settings.getBoolean("pref_share_notify", true);
		file_browser = settings.getBoolean("pref_file_browser", true);
		video_player = settings.getBoolean("pref_video_player", true);
		selectedSort = settings.getInt("pref_sorting", 0);
		photo_upload = settings.getBoolean("pref_photo_upload", false);
		wifi_upload = settings.getBoolean("pref_wifi_upload", true);

		return ("".equals(version));
	}

	/**
	 * The dialog cannot be cancelled, so the only way out is OK, which closes the home screen.
	 */
	private void showdialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.login_failed));
		alert.setMessage(getResources().getString(R.string.timed_out_message));
		alert.setCancelable(false);

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CyvaTo.this.finish();
			}
		};

		alert.setNeutralButton(getResources().getString(R.string.dialog_ok), OkClick);

		alert.show();
	}

	/**
	 * Starts a fresh message check unless one is still running, because a finished AsyncTask
	 * cannot run again.
	 */
	private void checkShareMSG() {
		if (CheckShareTask.getStatus() != AsyncTask.Status.RUNNING) {
			CheckShareTask = new CheckShare();
			CheckShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}

	ArrayList<HashMap<String, Object>> msg_list;

	/**
	 * The badge shows the count at the bottom right of the message button; zero or less hides it.
	 */
	private void update_message_count(int count) {
		if (count > 0) {
			badge.setText("" + count);
			badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			badge.show();
		} else {
			Log.i(tag, "不顯示badge!");
			badge.hide();
		}
	}

	/**
	 * Asks the server how many messages are waiting and, if any are, fetches that many;
	 * onPostExecute updates the badge. A failure in the background is logged and leaves the count
	 * at zero.
	 */
	class CheckShare extends AsyncTask<String, String, String> {
		int amount = 0;
		int dialog_amount = 0;
		ArrayList<HashMap<String, Object>> notify_list = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				amount = CM4allAPI.getInstance().getMessageAmount();
				if (amount > 0) {
					dialog_amount = amount;
					Log.v("debug_tag", "dialog amount = " + dialog_amount);
					notify_list = CM4allAPI.getInstance().getMessages(dialog_amount);
				}
			} catch (Exception e) {
				Log.w(tag, "取得訊息數量失敗, " + e.getMessage());
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			// dialog_amount is set only when the server reported a positive count, so zero or a
			// failed request hides the badge.
			if (dialog_amount > 0) {
				update_message_count(amount);

				if (share_notify && share_notify == false) {
					AlertDialog alert = new AlertDialog.Builder(CyvaTo.this).create();
					alert.setCancelable(true);

					LayoutInflater inflater = LayoutInflater.from(CyvaTo.this);
					View titleView = inflater.inflate(R.layout.message_dialog_title, null);
					TextView title = (TextView) titleView.findViewById(R.id.MSGDialogTitleLabel);
					title.setText(amount + getResources().getString(R.string.msg_dialog_title_back));
					alert.setCustomTitle(titleView);

					View alertView = inflater.inflate(R.layout.pop_msg, null);
					alert.setView(alertView);
					ListView pop_lv = (ListView) alertView.findViewById(R.id.poplist);

					CustomListAdapter listAdapter = new CustomListAdapter(CyvaTo.this, notify_list, R.layout.message_item, Item.MessageCenter.DIALOG_ITEMS, new int[] {
							R.id.msg_title, R.id.msg_content, R.id.msg_date });
					pop_lv.setAdapter(listAdapter);

					alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.more_item_label), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mark_as_read();
							showMessageActivity();
						}
					});

					alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msg_dialog_close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mark_as_read();
						}
					});

					alert.show();
				}
			} else {
				Log.i(tag, "沒有訊息！");
				update_message_count(0);
			}
		}
	}

	/**
	 * Message popup state shared between msg_popup, GetMsg and its item listener; the popup and
	 * its views are created once and reused.
	 */
	private PopupWindow msg_pop = null;
	int offset;
	TextView tvEmpty;
	ListView msgLv;
	CustomListAdapter listAdapter;

	/**
	 * The first call builds the popup and starts GetMsg, which shows the popup only after the
	 * messages arrive. Later calls dismiss it if showing, or fetch again. The offset is 5 dp in
	 * pixels, like the settings popup.
	 */
	private void msg_popup() {
		offset = (int) (5 * screen_density);
		if (msg_pop == null) {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View popview = inflater.inflate(R.layout.msg_pop, null);
			int color = 0x00FFFFFF;
			popview.setBackgroundColor(color);
			tvEmpty = (TextView) popview.findViewById(R.id.EmptyTextView);
			tvEmpty.setVisibility(View.VISIBLE);
			msgLv = (ListView) popview.findViewById(R.id.poplist);

			Button moreBtn = (Button) popview.findViewById(R.id.moreBtn);
			moreBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (msg_pop.isShowing()) {
						msg_pop.dismiss();
					}
					if (isConnection()) {
						accountCheckAndGoToSite(MESSAGE_CENTER);
					} else {
						Toast.makeText(CyvaTo.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
					}
				}
			});

			// The popup is three quarters of the screen width, for example 810 pixels on a screen
			// 1080 wide, or 400 pixels if the screen was never measured.
			int width = 400;
			int height = 800;
			if (screen_width != 0) {
				width = (int) (screen_width * 0.75);
				height = (int) (screen_height * 0.75);
			}

			msg_pop = new PopupWindow(popview, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			msg_pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_bg));

			GetMsg msgTask = new GetMsg();
			msgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			if (msg_pop.isShowing()) {
				msg_pop.dismiss();
			} else {
				GetMsg msgTask = new GetMsg();
				msgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
		}
	}

	/**
	 * Runs on its own thread without waiting for the answer; the result is only logged.
	 */
	private void mark_as_read() {
		new Thread(new Runnable() {
			public void run() {
				Boolean ex_result = CM4allAPI.getInstance().MarkMessageAsRead();
				Log.d(tag, "標示已讀取 " + ex_result);
			}
		}).start();
	}

	/**
	 * Fetches up to five messages and then fills and shows the message popup. Cancelling the
	 * progress dialog sets the cancel flag the same way as in AccountCheck; a cancelled fetch
	 * never shows the popup.
	 */
	class GetMsg extends AsyncTask<String, String, String> {
		ProgressDialog dialog;
		boolean cancel = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(CyvaTo.this);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					onCancelled();
				}
			});
			dialog.setMessage(getResources().getString(R.string.msg_progress_loading));
			dialog.show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel = true;
		}

		@Override
		protected String doInBackground(String... params) {
			if (!cancel) {

				msg_list = CM4allAPI.getInstance().getMessages(5);
				if (msg_list != null) {
					Log.i(tag, "msg_list size: " + msg_list.size());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			if (!cancel) {
				listAdapter = new CustomListAdapter(CyvaTo.this, msg_list, R.layout.message_item_mini, Item.MessageCenter.DIALOG_ITEMS, new int[] { R.id.msg_title, R.id.msg_content,
						R.id.msg_date });
				msgLv.setAdapter(listAdapter);

				msgLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						int num_of_visible_view = msgLv.getLastVisiblePosition() - msgLv.getFirstVisiblePosition();
						msgLv.getChildAt(num_of_visible_view).setBackgroundResource(R.drawable.pop_selector);

						// DIR_PATH is a server folder path; a blank value opens nothing, otherwise
						// ResourceList opens on that folder and the popup closes.
						String site = msg_list.get(position).get("DIR_PATH").toString();
						if (!site.trim().equals("")) {
							Uri uri = Uri.parse(site);
							Intent intent = new Intent(getApplication(), ResourceList.class);
							intent.setData(uri);
							if (msg_pop.isShowing()) {
								msg_pop.dismiss();
							}

							startActivity(intent);
						}
					}
				});

				// The empty-list text stays visible when the fetch returned null or no messages.
				if (msg_list != null && msg_list.size() > 0) {
					tvEmpty.setVisibility(View.GONE);
				} else {
					tvEmpty.setVisibility(View.VISIBLE);
				}

				int width = 400;
				if (screen_width != 0) {
					width = (int) (screen_width * 0.75);
				}
				msg_pop.setWidth(width);
				msg_pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

				msg_pop.showAsDropDown(MessageCenterBtn, 0, offset);
			}
		}
	}

	/**
	 * Needs a connection: it toggles the popup, marks messages as read and refreshes the badge. A
	 * new CheckShare starts only when the last one has FINISHED, not while one is still PENDING or
	 * RUNNING.
	 */
	private View.OnClickListener mcBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (isConnection()) {
				msg_popup();
				mark_as_read();
				Log.i("here", "CheckShareTask.getStatus():" + CheckShareTask.getStatus());
				if (CheckShareTask.getStatus() == AsyncTask.Status.FINISHED) {
					CheckShareTask = new CheckShare();
					CheckShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	};

	private View.OnClickListener contactBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showContactManagerActivity();
		}
	};

	private View.OnClickListener shareBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showShareManagerActivity();
		}
	};

	/**
	 * The three folder tiles share one pattern: a connection check, then AccountCheck with the
	 * folder's destination code.
	 */
	private View.OnClickListener groupshareBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (isConnection()) {
				accountCheckAndGoToSite(GROUP_SHARED);
			} else {
				Toast.makeText(CyvaTo.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener mediawizardBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (isConnection()) {
				accountCheckAndGoToSite(MEDIA_WIZARD);
			} else {
				Toast.makeText(CyvaTo.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener udriveBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (isConnection()) {
				accountCheckAndGoToSite(UDRIVE);
			} else {
				Toast.makeText(CyvaTo.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener mainPlaylistClick = new View.OnClickListener() {
		public void onClick(View v) {
			showPlaylistActivity();
		}
	};

	/**
	 * Skip commands are only sent while playing; from pause or stop the tap does nothing.
	 */
	private View.OnClickListener mainPrevClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (current_status == PlayerService.PLAYER_PLAY) {
				command_sender(PlayerService.PLAYER_PREVIOUS);
			}
		}
	};

	/**
	 * Stop sends PLAYER_RESTORE, and both pause and play send the same PLAYER_PAUSE command. Any
	 * other status sends -1.
	 */
	private View.OnClickListener mainPlayClick = new View.OnClickListener() {
		public void onClick(View v) {

			int cmd = -1;
			if (current_status == PlayerService.PLAYER_STOP) {
				cmd = PlayerService.PLAYER_RESTORE;
			} else if (current_status == PlayerService.PLAYER_PAUSE) {
				cmd = PlayerService.PLAYER_PAUSE;
			} else if (current_status == PlayerService.PLAYER_PLAY) {
				cmd = PlayerService.PLAYER_PAUSE;
			}
			command_sender(cmd);
		}
	};

	private View.OnClickListener mainNextClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (current_status == PlayerService.PLAYER_PLAY) {
				command_sender(PlayerService.PLAYER_NEXT);
			}
		}
	};

	/**
	 * Opens the now-playing screen for the playlist last reported by the player, and only when
	 * both its path and name are non-empty.
	 */
	private View.OnClickListener mainPlaynowClick = new View.OnClickListener() {
		public void onClick(View v) {

			Log.d(tag, "path = " + playlist_path);
			Log.d(tag, "name = " + playlist_name);
			if (!"".equals(playlist_path) && !"".equals(playlist_name)) {
				Bundle bundle = new Bundle();
				bundle.putString("playlist_path", playlist_path);
				bundle.putString("playlist_name", playlist_name);

				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(CyvaTo.this, PlayNow.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Every player command carries the same fixed playlist extras and song index 0; startService
	 * delivers it and starts the player if needed.
	 */
	private void command_sender(int cmd) {
		Intent intent = new Intent();
		intent.putExtra("cmd", cmd);
		intent.putExtra("playlist_name", "dummy");
		intent.putExtra("playlist_path", "dummy");
		intent.putExtra("song_index", 0);
		intent.setClass(CyvaTo.this, PlayerService.class);
		startService(intent);
	}

	/**
	 * Commands for the uploader go in a bundle under "cmd", the same key check_upload_service uses
	 * for OPEN_SCAN.
	 */
	private void photo_cmd_sender(int cmd) {
		Intent intent = new Intent(CyvaTo.this, PhotoUploader.class);
		Bundle bundle = new Bundle();
		bundle.putInt("cmd", cmd);
		intent.putExtras(bundle);
		startService(intent);
	}

	/**
	 * Builds the landscape cover-flow items. Sizes come from the activity's screen size when the
	 * adapter is created; for a 1920 × 1080 landscape screen, flowWidth is 384, flowHeight 648,
	 * the square image 268, the top spacer (648 − 402) / 2 = 123 and the label 134 pixels high.
	 */
	static class FlowAdapter extends CustomCoverFlowAdapter {
		private String[] mainTitle;
		/**
		 * These initialisers read the static cyvato field, so getScreenSize must already have run
		 * on that instance, as setlistener_land ensures.
		 */
		int flowWidth = cyvato.screen_width / 5;
		int flowHeight = (int) (cyvato.screen_height * 0.6);
		int thumbWidth = (int) (flowWidth * 0.7);
		int thumbHeight = thumbWidth;

		public FlowAdapter(String[] mainTitle) {
			this.mainTitle = mainTitle;
		}

		@Override
		public int getCount() {
			return mainTitle.length;
		}

		@Override
		public Object getItem(int i) {

			return mainTitle[i];
		}

		@Override
		public long getItemId(int i) {

			return i;
		}

		@Override
		public View getCoverFlowItem(int i, View reusableView, ViewGroup viewGroup) {
			CustomViewGroup customViewGroup = null;
			// Recycled views are reused as they are and only get new content below; a new one
			// receives the flow item size once.
			if (reusableView != null) {
				customViewGroup = (CustomViewGroup) reusableView;
			} else {
				customViewGroup = new CustomViewGroup(viewGroup.getContext());
				customViewGroup.setLayoutParams(new CustomCoverFlow.LayoutParams(flowWidth, flowHeight));

			}
			// Each position gets its own icon and coloured frame, in the same order as the titles
			// and the getMainAction cases.
			switch (i) {
			case 0:
				customViewGroup.getImageView().setImageResource(R.drawable.main_resourcelist_selector_big);
				customViewGroup.getImageView().setBackgroundResource(R.drawable.main_indigo_frame_w_bg);
				break;
			case 1:
				customViewGroup.getImageView().setImageResource(R.drawable.main_favorite_selector_big);
				customViewGroup.getImageView().setBackgroundResource(R.drawable.main_yellow_frame_w_bg);
				break;
			case 2:
				customViewGroup.getImageView().setImageResource(R.drawable.main_groupshare_selector_big);
				customViewGroup.getImageView().setBackgroundResource(R.drawable.main_green_frame_w_bg);
				break;
			case 3:
				customViewGroup.getImageView().setImageResource(R.drawable.main_media_wizard_selector_big);
				customViewGroup.getImageView().setBackgroundResource(R.drawable.main_blue_frame_w_bg);
				break;
			case 4:
				customViewGroup.getImageView().setImageResource(R.drawable.main_udrive_selector_big);
				customViewGroup.getImageView().setBackgroundResource(R.drawable.main_purple_frame_w_bg);
				break;

			case 5:
				customViewGroup.getImageView().setImageResource(R.drawable.main_playlist_selector_big);
				customViewGroup.getImageView().setBackgroundResource(R.drawable.main_red_frame_w_bg);
				break;

			default:
				break;
			}

			// on API 14/15 the item itself handles the click
			if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
				final int position = i;
				customViewGroup.getImageView().setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						cyvato.getMainAction(position);
					}
				});
			}

			customViewGroup.getTv().setText(mainTitle[i]);

			ViewGroup.LayoutParams lp = customViewGroup.getRl().getLayoutParams();
			lp.height = (int) (flowHeight - thumbHeight * 1.5) / 2;
			customViewGroup.getRl().setLayoutParams(lp);

			lp = customViewGroup.getImageView().getLayoutParams();
			lp.height = thumbHeight;
			lp.width = thumbWidth;
			customViewGroup.getImageView().setLayoutParams(lp);

			lp = customViewGroup.getTv().getLayoutParams();
			lp.height = thumbHeight / 2;
			customViewGroup.getTv().setLayoutParams(lp);

			return customViewGroup;
		}

	}

	/**
	 * A vertical stack of a spacer, an image and a two-line black label, centred in a weight sum
	 * of 5; FlowAdapter sets each child's size.
	 */
	private static class CustomViewGroup extends LinearLayout {

		private RelativeLayout rl;
		private ImageView imageView;
		private TextView tv;

		private CustomViewGroup(Context context) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);
			setWeightSum(5f);
			setGravity(Gravity.CENTER);

			rl = new RelativeLayout(context);
			imageView = new ImageView(context);
			tv = new TextView(context);

			LinearLayout.LayoutParams layoutParamsRl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParamsTv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			rl.setLayoutParams(layoutParamsRl);
			tv.setLayoutParams(layoutParamsTv);

			tv.setLines(2);
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(Color.parseColor("#00000000"));

			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);

			addView(rl);
			addView(imageView);
			addView(tv);

		}

		private RelativeLayout getRl() {
			return rl;
		}

		private TextView getTv() {
			return tv;
		}

		private ImageView getImageView() {
			return imageView;
		}
	}

	/**
	 * Written by UploadStatusReceiver and read by uploadCancelClick; upload_status starts at 1, so
	 * a tap before any broadcast sends PAUSE.
	 */
	UploadStatusReceiver upload_receiver = null;
	String upload_total = "", upload_amount = "";
	int upload_status = 1;

	/**
	 * Shows "amount/total", for example "3/10", and the icon for the action a tap will take: pause
	 * while upload_status is 1, go otherwise. With uploading off it shows the go icon and "0/0".
	 * Exceptions, such as a broadcast without extras, are swallowed.
	 */
	class UploadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			try {
				upload_total = bundle.getInt("upload_total") + "";
				upload_amount = bundle.getInt("upload_amount") + "";
				upload_status = bundle.getInt("upload_status");
				String text = upload_amount + "/" + upload_total;
				if (photo_upload == false) {
					upload_icon.setImageResource(R.drawable.upload_go);
					upload_info.setText("0/0");
				} else {

					if (upload_status == 1) {
						upload_icon.setImageResource(R.drawable.upload_pause);
					} else {
						upload_icon.setImageResource(R.drawable.upload_go);
					}
					upload_info.setText(text);
				}
			} catch (Exception ex) {
			}

		}

	}

	/**
	 * Reads the same cached summary as readInfo, but off the main thread. The values reach the
	 * fields only in onPostExecute and only if this screen is still registered, so a closed screen
	 * is not updated.
	 */
	class InfoRead extends AsyncTask<String, String, String> {
		int gsc = 0, psc = 0, recv = 0, pa = 0, per = 0;
		String total_title = "";
		String used_title = "";
		String remain_title = "";
		String user_title = "";
		private String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				File f = new File(sd_path);
				if (f.exists()) {
					FileInputStream fis = new FileInputStream(sd_path);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader br = new BufferedReader(isr);

					String content = "";
					String line;
					while ((line = br.readLine()) != null) {
						content += line;
					}
					br.close();

					String payload = content;
					try {
						JSONObject object = new JSONObject(payload);
						gsc = object.getInt("gsc");
						psc = object.getInt("psc");
						recv = object.getInt("recv");
						pa = object.getInt("pa");
						per = object.getInt("per");

						total_title = object.getString("total");
						used_title = object.getString("use");
						remain_title = object.getString("remain");
						user_title = object.getString("nickname");
					} catch (Exception e) {
						Log.w(tag, "拆解 JSON 失敗, " + e.getMessage());
					}
					return null;
				}
				Log.d(tag, "找不到暫存檔");
			} catch (Exception e) {
				Log.w(tag, "讀取暫存系統資訊失敗, " + e.getMessage());
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (ViewManager.contains("CyvaTo")) {
				gs_count = gsc;
				ps_count = psc;
				recv_count = recv;
				percent = pa;
				percent_old = per;
				used_display = used_title;
				remain_display = remain_title;
				total_display = total_title;
				user_info_display = user_title;
				usage_info_display = used_title + " of " + total_title;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					display_data_land();
				} else if (info_layout != null) {
					display_data();
				}
			}
		}
	}

	/**
	 * Logs in and gathers fresh figures: the number of share folders, of short links and of
	 * entries under /GroupShared, plus nickname, used and total bytes. It writes them to the cache
	 * that readInfo and InfoRead replay, then redraws. A failed login changes nothing, and
	 * onPostExecute then applies the zero defaults.
	 */
	class InfoUpdate extends AsyncTask<String, String, String> {
		private String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		int gsc = 0, psc = 0, recv = 0, pa = 0, per = 0;
		long total = 0, used = 0, remain = 0;
		String temp = "";
		String used_title = "";
		String remain_title = "";
		String total_title = "";
		String user_title = "";

		@Override
		protected void onPreExecute() {
			Log.d(tag, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				if (wdm.login()) {
					temp_list = CM4allAPI.getInstance().getShareFolders("", "", "", "", "", "");
					gsc = temp_list.size();
					temp_list.clear();
					temp_list = CM4allAPI.getInstance().getShortURLList("", "");
					psc = temp_list.size();
					temp_list.clear();
					temp_list = wdm.list("/GroupShared", CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
					recv = temp_list.size();
					temp_list.clear();

					user_title = SystemAPI.getInstance().getUserNickname(CyvaToSiteInfo.USERNAME);
					temp = SystemAPI.getInstance().getUserUsed();
					// Used space and quota come back as decimal strings; a value that does not
					// parse throws into the outer catch, which skips the rest including the cache
					// write.
					used = Long.parseLong(temp);
					used_title = UnitUtils.convertUnit(used);
					temp = SystemAPI.getInstance().getUserQuota();
					total = Long.parseLong(temp);
					total_title = UnitUtils.convertUnit(total);
					// Worked example: used 2 GiB of 8 GiB gives a ratio of 0.25, so pa is 90
					// degrees for the circle and per is 25 for the landscape bar.
					remain = total - used;
					remain_title = UnitUtils.convertUnit(remain);

					try {
						float a = used;
						float b = total;
						// pa: degrees for the quota circle, per: percent
						float p = a / b * 360;
						per = (int) (a / b * 100);
						pa = (int) p;
					} catch (Exception e) {
						Log.w(tag, "計算百分比失敗, " + e.getMessage());
					}

					// The old cache is removed and a new one written only if the removal worked;
					// if the file is still there, it is kept as it was and the state is logged.
					try {
						File f = new File(sd_path);
						if (f.exists()) {
							f.delete();
						}
						JSONObject object = new JSONObject();
						object.put("gsc", gsc);
						object.put("psc", psc);
						object.put("recv", recv);
						object.put("pa", pa);
						object.put("per", per);
						object.put("use", used_title);
						object.put("total", total_title);
						object.put("remain", remain_title);
						object.put("nickname", user_title);

						String charset = "UTF-8";
						int buffer_size = 8192;
						if (!new File(sd_path).exists()) {
							Log.d(tag, "寫入本地端檔案");
							FileOutputStream out = new FileOutputStream(sd_path);
							try {
							OutputStreamWriter osw = new OutputStreamWriter(out, charset);
							BufferedWriter bw = new BufferedWriter(osw, buffer_size);
							out.write(object.toString().getBytes());
							bw.close();
							} finally {
							out.close();
							}
						} else {
							Log.w(tag, "檔案沒被刪除");
						}
					} catch (Exception e) {
						Log.w(tag, "寫入系統資訊失敗, " + e.getMessage());
					}
				}
			} catch (Exception e) {
				Log.w(tag, "嘗試更新系統資訊失敗, " + e.getMessage());
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			Log.d(tag, "更新─wwﾍ√ﾚvv～─(ﾟ∀ﾟ)─wwﾍ√ﾚvv～(ﾟ∀ﾟ)─完成");
			// Like InfoRead, it updates only while this screen is registered. usage_info_display
			// is not set here, but display_data_land rebuilds it from the new strings.
			if (ViewManager.contains("CyvaTo")) {
				gs_count = gsc;
				ps_count = psc;
				recv_count = recv;
				percent = pa;
				percent_old = per;
				used_display = used_title;
				remain_display = remain_title;
				total_display = total_title;
				user_info_display = user_title;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					display_data_land();
				} else if (info_layout != null) {
					display_data();
				}
			}
		}
	}

	/**
	 * Registration checks run in onPreExecute on the main thread. An unregistered device only
	 * starts registering; only an already registered device sends its id together with the device
	 * hash in doInBackground, so a new registration reaches the server on a later resume.
	 */
	class GCMCheck extends AsyncTask<String, String, String> {
		boolean isReg = false;
		String regId = "";
		String hashKey = "";

		@Override
		protected void onPreExecute() {
			try {
				GCMRegistrar.checkDevice(CyvaTo.this);
				GCMRegistrar.checkManifest(CyvaTo.this);
				// hash key
				hashKey = DeviceUtils.getUniqueID(CyvaTo.this);

				isReg = GCMRegistrar.isRegistered(CyvaTo.this);
				if (isReg == false) {
					GCMRegistrar.register(CyvaTo.this, "YOUR_GCM_SENDER_ID");
				} else {
					regId = GCMRegistrar.getRegistrationId(CyvaTo.this);
				}
				Log.d("CyvaTo", "註冊? " + isReg);
				Log.i("CyvaTo", "hashkay: " + hashKey);
				Log.i("CyvaTo", "regId: " + regId);
			} catch (Exception e) {
				Log.w("CyvaTo", "gcm reg check failed, " + e.getMessage());
			}

		}

		@Override
		protected String doInBackground(String... arg) {
			Log.i("here", "regId: " + regId);
			Log.i("here", "hash key: " + hashKey);
			if (isReg) {
				SystemAPI.getInstance().sendRegID(hashKey, regId);
			}
			return null;
		}

	}

	/**
	 * Downloads the user's avatar when the server has a newer version or the local copy is
	 * missing. The version is the server file name without its extension: Content-Disposition
	 * filename="12.jpg" gives version 12 and a local file named .avatar12.jpg under the thumbs
	 * folder. The result string is either that name or an error text; onPostExecute only looks at
	 * hasAvatar.
	 */
	class GetAvatarInfo extends AsyncTask<String, Integer, String> {
		boolean hasAvatar = false;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection conn = null;
			String filename = "";
			try {
				URL url = new URL(arg[0]);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				conn.setInstanceFollowRedirects(false);

				// Any status other than 200 stops here, so an error page is never saved as the
				// avatar.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " " + conn.getResponseMessage();
					Log.w("CyvaTo", msg);

					filename = "Server returned HTTP " + msg;
					return filename;
				}

				// get server file name
				try {
					String disposition = conn.getHeaderField("Content-Disposition");
					// Takes the text after "filename=" and strips the quotes; a missing header
					// makes split throw, which the inner catch turns into hasAvatar false.
					filename = disposition.split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
					if (!"".equals(filename)) {
						hasAvatar = true;
						// A name without a dot or with a non-numeric base throws here, which also
						// ends with hasAvatar false.
						String str = filename.substring(0, filename.lastIndexOf("."));
						int version = Integer.parseInt(str);
						Log.d("CyvaTo", "version = " + version);

						// file path
						String thumbLocation = Environment.getExternalStorageDirectory() + "/cyvato/.thumbs";
						File dir = new File(thumbLocation);
						dir.mkdirs(); // make dir when come first
						thumbLocation += "/.avatar" + filename;

						// server has newer version or miss file
						// -> renew local version
						if (avatar_version < version || !(new File(thumbLocation)).exists()) {
							// download the file
							int fileLength = conn.getContentLength();
							Log.d("CyvaTo", "file length = " + fileLength);

							input = conn.getInputStream();
							output = new FileOutputStream(thumbLocation);

							byte data[] = new byte[4096];
							long total = 0;
							int count;
							while ((count = input.read(data)) != -1) {
								// allow canceling
								if (isCancelled()) {
									input.close();
									filename = null;
									return filename;
								}
								total += count;
								// publishing the progress....
								if (fileLength > 0)
									// only if total length is known
									publishProgress((int) (total * 100 / fileLength));
								output.write(data, 0, count);
							}

							// remove old avatar file when success renew
							if (avatar_version != version) {
								try {
									File old = new File(avatar_path);
									if (old.exists()) {
										boolean remove_status = old.delete();
										Log.d("CyvaTo", "remove old avatar : " + remove_status);
									}
								} catch (Exception e) {
									Log.w("CyvaTo", "remove old avatar after renew failed, " + e.getMessage());
								}
							}

							// remember the new avatar
							avatar_path = thumbLocation;
							avatar_version = version;

							Log.d("CyvaTo", "download ok");
						} else {
							Log.d("CyvaTo", "nothing changed, using old avatar");
						}
					} else {
						hasAvatar = false;
						Log.d("CyvaTo", "no avatar record on server");
					}
				} catch (Exception ex) {
					hasAvatar = false;
					Log.w("CyvaTo", "get filename from url failed, " + ex.getMessage());
				}
			} catch (Exception e) {
				Log.w("CyvaTo", "get filename from url failed, " + e.getMessage());
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
					Log.w("CyvaTo", "close IO failed, " + e.getMessage());
				}
				if (conn != null) {
					conn.disconnect();
				}
			}

			return filename;
		}

		@Override
		public void onPostExecute(String result) {
			// Reloads the avatar only when the server named a file; setAvatar's 30-second window
			// stops this from starting another download right away.
			if (hasAvatar) {
				setAvatar();
			}
		}
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED; every other state counts as no
	 * storage.
	 */
	private boolean isSDExist() {
		boolean status = false;

		String status2 = Environment.getExternalStorageState();
		if (status2.equals(Environment.MEDIA_MOUNTED)) {
			status = true;
		}

		return status;
	}

	/**
	 * Shown on resume as a hint; noSDDialog below is shown instead when a local feature is refused
	 * because storage is missing.
	 */
	private void showSDDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("");
		builder.setMessage(getString(R.string.nosd_hint_content));
		builder.setPositiveButton(getString(R.string.nosd_confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void noSDDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("");
		builder.setMessage(getString(R.string.nosd_deny_content));
		builder.setPositiveButton(getString(R.string.nosd_confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Created in onCreate before the update thread starts, so the worker can post showUpdate to
	 * the main thread.
	 */
	private Handler mHandler;
	/**
	 * Allows the update prompt at most once per instance; it is set to false before the prompt is
	 * posted. When false at onCreate, the check is skipped entirely.
	 */
	private boolean update_check = true;
	private Thread checkUpdate = new Thread(){
        public void run() {
        	try {
                URL updateURL = new URL("http://updates.example/version/update_phone.txt");
                URLConnection conn = updateURL.openConnection();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayBuffer baf = new ByteArrayBuffer(50);

                int current = 0;
                while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                }

                /* Convert the Bytes read to a String. */
                final String s = new String(baf.toByteArray());

                int curVersion = CyvaTo.this.getPackageManager().getPackageInfo("com.cyvato.android", 0).versionCode;
                int newVersion = Integer.valueOf(s);
                if (newVersion > curVersion) {
                	if(ViewManager.contains("CyvaTo") && update_check){
                		update_check = !update_check;
                	    mHandler.post(showUpdate);
                	}
                }

            } catch (Exception e) {
                Log.i("Web Excepiton", e.getMessage());
            }

        }
    };


    /**
     * Runs on the main thread through mHandler. Yes opens the app's Play Store page; No only
     * closes the dialog.
     */
    private Runnable showUpdate = new Runnable(){
        public void run() {
            new AlertDialog.Builder(CyvaTo.this)
            .setTitle(R.string.New_version_title)
            .setMessage(getResources().getString(R.string.New_version)+"\n\n"+getResources().getString(R.string.enter_android_market))
            .setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cyvato.android"));
                            startActivity(intent);
                        }
                    })
            .setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
            .show();
        }
    };

}
