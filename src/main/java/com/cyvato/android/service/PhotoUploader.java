/*
 * Background service that copies the device's MediaStore photos into the upload_log table and
 * uploads each pending row over WebDAV. onStartCommand turns the "cmd" extra into the shared flags
 * status and stopped and calls startWorker; one worker thread repeats scan, broadcast and
 * uploadPending while nextRound finds a new request. uploadPending sends the oldest pending row,
 * marks it uploaded and broadcasts the totals, stopping at the first failure so that row stays
 * pending for a later round.
 */
package com.cyvato.android.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.environment.Pref;
import com.cyvato.android.service.db.DBConstants;
import com.cyvato.android.service.db.LogDBHelper;
import com.cyvato.android.util.PathUtils;

import java.io.File;

/**
 * Camera-roll upload: logs the MediaStore photos in upload_log and sends each one not yet uploaded
 * to the CameraUpload folder over WebDAV.
 */
public class PhotoUploader extends Service {
	private static final String tag = "PhotoUploader";

	public static final int OPEN_SCAN = 1;
	public static final int UPLOAD_PAUSE = 2;
	public static final int UPLOAD_RESUME = 3;
	public static final int STOP = 4;

	/**
	 * Full server path used for upload; isFileExists and mkdir below are given the folder without
	 * the /dav/webdav.php prefix.
	 */
	private static final String folder = "/dav/webdav.php/" + CyvaToEnv.CAMERA_FOLDER + "/";

