package com.cyvato.android.view.dialog.sitebuilder;

import android.view.View;
import android.widget.EditText;

import com.cyvato.android.R;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.WebDAVSite;

import java.util.Map;

/**
 * SiteBuilder implementation for CyvaTo site
 * 
 *
 */
public class CyvaToSiteBuilder implements SiteBuilder {

	public CyvaToSiteBuilder() {
		super();
	}
	
	@Override
	public int getIconRes() {
		return R.drawable.cyvato;
	}
	
	
	@Override
	public int getTitleRes() {
		return R.string.app_name;
	}
	
	@Override
	public int getDialogSetting() {
		return R.layout.site_setting;
	}
	
	@Override
	public WebDAVSite readSiteDataFromView(View dialogView) {
		WebDAVSite site = new WebDAVSite();
		// The display name is taken from the phone_num field, so in this layout the phone number
		// doubles as the display name.
		site.setDisplayName(((EditText)dialogView.findViewById(R.id.phone_num)).getText().toString());
		site.setPassword(((EditText)dialogView.findViewById(R.id.password)).getText().toString());
		// The URL is always the fixed CyvaToEnv value and is never read from the dialog. No
		// username is set.
		site.setUrl(CyvaToEnv.CYVATO_URL); // If this is for CYVATO, we have a specific URL which directing to cyvaTo server
		site.setType(SiteEnum.ServerType.CYVATO);
		site.setSiteIcon(getIconRes());
		return site;
	}
	
	@Override
	public void setSiteDatatoView(View siteSettingView, Map<String, Object> site) {
		EditText displayNameView = ((EditText)siteSettingView.findViewById(R.id.phone_num));
		// The map must contain non-null "DisplayName" and "Password" entries. A missing key makes
		// toString() throw NullPointerException.
		displayNameView.setText(site.get("DisplayName").toString());

		EditText passwordView = ((EditText)siteSettingView.findViewById(R.id.password));
		passwordView.setText(site.get("Password").toString());

	}
}
