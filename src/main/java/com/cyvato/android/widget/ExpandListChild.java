package com.cyvato.android.widget;

/**
 * A contact row of the group-share picker: its nickname and whether the folder is shared with it.
 */
public class ExpandListChild {
	private String name;
	private boolean shared;
	private Object tag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
