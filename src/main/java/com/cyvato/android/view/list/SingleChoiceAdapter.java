/*
 * ArrayAdapter of labels shown in radio-button rows, where only the row at the given index is
 * checked.
 */
package com.cyvato.android.view.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.cyvato.android.R;

/**
 * Radio rows for the sort dialogs. getItem gives the label; row checkedIndex starts checked.
 */
public class SingleChoiceAdapter extends ArrayAdapter<String> {
	private final int checkedIndex;

	public SingleChoiceAdapter(Context context, String[] items, int checkedIndex) {
		super(context, R.layout.single_choice_item, R.id.radio, items);
		this.checkedIndex = checkedIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		((RadioButton) row.findViewById(R.id.radio)).setChecked(position == checkedIndex);
		return row;
	}
}
