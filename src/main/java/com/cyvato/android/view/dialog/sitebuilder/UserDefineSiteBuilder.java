/*
 * Builds and fills the settings dialog for a user-defined WebDAV server, where the user supplies
 * every field. readSiteDataFromView copies the four text fields from the layout given by
 * getDialogSetting into a new WebDAVSite tagged USER_DEFINE. setSiteDatatoView writes a stored
 * site map back into the same four fields.
 */
package com.cyvato.android.view.dialog.sitebuilder;

import android.view.View;
import android.widget.EditText;

import com.cyvato.android.R;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.service.WebDAVSite;

import java.util.Map;

/**
 * SiteBuilder implementation for all user define site
 * 
 *
 */
public class UserDefineSiteBuilder implements SiteBuilder {
	public UserDefineSiteBuilder() {
		super();
	}

	@Override
	public int getIconRes() {
		return R.drawable.anywebdav;
	}

	@Override
	public int getTitleRes() {
		return R.string.anywebdav_title;
	}

	@Override
	public int getDialogSetting() {
		return R.layout.site_setting_anywebdav;
	}

	@Override
	public WebDAVSite readSiteDataFromView(View dialogView) {
		WebDAVSite site = new WebDAVSite();
		site.setDisplayName(((EditText)dialogView.findViewById(R.id.display_name_anywebdav)).getText().toString());
		site.setPassword(((EditText)dialogView.findViewById(R.id.password_anywebdav)).getText().toString());
		site.setUsername(((EditText)dialogView.findViewById(R.id.user_id_anywebdav)).getText().toString());
		site.setUrl(((EditText)dialogView.findViewById(R.id.url_anywebdav)).getText().toString());
		// Unlike CyvaToSiteBuilder, the URL and the username both come from the dialog; only the
		// type and the icon are fixed here.
		site.setType(SiteEnum.ServerType.USER_DEFINE);
		site.setSiteIcon(getIconRes());
		return site;
	}

	@Override
	public void setSiteDatatoView(View siteSettingView, Map<String, Object> site) {
		// All four keys must map to non-null values, because a missing key gives null and toString
		// then throws NullPointerException before any field is filled.
		String displayName = site.get("DisplayName").toString();
		String url = site.get("Url").toString();
		String userId = site.get("Username").toString();
		String password = site.get("Password").toString();
		
		((EditText)siteSettingView.findViewById(R.id.display_name_anywebdav)).setText(displayName);
		((EditText)siteSettingView.findViewById(R.id.url_anywebdav)).setText(url);
		((EditText)siteSettingView.findViewById(R.id.user_id_anywebdav)).setText(userId);
		((EditText)siteSettingView.findViewById(R.id.password_anywebdav)).setText(password);
	}
}
