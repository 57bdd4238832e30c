/*
 * Joins several adapters into one list, with a header row before each section. Every positional
 * method walks the sections in order. At local position 0 it uses the header, and at 1..count it
 * uses the section's row at position - 1; otherwise it subtracts count + 1 and moves on to the
 * next section. Headers are rows of an ArrayAdapter using separated_list_header, and they are
 * reported as disabled.
 */
package com.cyvato.android.contact;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.cyvato.android.R;

import java.util.ArrayList;

/**
 * Sections, each a header row followed by its adapter's rows. View type 0 is a header; the
 * sections' own types follow in order from 1, so two one-type sections give types 1 and 2.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;
	private final ArrayAdapter<String> headers;
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.separated_list_header);
	}

	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			// Each section adds its rows plus one header; sections of 2 and 3 rows give 7.
			count += section.getCount() + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			if (position == 0) {
				return headers.getItem(i);
			}
			// With sections of 2 and 3 rows, position 4 is past the first section (4 > 2), becomes
			// 4 - 3 = 1 in the second, and returns that section's item 0.
			if (position <= section.getCount()) {
				return section.getItem(position - 1);
			}
			position -= section.getCount() + 1;
		}
		// Positions past the last section give null.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers plus each section's types, matching the offsets getItemViewType
		// adds.
		int count = 1;
		for (Adapter section : sections) {
			count += section.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter section : sections) {
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position <= section.getCount()) {
				// A section's row types are offset by 1 plus the type counts of earlier sections,
				// so they never collide with TYPE_HEADER or another section's types.
				return type + section.getItemViewType(position - 1);
			}
			position -= section.getCount() + 1;
			type += section.getViewTypeCount();
		}
		// Past the last section, IGNORE_ITEM_VIEW_TYPE is returned, which isEnabled treats as
		// enabled.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because header rows are disabled; isEnabled decides per row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			if (position == 0) {
				// Header i is drawn by the headers ArrayAdapter at the section's own index.
				return headers.getView(i, convertView, parent);
			}
			if (position <= section.getCount()) {
				return section.getView(position - 1, convertView, parent);
			}
			position -= section.getCount() + 1;
		}
		return null;
	}
}
