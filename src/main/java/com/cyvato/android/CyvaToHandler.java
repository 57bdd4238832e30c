/*
 * Turns messages sent by background work into updates on the list activity passed to the
 * constructor. The constructor builds one Handler subclass per event, and each binds to the Looper
 * of the thread that runs the constructor, so every handleMessage body runs on that thread rather
 * than on the sender's thread. Senders put the file name, URI, size and modify time in the message
 * Bundle under the FILE_* keys, a local path or error text in obj, and an open flag in arg1. The
 * download and upload handlers compare the message URI with DomainController's current URI to
 * decide between refreshing the shown list and calling the activity's after-done callback.
 */
package com.cyvato.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Message;

import com.cyvato.android.command.Command;
import com.cyvato.android.command.OpenFileCommand;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.MimeTypeParser;
import com.cyvato.android.util.MimeTypes;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class CyvaToHandler {
	
	/**
	 * Bundle keys shared by senders and the download and upload handlers; both sides must use
	 * these constants, because a key that does not match reads back as null for strings and 0 for
	 * numbers.
	 */
	public static final String FILE_NAME = "FILE_NAME";
	public static final String FILE_URI = "FILE_URI";
	public static final String FILE_SIZE = "FILE_SIZE";
	public static final String FILE_MODIFY_TIME = "MODIFITY_TIME";	
	
	/**
	 * Set once in the constructor; every handler below calls into this activity.
	 */
	private AbstractListActivity mainWin = null;
	
	Handler firstLoadingHandler = null;
	Handler afterLoginHandler = null;
	Handler loadingHandler = null;
	public Handler downloadHandler = null;
	public Handler shareFileHandler = null;
	public Handler uploadHandler = null;
	public Handler openFileHandler = null;
	public Handler addToMyFavoriteHandler = null;

	Handler loadingBackHandler = null;
	Handler notifyErrorHandler = null; 
	
	public CyvaToHandler(AbstractListActivity mainWin) {
		this.mainWin = mainWin;
		
		// A Handler built with no arguments uses the calling thread's Looper, so this constructor
		// must run on a thread that has one.
		firstLoadingHandler = new FirstLoadingHandler();
		afterLoginHandler = new AfterLoginHandler();
		loadingHandler = new LoadingHandler();
		loadingBackHandler = new LoadingBackHandler();
		downloadHandler = new DownloadHandler();
		shareFileHandler = new ShareFileHandler();
		addToMyFavoriteHandler = new AddToMyFavoriteHandler();
		uploadHandler = new UploadHandler();
		openFileHandler = new OpenFileHandler();
		notifyErrorHandler = new NotifyErrorHandler();
	}

	/**
	 * Runs after the first list load: the dialog is closed, the adapter attached, the rows filled,
	 * and then the click listener and title are set.
	 */
	private class FirstLoadingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			mainWin.dismissLoadingProgressDialog();
			mainWin.setResourceListAdapter();
			mainWin.refreshListView(ResourceList.RefreshState.Next);
			mainWin.setResourceListClickListener();
			mainWin.refreshListTitle();
        }
	};
	
	/**
	 * Same as the first-load path without the one-time adapter and listener setup, refreshing in
	 * the Next direction.
	 */
	private class LoadingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			mainWin.dismissLoadingProgressDialog();
			mainWin.refreshListView(ResourceList.RefreshState.Next);
        }
	};
	
	/**
	 * Mirrors LoadingHandler but refreshes in the Back direction.
	 */
	private class LoadingBackHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			mainWin.dismissLoadingProgressDialog();
			mainWin.refreshListView(ResourceList.RefreshState.Back);
        }
	};
	
	
	private class AfterLoginHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// The dialog is shown before the loading thread starts, so it is visible for the whole
			// load.
			mainWin.showLoadingDialog();
			mainWin.createFirstLoadingListThread();
        }
	};
	
	private class DownloadHandler extends Handler
	{
		@Override
		public void handleMessage(Message message) 
		{
			Message.obtain();
			String fileName = message.getData().getString(FILE_NAME);
			String fileURI = message.getData().getString(FILE_URI);
			
			mainWin.getDomain();
			// The current URI is read from a static on DomainController, not from whatever
			// getDomain returns.
			String currentURI = DomainController.getCurrentURI();
			// A matching URI means the downloaded file sits in the folder now listed, so only the
			// adapter is refreshed; otherwise the activity receives the URI and name.
			if(currentURI.equals(fileURI)) {//當目前的檔案是在同一個目錄才會更新
				mainWin.refreshDataSetChanged();
			} else {
				mainWin.afterAsyncDownloadDone(fileURI, fileName);
			}
        }
	};
	
	private class AddToMyFavoriteHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			mainWin.refreshDataSetChanged();
			mainWin.addToMyFavorite();
        }
	};
	
	private class UploadHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			Message.obtain();
			String fileName = message.getData().getString(FILE_NAME);
			String fileURI = message.getData().getString(FILE_URI);
			// Bundle getLong and getInt return 0 when the key is absent, so a sender that omits
			// size or time passes 0 to afterAsyncUploadDone.
			long modifyTime = message.getData().getLong(FILE_MODIFY_TIME);
			int size = message.getData().getInt(FILE_SIZE);
			
			mainWin.getDomain();
			String currentURI = DomainController.getCurrentURI();
			if(currentURI.equals(fileURI)) {//當目前的檔案是在同一個目錄才會更新
				mainWin.refreshDataSetChanged();
				// ResourceList.ma and Favorites.fa are static instances; their share views are
				// refreshed only when they exist and their share counter is non-zero.
				if(ResourceList.ma != null && ResourceList.ma.share_a != 0){
					ResourceList.ma.refreshDataSetChanged_share();
				}
				if(Favorites.fa != null &&Favorites.fa.share_f != 0){
					Favorites.fa.refresh_share();			
				}
			} else {
				mainWin.afterAsyncUploadDone(fileURI, fileName, size, modifyTime);
			}
        }
	};	
	
	private class ShareFileHandler extends Handler
	{
		@Override
		public void handleMessage(Message message) 
		{
			mainWin.refreshDataSetChanged();
			// obj must be a String local path; a null obj refreshes the list but shares nothing.
			if (message.obj != null) {
				shareFile((String) message.obj);
			}
		}
		
		/**
		 * Builds an ACTION_SEND intent whose MIME type comes from the file name, using the
		 * mimetypes XML resource, with the name as subject and the file URI as stream, then shows
		 * it through a chooser.
		 */
		public void shareFile(String localFilePath) {
			File file = new File(localFilePath);
			String fileName = file.getName();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			MimeTypes types = null;
			try {
				MimeTypeParser parser = new MimeTypeParser();
				// The MIME table is parsed from the XML resource again on every share.
				XmlResourceParser in = mainWin.getResources().getXml(R.xml.mimetypes);
				types = parser.load(in);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			}
			intent.setType(types.getMimeType(fileName));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName);
			intent.putExtra(android.content.Intent.EXTRA_STREAM,
					FileUtils.getUri(file));
			
			Intent chooser = Intent.createChooser(intent,
					mainWin.getString(R.string.context_menu_share));
			// With no app able to receive the intent, a long toast is shown instead of letting the
			// exception escape.
			try {
				mainWin.startActivity(chooser);
			} catch (ActivityNotFoundException anfe) {
				AppUtils.showToastLong(mainWin, R.string.activity_not_found_error);
			}
		}		
	};	
	
	private class OpenFileHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Only arg1 == 1 opens the file at the String path in obj; any other value, such as 0,
			// just refreshes the list.
			if(msg.arg1 == 1){
				Command openCmd = new OpenFileCommand(mainWin, (String) msg.obj);				
				openCmd.execute();
			}
			mainWin.refreshDataSetChanged();
        }
	};	
	
	private class NotifyErrorHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// obj must be a String or null; a null obj shows no toast.
			String message = (String)msg.obj;
			if(message != null)
			{
			AppUtils.showToastLong(mainWin, message);
			}
        }
	};		
	
}
