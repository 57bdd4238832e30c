/*
 * Maps a site dialog field kind and a server type number to the matching EditText in a dialog,
 * returning null where no field applies.
 */
package com.cyvato.android.view.dialog;

import android.app.Dialog;
import android.widget.EditText;

import com.cyvato.android.R;

public class ViewBehaviorHelper {

	private static final int DEFAULT_SERVER_TYPE = 0;
	private static final int ANYWEBDAV_SERVER_TYPE = 1;
	
	public static final int TEXTVIEW_DISPLAY_NAME = 0;
	public static final int TEXTVIEW_USER_ID = 1;
	public static final int TEXTVIEW_PASSWORD = 2;
	public static final int TEXTVIEW_URL = 3;

	/**
	 * Server type 0 has no user field, so that pair returns null. Null also comes back for name,
	 * user and password with any type other than 0 or 1, and for any unknown field kind. The URL
	 * field is looked up by one id whatever the type. For example, (1, TEXTVIEW_PASSWORD) finds
	 * password_anywebdav and (0, TEXTVIEW_PASSWORD) finds password.
	 */
	public static EditText getSiteDialogEditText(Dialog dialog, int serverType, int textViewType){
		EditText editText = null;
		switch(textViewType){
		case TEXTVIEW_DISPLAY_NAME:
			if(serverType == DEFAULT_SERVER_TYPE){
				editText = (EditText) dialog.findViewById(R.id.phone_num);
			} else if(serverType == ANYWEBDAV_SERVER_TYPE){
				editText = (EditText) dialog.findViewById(R.id.display_name_anywebdav);
			}
			break;
		case TEXTVIEW_USER_ID:
			if(serverType == DEFAULT_SERVER_TYPE){
				// Default．WebDAV's model don't contain User field.
			} else if(serverType == ANYWEBDAV_SERVER_TYPE){
				editText = (EditText) dialog.findViewById(R.id.user_id_anywebdav);
			}
			break;
		case TEXTVIEW_PASSWORD:
			if(serverType == DEFAULT_SERVER_TYPE){
				editText = (EditText) dialog.findViewById(R.id.password);
			} else if(serverType == ANYWEBDAV_SERVER_TYPE){
				editText = (EditText) dialog.findViewById(R.id.password_anywebdav);
			}
			break;
		case TEXTVIEW_URL:
			editText = (EditText) dialog.findViewById(R.id.url_anywebdav);
			break;
		}
		return editText;
	}

}
