/*
 * Runs the settings screen: it restores saved preferences into check boxes, writes them back when
 * the screen pauses, and handles every action the screen offers, from sorting and feedback mail to
 * invite links, unlinking the device, stopping transfers, clearing cache and picking, uploading or
 * downloading the avatar. Network and disk work runs in AsyncTasks on the thread-pool executor or
 * on plain threads, and results return to the UI thread through onPostExecute or aptg_handler.
 * Unlinking chains PreUnlick, then UnlinkTask, then a one-shot service binding that opens the
 * login screen. A successful unlink sets reset, so onPause wipes preferences and resets API
 * helpers instead of saving. The static safe_to_leave flag blocks the back key while uploads or
 * downloads are being stopped.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.cyvato.android.api.ContactAPI;
import com.cyvato.android.api.EventAPI;
import com.cyvato.android.api.GroupAPI;
import com.cyvato.android.api.GroupshareAPI;
import com.cyvato.android.api.MediaAPI;
import com.cyvato.android.api.RecycleAPI;
import com.cyvato.android.api.ReqTools;
import com.cyvato.android.api.ShortLinkAPI;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.avatar.CropperActivity;
import com.cyvato.android.command.transfer.TransferController;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.event.TransferEventHandler;
import com.cyvato.android.qr.view.QRDisplayActivity;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.LocalManipulate;
import com.cyvato.android.service.PhotoUploader;
import com.cyvato.android.service.StreamCopy;
import com.cyvato.android.service.CyvaToService;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.service.db.LogDBHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.DeviceUtils;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.widget.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The activity is registered with ViewManager in onCreate and unregistered only on the back-key
 * path in onKeyDown.
 */
public class SettingsView extends Activity {
	private CheckBox animationCheck = null;
	private CheckBox securityCheckBox = null;
	/**
	 * Dialog id passed to showDialog by the sort button and matched in onCreateDialog.
	 */
	private static final int DIALOG_SORT = 999;
	private Button sortBtn = null, feedbackBtn = null, inviteBtn = null, unlinkDeviceBtn = null
			,clearUploadsBtn = null, clearDownloadsBtn = null, helpBtn = null, aptgBtn = null, qrCodeBtn = null;
	private CircleImageView civ = null;
	private TextView sortText = null, localSizeText = null, localCacheText = null, abox_SizeText = null, versionText = null, phoneText = null;
	private CheckBox transmissionAlertCheckBox = null;
	 
	private TextView  Player_Text = null ; 
	private String[] sortArray = null;
	/**
	 * Index into sortArray. It is restored from preferences in setCheckBox and must stay within
	 * the bounds of the R.array.sort_list array, or the sort text lookup throws.
	 */
	private int selectedSort = 0;
	/**
	 * pd belongs to ClearCache. unlinkDialog is shared: PreUnlick shows it, and UnlinkTask
	 * dismisses it and shows its own in the same field.
	 */
	private ProgressDialog pd, unlinkDialog;
	private ImageView aptgSplit;
	private CyvaToService mMyService;
	/**
	 * Shared by GetInviteLink, VerifyTask, UploadAvatar and GetInfoTask. Each assigns it in
	 * onPreExecute and dismisses whatever it refers to in onPostExecute.
	 */
	private ProgressDialog waitDialog;
	private boolean animationState = true;
	/**
	 * Static, so the value is shared by every instance. The back key finishes the screen only
	 * while this is true. The clear-upload and clear-download buttons set it false, and SafeLock,
	 * or the download handler when there is nothing to stop, sets it back to true.
	 */
	private static boolean safe_to_leave = true;
	private boolean stillInThisPage = false;
	private boolean change = false;
	/**
	 * Set by PreUnlick once the server unregister succeeds. From then on onPause clears
	 * preferences and resets API helpers instead of calling save_record.
	 */
	private boolean reset = false;
	private String tag = "SettingsView";
	private TransferController transfer = null;
	private DomainController domain = null;
	public Boolean defaultCheckBoxStatus = false;
	/**
	 * Holds the latest getCheckBoxStatus value. Only 1 shows the security box as checked.
	 */
	public int defaultCheckBoxNumber = 0;
	public String defaultPassword = "";
	public boolean resumeOnHomeKey = false;
	public boolean backgroundApplication = false;
	/**
	 * Set by the HOME case in onKeyDown and cleared in onStart, which uses it to decide whether
	 * SecurityHomeKey must be shown.
	 */
	public boolean homeKeyPressed = false;
	/**
	 * Replaced with a fresh database record by each verifyApplicationSecurity call, so always
	 * refresh it before reading getCheckBoxStatus.
	 */
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity() ;
	/**
	 * Request codes that onActivityResult uses to tell the image-pick result from the crop result.
	 */
	final int IMAGE_PICK = 7239;
	final int IMAGE_CROP = 7240;
	
	/**
	 * Bound only by UnlinkTask after local data is wiped. On connect it clears the service's
	 * domain controller, opens LoginView and unbinds itself, so each binding acts once.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mMyService = (((CyvaToService.MyBinder)service).getService());
            mMyService.clearDomainController();
            startActivity(new Intent(SettingsView.this, LoginView.class));
            // Unbinding goes through the application context because UnlinkTask bound through that
            // same context.
            getApplicationContext().unbindService(this);
        }

        public void onServiceDisconnected(ComponentName className) {
            mMyService = null;
        }
    };

	/**
	 * Filled by restore_record and copied into the check boxes by setCheckBox. transmission is
	 * also kept current by its checked-change listener.
	 */
	public boolean animation = false, transmission = true, share_notify = true, file_browser = true, video_player = true,photo_upload = false,wifi_upload = true;
	/**
	 * Local file of the cached avatar. An empty value means no avatar has been stored yet, and
	 * setAvatar then fetches one whenever the device is online.
	 */
	String avatar_path = "";
	/**
	 * Numeric stem of the server avatar filename. For example "0000000007.jpg" gives 7.
	 * GetAvatarInfo compares it with the server's version to skip downloads it does not need.
	 */
	int avatar_version = 0;
	/**
	 * Time in milliseconds of the last server check. setAvatar refreshes from the server only when
	 * at least 30 seconds have passed since then. The value is persisted, so the limit survives
	 * restarts.
	 */
	long avatar_check_date = 0;

	private Button  clearCacheBtn = null;
	private CheckBox shareNotifyCheckBox = null;
	private CheckBox fileBrowserCheckBox = null;
	private CheckBox videoPlayerCheckBox = null;
	private CheckBox photoUploadCheckBox = null;
	private CheckBox wifiUploadCheckBox = null;
	private TextView wifiUploadText = null;
	private ImageView wifiUploadSeparate = null;
	/**
	 * An AsyncTask instance can be executed only once, so setTextInfo must run at most once for
	 * each activity instance.
	 */
	GetInfoTask getInfoTask = new GetInfoTask();
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread. It receives the result of aptg_check from the worker thread started in
	 * GetInfoTask.
	 */
	Handler aptg_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = new Bundle();
			data = msg.getData();
			// A message without the key reads as false and hides the aptg row.
			Boolean isAPTG = data.getBoolean("isAPTG");

			if (isAPTG) {
				aptgSplit.setVisibility(View.VISIBLE);
				aptgBtn.setVisibility(View.VISIBLE);
			} else {
				aptgSplit.setVisibility(View.GONE);
				aptgBtn.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Assigned by aptg_check before its network request is made, then handed to AptgUpdateActivity
	 * by the aptg button.
	 */
	String SIGN_UP_URL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w(tag, "SettingsView onCreate");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
	
		// Must follow setContentView, because initialize looks up views with findViewById.
		initialize();
		this.getApplicationContext().startService(new Intent(this, CyvaToService.class));
		ViewManager.register(SettingsView.this);
		homeKeyPressed = false;
		// Called directly so that, below API 14, the window type switch in onAttachedToWindow is
		// applied during creation.
		onAttachedToWindow();
	}

