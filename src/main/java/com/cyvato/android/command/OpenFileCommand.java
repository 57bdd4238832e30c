/*
 * Opens a local file in an external viewer chosen by MIME type, or hands it back to a caller that
 * requested content. The constructor loads the MIME table from an XML resource. execute builds a
 * VIEW intent from the file's URI and the type looked up by file name. If the hosting activity was
 * started with GET_CONTENT, the intent becomes its result and the activity finishes. Otherwise the
 * intent is launched when some activity can handle it, and a toast is shown when none can.
 */
package com.cyvato.android.command;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.MimeTypeParser;
import com.cyvato.android.util.MimeTypes;
import com.cyvato.android.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class OpenFileCommand implements Command {
	Activity context = null;
	MimeTypes types = null;
	String filePath = "";
	
	public OpenFileCommand(Activity aContext, String aFilePath){
		context = aContext;
		filePath = aFilePath;
		initMimeTypes();
	}

	@Override
	public boolean execute() {
		boolean isSucceed = false;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		
		File openFile = new File(filePath);
		// A missing file returns false without touching the activity.
		if(openFile.exists())
		{ 
			Uri fileUri = FileUtils.getUri(openFile);
			String mimeType = types.getMimeType(PathUtils.filename(filePath));
			intent.setDataAndType(fileUri, mimeType);
			
			Intent activityIntent = context.getIntent();
			// The null checks cover activities launched without an intent or without an action.
			if(activityIntent != null && activityIntent.getAction() != null 
					&& activityIntent.getAction().equals(Intent.ACTION_GET_CONTENT)){					
				context.setResult(Activity.RESULT_OK,intent);
				context.finish();
				isSucceed = true;
			}					
			else
			{
				try{
					//将文件当作指定的类型打开
					PackageManager pm = context.getPackageManager();
					List<ResolveInfo> app = pm.queryIntentActivities(intent, 0);
					// Resolving first means the launch is attempted only when an installed
					// activity matches. ResourceList.OPEN_FILE_UPLOAD comes back to the activity
					// as the request code when the viewer returns.
					if (app.size() > 0) {
						context.startActivityForResult(intent, ResourceList.OPEN_FILE_UPLOAD);
					}
					else
					{
						Log.d("debug_tag","data = " + fileUri.toString());
						String fileType = FileUtils.getExtension(fileUri.toString()).toLowerCase();
						Log.d("debug_tag","ext = " + fileType);
						IconParser.file_Icon(fileType);
						Toast.makeText(context, R.string.application_not_available, Toast.LENGTH_SHORT).show();
					}
					// Success is reported whether a viewer was started or only the toast was
					// shown.
					isSucceed = true;
				}catch(ActivityNotFoundException e){
					// This launch failure shows the same toast and leaves the result false.
					Toast.makeText(context, R.string.application_not_available, Toast.LENGTH_SHORT).show();
				}
			}	
		}
		return isSucceed;
	}

	@Override
	public void stop() {
		
	}
	
	@Override
	public String getLocation() {
		return null;
	}

	@Override
	public DomainController getDomainController() {
		return null;
	}
	
	private void initMimeTypes() {
		MimeTypeParser mtparser = new MimeTypeParser();
		// Parse failures below are only logged, and types then keeps its initial null.
		XmlResourceParser in = context.getResources().getXml(R.xml.mimetypes);
		try {
			this.types = mtparser.load(in);
		} catch (InvalidObjectException e) {
			Log.e("MimeType","InvalidObjectException");
		} catch (IOException e) {
			Log.e("MimeType","IOException");
		} catch (XmlPullParserException e) {
			Log.e("MimeType","XmlPullParserException");
		}
	}
}
