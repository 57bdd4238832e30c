package com.cyvato.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.api.ShortLinkAPI;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.ShareData;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.MimeTypeParser;
import com.cyvato.android.util.MimeTypes;
import com.cyvato.android.widget.IconGridAdapter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Activity for the resource list that converts, shares and copies links to remote files.
 */
public class ResourceList extends AbstractListActivity {

	/**
	 * Sends a conversion request off the UI thread and reports the outcome with a toast.
	 */
	class ConvertTask extends AsyncTask<String, String, String> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs these two in that order,
		 * so the field carries the outcome.
		 */
		Boolean result = false;

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {

			String times;
			// The quota string is only logged here; pick_format is what reads and checks it.
			times = CM4allAPI.getInstance().getConvertStatus();
			Log.d("debug_tag", "times = " + times);
			// The server expects the path without the WebDAV endpoint segment.
			String path = arg[0].replace("/dav/webdav.php", "");
			String type = arg[1];

			Log.v("debug_tag", "path= " + path);
			Log.v("debug_tag", "type = " + type);

			result = CM4allAPI.getInstance().convertReq(path, type);
			return "";
		}// end of doInBackground

		/**
		 * The string argument is always empty; only the result field matters.
		 */
		public void onPostExecute(String useless) {
			if (result) {
				Toast.makeText(ResourceList.this.getApplication(),
						getResources().getString(R.string.convert_request_success),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ResourceList.this.getApplication(),
						getResources().getString(R.string.convert_request_failed),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * If the short-link call fails, shortURL stays "" and the share grid is still shown with empty
	 * text.
	 */
	private void share_link(final String payload, final String fileName) {
		String shortURL = "";
		try {
			JSONObject obj = new JSONObject();
			obj = ShortLinkAPI.getInstance().getShortURLAndDeadline(payload);
			shortURL = obj.getString("shortUrl");
			String deadline = obj.getString("deadline");
		} catch (Exception e) {
			Log.w("debug_tag", "取得短連結失敗, " + e.getMessage());
		}

		PackageManager pm = getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shortURL);
		// With flags 0, every activity that accepts a plain-text ACTION_SEND is returned; the grid
		// below filters them.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0); // return all app

		showIconGridWithExtend(resInfo, shortURL);
	}

	/**
	 * Shows the allowed share targets plus a copy button. resInfo_filter and intentList are
	 * appended in lockstep, so a grid position indexes the matching intent.
	 */
	private void showIconGridWithExtend(List<ResolveInfo> resInfo, final String msg) {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = LayoutInflater.from(this);
		View alertView = inflater.inflate(R.layout.short_link_gridview, null);

		TextView title = (TextView) alertView.findViewById(R.id.dialog_title);
		title.setText(R.string.share_grid_dialog_title);

		GridView gv = (GridView) alertView.findViewById(R.id.gridView);
		List<ResolveInfo> resInfo_filter = new ArrayList<ResolveInfo>();
		final List<Intent> intentList = new ArrayList<Intent>();
		for (ResolveInfo res : resInfo) {
			String name = res.activityInfo.name;
			String package_name = res.activityInfo.packageName;
			Intent share = getShareIntent(package_name, name, msg);
			// Messaging is matched by exact package name; the others by a substring of the
			// activity class name.
			if ("com.android.mms".equals(package_name)) {
				resInfo_filter.add(res);
				intentList.add(share);
			} else if (name.contains("com.google.android.gm")) {
				resInfo_filter.add(res);
				intentList.add(share);
			} else if (name.contains("com.facebook")) {
				resInfo_filter.add(res);
				// This target gets its own intent with a subject line and task-clearing flags
				// instead of the shared one.
				Intent facebook_share = new Intent(Intent.ACTION_SEND);
				facebook_share.setType("text/plain");
				facebook_share.putExtra(Intent.EXTRA_SUBJECT, "share from u-sync app");
				facebook_share.putExtra(Intent.EXTRA_TEXT, msg);
				facebook_share.addCategory(Intent.CATEGORY_LAUNCHER);
				facebook_share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				ComponentName comp = new ComponentName(package_name, name);
				facebook_share.setComponent(comp);
				intentList.add(facebook_share);
			} else if (name.contains("jp.naver.line.android")) {
				resInfo_filter.add(res);
				intentList.add(share);
			} else if (name.contains("com.tencent")) {
				resInfo_filter.add(res);
				intentList.add(share);
			} else if (name.contains("com.twitter.android")) {
				resInfo_filter.add(res);
				intentList.add(share);
			}
		}

		IconGridAdapter adapter = new IconGridAdapter(this, R.layout.short_link_gridview_item, resInfo_filter, 6);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				startActivity(intentList.get(position));
				dialog.dismiss();
			}

		});

