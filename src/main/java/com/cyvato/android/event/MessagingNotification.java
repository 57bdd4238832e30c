/*
 * Posts status-bar notifications for uploads and downloads: a progress view refreshed by
 * updateNotification, then a cancel notice from stopNotification or a completion notice from
 * completeNotification. Each direction has one fixed notification id, so each later notice for
 * that direction replaces the earlier one instead of stacking, while an upload and a download can
 * show at the same time. Direction values are the TransferEvent constants.
 */
package com.cyvato.android.event;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cyvato.android.R;

/**
 * <p>上下傳通知</p>
 */
public class MessagingNotification {

	private static final int UPLOAD_NOTIFICATION_ID = 123;
	private static final int DOWNLOAD_NOTIFICATION_ID = 321;
	
	/**
	 * <p>取得檔案數量訊息</p>
	 * @param aDirection
	 * 		上下傳模式
	 * @param context
	 * 		Application context
	 * @param index
	 * 		檔案目前號碼
	 * @param total
	 * 		檔案總數量
	 * @return
	 * 		檔案數量訊息
	 */
	private static String getFileIndexMessage(Context context, int aDirection, int index, int total) {
		String text;
		// Only DOWNLOAD_TRANSFER picks the download text; every other value,
		// OPEN_DOWNLOAD_TRANSFER included, uses the upload text.
		if (aDirection == TransferEvent.DOWNLOAD_TRANSFER)
			text = (String)context.getText(R.string.notify_download_file_count);
		else
			text = (String)context.getText(R.string.notify_upload_file_count);

		// The resource string must take two integer arguments in the order index, total; for
		// example index 3 and total 10 fill them with 3 and 10.
		return String.format(text, index, total);
	}

	/**
	 * <p>更新上下傳進度</p>
	 * @param aDirection
	 * 		上下傳模式
	 * @param context
	 * 		Application context
	 * @param intent
	 * 		點擊通知時的 Intent
	 * @param percent
	 * 		目前進度百分比
	 * @param szRemaining
	 * 		大小統計
	 * @param index
	 * 		檔案目前號碼
	 * @param total
	 * 		檔案總數量
	 */
	public static void updateNotification(int aDirection, Context context, Intent intent, int percent, String szRemaining, int index, int total) {
		Notification notif;

		// As in getFileIndexMessage, only DOWNLOAD_TRANSFER gives the download icon and ticker;
		// any other value is shown as an upload.
		if (aDirection == TransferEvent.DOWNLOAD_TRANSFER)
			notif = new Notification(R.drawable.icon_downloading, context.getText(R.string.notify_downloading), System.currentTimeMillis());
		else
			notif = new Notification(R.drawable.icon_uploading, context.getText(R.string.notify_uploading), System.currentTimeMillis());

		// Only when the last file is fully sent is the notice auto-cancelled on tap; otherwise it
		// is ongoing and cannot be swiped away. Example: percent 100 with index 2 of 3 stays
		// ongoing, while percent 100 with index 3 of 3 becomes auto-cancel.
		notif.flags |= (percent == 100 && index == total) ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_ONGOING_EVENT;
		// Every view id set below must exist in notification_view.
		notif.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_view);

		// SINGLE_TOP makes a tap reuse the target activity when it is already on top instead of
		// starting another copy; the caller's Intent object itself gets this flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Flags 0 with request code 0: if a matching PendingIntent already exists it is reused as
		// is, so extras in a newer Intent are not applied, unlike the FLAG_UPDATE_CURRENT calls
		// below.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notif.contentIntent = contentIntent;

		notif.contentView.setTextViewText(R.id.FileSizeTextView, szRemaining);
		notif.contentView.setTextViewText(R.id.ProgressTextView, String.valueOf(percent) + "%");
		// A maximum of 100 lets percent be used directly as the bar position; false makes the bar
		// determinate.
		notif.contentView.setProgressBar(R.id.NotifyProgressBar, 100, percent, false);

		String file_index = getFileIndexMessage(context, aDirection, index, total);
		notif.contentView.setTextViewText(R.id.NotifyFileTextView, file_index);

