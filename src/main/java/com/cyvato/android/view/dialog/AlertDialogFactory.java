/*
 * Builds confirmation alert dialogs: createDialog gives each dialog the same OK and Cancel
 * buttons, wired to the caller's listeners, then lets the dialog type add its title and message
 * before the dialog is created.
 */
package com.cyvato.android.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cyvato.android.R;

public class AlertDialogFactory {
	public static enum DialogType{
		OVERWRITE_ALERT
	};
	
	public static AlertDialog createDialog(Context context, DialogType type, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(context.getText(R.string.alert_dialog_ok), okListener)
		 	   .setNegativeButton(context.getText(R.string.alert_dialog_cancel), cancelListener);
		
		AlertDialog dialog;
		// OVERWRITE_ALERT is the only constant, so no enum value reaches the default branch; that
		// branch would give a dialog with buttons but no title or message.
		switch(type){
			case OVERWRITE_ALERT:
				dialog = overwriteAlert(context, builder);
				break;
			default:
				dialog = builder.create();
				break;
		}
		return dialog;
	}
	
	private static AlertDialog overwriteAlert(Context context, AlertDialog.Builder builder){
		return  builder.setTitle(context.getText(R.string.alert_dialog_overwrite_title))
					   .setMessage(context.getText(R.string.alert_dialog_overwrite_context))
					   .create();
	}
	
}
