package com.cyvato.android.image;

import android.widget.AbsListView;

/**
 * Base of the image grid screens: the subclass puts its grid in listView.
 */
public abstract class AbsListViewBaseActivity extends BaseActivity {

	protected AbsListView listView;
}
