/*
 * Checks three list adapters on their own, outside the screens that use them. The file-row adapter
 * is checked for its checkbox markers, its filter and reset, the sectioned adapter for its
 * headers, positions and view types, and the single-choice adapter for which radio button is
 * checked. One plain activity per test instance serves as the context and as the parent for each
 * inflated row.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.cyvato.android.contact.SeparatedListAdapter;
import com.cyvato.android.environment.Item;
import com.cyvato.android.view.list.CustomListAdapter;
import com.cyvato.android.view.list.SingleChoiceAdapter;

/** The adapters' rules the lists rest on, with the rows and layouts ResourceList, ShareManager and the sort dialogs give them. */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest extends AppTest {
	private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The box value is what drives each row's checkbox in the first test: "selected" shows it
	 * checked, an empty value shows it unchecked, and "dir" or "gone" hide it.
	 */
	private static HashMap<String, Object> row(String name, String box) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put(Item.FileList.TEXT, name);
		row.put(Item.FileList.SIZE, "1 KB");
		row.put(Item.FileList.TIME, "2026-12-16");
		row.put(Item.FileList.IMAGE, R.drawable.icon);
		row.put(Item.FileList.LISTCHECKBOX, box);
		return row;
	}

	/**
	 * Each call passes a null convertView, so a fresh row is inflated and reflects only that
	 * position's data.
	 */
	private CheckBox box(CustomListAdapter adapter, int position) {
		return (CheckBox) adapter.getView(position, null, new FrameLayout(screen)).findViewById(R.id.CheckBox1);
	}

	@Test
	public void fileRowsMarkersResetAndFilter() {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(Arrays.asList(
				row("Summer trip.jpg", "selected"), row("notes.txt", ""), row("Music", "dir"), row("old.txt", "gone")));
		CustomListAdapter adapter = new CustomListAdapter(screen, rows, R.layout.file_listitem, Item.FileList.FILES,
				new int[] { R.id.ResourceTextView, R.id.FileSizeTextView, R.id.LastModifiedTimeTextView, R.id.ResImageView,
						R.id.SyncStateImageView, R.id.CheckBox1 });
		assertTrue(box(adapter, 0).isChecked());
		assertEquals(View.VISIBLE, box(adapter, 1).getVisibility());
		assertFalse(box(adapter, 1).isChecked());
		assertEquals(View.GONE, box(adapter, 2).getVisibility());
		assertEquals(View.GONE, box(adapter, 3).getVisibility());

		// Filtering is asynchronous, so Device.idle lets the result publish before the count is
		// read. "tri" matches the text of only one row.
		adapter.getFilter().filter("tri");
		Device.idle();
		assertEquals(1, adapter.getCount());
		assertEquals("Summer trip.jpg", ((HashMap<?, ?>) adapter.getItem(0)).get(Item.FileList.TEXT));

		// Reset replaces the rows and drops the earlier filter, so both new rows count again
		// before the next filter narrows them.
		adapter.reset(new ArrayList<HashMap<String, Object>>(Arrays.asList(row("a.txt", ""), row("b.txt", ""))));
		assertEquals(2, adapter.getCount());
		adapter.getFilter().filter("b");
		Device.idle();
		assertEquals("b.txt", ((HashMap<?, ?>) adapter.getItem(0)).get(Item.FileList.TEXT));
	}

	@Test
	public void sectionsHeadersAndViewTypes() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(screen);
		adapter.addSection("Contacts", new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, new String[] { "bob", "carol" }));
		adapter.addSection("Groups", new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, new String[] { "team" }));
		// Five positions: two section headers plus three rows.
		assertEquals(5, adapter.getCount());
		// Three view types: header type 0 plus one type for each section's adapter.
		assertEquals(3, adapter.getViewTypeCount());
		assertEquals("Contacts", adapter.getItem(0));
		assertEquals("carol", adapter.getItem(2));
		assertEquals("Groups", adapter.getItem(3));
		// Headers take type 0, and rows take their section's own type, offset by the types before
		// it: 1 for the first section and 2 for the second.
		assertEquals(0, adapter.getItemViewType(3));
		assertEquals(1, adapter.getItemViewType(1));
		assertEquals(2, adapter.getItemViewType(4));
	}

	@Test
	public void sortDialogChecksTheCurrentSort() {
		String[] sorts = screen.getResources().getStringArray(R.array.sort_list);
		// The third argument is the index shown as checked, and only that row's radio button is
		// on.
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(screen, sorts, 2);
		assertEquals(sorts[2], adapter.getItem(2));
		assertTrue(((RadioButton) adapter.getView(2, null, new FrameLayout(screen)).findViewById(R.id.radio)).isChecked());
		assertFalse(((RadioButton) adapter.getView(0, null, new FrameLayout(screen)).findViewById(R.id.radio)).isChecked());
	}
}
