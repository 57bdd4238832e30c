/*
 * A mutable bean that describes one configured site: its display name, URL, login credentials,
 * server type, list sort order, animation flag, id and icon value. Fields start as empty strings,
 * NONE, BY_NAME, true and 0, and each setter stores its argument as given, with no checks and no
 * copying.
 */
package com.cyvato.android.service;

import com.cyvato.android.environment.SiteEnum;

public class WebDAVSite {
	private String displayName = "";
	private String url = "";
	private String username = "";
	private String password = "";
	private boolean animationState = true;
	private SiteEnum.ServerType serverType = SiteEnum.ServerType.NONE;
	private SiteEnum.ListSortType sortType = SiteEnum.ListSortType.BY_NAME;
	private String id = "";
	private int siteIcon = 0;
	
	
	public int getSiteIcon() {
		return siteIcon;
	}
	public void setSiteIcon(int siteIcon) {
		this.siteIcon = siteIcon;
	}
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	public String getDisplayName(){
		return displayName;
	}
	public void setUrl(String url){
		this.url = url;
	}
	public String getUrl(){
		return url;
	}
	public void setPassword(String password){
		this.password = password;
	}
	public String getPassword(){
		return password;
	}
	public void setUsername(String username){
		this.username = username;
	}
	public String getUsername(){
		return username;
	}
	/**
	 * This pair reads and writes the serverType field.
	 */
	public void setType(SiteEnum.ServerType type){
		this.serverType = type;
	}
	public SiteEnum.ServerType getType(){
		return this.serverType;
	}
	/**
	 * This pair reads and writes the sortType field.
	 */
	public void setListSortType(SiteEnum.ListSortType type){
		this.sortType = type;
	}
	public SiteEnum.ListSortType getListSortType(){
		return this.sortType;
	}
	public void setAnimationState(boolean state){
		this.animationState = state;
	}
	public boolean getAnimationState(){
		return this.animationState;
	}
	public void setId(String id){
		this.id  = id;
	}
	public String getId(){
		return id;
	}
}