	private void initialize() {
		transfer = TransferController.getInstance();
		// These intent extras are read first, but setCheckBox then overwrites selectedSort and
		// animationState from saved preferences, so the stored values win.
		selectedSort = getIntent().getIntExtra("Sort", 0);
		animationState = getIntent().getBooleanExtra("Animation", false);
		sortArray = getResources().getStringArray(R.array.sort_list);

		sortBtn = (Button) findViewById(R.id.FileList_Sort_Btn);
		feedbackBtn = (Button) findViewById(R.id.Feedback_Btn);
		inviteBtn = (Button)findViewById(R.id.Invite_Btn);
		unlinkDeviceBtn = (Button) findViewById(R.id.Unlink_Device_Btn);
		clearUploadsBtn = (Button) findViewById(R.id.Clear_Uploads_Btn);
		clearDownloadsBtn = (Button) findViewById(R.id.Clear_Downloads_Btn);
		sortText = (TextView) findViewById(R.id.FileList_Sort_Text);
     	localSizeText = (TextView) findViewById(R.id.Website_Localspace_Used_Text);
     	localCacheText = (TextView) findViewById(R.id.Local_Cache_Used_Text);
     	abox_SizeText =  (TextView) findViewById(R.id.Website_space_Used_Text) ;
		versionText = (TextView) findViewById(R.id.AppVersion_Text);
		phoneText = (TextView) findViewById(R.id.Phone_Num_Text);
		animationCheck = (CheckBox) findViewById(R.id.Animation_Checkbox);
		securityCheckBox = (CheckBox) findViewById(R.id.Security_Checkbox);
		helpBtn = (Button) findViewById(R.id.help_Btn);
		aptgBtn = (Button) findViewById(R.id.aptg_Btn);
		aptgSplit = (ImageView) findViewById(R.id.aptgSplit);
		qrCodeBtn = (Button) findViewById(R.id.qrCodeBtn);
		civ = (CircleImageView) findViewById(R.id.circle_iv);
		clearCacheBtn = (Button) findViewById(R.id.Clear_Cache_Btn);
		shareNotifyCheckBox = (CheckBox) findViewById(R.id.ShareNotify_Checkbox);
		fileBrowserCheckBox = (CheckBox) findViewById(R.id.FileBrowser_Checkbox);
		videoPlayerCheckBox = (CheckBox) findViewById(R.id.Player_Checkbox);
		transmissionAlertCheckBox = (CheckBox) findViewById(R.id.TransmissionAlert_Checkbox);
	 
		Player_Text = (TextView) findViewById (R.id.Player_Text);
		photoUploadCheckBox = (CheckBox) findViewById(R.id.PhotoUpload_Checkbox);
		wifiUploadCheckBox = (CheckBox) findViewById(R.id.WifiUpload_Checkbox);
		wifiUploadText = (TextView) findViewById(R.id.WifiUpload_Text);
		wifiUploadSeparate = (ImageView) findViewById(R.id.WifiUploadSeparate);
		
	 
		
		// Order matters. setCheckBox restores avatar_path, which setAvatar reads. Listeners are
		// attached last, so the initial setChecked calls do not fire them.
		setCheckBox();
		setAvatar();
		setListener();
		
		// Each of the six keys read below must be present with a non-null value, or toString
		// throws and creation fails.
		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp = DataBaseHelper.getInstance().GetDomainInfo();
		// Copied into static environment fields that later code reads, such as the WebDAV login in
		// UploadAvatar.
		CyvaToEnv.CYVATO_URL = temp.get("CYVATO_URL").toString();
		CyvaToEnv.GATEWAY_PATH = temp.get("GATEWAY_PATH").toString();
		CyvaToEnv.GATEWAY_URL = temp.get("GATEWAY_URL").toString();
		CyvaToEnv.PORTAL_URI = temp.get("PORTAL_URI").toString();
		CyvaToEnv.PORTAL_URI_6GFREE = temp.get("PORTAL_URI_6GFREE").toString();
		CyvaToEnv.THUMB_DAV = temp.get("THUMB_DAV").toString();
		
		// Runs after the environment fields are set, because aptg_check reads CyvaToEnv URLs on
		// its worker thread.
		setTextInfo();
	}

	private void setTextInfo()
	{
 		// The empty-string argument is ignored by GetInfoTask.
 		getInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
 
	}
	
