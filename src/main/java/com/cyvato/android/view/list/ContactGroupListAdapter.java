/*
 * Shows an array of contact-group names as list rows and caches one ViewHolder per position in
 * holderMaps. getView returns the cached row for a position only when the list passes a
 * convertView. Otherwise it inflates a fresh row, sets its name from groupList and replaces the
 * cached holder for that position.
 */
package com.cyvato.android.view.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvato.android.R;

import java.util.HashMap;

public class ContactGroupListAdapter extends ArrayAdapter<String> {

	private final Activity context;
	private final String[] groupList;

	HashMap<Integer, ViewHolder> holderMaps = new HashMap<Integer, ViewHolder>();

	static class ViewHolder {
		TextView groupName;
		View rootView;
	}

	public ContactGroupListAdapter(Activity context, String[] grouplist) {
		super(context, R.layout.contact_group_listitem, grouplist);
		this.groupList = grouplist;
		this.context = context;
		this.holderMaps = new HashMap<Integer, ViewHolder>();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// The cached row is returned as it is, keeping the name set when it was built, and the
		// convertView passed in is never itself reused.
		if (convertView != null && holderMaps.containsKey(position)) {
			holder = holderMaps.get(position);
		} else {
			View view = context.getLayoutInflater().inflate(R.layout.contact_group_listitem, null, true);
			holder = new ViewHolder();
			holder.rootView = view;

			holder.groupName = (TextView) holder.rootView.findViewById(R.id.ContactsGroupName);
			holder.groupName.setText(groupList[position]);

			if (holderMaps.containsKey(position)) {
				holderMaps.remove(position);
			}
			holderMaps.put(position, holder);
		}

		return holder.rootView;
	}

}
