/*
 * Shows a form prefilled from an existing site and writes the edits back to that site's database
 * record. show reads the site type and id from the map, picks the SiteBuilder for the type,
 * inflates its layout and fills it. It then opens a dialog whose Save and Cancel buttons close the
 * soft keyboard. Save has the builder read the form into a WebDAVSite and updates the row keyed by
 * the stored id.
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
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.service.WebDAVSite;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.view.dialog.sitebuilder.SiteBuilder;
import com.cyvato.android.view.dialog.sitebuilder.SiteBuilderFactory;

import java.util.Map;

public class EditSiteDialog {

	CyvaTo context;
	LayoutInflater inflater;

	SiteBuilder builder;

	View siteSettingView;
	AlertDialog editSiteDialog = null;

	String siteID;
	int selectedIndex;

	public EditSiteDialog(CyvaTo context, LayoutInflater inflater, int selectedIndex){
		this.context = context;
		this.inflater = inflater;
		this.selectedIndex = selectedIndex;
	}

	public void show(Map<String, Object> site){
		// The "SiteType" entry must be a SiteEnum.ServerType, or the cast fails.
		SiteEnum.ServerType siteType = (SiteEnum.ServerType) site.get("SiteType");
		setBuilder(SiteBuilderFactory.createSiteBuilder(siteType));

		siteSettingView=inflater.inflate(builder.getDialogSetting(), null);		
		// The id is kept as a string for Save, which updates by it; a missing "Id" entry throws
		// NullPointerException here.
		siteID = site.get("Id").toString();
		builder.setSiteDatatoView(siteSettingView, site);

		editSiteDialog = new AlertDialog.Builder(context)
		.setPositiveButton(R.string.alert_dialog_save, getSaveClickListener())
		.setNegativeButton(R.string.alert_dialog_cancel, getCancelListener())
		.setView(siteSettingView)
		.create();
		editSiteDialog.setIcon(builder.getIconRes());
		editSiteDialog.setTitle(builder.getTitleRes());
		editSiteDialog.show();

		Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
		// ViewBehaviorHelper checks plain numbers, so the enum's ordinal is passed. The first
		// declared ServerType matches its 0 ids and the second its 1 ids, while later ones find
		// only the URL field.
		int serverType = siteType.ordinal();
		handleEditTextOnFocus(display, ViewBehaviorHelper.getSiteDialogEditText(editSiteDialog, serverType, ViewBehaviorHelper.TEXTVIEW_DISPLAY_NAME));
		handleEditTextOnFocus(display, ViewBehaviorHelper.getSiteDialogEditText(editSiteDialog, serverType, ViewBehaviorHelper.TEXTVIEW_USER_ID));
		handleEditTextOnFocus(display, ViewBehaviorHelper.getSiteDialogEditText(editSiteDialog, serverType, ViewBehaviorHelper.TEXTVIEW_PASSWORD));
		handleEditTextOnFocus(display, ViewBehaviorHelper.getSiteDialogEditText(editSiteDialog, serverType, ViewBehaviorHelper.TEXTVIEW_URL));
	}

	/**
	 * Orientation and height are captured when the dialog opens. On a portrait screen taller than
	 * 480, for example 800, any focus change sets the window to resize for the soft keyboard; a
	 * height of exactly 480 does not.
	 */
	private void handleEditTextOnFocus(Display display, EditText editText) {
		final Integer orientation = display.getOrientation();
		final Integer height = display.getHeight();
		if(editText != null){
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if(orientation == Surface.ROTATION_0 && height > 480){
						editSiteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);						
					}
				}
			});
		}
	}

	private void setBuilder(SiteBuilder builder){
		this.builder = builder;
	}

	/**
	 * 取得儲存 Site 事件
	 */
	public DialogInterface.OnClickListener getSaveClickListener(){

		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeSoftKeyboard(which);
				WebDAVSite site=builder.readSiteDataFromView(siteSettingView);
				site.setId(siteID);
				DataBaseHelper.getInstance().updateSite(siteID, site.getDisplayName(), site.getUrl(),
						site.getUsername(), site.getPassword(), site.getType());

			}
		};
	}

	public DialogInterface.OnClickListener getCancelListener(){

		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeSoftKeyboard(which);
			}
		};
	}

	/**
	 * which is the clicked button's id, so that button's view goes to AppUtils.closeKeyboard;
	 * nothing happens before show has created the dialog.
	 */
	private void closeSoftKeyboard(int which) {
		if(editSiteDialog != null){
			final View focusedView = editSiteDialog.getButton(which);
			AppUtils.closeKeyboard(context, focusedView);
		}
	}

}