	/**
	 * Blocking network check, so it is only called from a worker thread. It builds SIGN_UP_URL,
	 * posts the subscriber digits to QUERY_URL, and returns true only when the response body
	 * parses to 1. Any exception yields false.
	 */
	private boolean aptg_check(TelephonyManager telMgr) {
		boolean result = false;
		
		try
		{
			Random r = new Random();
			// Padded with zeros or cut down to exactly ten characters. For example, hashCode 12345
			// gives "0000012345". Math.abs(Integer.MIN_VALUE) stays negative, so "-2147483648" is
			// cut to "-214748364".
			String random = Math.abs(r.hashCode()) + "";
			while (random.length() < 10) {
				random = "0" + random;
			}

			if (random.length() > 10) {
				random = random.substring(0, 10);
			}

			// Unlike the prefix, this suffix is not padded, so it is between one and ten digits
			// long.
			String random_suffix = Math.abs(r.nextInt()) + "";

			// Keeps the subscriber ID from index 5 on. A null ID, or one shorter than five
			// characters, throws and is caught below, so the check returns false.
			String MIN  = telMgr.getSubscriberId().substring(5);
			String username = SystemAPI.getInstance().getUserId() + "";
			// The sign-up URL wraps MIN between the padded prefix and the suffix. The query
			// request below sends MIN alone.
			SIGN_UP_URL = CyvaToEnv.SIGN_UP_URL + "?" + "min=" + random + MIN
					+ random_suffix + "&" + "username=" + username;
			String query_location = CyvaToEnv.QUERY_URL;

			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(query_location);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("min", MIN));
			if (params != null && params.size() > 0) {
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(entityRequest);
			}
			HttpResponse response = client.execute(request);
			String str = EntityUtils.toString(response.getEntity());
			// A body that is not a plain integer, including one with a trailing newline, throws
			// NumberFormatException and is caught, so the result is false.
			int is_aptg = Integer.valueOf(str);
			result = (is_aptg == 1)? true : false;
		}catch(Exception e)
		{
			Log.w(tag, "aptg check failed, " + e.getMessage());
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Loads the stored preferences first, then pushes them into the widgets before any listener is
	 * attached.
	 */
	private void setCheckBox() { 
		restore_record(); 
		
		animationState = animation;
		animationCheck.setChecked(animationState);
		sortText.setText(sortArray[selectedSort].toString());
		
		shareNotifyCheckBox.setChecked(share_notify);
		fileBrowserCheckBox.setChecked(file_browser);
		videoPlayerCheckBox.setChecked(video_player);
		photoUploadCheckBox.setChecked(photo_upload);
		wifiUploadCheckBox.setChecked(wifi_upload);
		// With photo upload off, the Wi-Fi-only row is hidden and its box is forced to checked, so
		// a later save_record stores pref_wifi_upload as true.
		if(!photo_upload)
			WifiHideAndSeek(false);
		verifyApplicationSecurity();
		defaultCheckBoxNumber = applicarionSecurity.getCheckBoxStatus() ;
		// Any status other than 1, including other non-zero values, leaves the box unchecked.
		if(defaultCheckBoxNumber == 1) 
			securityCheckBox.setChecked(true) ; 
		else
			securityCheckBox.setChecked(false) ; 
		// The static field lets other screens read the alert setting without opening preferences.
		CyvaToSiteInfo.TRANSMISSION_ALERT_STATE = transmission; 
		transmissionAlertCheckBox.setChecked(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE);
	}

	/**
	 * There are three cases. When a cached file exists, it is shown, and a server refresh runs at
	 * most once every 30 seconds while online. When the path is empty or the file is missing, a
	 * refresh runs whenever online. A successful GetAvatarInfo calls back into this method to show
	 * the new file.
	 */
	private void setAvatar() {
		Log.d(tag, "setAvatar: " + avatar_path);
		try {
			if (!"".equals(avatar_path)) {
				 
				File file = new File(avatar_path);
				if (file.exists()) {
					Uri uri = Uri.parse("file://" + avatar_path);
					Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
					civ.setImageBitmap(bm);

					Time t = new Time();
					t.setToNow();
					long current = t.toMillis(true);
					Log.d(tag, "current = " + current);
					// 30 seconds. With avatar_check_date at 0, the first call refreshes. A call 10
					// seconds later uses the current file.
					long offset = 1000l * 30;

					boolean connected = SystemAPI.getInstance().isConnected(SettingsView.this);
					Log.d(tag, "connected? " + connected);
					if (current > avatar_check_date + offset && connected) {
						Log.d(tag, "update");
						// Recorded before the fetch starts, so the setAvatar call made when the
						// download finishes lands inside the window and does not start another
						// fetch.
						avatar_check_date = current;
						getAvatar();
					} else {
						Log.d(tag, "use current");
					}
				} else {
					boolean connected = SystemAPI.getInstance().isConnected(SettingsView.this);
					Log.d(tag, "connected? " + connected);
					Log.w(tag, "cant find user avatar file from pref path");
					if (connected) {
						getAvatar();
					}
				}
			} else {
				boolean connected = SystemAPI.getInstance().isConnected(SettingsView.this);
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
	 * Each listener here fires only for changes made after this call. That is why setCheckBox
	 * calls WifiHideAndSeek by hand instead of relying on photoUploadCheckBoxChange.
	 */
	private void setListener() {
		sortBtn.setOnClickListener(sortClickListener);
		feedbackBtn.setOnClickListener(feedbackClickListener);
		inviteBtn.setOnClickListener(inviteBtnClickListener);
		unlinkDeviceBtn.setOnClickListener(unlinkDeviceClickListener);
		clearUploadsBtn.setOnClickListener(clearUploadsClickListener);
		clearDownloadsBtn.setOnClickListener(clearDownloadsClickListener);
		securityCheckBox.setOnCheckedChangeListener(securityCheckBoxClickListener);
		helpBtn.setOnClickListener(helpClickListener);
		aptgBtn.setOnClickListener(aptgBtnClick);
		qrCodeBtn.setOnClickListener(qrCodeBtnClick);
		clearCacheBtn.setOnClickListener(CacheBtnClickListener);
		
		transmissionAlertCheckBox.setOnClickListener(CBClickListener);
		// The checked-change listener is the one that updates the transmission state. The value is
		// persisted later, in onPause.
		transmissionAlertCheckBox.setOnCheckedChangeListener(transmissionAlertClickListener);
		shareNotifyCheckBox.setOnClickListener(CBClickListener);
 		fileBrowserCheckBox.setOnClickListener(CBClickListener);
 		videoPlayerCheckBox.setOnClickListener(CBClickListener);
  		securityCheckBox.setOnClickListener(CBClickListener);
  		photoUploadCheckBox.setOnClickListener(CBClickListener);
  		wifiUploadCheckBox.setOnClickListener(CBClickListener);
		videoPlayerCheckBox.setOnCheckedChangeListener(videoPlayerCheckBoxChange);
		photoUploadCheckBox.setOnCheckedChangeListener(photoUploadCheckBoxChange);
		civ.setOnClickListener(civClick);
	}
	
	/**
	 * Shows or hides the Wi-Fi-only upload row. Hiding it also resets the box to checked, so the
	 * option comes back as checked when photo upload is turned on again.
	 */
	private void WifiHideAndSeek(boolean shouldShow) {
		if (shouldShow) {
			wifiUploadCheckBox.setVisibility(View.VISIBLE);
			wifiUploadText.setVisibility(View.VISIBLE);
			wifiUploadSeparate.setVisibility(View.VISIBLE);
		} else {
			wifiUploadCheckBox.setChecked(true);
			wifiUploadCheckBox.setVisibility(View.GONE);
			wifiUploadText.setVisibility(View.GONE);			
			wifiUploadSeparate.setVisibility(View.GONE);			
		}
	}

	/**
	 * Starts the avatar chain. The picker result comes back as IMAGE_PICK, goes to cropImage,
	 * returns as IMAGE_CROP, goes to uploadImage, and ends in UploadAvatar. The picker is only
	 * offered while a network connection is available.
	 */
	private OnClickListener civClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
 
			boolean networkConnected = SystemAPI.getInstance().isConnected(SettingsView.this);
			if (networkConnected) { 
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*"); // 選取圖片
				/* 使用Intent.ACTION_GET_CONTENT這個Action */
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				/* 取出影像並回傳 */
				change = true;
				startActivityForResult(intent, IMAGE_PICK); 
			}else {
				Toast.makeText(SettingsView.this, "no connection", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener videoPlayerCheckBoxChange = new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				}
	};

	/**
	 * Keeps the Wi-Fi-only row in step with the photo-upload box. Unchecking also forces the Wi-Fi
	 * box back to checked.
	 */
	private CompoundButton.OnCheckedChangeListener photoUploadCheckBoxChange = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				WifiHideAndSeek(true);		
			}else {
				WifiHideAndSeek(false);		
			}
		}
};
	
    private View.OnClickListener CBClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
		}
    };
    

	// check if check box is pressed
	private CompoundButton.OnCheckedChangeListener transmissionAlertClickListener = new CompoundButton.OnCheckedChangeListener() {
	// Reads the box state directly, which matches the isChecked argument when the callback fires.
	public void onCheckedChanged(CompoundButton buttonView,
	                boolean isChecked) {	 
		if (transmissionAlertCheckBox.isChecked()) { 
			CyvaToSiteInfo.TRANSMISSION_ALERT_STATE = true;
			transmission = true;	
 		} else {
			CyvaToSiteInfo.TRANSMISSION_ALERT_STATE = false;
			transmission = false;
 		}
	}
	};
	
	
	private View.OnClickListener sortClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The platform builds the dialog once through onCreateDialog and reuses it on later
			// calls.
			showDialog(DIALOG_SORT);
		}
	};
	
	private View.OnClickListener helpClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent helpActivityIntent = new Intent(SettingsView.this, Help.class);
			startActivity(helpActivityIntent);
		}
	};

	private View.OnClickListener aptgBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent Register = new Intent();
			Bundle Bag = new Bundle();
			// The aptg button only becomes visible after aptg_check has returned true, and by then
			// SIGN_UP_URL has been assigned.
			Bag.putString("RegisterURL", SIGN_UP_URL);
			Register.putExtras(Bag);
			Register.setClass(SettingsView.this, AptgUpdateActivity.class);
			change = true;
			startActivity(Register); 
		}
	};
	
	private View.OnClickListener qrCodeBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent qrcodeIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("id", CyvaToSiteInfo.USERNAME);
			qrcodeIntent.putExtras(bundle);
			qrcodeIntent.setClass(SettingsView.this, QRDisplayActivity.class);
			// The result comes back under CyvaToEnv.QR_NUMBER, which onActivityResult sends to its
			// default branch.
			startActivityForResult(qrcodeIntent, CyvaToEnv.QR_NUMBER);
		}
	};
	
	private View.OnClickListener unlinkDeviceClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Asks for confirmation first. A new PreUnlick is created for each confirmation,
			// because a task instance cannot run twice.
			new AlertDialog.Builder(SettingsView.this)
			.setTitle(R.string.unlink_device_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.unlink_device_tip)
			.setPositiveButton(R.string.alert_dialog_confirm, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					preUnlinkTask = new PreUnlick();
		        	preUnlinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}
	};
	/**
	 * Placeholder instance that the confirm handler replaces before each run.
	 */
	PreUnlick preUnlinkTask = new PreUnlick();;
	
	/**
	 * Blocks the back key, then works on a worker thread. If a transfer controller exists and no
	 * removals are pending, it pauses 3 seconds and stops uploads. In every case SafeLock then
	 * restores safe_to_leave after about 3 more seconds.
	 */
	private View.OnClickListener clearUploadsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			 safe_to_leave = false;
			// 		判斷是否有在上傳檔案
			new Thread(new Runnable() {
				public void run() {
			if(transfer != null) {
				if( TransferEventHandler.getPendingRemovalCount() == 0){
					try{
				 		// wait needs the monitor of the Runnable it is called on. Nothing notifies
				 		// it, so it acts as a 3-second pause unless the thread is interrupted.
				 		synchronized(this){ 
							this.wait(3000);
						}
						transfer.stopUpload();
					}catch (InterruptedException e) { 
						e.printStackTrace();
					}
				}
			}
			   SafeLock  task = new SafeLock() ;
		       task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
			}).start();
		}
	};
	
	/**
	 * Checking the box while no lock has been configured (status 0) opens SecuritySetting1.
	 * Unchecking it while a lock is configured opens SecurityNoSetting. If the user leaves those
	 * screens without finishing, onResume resets the box from the database.
	 */
	private CompoundButton.OnCheckedChangeListener securityCheckBoxClickListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			verifyApplicationSecurity();
			defaultCheckBoxNumber = applicarionSecurity.getCheckBoxStatus() ;
			if (securityCheckBox.isChecked()) {
				if(defaultCheckBoxNumber == 0) { //checkBoxStatus == 0  沒有設定過 跳到第一個設定介面
								Bundle securitySetting1Bundle = new Bundle();
								securitySetting1Bundle.putBoolean("CheckBoxStatus", true);
								Intent securityIntent = new Intent();
								securityIntent.putExtras(securitySetting1Bundle);
								securityIntent.setClass(SettingsView.this, SecuritySetting1.class);
								startActivity(securityIntent);
					 		}
			}else if(!securityCheckBox.isChecked()) {
				verifyApplicationSecurity();
	            if(applicarionSecurity.getCheckBoxStatus() != 0){ 
				  Bundle securityNoSettingBundle = new Bundle();
	    		  securityNoSettingBundle.putBoolean("CheckBoxStatus", false);
	    		  Intent securityIntent = new Intent();
	    		  securityIntent.putExtras(securityNoSettingBundle);
	    		  securityIntent.setClass(SettingsView.this, SecurityNoSetting.class);
	    		  startActivity(securityIntent);
	            }
			   }
			 	 
		}       
	};
	
	/**
	 * A stop runs only while a download is active and no removals are pending. Otherwise
	 * safe_to_leave is restored at once, and the toast appears only when there is no download at
	 * all.
	 */
	private View.OnClickListener clearDownloadsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			 safe_to_leave = false;
