/*
 * Builds one centred TextView per string in pages and shows them in a ViewPager through
 * CustomPagerAdapter. Tapping the start button opens CyvaTo and finishes this activity.
 */
package com.cyvato.android.initial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvato.android.CyvaTo;
import com.cyvato.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown once after login or sign-up: a few intro pages, then the main screen.
 */
public class InitialPage extends Activity {
	/**
	 * The number and order of intro pages follow this array.
	 */
	private static final int[] pages = { R.string.initial_page_1, R.string.initial_page_2, R.string.initial_page_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initial_page);

		List<View> views = new ArrayList<View>();
		for (int text : pages) {
			TextView page = new TextView(this);
			page.setGravity(Gravity.CENTER);
			// The text size is in sp; the padding values are in pixels.
			page.setTextSize(20);
			page.setPadding(20, 20, 20, 20);
			page.setText(text);
			views.add(page);
		}
		ViewPager pager = (ViewPager) findViewById(R.id.initial_pager);
		pager.setAdapter(new CustomPagerAdapter(views));

		findViewById(R.id.initial_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(InitialPage.this, CyvaTo.class));
				// finish removes the intro from the back stack, so Back from CyvaTo does not come
				// back here.
				finish();
			}
		});
	}
}
