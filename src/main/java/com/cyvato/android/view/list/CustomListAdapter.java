package com.cyvato.android.view.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.cyvato.android.R;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter over the app's row maps. A check box gets its state from a marker: "selected"
 * (checked), "" (unchecked), "gone" or "dir" (hidden) and "playing" (the current track, shown
 * with the play icon). An image key holds a drawable id, as Integer or String, or a file path.
 */
public class CustomListAdapter extends SimpleAdapter {

	/** The list SimpleAdapter reads: all rows, or the part the last filter kept. */
	private static class Rows extends AbstractList<Map<String, ?>> {
		List<? extends Map<String, ?>> all;
		List<? extends Map<String, ?>> shown;

		@Override
		public Map<String, ?> get(int location) {
			return shown.get(location);
		}

		@Override
		public int size() {
			return shown.size();
		}
	}

	private final Rows mRows;
	private final String[] mFrom;
	private Filter mFilter;

	public CustomListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		this(context, new Rows(), data, resource, from, to);
	}

	private CustomListAdapter(Context context, Rows rows, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, rows, resource, from, to);
		rows.all = data;
		rows.shown = data;
		mRows = rows;
		mFrom = from;
		setViewBinder(new MarkerBinder());
	}

	/** Shows new rows; a later filter works on these. */
	public void reset(ArrayList<HashMap<String, Object>> rows) {
		mRows.all = rows;
		mRows.shown = rows;
		notifyDataSetChanged();
	}

	/** SimpleAdapter's rule (a word of a text column starts with the prefix) over the current rows. */
	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence prefix) {
					List<? extends Map<String, ?>> all = mRows.all;
					String p = prefix == null ? "" : prefix.toString().toLowerCase();
					List<Map<String, ?>> kept = new ArrayList<Map<String, ?>>();
					for (Map<String, ?> row : all) {
						if (row != null && matches(row, p)) {
							kept.add(row);
						}
					}
					FilterResults results = new FilterResults();
					results.values = p.length() == 0 ? all : kept;
					results.count = p.length() == 0 ? all.size() : kept.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence prefix, FilterResults results) {
					mRows.shown = (List<? extends Map<String, ?>>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}

	private boolean matches(Map<String, ?> row, String prefix) {
		for (String key : mFrom) {
			Object value = row.get(key);
			if (!(value instanceof String) || key.toLowerCase().endsWith("checkbox")) {
				continue;
			}
			for (String word : ((String) value).split(" ")) {
				if (word.toLowerCase().startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	private static class MarkerBinder implements ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data, String text) {
			if (view instanceof CompoundButton) {
				bindBox((CompoundButton) view, text);
				return true;
			}
			if (view instanceof ImageView) {
				bindImage((ImageView) view, data, text);
				return true;
			}
			return false;
		}

		private void bindBox(CompoundButton box, String mark) {
			boolean playing = "playing".equals(mark);
			// The box's own button is kept in its tag while the play icon stands in for it.
			if (playing && !(box.getTag() instanceof Drawable)) {
				box.setTag(CompoundButtonCompat.getButtonDrawable(box));
			}
			if (playing) {
				box.setButtonDrawable(R.drawable.playnow);
			} else if (box.getTag() instanceof Drawable) {
				box.setButtonDrawable((Drawable) box.getTag());
			}
			box.setVisibility("gone".equals(mark) || "dir".equalsIgnoreCase(mark) ? View.GONE : View.VISIBLE);
			box.setChecked("selected".equals(mark));
		}

		private void bindImage(ImageView image, Object data, String text) {
			int id = 0;
			if (data instanceof Integer) {
				id = (Integer) data;
			} else if (text.length() > 0) {
				try {
					id = Integer.parseInt(text);
				} catch (NumberFormatException e) {
					image.setImageURI(Uri.fromFile(new File(text)));
					return;
				}
			}
			if (id != 0) {
				image.setImageResource(id);
			} else {
				image.setImageDrawable(null);
			}
		}
	}
}