//			判斷是否有在下載檔案
			if(transfer != null && transfer.isDownloading()){
				if( TransferEventHandler.getPendingRemovalCount() == 0){
					new Thread(new Runnable() {
						public void run() {
					try{ 
						synchronized(this){ 
							// After a 1-second pause, the worker stops the download, posts the
							// cancel notice through stop, and starts SafeLock to restore the back
							// key 3 seconds later.
							this.wait(1000);
						}
						transfer.stopDownload();
						stop();
				 		SafeLock  task = new SafeLock() ;
					    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}catch (InterruptedException e) { 
						e.printStackTrace();
					}
						}
					}).start();
				}else{
					safe_to_leave = true;
				}
			}else{
				 safe_to_leave = true;
				 Toast.makeText(SettingsView.this ,R.string.no_download_task,Toast.LENGTH_SHORT).show();	
			}
	      }
	    };
	    
	    /**
	     * Sleeps off the UI thread, then re-enables the back key. Both the normal path and the
	     * exception path set the flag, so the back key is always released.
	     */
	    class SafeLock extends AsyncTask<String, String, String>{ 
	    	@Override
			protected String doInBackground(String... params) {
				try {
					Thread.sleep(3000);
					SettingsView.safe_to_leave = true;
				} catch (Exception e) {
					Log.w(tag, "" + e.getMessage());
					SettingsView.safe_to_leave = true;
				}
				
				return null;
			}
	    }
	    /**
	     * Opens the database, reads the security record into applicarionSecurity, and closes the
	     * database again. Every caller runs this right before it reads getCheckBoxStatus.
	     */
	    private void verifyApplicationSecurity() {
	    	DataBaseHelper cyvaTo = new DataBaseHelper(this);
       	 	cyvaTo.openDataBase(); 
       	 	applicarionSecurity = cyvaTo.selectApplicationSecurity();
          	cyvaTo.close(); 
		}
	    /**
	     * Runs on the worker thread started by the clear-downloads handler. Download control stays
	     * set for about 1.5 seconds while the cancel notification is posted, and is cleared
	     * afterwards even if posting the notification throws.
	     */
	    private void stop() {
			StreamCopy.SetDownloadControl(true);
			try {
				Thread.sleep(1500);
				//顯示通知方塊 
				int ID = 5566;
				NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Intent notifyIntent = new Intent(this, SettingsView.class);
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent appIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
				// 建立Notification物件
				Notification notification = new Notification(R.drawable.icon_downloading, getText(R.string.notify_download_cancel), System.currentTimeMillis());
				// 建立顯示內容
				notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.notify_download_cancel), appIntent);
				// Auto-cancel removes the notice once it is tapped. The tap reopens this screen
				// single-top. The fixed notification ID means a repeat cancel replaces the earlier
				// notice instead of adding another.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// 點選之後執行的intent
				notification.contentIntent = appIntent;
				// 送出notification
				mNotifyManager.notify(ID, notification);
			} catch (Exception e) {
				Log.w(tag, "sleep failed, " + e.getMessage());
			}
			StreamCopy.SetDownloadControl(false);
		}
	    
	    private OnClickListener inviteBtnClickListener = new OnClickListener() {
	    	public void onClick(View v) {
	    		GetInviteLink task = new GetInviteLink();
	    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	    	}
	    };
	    
	    /**
	     * Asks the server whether the account is verified. A verified account gets the invite-link
	     * dialog, and any other account gets a prompt to verify its email.
	     */
	    class GetInviteLink extends AsyncTask<String, String, String>{
	    	boolean verified = false;
	    	String invite_link = "";
	    	String mail = "";
	    	@Override
			protected void onPreExecute() {
				waitDialog = ProgressDialog.show(SettingsView.this, "",
						getString(R.string.dialog_reading_msg));
			}

			@Override
			protected String doInBackground(String... arg) {
				verified = false;
				invite_link = "";
				
				verified = Boolean.valueOf(EventAPI.getInstance().getVerifiedStatus());
				if(verified){
					invite_link = EventAPI.getInstance().getInviteLink();
			    }else{
			    	mail = EventAPI.getInstance().getUserEmail();
			    }
				
				return null;
			}
			
			@Override
			public void onPostExecute(String result) {
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss();
				
				if(verified){
					showInviteLinkDialog(invite_link);
				}else{
			    	showVerifyPromptDialog(mail);
			    }
			}
	    	
	    }
	    
	    /**
	     * Builds an email intent addressed to the feedback address, with the app version in the
	     * subject.
	     */
	    private OnClickListener feedbackClickListener = new OnClickListener() {
	    	public void onClick(View v) {
	    		Intent it = new Intent(Intent.ACTION_SEND);
	    		 
	    		/* 收件者郵件地址 */
	    		String[] tos = { CyvaToEnv.FEEDBACK_EMAIL };
	    		it.putExtra(Intent.EXTRA_EMAIL, tos);
	    		 
	    		/* 主旨 */
	    		it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " for Android " + AppUtils.getAppVersion(SettingsView.this) + " feedback");
	    		 
	    		/* 設定MIME類別 */
	    		it.setType("message/rfc822");
	    		
	    		/* 選取應用程式 */
	    		String titleLabel = SettingsView.this.getResources().getString(R.string.select_email_app_label); 
	    		
	    		try{
	    			
	    			// 處理沒有安裝email應用程式的情況
	    			Intent mail_intent = Intent.createChooser(it, titleLabel);
		    		// Queries the plain intent rather than the chooser, because the chooser itself
		    		// always resolves. An empty list means no mail app is installed, so an
		    		// explanation dialog is shown instead.
		    		List<ResolveInfo> infos = getPackageManager().queryIntentActivities(it , 0);
		    		Log.d(tag, "size = " + infos.size());
		    		if(infos.size() > 0){
		    			/* 寄出 */
		    			change = true;
		    			startActivity(mail_intent);
		    		}else{
		    			Log.w(tag, "無 email app 處理 intent");
		    			showNoAppDialog();
		    		}
	    		}catch(Exception e){
	    			Log.d(tag, "mail client error : " + e.getMessage());
	    		}
				
	    		
	    	}
	    };
	    
	    
	    /**
	     * Shows the account email. Send runs VerifyTask with that address and closes the dialog
	     * straight away, and the task reports the outcome as a toast.
	     */
	    private void showVerifyPromptDialog(final String mail) {
			final AlertDialog alert = new AlertDialog.Builder(SettingsView.this).create();
			alert.setTitle("");
	 
			View alertView = LayoutInflater.from(SettingsView.this).inflate(R.layout.mail_verify_dialog, null);
			alert.setView(alertView, 0, 0, 0, 0);
	 
	 
	        TextView mail_text = (TextView) alertView.findViewById(R.id.mail_text);
	        TextView view = (TextView) alertView.findViewById(R.id.verify_text);
	        mail_text.setText(mail);
	 
			Button sendBtn = (Button) alertView.findViewById(R.id.sendBtn);
			sendBtn.setOnClickListener(new OnClickListener() {
	 
				public void onClick(View v) {
					VerifyTask task = new VerifyTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mail);
					alert.cancel();
				}
			});
	 
			alert.setCancelable(true);
			alert.show();
		}
	    
	    /**
	     * Shows the link with two actions: copy it to the clipboard, or share it as HTML mail
	     * through sendByMail.
	     */
	    private void showInviteLinkDialog(final String invite_link) {
			final AlertDialog alert = new AlertDialog.Builder(SettingsView.this).create();
			alert.setTitle("");

			View alertView = LayoutInflater.from(SettingsView.this).inflate(R.layout.invite_link_dialog, null);
			alert.setView(alertView, 0, 0, 0, 0);

			TextView invite_link_text = (TextView) alertView
					.findViewById(R.id.invite_link);

			Button copyBtn = (Button) alertView.findViewById(R.id.copyBtn);
			Button shareBtn = (Button) alertView.findViewById(R.id.shareBtn);
			copyBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					copyToClipBoard(invite_link);
					alert.cancel();
				}
			});

			shareBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					sendByMail(invite_link);
					alert.cancel();
				}
			});
			invite_link_text.setText(invite_link);

			alert.setCancelable(true);
			alert.show();
		}
	    
	    private void copyToClipBoard(String text){
	    	// Below API 11 only the older text clipboard class exists. Both branches get their
	    	// manager from the same service name.
	    	if(Build.VERSION.SDK_INT < 11){
	    		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(SettingsView.this.CLIPBOARD_SERVICE);
	    		clipboard.setText(text);
	    	}else{
	    		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(SettingsView.this.CLIPBOARD_SERVICE);
	    		clipboard.setText(text);
	    	}
			Toast.makeText(SettingsView.this, R.string.already_copy_to_clipboard, Toast.LENGTH_LONG).show();
	    }
	    
	    private void sendByOtherApps(String text){
	        Intent intent=new Intent();
	        intent.setAction(Intent.ACTION_SEND);
	        intent.putExtra(Intent.EXTRA_TEXT, text);
	        intent.setType("text/plain");
	        startActivity(Intent.createChooser(intent,
	                getString(R.string.invite_friend_dialog_share_chooser_title)));
	    }
	    
	    /**
	     * Joins four string resources into HTML paragraphs. String.format puts the opening anchor
	     * tag in the first %s and the link plus closing tag in the second. For link L and a
	     * template "Open %s%s", the result is "Open <a href=L>L</a>".
	     */
	    private void sendByMail(String text){
	    	String emailContent = "<p>" + getString(R.string.invite_friend_mail_content_a) + "</p><p>";
	    	emailContent += getString(R.string.invite_friend_mail_content_b) + "</p><p>";
	    	emailContent += getString(R.string.invite_friend_mail_content_c) + "</p><p>";
	    	emailContent += getString(R.string.invite_friend_mail_content_d) + "</p><p>";
	    	emailContent = String.format(emailContent, "<a href=" + text  +   ">", text + "</a>");
	    	emailContent += "</p>";
	    	
	    	Intent it = new Intent(Intent.ACTION_SEND);
	    	// fromHtml turns the markup into styled text, so mail apps receive a clickable link.
	    	it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailContent));
			it.setType("message/rfc822");
			String titleLabel = getString(R.string.select_email_app_label);
			change = true;
			startActivity(Intent.createChooser(it, titleLabel));
	    }
	    
	    private void showNoAppDialog(){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(SettingsView.this);
	    	builder.setTitle(R.string.email_dialog_title);
	    	builder.setMessage(R.string.email_dialog_content);
	    	builder.setNegativeButton(R.string.dialog_ok, null);
	    	AlertDialog dialog = builder.create();
	    	dialog.show();
	    }
	    
			
		/**
		 * Asks the server to send a verification mail to the given address, then reports success
		 * or failure with a toast on the UI thread.
		 */
		class VerifyTask extends AsyncTask<String, String, String>{
		boolean status = false;
			
			@Override
			protected void onPreExecute() {
				waitDialog = ProgressDialog.show(SettingsView.this, "",
						getString(R.string.dialog_in_progress));
			}
			
			@Override
			protected String doInBackground(String... arg) {
				status = false;
				String email = arg[0];
				
				status = EventAPI.getInstance().VerifyAccount(email);

			    return null;
			}
			
			@Override
			public void onPostExecute(String result) {
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss(); 
				
				if(status){
					Toast.makeText(getApplicationContext(), R.string.email_verify_dialog_send_response_done, Toast.LENGTH_LONG).show(); 
				}else{
					Toast.makeText(getApplicationContext(),R.string.email_verify_dialog_send_response_fail, Toast.LENGTH_SHORT).show(); 
				}
			}
		}
		
		/**
		 * Second stage of unlinking, started only after PreUnlick succeeded. It deletes the local
		 * data folders and record files, each only if it exists, then clears the view stack and
		 * binds the service, which opens LoginView.
		 */
		class UnlinkTask extends AsyncTask<String, String, String> {
			@Override
			protected void onPreExecute() {
				// Closes PreUnlick's dialog before this task shows its own in the same field.
				if (unlinkDialog != null && unlinkDialog.isShowing())
					unlinkDialog.dismiss();
				unlinkDialog = ProgressDialog.show(SettingsView.this, "",
						getString(R.string.dialog_in_progress));
			}

			@Override
			protected String doInBackground(String... arg) {
				boolean status = false;
				File file = new File(CyvaToEnv.CYVATO_LOCAL_DIR);
				if (file.exists()) {
					status = FileUtils.deleteFolder(new File(
							CyvaToEnv.CYVATO_LOCAL_DIR));
				}

				file = new File(CyvaToEnv.THUMB_LOCATION);
				status = false;
				if (file.exists()) {
					status = FileUtils.deleteFolder(new File(
							CyvaToEnv.THUMB_LOCATION));
				}
				Log.w(tag, "刪除縮圖資料夾 " + status);

				file = new File(CyvaToEnv.ABOX_PLAYLIST);
				if (file.exists()) {
					status = FileUtils.deleteFolder(new File(
							CyvaToEnv.ABOX_PLAYLIST));
				}
				Log.w(tag, "刪除播放清單資料夾 " + status);

				file = new File(CyvaToEnv.CyvaTo_SYSINFO_PATH);
				if (file.exists()) {
					status = file.delete();
				}
				Log.w(tag, "刪除系統資訊 " + status);

				file = new File(CyvaToEnv.PLAYER_RECORD_PATH);
				if (file.exists()) {
					status = file.delete();
				}
				Log.w(tag, "刪除播放紀錄 " + status);

				return null;
			}

			@Override
			public void onPostExecute(String result) {
				if (unlinkDialog != null && unlinkDialog.isShowing())
					unlinkDialog.dismiss();

				// Binding through the application context keeps the connection alive after this
				// activity's views are cleared.
				ViewManager.clearViews();
				getApplicationContext().bindService(
						new Intent(SettingsView.this, CyvaToService.class),
						mServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		/**
		 * First stage of unlinking. The server unregister runs first, and local state is wiped
		 * only when it succeeds. On failure the dialog is closed and a network error toast is
		 * shown, and nothing local changes.
		 */
		class PreUnlick extends AsyncTask<String, String, String>{
			boolean unregistGCM = false;
			
			@Override
		    protected void onPreExecute() {
		       super.onPreExecute();
		       // Cannot be cancelled, so the user cannot dismiss the dialog while unlinking is
		       // underway.
		       unlinkDialog = new ProgressDialog(SettingsView.this);
		       unlinkDialog.setTitle("");
		       unlinkDialog.setMessage(getResources().getString(R.string.unlink_device_title) + "...");
		       unlinkDialog.setIndeterminate(true);
		       unlinkDialog.setCancelable(false);
		       unlinkDialog.show();
		    }

			@Override
			protected String doInBackground(String... arg0) {
				String deviceId = DeviceUtils.getUniqueID(SettingsView.this);
		 		Log.i(tag, "unlink device id: " + deviceId);
		 		unregistGCM = SystemAPI.getInstance().unRegistGCM(deviceId);
		 		
		 		if(unregistGCM){
					File file = new File(LocalManipulate.newInstance().getTmpPath());
					if(file.exists()){
						FileUtils.deleteTree(file);
					}
					
					File avatarFile = new File(avatar_path);
					Log.i(tag, "avatar_path: " + avatar_path);
					if(avatarFile.exists()){
						Log.i(tag, "avatar delete");
						avatarFile.delete();
					}
					DataBaseHelper.getInstance().resetTransmissionAlertState();
					DataBaseHelper.getInstance().resetApplicarionSecurity();
					DataBaseHelper.getInstance().resetDomainInfo();
					DataBaseHelper.getInstance().deleteHistory();
					DataBaseHelper.getInstance().deleteAllSite();
					DataBaseHelper.getInstance().deleteFavorites();
					
					// Clears preferences now. The reset flag set below also stops onPause from
					// writing the current check-box values back.
					reset_settings();
					
					Intent it = new Intent(SettingsView.this, PhotoUploader.class);
					Bundle bag = new Bundle();
					bag.putInt("cmd", PhotoUploader.STOP);
					it.putExtras(bag);
					// The PhotoUploader service receives a stop command through the cmd extra.
					startService(it);
					
					LogDBHelper mDBHelper = new LogDBHelper(SettingsView.this);
					mDBHelper.getWritableDatabase().execSQL("drop table if exists upload_log");
					mDBHelper.close();
					
					reset = true;
 				
					try {
					    // Both checks can throw on unsupported devices or manifests, and that is
					    // only logged. Unregister is called only when a registration ID is stored.
					    GCMRegistrar.checkDevice(SettingsView.this);
					    GCMRegistrar.checkManifest(SettingsView.this);
					    final String regId = GCMRegistrar.getRegistrationId(SettingsView.this);
					    if ("".equals(regId)) {
					    } else {
					    	GCMRegistrar.unregister(SettingsView.this);
					    	boolean regStatus = GCMRegistrar.isRegistered(SettingsView.this);
					    	Log.d(tag, "regStatus = " + regStatus);	
					    }
					} catch (Exception e) { 
					    Log.w(tag, "取消 GCM 註冊失敗, " + e.getMessage());
					}

				}
				
		 		return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
		       super.onPostExecute(result);
		       // Runs on the UI thread, so the next stage starts from there.
		       if(unregistGCM){
		    	   UnlinkTask task = new UnlinkTask();
		    	   task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		       }else{
		    	   if (unlinkDialog != null && unlinkDialog.isShowing())
		    		   unlinkDialog.dismiss();
		    	   
		    	   Toast.makeText(SettingsView.this, 
		    			   getResources().getString(R.string.msg_network_failed), 
		    			   Toast.LENGTH_LONG).show();

		       }
			}
		}
		
		/**
		 * Deletes the local cache folder, the thumbnail folder and the libs folder beside the
		 * app's files directory, then recomputes the cache size.
		 */
		class ClearCache extends AsyncTask<String, String, String>{
			@Override
		    protected void onPreExecute() { 
		       pd = ProgressDialog.show(SettingsView.this
		    		   				  , getResources().getString(R.string.dialog_title)
		    		   				  , getResources().getString(R.string.dialog_in_progress));
		    }
		    ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		    boolean delete_result = false;
		    String cache_size = "";

			@Override
			protected String doInBackground(String... arg) {
				   
				File file = new File(CyvaToEnv.CYVATO_LOCAL_CACHE);
	        	if(file.exists()){
					try{
						delete_result = FileUtils.deleteFolder(new File(CyvaToEnv.CYVATO_LOCAL_CACHE + "/"));
					}catch (Exception e) {
						Log.w(tag, "刪除暫存失敗, " + e.getMessage());
					}
	        		Log.v(tag, "delete_result = " + delete_result);
	        	}
	        	 
	           	 try{
            		boolean result = false;
            		File thumb_file = new File(CyvaToEnv.THUMB_LOCATION);
            		if(thumb_file.exists()){
            			result = FileUtils.deleteFolder(new File(CyvaToEnv.THUMB_LOCATION));
            		}
            		Log.i(tag,  "刪除縮圖資料夾 " + result);
            	    
            		cache_size = PathUtils.getCacheSize();
            		
            	 }catch (Exception e) {
            		 Log.w(tag,  "清除縮圖失敗 " + e.getMessage());
            	 }
	           	 
	           	// clear Video codec cache
	           	try {
					// The libs folder is located from the parent of the files directory rather
					// than from a fixed path.
					ContextWrapper c = new ContextWrapper(SettingsView.this);
					String test = c.getFilesDir().getPath();
					//data/data/com.cyvato.android/files	
					test = test.substring(0,test.lastIndexOf(File.separator));// data/data/com.cyvato.android
					test += "/libs"; //data/data/com.cyvato.android/libs
					Log.v(tag, "test= " + test);
					File f = new File(test);
					if(f.exists())
					{
						boolean result = FileUtils.deleteFolder(f);
						Log.d(tag, "delete lib : " + result);
					}
				} catch (Exception e) {
					Log.w(tag, "reset video codec failed, " + e.getMessage());
				}
	            
		 		return null; 
			}
			
			
			@Override
		    public void onPostExecute(String result) {  
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				
				// The label updates only when the cache folder existed and was deleted. If only
				// thumbnails were removed, the old size stays on screen.
				if(delete_result){
				    localCacheText.setText(cache_size);
				}
				 
		    }
		}
		
		private View.OnClickListener CacheBtnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				ClearCache task = new ClearCache();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		     }    
	     };
	     
	     /**
	      * Logs into WebDAV with the stored credentials, uploads the cropped file to the root, and
	      * submits it as the avatar. The server replies with a name such as "12.jpg", which
	      * becomes the local file name and the version.
	      */
	     class UploadAvatar extends AsyncTask<String, String, String>{
	     	
				 boolean avatar_upload = false;
				 boolean login_status = false;
				@Override
			    protected void onPreExecute() { 
					waitDialog = ProgressDialog.show(SettingsView.this, "",
							getString(R.string.dialog_in_progress));
			    }
				
				@Override
				protected String doInBackground(String... arg) {
					String path = arg[0];
	
					try {
						WebDavManipulate mani = new WebDavManipulate(
								CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME,
								CyvaToSiteInfo.PASSWORD);
						
						login_status = mani.login();
						if (login_status) {
						
							String filename = new File(path).getName();
							avatar_upload = mani.upload("/", path, filename);
	
							Log.d(tag, "upload result: " + avatar_upload);

							if (avatar_upload) {
								
								String avatar = SystemAPI.getInstance().avatarSubmit();
	
								if (!"".equals(avatar)) {
									File file = new File(path);
									// Replaces the file name inside the path. For path
									// "/x/.avatar.jpg", name ".avatar.jpg" and reply "12.jpg", the
									// result is "/x//cyvato/.thumbs/.avatar12.jpg".
									String newPath = path.replace(filename, "/cyvato/.thumbs/.avatar" + avatar);
									boolean rename_result = file
											.renameTo(new File(newPath));
									Log.d(tag, "rename_result = " + rename_result); 
									if (rename_result) { 
										try {
											File old_avatar = new File(
													avatar_path);
											if (old_avatar.exists()) {
												boolean deleted = old_avatar
														.delete();
												Log.d(tag,
														"remove old avatar : "
																+ deleted);
											}
										} catch (Exception e) {
											Log.w(tag,
													"remove old avatar failed, "
															+ e.getMessage());
										}
		
										// The path is updated before the version is parsed. A
										// reply without a dot or without a numeric stem throws and
										// is caught, which leaves the new path with the old
										// version.
										avatar_path = newPath;
										avatar_version = Integer.parseInt(avatar
												.substring(0, avatar.lastIndexOf(".")));
										Log.d(tag, "avatar_path = " + avatar_path);
										Log.d(tag, "avatar version = " + avatar_version);
									}
								}
							}
						} else {
							Log.w(tag, "login failed");
						}
					} catch (Exception e) {
						Log.w(tag, "upload avatar failed, " + e.getMessage());
					}
	
					return null;
				}
				
		 
		        @Override
			    public void onPostExecute(String result) {
		        	if (waitDialog != null && waitDialog.isShowing())
						waitDialog.dismiss(); 
						try {
							// Shows the renamed file. If the last check is older than 30 seconds,
							// this also starts a server refresh.
							setAvatar();
						} catch (Exception e) {
							Log.w(tag, "set bm failed, " + e.getMessage());
						}
					}
			}
	     
	     

	     /**
	      * Does its visible work in onPostExecute on the UI thread. It fills in the version and
	      * the phone number, then, when a SIM is ready, runs aptg_check on a worker thread and
	      * posts the result to aptg_handler.
	      */
	     class GetInfoTask extends AsyncTask<String, String, String> {
				String size = "";
				String abox_size = "";
				String cache_size = "";

				@Override
				protected void onPreExecute() {
					waitDialog = ProgressDialog.show(SettingsView.this, "",
							getString(R.string.dialog_reading_msg));
				}

				@Override
				protected String doInBackground(String... arg0) {
					return null;
				}

				@Override
				public void onPostExecute(String result) {
					if (waitDialog != null && waitDialog.isShowing())
						waitDialog.dismiss();
	
					versionText.setText(AppUtils.getAppVersion(SettingsView.this));
					// The phone number comes from the launching intent. A missing extra shows
					// empty text.
					phoneText.setText(getIntent().getStringExtra("PhoneNum")); 
					TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

					int simState = telMgr.getSimState();
					// Without a ready SIM, no check runs, and the aptg row keeps the visibility
					// set in the layout.
					if (simState == TelephonyManager.SIM_STATE_READY) {
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								// aptg_check blocks on the network, so it must stay off this
								// UI-thread callback.
								boolean isAPTG = aptg_check(telMgr);
								Log.d(tag, "aptg check: " + isAPTG);

								Message m = new Message();
								Bundle data = new Bundle();
								data.putBoolean("isAPTG", isAPTG);
								m.setData(data);
								aptg_handler.sendMessage(m);

							}
						});
						thread.start();
					} else {
						Log.w(tag, "aptg check: no sim");
					}
				}
			}
	     
	     
	     /**
	      * Each key gets its own edit and a synchronous commit. The key names and types must match
	      * restore_record exactly.
	      */
	     public void save_record() {
			    SharedPreferences settings = getSharedPreferences("pref", 0);
			    settings.edit().putBoolean("pref_animation", animationCheck.isChecked()).commit();
			    settings.edit().putBoolean("pref_transmission", transmissionAlertCheckBox.isChecked()).commit();
			    settings.edit().putBoolean("pref_share_notify", shareNotifyCheckBox.isChecked()).commit();
			    settings.edit().putBoolean("pref_file_browser", fileBrowserCheckBox.isChecked()).commit();
			    settings.edit().putBoolean("pref_video_player", videoPlayerCheckBox.isChecked()).commit();
			    settings.edit().putInt("pref_sorting", selectedSort).commit();
			    settings.edit().putBoolean("pref_photo_upload", photoUploadCheckBox.isChecked()).commit();
			    settings.edit().putBoolean("pref_wifi_upload", wifiUploadCheckBox.isChecked()).commit();
			    settings.edit().putString("pref_avatar_path", avatar_path).commit();
			    settings.edit().putInt("pref_avatar_version", avatar_version).commit();
			    settings.edit().putLong("pref_avatar_check_date", avatar_check_date).commit();
			}
			
	     
	      /**
	       * The defaults here also apply after reset_settings cleared the file. For example,
	       * transmission, share notify and the Wi-Fi-only option come back as true, and photo
	       * upload comes back as false.
	       */
	      public void restore_record() {
			    SharedPreferences settings = getSharedPreferences("pref", 0);
			    animation = settings.getBoolean("pref_animation", false);
			    transmission = settings.getBoolean("pref_transmission", true);
			    share_notify = settings.getBoolean("pref_share_notify", true);
			    file_browser = settings.getBoolean("pref_file_browser", true);
			    video_player = settings.getBoolean("pref_video_player", true);
			    selectedSort = settings.getInt("pref_sorting", 0);
			    photo_upload = settings.getBoolean("pref_photo_upload", false);
			    wifi_upload = settings.getBoolean("pref_wifi_upload", true);
			    avatar_path = settings.getString("pref_avatar_path", "");
			    avatar_version = settings.getInt("pref_avatar_version", 0);
			    avatar_check_date = settings.getLong("pref_avatar_check_date", 0);
			}
	      
	      
			/**
			 * Removes every key in the "pref" file, the same file save_record and restore_record
			 * use.
			 */
			private void reset_settings() {
			    SharedPreferences settings = getSharedPreferences("pref", 0);
			    settings.edit().clear().commit();
			}
			
			/**
			 * Calls reset on each API helper. onPause runs this only after a successful unlink.
			 */
			private void reset_instances() {
			    
			    CM4allAPI.reset();
			    ContactAPI.reset();
			    EventAPI.reset();
			    GroupAPI.reset();
			    GroupshareAPI.reset();
			    MediaAPI.reset();
			    RecycleAPI.reset();
			    ReqTools.reset();
			    ShortLinkAPI.reset();
			    SystemAPI.reset();
			}
			
		    /**
		     * Routes the picker result to cropImage and the crop result to uploadImage. Cancelled
		     * results, or results without data, are skipped.
		     */
		    @Override
	    	protected void onActivityResult(int requestCode, int resultCode, Intent result) {	 
	    		switch (requestCode) {
	    		case IMAGE_PICK:
	    			if(resultCode == RESULT_OK && result != null){ 
	    				Uri uri = result.getData(); 
	    				Log.i(tag,"Uri = " + uri.toString());
	    				try {
							String path = getRealPathFromURI(this, uri); //從 返回的資料 找到檔案路徑
						} catch (Exception e) {
							Log.e("FileSelectorTestActivity", "File select error", e);
						}
	    				
	    				// The crop screen receives the URI returned by the picker.
	    				cropImage(uri);  
	    			}
	    		 break;
	    		case IMAGE_CROP:
	    			if(resultCode == RESULT_OK && result != null){ 
	    				Uri uri = result.getData(); 
	    				Log.i(tag,"Uri = " + uri.toString());
	    				try {
	    					uploadImage(uri);
						} catch (Exception e) {
							Log.w(tag, "failed at receiving crop image bitmap, " + e.getMessage());
		    			}
	    			}
	    		 break;
	    		default:
	    		 break;
	    		}
	    		super.onActivityResult(requestCode, resultCode, result);
	    	}
	    	
	         
	    	/**
	    	 * Reads the DATA column for a media URI and closes the cursor in finally. An empty
	    	 * result makes getString throw, and a null cursor throws before close is reached.
	    	 */
	    	private String getRealPathFromURI(Context context, Uri contentUri) {
	    		Cursor cursor = null;
	    		try {
	    			String[] proj = {MediaStore.Images.Media.DATA};
	    			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
	    			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    			cursor.moveToFirst();
	    			return cursor.getString(column_index);
	    		} finally {
	    			if(cursor != null) {
	    				cursor.close();
	    			}
	    		}
	    	}
	    	
	    	/**
	    	 * The crop screen is told to write its result to a hidden file in external storage,
	    	 * and the result returns as IMAGE_CROP.
	    	 */
	    	private void cropImage(Uri uri) {
	    		Intent intent = new Intent(); 
	    		// 設定資料來源
	    		intent.setData(uri);

	    		//設定要轉向的Activity由CropperActivity來執行
	    		intent.setClass(SettingsView.this, CropperActivity.class);

	    		// 設定裁剪完成的圖片暫存位置
	    		intent.putExtra("temp", Environment.getExternalStorageDirectory()+"/."+"avatar.jpg");

	    		//裁剪結束後回到此Activity 
	    		startActivityForResult(intent, IMAGE_CROP);
	    	}
	    	
	    	private void uploadImage(Uri uri) { 
 	    	 	String path = uri.toString();
	    		path = path.replace("file://", ""); //設定檔案路徑 
	    		
	    		UploadAvatar task = new UploadAvatar();
	    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path); 
	    	}
	    	
	    	/**
	    	 * Downloads the avatar from the avatar API. It takes the version from the
	    	 * Content-Disposition filename, skips the download when the local copy is current,
	    	 * streams the file otherwise, and updates the stored path and version.
	    	 */
	    	class GetAvatarInfo extends AsyncTask<String, Integer, String> {

				boolean hasAvatar = false;

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected String doInBackground(String... arg0) {
					String filename = "";

					int count;

					HttpURLConnection conn = null;

					InputStream input = null;
					OutputStream output = null;
					try {

						URL url = new URL(arg0[0]);
						conn = (HttpURLConnection) url.openConnection();

						conn.connect();
						conn.setInstanceFollowRedirects(false);

						// On a non-200 reply the method returns early with hasAvatar still false,
						// so onPostExecute does nothing.
						if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
							String msg = conn.getResponseCode() + " " + conn.getResponseMessage();
							Log.w(tag, msg);
							return "Server returned HTTP " + msg;
						}

						// read the file name from the response header
						String depo = conn.getHeaderField("Content-Disposition");
						// ex: depo = attachment; filename="0000000007.jpg"
						String key = "filename=";
						// Takes the text after "filename=" and removes the quotes, so
						// 0000000007.jpg yields version 7. A missing header throws, and the catch
						// marks hasAvatar false.
						filename = depo.split(key)[1];
						filename = filename.replace(key, "").replace("\"", "").trim();

						if (!"".equals(filename)) {
							hasAvatar = true;
							int version = Integer.parseInt(filename.substring(0,
									filename.lastIndexOf(".")));
							Log.d(tag, "version = " + version);

							String target_dir = Environment.getExternalStorageDirectory() + "/cyvato/.thumbs";
							new File(target_dir).mkdirs();
							String target = target_dir + "/.avatar" + filename;
							// When the stored version is 7, the server has 7 and the file exists,
							// the method returns early with hasAvatar true. onPostExecute then
							// just redisplays the avatar.
							if (avatar_version >= version
									&& new File(target).exists()) {
								Log.d(tag, "nothing changed, using old avatar");
								return filename;
							}

							int lengthOfFile = conn.getContentLength();
							Log.d(tag, "file length = " + lengthOfFile);

							input = conn.getInputStream();
							output = new FileOutputStream(target);

							byte data[] = new byte[4096];
							long total = 0;

							while ((count = input.read(data)) != -1) {
								if (isCancelled()) {
									input.close();
									return null;
								}
								total += count;

								if (lengthOfFile > 0) {
									// Computed in long arithmetic so large files do not overflow.
									// 2048 of 4096 bytes gives 50.
									publishProgress((int) (total * 100 / lengthOfFile));
								}
								output.write(data, 0, count);
							}

							// When the versions match, the download went to the same target name,
							// so the old file is kept. When they differ, the old file has another
							// name and is deleted.
							if (avatar_version == version) {

							} else {
								try {
									File old_avatar = new File(avatar_path);
									if (old_avatar.exists()) {
										Log.d(tag,"remove old avatar : "+ old_avatar.delete());
									}
								} catch (Exception e) {
									Log.w(tag,"remove old avatar after renew failed, "+ e.getMessage());
								}
							}

							avatar_path = target;
							avatar_version = version;
							Log.d(tag, "download ok");
						} else {
							hasAvatar = false;
							Log.d(tag, "no avatar record on server");
						}
					} catch (Exception e) {
						hasAvatar = false;
						Log.w(tag, "get filename from url failed, "
								+ e.getMessage());
					} finally {
						try {
							if (input != null) {
								input.close();
							}
							if (output != null) {
								output.close();
							}
						} catch (Exception e) {
							Log.w(tag, "close IO failed, " + e.getMessage());
						}

						if (conn != null) {
							conn.disconnect();
						}
					}

					return filename;
				}

				@Override
				public void onPostExecute(String result) {
					if (hasAvatar) {
						setAvatar();
					}
				}
			}
	    	
	    	/**
	    	 * Gets the avatar URL and starts a download task. On success that task calls setAvatar
	    	 * again.
	    	 */
	    	private void getAvatar() {
				String url = SystemAPI.getInstance().getAvatarAPI();
				
				GetAvatarInfo task = new GetAvatarInfo();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
	   
	    @Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog;
			switch (id) {
			case DIALOG_SORT:
				dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.menu_filelist_sort)
						.setSingleChoiceItems(sortArray, selectedSort,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										// Only the field and the label change here. The choice is
										// saved in onPause and also returned through the Sort
										// extra on back.
										selectedSort = item;
										sortText.setText(sortArray[item]);
										dialog.dismiss();
									}
								}).create();
				break;
			default:
				dialog = null;
				break;
			}

			return dialog;
		}
	    
	    /**
	     * HOME opens the launcher and marks homeKeyPressed so onStart can ask for the security
	     * check. BACK returns the Sort and Animation extras and reopens CyvaTo if it is no longer
	     * registered. While safe_to_leave is false, BACK is consumed and nothing happens.
	     */
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
		    boolean check = true;
		    switch (keyCode) {
		    case KeyEvent.KEYCODE_HOME: 
		     	homeKeyPressed = true;
		    	Intent it = new Intent();  
		    	it.setAction(Intent.ACTION_MAIN);
		    	it.addCategory(Intent.CATEGORY_HOME);
		    	change = true;
		    	startActivity(it); 
		    	break;
		    case KeyEvent.KEYCODE_BACK:  
		    	if (safe_to_leave) {  
			    	Intent intent = new Intent(); 
			    	intent.putExtra("Sort", selectedSort);
					intent.putExtra("Animation", animationCheck.isChecked());
					setResult(RESULT_OK, intent);
					ViewManager.unRegister(SettingsView.this);
					if(!ViewManager.contains("CyvaTo")){
						change = true;
						startActivity(new Intent(SettingsView.this , CyvaTo.class));
					}
					finish(); 
		        }
		    	 
		        break;
		    default:
		        check = super.onKeyDown(keyCode, event);
		        break;
		    }
		    return check;
		}

	    
	    /**
	     * Below API 14 this switches the window to the keyguard dialog type, which on those
	     * releases lets the HOME key reach onKeyDown.
	     */
	    public void onAttachedToWindow() {
	     	if (Build.VERSION.SDK_INT < 14)
	     		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	     	super.onAttachedToWindow();
	    }
	    
	    @Override
	    protected void onStart() {
	    	verifyApplicationSecurity();
	     	// When a lock is configured and HOME was pressed, SecurityHomeKey is shown. When no
	     	// lock is configured, the flag is simply cleared, so a stale press cannot trigger the
	     	// check later.
	     	if(applicarionSecurity.getCheckBoxStatus() != 0){
		    		if(homeKeyPressed){
		    			homeKeyPressed = false;
		    			change = true;
		    			startActivity(new Intent(SettingsView.this,SecurityHomeKey.class));
		    		} 
	     	}else{ 
	     		homeKeyPressed = false;
	     	}
	    	
	    	Log.v(tag, "SettingsView onStart");
	        super.onStart(); 
	        // Starts an analytics session. onStop ends it.
	        FlurryAgent.onStartSession(this, "FLURRY_API_KEY"); 

	    }
	    
	    /**
	     * Resets the security box from the database. setChecked fires the listener only on a real
	     * change, and for each such change the listener opens no screen: with status 1 and the box
	     * unchecked, it checks the box and status is non-zero; with status 0 and the box checked,
	     * it unchecks the box and status is zero.
	     */
	    @Override
		protected void onResume() {
			verifyApplicationSecurity();
			defaultCheckBoxNumber = applicarionSecurity.getCheckBoxStatus() ;
			if(defaultCheckBoxNumber == 1)
				securityCheckBox.setChecked(true);
			else
				securityCheckBox.setChecked(false);
			super.onResume();
		}
	    
	    @Override
	    protected void onPause() {
	    	super.onPause();
			// Without an unlink, the current widget state is saved. After an unlink, preferences
			// are cleared again and the API helpers are reset.
			if (!reset)
				save_record();
			else
			{
				Log.d(tag, "洗掉設定");
				reset_settings();
				reset_instances();
			}
	    }
	 
	    @Override
	    protected void onStop() { 
	        super.onStop();

	        FlurryAgent.onEndSession(this);
	    }
}
