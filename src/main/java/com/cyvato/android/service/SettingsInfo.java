/*
 * Holds one site's list sort order and animation flag, which default to by-name and on. The set
 * methods change only memory. The update methods also write to the database, but only when the
 * value changes.
 */
package com.cyvato.android.service;

import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.service.db.DataBaseHelper;

public class SettingsInfo
{
	private String mSiteId = "";
	private SiteEnum.ListSortType sortType = null;
	private boolean animationState;
	
	public SettingsInfo(String siteId)
	{
		mSiteId = siteId;
		// init internal variants
		sortType = SiteEnum.ListSortType.BY_NAME;
		animationState = true;
	}
	
	public void setSortType(int aSortType)
	{
		sortType = SiteEnum.toSortType(aSortType);
		// The sort is set on the comparator class itself, not on this instance.
		FileInfoListComparator.setSort(sortType);
	}
	
	public SiteEnum.ListSortType getSortType()
	{
		return sortType;
	}
	
	public void updateSortType(SiteEnum.ListSortType aSortType)
	{
		if (sortType != aSortType)//类型变化
		{
			sortType = aSortType;
			DataBaseHelper.getInstance().updateSortType(mSiteId, aSortType.toInt());
			FileInfoListComparator.setSort(aSortType);
		}
	}
	
	public void setAnimationState(boolean aState)
	{
		animationState = aState;
	}	
	
	public boolean getAnimationState()
	{
		return animationState;
	}
	
	public void updateAnimationState(boolean aState)
	{
		if (aState != animationState)
		{
			animationState = aState;
			DataBaseHelper.getInstance().updateAnimationState(mSiteId, aState);
		}
	}
}