		// Send the notification.
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (aDirection == TransferEvent.DOWNLOAD_TRANSFER) {
			notif.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_downloading);
			// Reposting under the same id replaces the previous progress notification in place.
			mNotificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notif);
		} else {
			notif.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_uploading);
			mNotificationManager.notify(UPLOAD_NOTIFICATION_ID, notif);
		}
	}

	/**
	 * <p>取消上下傳通知</p>
	 * @param aDirection
	 * 		上下傳模式
	 * @param context
	 * 		Application context
	 * @param intent
	 * 		取消傳輸 Intent
	 */
	public static void stopNotification(int aDirection, Context context, Intent intent) {
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this Intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Only UPLOAD_TRANSFER selects the upload notice; every other value gets the download one.
		if (aDirection == TransferEvent.UPLOAD_TRANSFER) {
			stopUpload(context, contentIntent);
		} else {
			stopDownload(context, contentIntent);
		}
	}

	/**
	 * <p>顯示取消上傳通知訊息</p>
	 * @param context
	 * 		Application context
	 * @param contentIntent
	 * 		取消上傳 Intent
	 */
	private static void stopUpload(Context context, PendingIntent contentIntent) {
		Notification notif = new Notification(R.drawable.icon_uploading, context.getText(R.string.notify_upload_cancel), System.currentTimeMillis());
		// Auto-cancel: tapping the notice dismisses it.
		notif.flags |= Notification.FLAG_AUTO_CANCEL;

		notif.setLatestEventInfo(context, context.getString(R.string.app_name), 
				context.getString(R.string.notify_upload_cancel), contentIntent);

		// Send the notification.
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Same id as the upload progress view, so the ongoing progress notification is replaced by
		// this cancel notice.
		mNotificationManager.notify(UPLOAD_NOTIFICATION_ID, notif);

	}

	/**
	 * <p>顯示取消下載通知訊息</p>
	 * @param context
	 * 		Application context
	 * @param contentIntent
	 * 		取消下載 Intent
	 */
	private static void stopDownload(Context context, PendingIntent contentIntent) {
		Notification notif = new Notification(R.drawable.icon_downloading, context.getText(R.string.notify_download_cancel), System.currentTimeMillis());
		notif.flags |= Notification.FLAG_AUTO_CANCEL;

		notif.setLatestEventInfo(context, context.getString(R.string.app_name), 
				context.getString(R.string.notify_download_cancel), contentIntent);

		// Send the notification.
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		// Replaces the ongoing download progress notification under the shared download id.
		mNotificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notif);
	}

	/**
	 * <p>顯示上下傳完成通知訊息</p>
	 * @param aDirection
	 * 		上下傳模式
	 * @param context
	 * 		Application context
	 * @param intent
	 * 		上下傳完成 Intent
	 * @param index
	 * 		檔案目前號碼
	 * @param total
	 * 		檔案總數量
	 */
	public static void completeNotification(int aDirection, Context context, Intent intent, int index, int total) {
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// As in stopNotification, only UPLOAD_TRANSFER leads to the upload notice.
		if (aDirection == TransferEvent.UPLOAD_TRANSFER) {
			completeUpload(context, contentIntent, index, total);
		} else {
			completeDownload(context, contentIntent, index, total);
		}
	}
	
	/**
	 * <p>顯示上傳完成通知訊息</p>
	 * @param context
	 * 		Application context
	 * @param contentIntent
	 * 		上傳完成 Intent
	 * @param index
	 * 		檔案目前號碼
	 * @param total
	 * 		檔案總數量
	 */
	private static void completeUpload(Context context, PendingIntent contentIntent, int index, int total) {
		Notification notif = new Notification(R.drawable.icon_uploading, context.getText(R.string.notify_uploaded), System.currentTimeMillis());
		notif.flags |= Notification.FLAG_AUTO_CANCEL;

		// The message resource takes index then total, e.g. 5 and 5 after the fifth of five files.
		String msg = String.format(context.getString(R.string.notify_uploaded_message), index, total);
						
		notif.setLatestEventInfo(context, context.getString(R.string.app_name), msg, contentIntent);

		// Send the notification.
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(UPLOAD_NOTIFICATION_ID, notif);
	}
	
	/**
	 * <p>顯示下載完成通知訊息</p>
	 * @param context
	 * 		Application context
	 * @param contentIntent
	 * 		下載完成 Intent
	 * @param index
	 * 		檔案目前號碼
	 * @param total
	 * 		檔案總數量
	 */
	private static void completeDownload(Context context, PendingIntent contentIntent, int index, int total) {
		Notification notif = new Notification(R.drawable.icon_downloading, context.getText(R.string.notify_downloaded), System.currentTimeMillis());
		notif.flags |= Notification.FLAG_AUTO_CANCEL;

		String msg = String.format(context.getString(R.string.notify_downloaded_message), index, total);

		notif.setLatestEventInfo(context, context.getString(R.string.app_name), msg, contentIntent);

		// Send the notification.
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		mNotificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notif);
	}


}