	private LogDBHelper mDBHelper;
	private Thread worker = null;
	/**
	 * Written by onStartCommand and read by the worker before each upload; also sent as
	 * upload_status.
	 */
	private volatile int status = 1; // 1 uploading, -1 paused
	private boolean rescan = false;
	private volatile boolean stopped = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDBHelper = new LogDBHelper(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as after a sticky restart, or a missing extra gives 0, which like
		// OPEN_SCAN and UPLOAD_RESUME starts a scan round.
		int cmd = (intent == null) ? 0 : intent.getIntExtra("cmd", 0);
		Log.d(tag, "cmd = " + cmd);
		switch (cmd) {
		case STOP:
			stopped = true;
			stopSelf();
			return START_NOT_STICKY;
		case UPLOAD_PAUSE:
			// Pausing only flips the flag, which the upload loop checks before its next photo, and
			// reports the new status; no round is started.
			status = -1;
			broadcast();
			return START_STICKY;
		case UPLOAD_RESUME:
			status = 1;
			break;
		default:
			break;
		}
		startWorker();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	/**
	 * Setting rescan before the worker check makes a request that arrives during a round send the
	 * same worker round once more instead of starting a second thread.
	 */
	private synchronized void startWorker() {
		rescan = true;
		if (worker != null)
			return;
		worker = new Thread(new Runnable() {
			public void run() {
				while (nextRound()) {
					scan();
					broadcast();
					uploadPending();
				}
			}
		});
		worker.start();
	}

	// the worker goes round again while a scan was asked for meanwhile
	private synchronized boolean nextRound() {
		if (!rescan || stopped) {
			// Clearing worker under the same lock as startWorker means a request arriving after
			// this point starts a new thread rather than being lost.
			worker = null;
			return false;
		}
		rescan = false;
		return true;
	}

	private boolean uploadEnabled() {
		return getSharedPreferences(Pref.pref, 0).getBoolean(Pref.pref_photo_upload, false);
	}

	private boolean networkAllowed() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		// Wi-Fi-only is on unless the user turned it off; e.g. a connected mobile network passes
		// only when the preference is false.
		boolean wifiOnly = getSharedPreferences(Pref.pref, 0).getBoolean(Pref.pref_wifi_upload, true);
		return !wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private SQLiteDatabase openLog() {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		// SettingsView drops the table on reset; it is made again here
		mDBHelper.onCreate(db);
		return db;
	}

	/** Adds the MediaStore photos that upload_log does not hold yet. */
	void scan() {
		// Read by index below: 0 title, 1 path, 2 date, 3 date taken.
		String[] columns = { DBConstants.KEY_TITLE, DBConstants.KEY_PATH, DBConstants.KEY_DATE, MediaStore.Images.ImageColumns.DATE_TAKEN };
		Cursor c = null;
		try {
			c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.ImageColumns.DATE_ADDED);
		} catch (Exception e) {
			Log.w(tag, "media query failed, " + e.getMessage());
		}
		if (c == null)
			return;
		SQLiteDatabase db = openLog();
		while (c.moveToNext()) {
			String path = c.getString(1);
			if (path == null)
				continue;
			String title = c.getString(0);
			ContentValues values = new ContentValues();
			values.put(DBConstants.KEY_TITLE, title == null ? PathUtils.filename(path) : title);
			// The file name is stored as the name the photo gets on the server, and also stands in
			// above for a missing title.
			values.put(DBConstants.KEY_NEW_TITLE, PathUtils.filename(path));
			values.put(DBConstants.KEY_PATH, path);
			values.put(DBConstants.KEY_DATE, c.getLong(2));
			values.put(DBConstants.KEY_DATE_TAKEN, c.getLong(3));
			values.put(DBConstants.KEY_UPLOAD, 0);
			// the path column is unique: a photo already logged is skipped
			db.insertWithOnConflict(DBConstants.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
		c.close();
	}

	/** Uploads the logged photos not sent yet, while uploading is on, not paused and the network allows. */
	void uploadPending() {
		WebDavManipulate mani = null;
		while (!stopped && status == 1) {
			if (!uploadEnabled()) {
				Log.i(tag, "photo upload turned off");
				// Turning the preference off ends the whole service, not just this round.
				stopSelf();
				return;
			}
			if (!networkAllowed())
				return;
			String[] next = nextPending();
			if (next == null)
				return;
			// A photo deleted from storage is dropped from the log, so it neither blocks the queue
			// nor counts in the totals.
			if (!new File(next[1]).exists()) {
				openLog().delete(DBConstants.TABLE_NAME, "_id=?", new String[] { next[0] });
				continue;
			}
			try {
				// The WebDAV login and folder check happen once per upload run, on the first photo
				// that still exists.
				if (mani == null) {
					mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					if (!mani.login())
						return;
					if (!mani.isFileExists("/" + CyvaToEnv.CAMERA_FOLDER + "/"))
						mani.mkdir(CyvaToEnv.CAMERA_FOLDER);
				}
				// A refused upload or any exception ends the run with the row still at 0, so the
				// next round retries it.
				if (!mani.upload(folder, next[1], next[2]))
					return;
				markUploaded(next[0]);
			} catch (Exception e) {
				Log.w(tag, "upload failed, " + e.getMessage());
				return;
			}
			broadcast();
		}
	}

	// { _id, path, new title } of the oldest photo not uploaded, or null
	private String[] nextPending() {
		Cursor c = openLog().query(DBConstants.TABLE_NAME, new String[] { "_id", DBConstants.KEY_PATH, DBConstants.KEY_NEW_TITLE },
				DBConstants.KEY_UPLOAD + "=?", new String[] { "0" }, null, null, "_id", "1");
		String[] row = null;
		if (c.moveToFirst())
			row = new String[] { c.getString(0), c.getString(1), c.getString(2) };
		c.close();
		return row;
	}

	private void markUploaded(String id) {
		ContentValues values = new ContentValues();
		values.put(DBConstants.KEY_UPLOAD, 1);
		openLog().update(DBConstants.TABLE_NAME, values, "_id=?", new String[] { id });
	}

	private int count(String selection, String[] args) {
		Cursor c = openLog().query(DBConstants.TABLE_NAME, new String[] { "count(*)" }, selection, args, null, null, null);
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return n;
	}

	private void broadcast() {
		Intent intent = new Intent(CyvaToEnv.FILTER_CAMERA_UPLOAD);
		try {
			// E.g. 10 logged rows of which 4 are uploaded give upload_total 10 and upload_amount
			// 4; if the log cannot be read, only upload_status is sent.
			intent.putExtra("upload_total", count(null, null));
			intent.putExtra("upload_amount", count(DBConstants.KEY_UPLOAD + "=?", new String[] { "1" }));
		} catch (Exception e) {
			Log.w(tag, "read log failed, " + e.getMessage());
		}
		intent.putExtra("upload_status", status);
		sendBroadcast(intent);
	}
}