		dialog.setView(alertView, 0, 0, 0, 0);

		// The copy button puts the same text on the clipboard instead of starting an app.
		dialog.setButton(getString(R.string.share_grid_dialog_copy),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						copyToClip(msg);
						dialog.dismiss();
					}
				});

		dialog.show();
	}

	/**
	 * Builds an explicit ACTION_SEND for one activity, so no system chooser appears.
	 */
	private Intent getShareIntent(String package_name, String name, String msg) {

		Intent share = new Intent(Intent.ACTION_SEND);

		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, msg);

		share.addCategory(Intent.CATEGORY_LAUNCHER);
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ComponentName comp = new ComponentName(package_name, name);
		share.setComponent(comp);

		return share;
	}

	/**
	 * Each menu tap fetches the short link again; index 0 copies it, any other index sends it by
	 * e-mail with the deadline.
	 */
	private void share_link_old(final String payload, final String fileName) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.sharedata_title));
		alert.setCancelable(true);

		final String[] menu = getResources().getStringArray(R.array.short_link_menu);

		alert.setItems(menu, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShareData shareData = new ShareData();
				shareData = ShareData.getInstance();
				String shortURL = "";
				String deadline = "";
				try {
					JSONObject obj = new JSONObject();
					obj = ShortLinkAPI.getInstance().getShortURLAndDeadline(
							payload);
					shortURL = obj.getString("shortUrl");
					deadline = obj.getString("deadline");
				} catch (Exception e) {
					Log.w("debug_tag", "取得短連結失敗, " + e.getMessage());
				}
				if (which == 0) { // Copy to Clipboard
					copyToClip(shortURL);
				} else { // Via E-Mail
					FlurryAgent.logEvent("EmailShareLink");
					shareData.EmailforShareData(shortURL, fileName, deadline);
				}
			}

		});

		alert.show();
	}

	/**
	 * Before Honeycomb the clipboard service has to be cast to the android.text type; from
	 * Honeycomb on, to android.content.ClipboardManager.
	 */
	private void copyToClip(String shortURL) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(shortURL);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(shortURL);
		}

		Toast.makeText(this, R.string.already_copy_to_clipboard,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * remote_path is the item path with CYVATO_URL removed; file_path_local maps the same path into
	 * CYVATO_LOCAL_CACHE.
	 */
	private void share_file(HashMap<String, Object> selectedRes, final String localFolder, final String cacheFolder) {
		final String file_path = "" + selectedRes.get("itemAbsPath");
		String file_path_local = file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE);

		final String remote_path = ("" + selectedRes.get("itemAbsPath")).replace(CyvaToEnv.CYVATO_URL, "");
		String fileName = "" + selectedRes.get("itemText");

		File file = new File(file_path_local);
		if (!file.exists()) {
			String remote_time = "" + selectedRes.get("itemTime");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Date local_date = new Date(file.lastModified());

			// If the remote time does not parse, remote_date equals local_date, the comparison
			// below is false, and the else branch runs.
			Date remote_date = local_date;
			try {
				remote_date = sdf.parse(remote_time);
			} catch (Exception e) {
				Log.w("debug_tag", "日期轉換失敗, " + e.getMessage());
			}
			if (remote_date.getTime() > local_date.getTime()) {
				Log.d("debug_tag", "遠端檔案比較新, 重新下載");
				// Throws NumberFormatException if itemPreciseSize is not a plain integer.
				long filesize = Long.parseLong(selectedRes.get(
						"itemPreciseSize").toString());

				// Large files on a 3G connection need the user's consent first, and only when the
				// alert setting is on.
				if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE
						&& connectionIs3G()
						&& filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
					shareTransmissionAlert(remote_path, cacheFolder, fileName);
				} else {
					DownloadAndOpen downloadFile66 = new DownloadAndOpen();
					// THREAD_POOL_EXECUTOR lets this download run in parallel instead of queuing
					// behind other AsyncTasks.
					downloadFile66.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, remote_path,
							cacheFolder, fileName);
				}

			} else {
				shareFile(file_path_local);
			}
		} else {
			DownloadAndShare downloadFile55 = new DownloadAndShare();
			downloadFile55.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					remote_path, cacheFolder, fileName);

		}
	}

	/**
	 * Shares one local file through the system chooser, with the MIME type looked up from the
	 * bundled mimetypes XML by file name.
	 */
	public void shareFile(String localFilePath) {
		File file = new File(localFilePath);
		String fileName = file.getName();

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		MimeTypes types = null;
		try {
			MimeTypeParser parser = new MimeTypeParser();

			XmlResourceParser in = getResources().getXml(R.xml.mimetypes);

			types = parser.load(in);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		intent.setType(types.getMimeType(fileName));
		intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
		intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(file));
		intent = Intent.createChooser(intent,
				getString(R.string.context_menu_share));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app can take the shared file.
			AppUtils.showToastLong(this, R.string.activity_not_found_error);
		}
	}

	/**
	 * Asks before downloading over the mobile network; both buttons leave multi-select mode.
	 */
	private void shareTransmissionAlert(final String remote_path, final String folder_path, final String fileName) {

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.transmission_alert_label)
				.setMessage(R.string.transmission_alert_txt)
				.setPositiveButton(R.string.transmission_alert_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								ResourceList.DownloadAndShare downloadFile55 = new ResourceList.DownloadAndShare();
								downloadFile55
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												remote_path, folder_path,
												fileName);
								resetMultiMode();
							}

						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								resetMultiMode();
							}
						}).show();
	}

	/**
	 * Reads the quota as "used/total", e.g. "3/10" gives left = 10 - 3 = 7. A total of "-1" marks
	 * a paid user and sets left to 99999.
	 */
	private void pick_format(final HashMap<String, Object> res) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		boolean paid_user = false;
		int left = 0;
		try {
			String times;
			times = CM4allAPI.getInstance().getConvertStatus();
			String used = times.substring(0, times.lastIndexOf("/"));
			String total = times.substring(times.lastIndexOf("/") + 1, times.length());
			if ("-1".equals(total)) {
				paid_user = true;
				left = 99999;
			} else {
				left = Integer.parseInt(total) - Integer.parseInt(used);
			}
		} catch (Exception e) {
			Log.w("debug_tag", "取得次數失敗");
		}
		if (left == 0) {
			alert.setTitle(getResources().getString(R.string.convert_dialog_title));
			alert.setMessage(getResources().getString(R.string.convert_dialog_exceed_limit));
			alert.setPositiveButton(getResources().getString(R.string.alert_dialog_confirm), null);
			alert.show();
		} else {
			if (paid_user) {
				alert.setTitle(getResources().getString(R.string.convert_dialog_title_ex));
			} else {
				alert.setTitle(getResources().getString(R.string.convert_dialog_title1) + left + getResources().getString(R.string.convert_dialog_title2));
			}
			alert.setCancelable(true);

			final String[] menu = getResources().getStringArray(R.array.convert_menu);

			// The listener does nothing; the choice is read from the ListView when OK is pressed.
			// Item 0 is preselected.
			alert.setSingleChoiceItems(menu, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					ListView lv = ((AlertDialog) dialog).getListView();
					int checked_index = lv.getCheckedItemPosition();
					ConvertTask task = new ConvertTask();
					String path = "" + res.get("itemPath");
					String type;
					// Index 0 maps to phone, 1 to pad, and any other index to tv.
					if (checked_index == 0) {
						// phone
						type = "phone";
					} else if (checked_index == 1) {
						// pad
						type = "pad";
					} else {
						// tv
						type = "tv";
					}
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							path, type);
				}
			};
			alert.setPositiveButton(getString(R.string.alert_dialog_confirm),
					OkClick);
			alert.setNegativeButton(getString(R.string.alert_dialog_cancel),
					null);
			alert.show();
		}
	}

}
