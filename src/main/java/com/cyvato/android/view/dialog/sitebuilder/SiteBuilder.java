package com.cyvato.android.view.dialog.sitebuilder;

import android.view.View;

import com.cyvato.android.service.WebDAVSite;

import java.util.Map;

/**
 * SiteBuilder is responsible for everything related to WebDAVSite 
 * creation and edit
 * 
 *
 */
public interface SiteBuilder {
	/**
	 * @return resource id of the site icon
	 */
	public int getIconRes();
	
	/**
	 * @return resource id of the site title
	 */
	public int getTitleRes();
	
	/**
	 * @return id of layout which specify the setting view of the site
	 */
	public int getDialogSetting();
	
	/**
	 * Read the data from the dialogView to WebDAVSite
	 * @param dialogView The dialog view which contain the site info
	 * @return The WebDAVSite which already get the data from the dialog
	 */
	public WebDAVSite readSiteDataFromView(View dialogView);
	
	/**
	 * Set the site detail data to the dialogView
	 * @param siteSettingView The dialog view
	 * @param site site detail data
	 */
	public void setSiteDatatoView(View siteSettingView, Map<String, Object> site);
}
