/*
 * Plain holder for one history entry: id, remote and local paths, name, and size and time both as
 * display strings and as exact long values. toMap copies these into a HashMap under fixed keys.
 * The Image value there is the entry's own path for the image drawable and the decimal resource id
 * otherwise.
 */
package com.cyvato.android.service;

import com.cyvato.android.R;

import java.util.HashMap;

public class History {

	private String mId = "";
	private String mPath = "";
	private String mLocalPath = "";
	private String mItemName = "";
	private String mTime = "";
	private String mSize = "";
	private long mPreciseSize = 0l;
	private long mPreciseTime = 0l;
	private int mImage = 0;

	public void setId(String id) {
		this.mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setItemPath(String path) {
		this.mPath = path;
	}

	public String getItemPath() {
		return mPath;
	}

	public void setItemLocalPath(String localpath) {
		this.mLocalPath = localpath;
	}

	public String getItemLocalPath() {
		return mLocalPath;
	}

	public void setItemName(String i) {
		this.mItemName = i;
	}

	public String getItemName() {
		return mItemName;
	}

	public void setTime(String t) {
		this.mTime = t;
	}

	public String getTime() {
		return mTime;
	}

	public void setPreciseTime(long t) {
		this.mPreciseTime = t;
	}

	public long getPreciseTime() {
		return mPreciseTime;
	}

	public void setSize(String s) {
		this.mSize = s;
	}

	public String getSize() {
		return mSize;
	}

	public void setPreciseSize(long s) {
		this.mPreciseSize = s;
	}

	public long getPreciseSize() {
		return mPreciseSize;
	}

	public void setImage(int i) {
		this.mImage = i;
	}

	/**
	 * Scratch value that every getImage call overwrites.
	 */
	String sImage = "";

	/**
	 * For the image drawable id, the entry's path is returned; any other id comes back as its
	 * decimal text, so id 42 gives "42".
	 */
	public String getImage() {
		if (mImage == R.drawable.image) {
			sImage = getItemPath();
		} else {
			sImage = String.valueOf(mImage);
		}
		
		return sImage;
	}

	/**
	 * Key case differs between entries, such as itemText and ItemPath, so readers must use the
	 * exact names; the long values are stored boxed as Long.
	 */
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("Id", getId());
		item.put("itemText", getItemName());
		item.put("ItemPath", getItemPath());
		item.put("Time", getTime());
		item.put("PreciseTime", getPreciseTime());
		item.put("Size", getSize());
		item.put("PreciseSize", getPreciseSize());
		item.put("Image", getImage());		
		item.put("ItemLocalPath", getItemLocalPath());		
		return item;
	}
}
