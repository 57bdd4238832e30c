package com.cyvato.android.widget;

import java.util.ArrayList;

/**
 * A group of the group-share picker: its name, whether the folder is shared with it and its
 * contacts.
 */
public class ExpandListGroup {
	private String name;
	private boolean shared;
	private ArrayList<ExpandListChild> items = new ArrayList<ExpandListChild>();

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

	public void toggle() {
		shared = !shared;
	}

	public void setItems(ArrayList<ExpandListChild> items) {
		this.items = items;
	}

	public ExpandListChild getChildItem(int position) {
		return items.get(position);
	}

	public int getChildrenCount() {
		return items == null ? 0 : items.size();
	}
}
