package com.cyvato.android.service;

import java.io.File;
import java.util.HashMap;

/**
 * One favorite entry as stored in the database. String fields start as "" and numbers as 0, and
 * stay non-null unless a setter is given null.
 */
public class MyFavorite
{
	// 收藏唯一标识，数据库PK
	private String mId = "";
	// 远程路径
	private String mPath = "";
	// 本地路径
	private String mLocalPath = "";
	// 名字
	private String mItemName = "";
	// 最终更新时间，这个是字符串
	private String mTime = "";
	// 文件大小，字符串
	private String mSize = "";
	// 文件大小，精确到byte
	private long mPreciseSize = 0L;
	// 最终更新时间，精确到MS
	private long mPreciseTime = 0L;
	// 显示的图标
	private int mImage = 0;
	
	/**
	 * @param id the id to set
	 */
	public void setId(String id)
	{
		this.mId = id;
	}
	/**
	 * @return the id
	 */
	public String getId()
	{
		return mId;
	}
	/**
	 * @param aItemPath the itemPath to set
	 */
	public void setItemPath(String aItemPath)
	{
		this.mPath = aItemPath;
	}
	/**
	 * @return the itemPath
	 */
	public String getItemPath()
	{
		return mPath;
	}
	/**
	 * @param aItemLocalPath the itemLocalPath to set
	 */
	public void setItemLocalPath(String aItemLocalPath)
	{
		this.mLocalPath = aItemLocalPath;
	}
	/**
	 * @return the Localpath
	 */
	public String getItemLocalPath()
	{
		return mLocalPath;
	}
	/**
	 * @param itemName the itemName to set
	 */
	public void setItemName(String itemName)
	{
		this.mItemName = itemName;
	}
	/**
	 * @return the itemName
	 */
	public String getItemName()
	{
		return mItemName;
	}
	/**
	 * @param time the time to set
	 */
	public void setTime(String time)
	{
		this.mTime = time;
	}
	/**
	 * @return the time
	 */
	public String getTime()
	{
		return mTime;
	}
	/**
	 * @param preciseTime the preciseTime to set
	 */
	public void setPreciseTime(long preciseTime)
	{
		this.mPreciseTime = preciseTime;
	}
	/**
	 * @return the preciseTime
	 */
	public long getPreciseTime()
	{
		return mPreciseTime;
	}
	
	/**
	 * @param size the size to set
	 */
	public void setSize(String size)
	{
		this.mSize = size;
	}
	/**
	 * @return the size
	 */
	public String getSize()
	{
		return mSize;
	}
	
	/**
	 * @param preciseSize the preciseSize to set
	 */
	public void setPreciseSize(long preciseSize)
	{
		this.mPreciseSize = preciseSize;
	}
	/**
	 * @return the preciseSize
	 */
	public long getPreciseSize()
	{
		return mPreciseSize;
	}
	/**
	 * @param imageIconValue the Image to set
	 */
	public void setImage(int imageIconValue)
	{
		this.mImage = imageIconValue;
	}
	/**
	 * @return the Image
	 */
	public int getImage()
	{
		return mImage;
	}
	
	/**
	 * 根据本地路径信息 获取是否下载成功标线 若文件存在 则判定为下载成功
	 */
	public boolean getCheckBox()
	{
		File file = new File(getItemLocalPath());
		return file.exists();
	}
	
	/**
	 * List views and getSelectedList read these key names and value types, so renaming a key
	 * breaks them.
	 */
	public HashMap<String, Object> toMap()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Id", getId());
		map.put("itemText", getItemName());
		map.put("ItemPath", getItemPath());
		map.put("Time", getTime());
		map.put("PreciseTime", getPreciseTime());
		map.put("Size", getSize());
		map.put("PreciseSize", getPreciseSize());
		map.put("Image", getImage());
		// Favorites are always reported with itemType false.
		map.put("itemType", false);
		map.put("ItemLocalPath", getItemLocalPath());
		// "" shows the download mark and "gone" hides it. getSelectedList keeps only entries whose
		// value has been changed to "selected".
		map.put("itemListCheckBox", getCheckBox() ? "" : "gone");
		
		return map;
	}
}
