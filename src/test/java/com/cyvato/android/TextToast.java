package com.cyvato.android;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's part: a text toast carries its view, as Toast.makeText gives an app that targets SDK 17;
 * Robolectric's has none. Named in robolectric.properties, so it holds for every test and the start.
 */
@Implements(Toast.class)
public class TextToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		toast.setView(ToastPresenter.getTextToastView(context, text));
		return toast;
	}
}
