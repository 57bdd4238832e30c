/*
 * Shows a form for adding a new site and saves the entered values as a new database record. show
 * picks a SiteBuilder for the server type, inflates that builder's layout and wraps it in a dialog
 * whose Save and Cancel buttons both close the soft keyboard. Save then has the same builder read
 * the form into a WebDAVSite and passes its fields to DataBaseHelper.newSite. The builder, view
 * and dialog fields are set by show and read by the listeners at click time.
 */
package com.cyvato.android.view.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.cyvato.android.R;
import com.cyvato.android.CyvaTo;
import com.cyvato.android.service.WebDAVSite;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.view.dialog.sitebuilder.SiteBuilder;
import com.cyvato.android.view.dialog.sitebuilder.SiteBuilderFactory;

public class CreateSiteDialog {
	
	CyvaTo context;
	LayoutInflater inflater;

	SiteBuilder builder;
	
	View siteSettingView;
	AlertDialog newSiteAlertDialog = null;
	
	public CreateSiteDialog(CyvaTo context, LayoutInflater inflater){
		this.context = context;
		this.inflater = inflater;
	}
	
	/**
	 * The same serverType number picks the SiteBuilder and the field ids that ViewBehaviorHelper
	 * looks up, so both mappings use one numbering.
	 */
	public void show(int serverType){
		setBuilder(SiteBuilderFactory.createSiteBuilder(serverType));	
		siteSettingView = inflater.inflate(builder.getDialogSetting(), null);

		newSiteAlertDialog = new AlertDialog.Builder(context)
			.setView(siteSettingView)
			.setPositiveButton(R.string.alert_dialog_save, getSaveClickListener())
			.setNegativeButton(R.string.alert_dialog_cancel, getCancelListener())
			.create();
		newSiteAlertDialog.setIcon(builder.getIconRes());
		newSiteAlertDialog.setTitle(builder.getTitleRes());
		newSiteAlertDialog.show();

		// "window" is the WindowManager service; its display is sampled once here and reused for
		// all four fields.
		Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
		handleEditTextOnFocus(display, ViewBehaviorHelper.getSiteDialogEditText(newSiteAlertDialog, serverType, ViewBehaviorHelper.TEXTVIEW_DISPLAY_NAME));
		handleEditTextOnFocus(display, ViewBehaviorHelper.getSiteDialogEditText(newSiteAlertDialog, serverType, ViewBehaviorHelper.TEXTVIEW_USER_ID));
		handleEditTextOnFocus(display, ViewBehaviorHelper.getSiteDialogEditText(newSiteAlertDialog, serverType, ViewBehaviorHelper.TEXTVIEW_PASSWORD));
		handleEditTextOnFocus(display, ViewBehaviorHelper.getSiteDialogEditText(newSiteAlertDialog, serverType, ViewBehaviorHelper.TEXTVIEW_URL));
	}

	/**
	 * Orientation and height are read when the dialog opens, not when focus changes. For example,
	 * on a portrait (ROTATION_0) display 800 high, any focus change switches the window to resize
	 * mode, while a height of exactly 480 or a rotated screen leaves the mode unchanged. A null
	 * field, such as the user field a type lacks, gets no listener.
	 */
	private void handleEditTextOnFocus(Display display, EditText editText) {
		final Integer orientation = display.getOrientation();
		final Integer height = display.getHeight();
		if(editText != null){
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if(orientation == Surface.ROTATION_0 && height > 480){
						newSiteAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);						
					}
				}
			});
		}
	}

	private CreateSiteDialog setBuilder(SiteBuilder builder){
		this.builder = builder;
		return this;
	}
	
	/**
	 * 取得儲存 Site 事件
	 */
	public DialogInterface.OnClickListener getSaveClickListener(){
	
		return new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			closeSoftKeyboard(which);
			WebDAVSite site = builder.readSiteDataFromView(siteSettingView);
			DataBaseHelper.getInstance().newSite(site.getDisplayName(), site.getUrl(), site.getUsername(),
					site.getPassword(), site.getType());
			}
		};
	}
	/**
	 * 取得取消
	 */
	public DialogInterface.OnClickListener getCancelListener(){
	
		return new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    closeSoftKeyboard(which);
			}
		};
	}

	/**
	 * which is the clicked button's id, so that button's view is handed to AppUtils.closeKeyboard;
	 * before show has created the dialog this does nothing.
	 */
	private void closeSoftKeyboard(int which) {
		if(newSiteAlertDialog != null){
			final View focusedView = newSiteAlertDialog.getButton(which);
			AppUtils.closeKeyboard(context, focusedView);
		}
	}
}
