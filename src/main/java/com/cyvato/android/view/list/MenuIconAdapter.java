package com.cyvato.android.view.list;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.cyvato.android.R;
import com.cyvato.android.environment.Item;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Icon-and-title rows of the main menu popup. Each row holds ICON (a drawable id) and TITLE;
 * getItem gives the row map.
 */
public class MenuIconAdapter extends SimpleAdapter {

	public MenuIconAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
		super(context, items, R.layout.long_click, new String[] { Item.MainMenu.ICON, Item.MainMenu.TITLE },
				new int[] { R.id.longclick_img, R.id.longclick_txt });
	}
}
