/*
 * Collects a four-digit code from an on-screen keypad and checks it against the stored security
 * record before starting CyvaTo. onCreate binds the four one-digit fields and eleven buttons. Each
 * digit button passes its own label to setEditTextContent, which writes into whichever field has
 * focus and moves focus one field on. The back button moves focus one field back, so focus is the
 * only cursor and no index is kept. Filling the fourth field reloads the record through
 * DataBaseHelper and compares the joined digits. onStop separately records whether the app's
 * process has left the foreground.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.db.DataBaseHelper;

import java.util.List;

/**
 * Unlock screen shown while the app lock is on. Four one-digit fields are filled from an on-screen
 * keypad. When the fourth digit lands, the code is checked against the stored password. A match
 * opens CyvaTo; a mismatch ends this screen.
 */
public class SecurityNo extends Activity {

	/**
	 * The four digit slots in entry order. The focused one receives the next keypad press, and
	 * their texts are joined in order 1 to 4 to form the code.
	 */
	private EditText	passwordLetter1					= null;
	private EditText	passwordLetter2					= null;
	private EditText	passwordLetter3					= null;
	private EditText	passwordLetter4					= null;

	public boolean		checkBoxStatus					= false;
	public int			checkBoxStatusNumber			= 0;
	public String		applicationPassword				= "";
	private Button	
	number0Btn	= null,						
	number1Btn	= null,
	number2Btn	= null,
	number3Btn	= null,
	number4Btn	= null,
	number5Btn	= null,
	number6Btn	= null,
	number7Btn	= null,
	number8Btn	= null,
	number9Btn	= null,
	backBtn		= null;	
	
	/**
	 * Set true by detachHomeKeyBackground when, at onStop, no foreground process has the name in
	 * applicationName. onCreate clears it, and onStart clears it when the stored lock status is 0.
	 */
	public	boolean		backgroundApplication	= false;
	/**
	 * Compared by exact content against each foreground process name, so it must equal the app's
	 * process name for the background check to count it.
	 */
	public	String		applicationName			= "com.cyvato.android";		// For Home Key Processing
	/**
	 * This initial instance is replaced in onStart and again before each code check, so the
	 * comparison always reads the record loaded last.
	 */
	public	ApplicationSecurity	applicarionSecurity		= new ApplicationSecurity ();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.security_no);
		
		this.passwordLetter1 = (EditText) this.findViewById (R.id.unLockPwd1);
		this.passwordLetter2 = (EditText) this.findViewById (R.id.unLockPwd2);
		this.passwordLetter3 = (EditText) this.findViewById (R.id.unLockPwd3);
		this.passwordLetter4 = (EditText) this.findViewById (R.id.unLockPwd4);
		
		this.number0Btn		= (Button) this.findViewById (R.id.keypad_0);
		this.number1Btn		= (Button) this.findViewById (R.id.keypad_1);
		this.number2Btn		= (Button) this.findViewById (R.id.keypad_2);
		this.number3Btn		= (Button) this.findViewById (R.id.keypad_3);
		this.number4Btn		= (Button) this.findViewById (R.id.keypad_4);
		this.number5Btn		= (Button) this.findViewById (R.id.keypad_5);
		this.number6Btn		= (Button) this.findViewById (R.id.keypad_6);
		this.number7Btn		= (Button) this.findViewById (R.id.keypad_7);
		this.number8Btn		= (Button) this.findViewById (R.id.keypad_8);
		this.number9Btn		= (Button) this.findViewById (R.id.keypad_9);
		this.backBtn		= (Button) this.findViewById (R.id.keypad_back);
		
		// TYPE_NULL gives the fields no text input type; their contents are set by
		// setEditTextContent and cleared by the back button.
		this.passwordLetter1.setInputType (InputType.TYPE_NULL);
		this.passwordLetter2.setInputType (InputType.TYPE_NULL);
		this.passwordLetter3.setInputType (InputType.TYPE_NULL);
		this.passwordLetter4.setInputType (InputType.TYPE_NULL);
		
		this.setNumberBtnListener ();
		this.backgroundApplication = false;
	}
	
	/**
	 * Wires each digit button to a listener that forwards that button's label, so the digit
	 * entered is whatever text the layout gives the button.
	 */
	private void setNumberBtnListener () {
		this.number0Btn.setOnClickListener (this.Number0BtnClickListener);
		this.number1Btn.setOnClickListener (this.Number1BtnClickListener);
		this.number2Btn.setOnClickListener (this.Number2BtnClickListener);
		this.number3Btn.setOnClickListener (this.Number3BtnClickListener);
		this.number4Btn.setOnClickListener (this.Number4BtnClickListener);
		this.number5Btn.setOnClickListener (this.Number5BtnClickListener);
		this.number6Btn.setOnClickListener (this.Number6BtnClickListener);
		this.number7Btn.setOnClickListener (this.Number7BtnClickListener);
		this.number8Btn.setOnClickListener (this.Number8BtnClickListener);
		this.number9Btn.setOnClickListener (this.Number9BtnClickListener);
		this.backBtn.setOnClickListener (this.backBtnClickListener);
	}
	
	/**
	 * Each digit listener reads its button's current label when clicked; the ten listeners differ
	 * only in which button they read.
	 */
	private	OnClickListener Number0BtnClickListener = new OnClickListener () {
		public void onClick (final View v) {
			setEditTextContent (number0Btn.getText ().toString ());
		}
	};
	
	private	OnClickListener Number1BtnClickListener = new OnClickListener () {
		public void onClick (final View v) {
			setEditTextContent (number1Btn.getText ().toString ());
		}
	};
	
	private	OnClickListener Number2BtnClickListener = new OnClickListener () {
		public void onClick (final View v) {
			setEditTextContent (number2Btn.getText ().toString ());
		}
	};
	
	private	OnClickListener Number3BtnClickListener = new OnClickListener () {
		public void onClick (final View v) {
			setEditTextContent (number3Btn.getText ().toString ());
		}
	};
	
	private	OnClickListener Number4BtnClickListener = new OnClickListener () {
		public void onClick (final View v) {
			setEditTextContent (number4Btn.getText ().toString ());
		}
	};
	
	private	OnClickListener Number5BtnClickListener = new OnClickListener () {
		public void onClick (final View v) {
			setEditTextContent (number5Btn.getText ().toString ());
		}
	};
	
	private	OnClickListener Number6BtnClickListener = new OnClickListener () {
		public void onClick (final View v) {
			setEditTextContent (number6Btn.getText ().toString ());
		}
	};

	private	OnClickListener Number7BtnClickListener = new OnClickListener () {
		public void onClick (final View v) {
			setEditTextContent (number7Btn.getText ().toString ());
		}
	};
	
	private	OnClickListener Number8BtnClickListener = new OnClickListener () {
		public void onClick (final View v) {
			setEditTextContent (number8Btn.getText ().toString ());
		}
	};
	
	private	OnClickListener Number9BtnClickListener = new OnClickListener () {
		public void onClick (final View v) {
			setEditTextContent (number9Btn.getText ().toString ());
		}
	};

	/**
	 * Clears the focused field and moves focus to the previous one; on the first field it only
	 * clears. Example: after 5 is entered, focus sits on the empty second field, so back clears
	 * that empty field and refocuses the first, whose 5 stays until the next digit overwrites it.
	 */
	private OnClickListener backBtnClickListener = new OnClickListener() {
		public void onClick(final View v) {
			if (passwordLetter1.hasFocus ())
				passwordLetter1.setText ("");
			else if (passwordLetter2.hasFocus ()) {
				passwordLetter2.setText ("");
				passwordLetter1.requestFocus ();
			} else if (passwordLetter3.hasFocus ()) {
				passwordLetter3.setText ("");
				passwordLetter2.requestFocus ();
			} else if (passwordLetter4.hasFocus ()) {
				passwordLetter4.setText ("");
				passwordLetter3.requestFocus ();
			}
		}
	};
	
	/**
	 * Writes one digit into the focused field and advances focus, so four presses fill fields 1 to
	 * 4 in order. If none of the four fields has focus, the press changes nothing. The fourth
	 * press joins the fields, so presses 1, 2, 3, 4 give "1234", and compares that with the stored
	 * password.
	 */
	private void setEditTextContent (final String btnNumber) {
		if (this.passwordLetter1.hasFocus () ) {
			this.passwordLetter1.setText (btnNumber);
			this.passwordLetter2.requestFocus ();
		} else if (this.passwordLetter2.hasFocus ()) {
			this.passwordLetter2.setText (btnNumber);
			this.passwordLetter3.requestFocus ();
		} else if (this.passwordLetter3.hasFocus ()) {
			this.passwordLetter3.setText (btnNumber);
			this.passwordLetter4.requestFocus ();
		} else if (this.passwordLetter4.hasFocus ()) {
			this.passwordLetter4.setText (btnNumber);
			final String password = this.passwordLetter1.getText ().toString () +
									this.passwordLetter2.getText ().toString () +
									this.passwordLetter3.getText ().toString () +
									this.passwordLetter4.getText ().toString ();
			
			// Reloads the record right before comparing, so the check uses the password stored now
			// rather than the one read at onStart.
			this.verifyApplicationSecurity ();
			// contentEquals compares exact characters, so "1234" matches only a stored "1234".
			// finish after startActivity removes this screen from the back stack, so going back
			// from CyvaTo does not return here.
			if (this.applicarionSecurity.getPassword ().toString ().contentEquals (password)) {
				startActivity (new Intent (this, CyvaTo.class));
				finish ();
			} else {
				// On a mismatch the fields keep their digits, and OK finishes the screen instead
				// of offering another attempt.
				new AlertDialog.Builder (this)
				.setTitle (R.string.password_about)
				.setMessage (R.string.unlock_password_msg)
				.setPositiveButton (R.string.alert_dialog_ok, 
					new DialogInterface.OnClickListener () {
						public void onClick (final DialogInterface dialoginterface, final int i) {
							finish ();
						}
				})
				.show ();
			}
		} 
	}
	
	/**
	 * Opens the database, reads the security record into applicarionSecurity and closes it;
	 * callers read the field only after this returns.
	 */
	private	void verifyApplicationSecurity () {
		DataBaseHelper	cyvaTo = new DataBaseHelper (this);
		cyvaTo.openDataBase ();
		
		this.applicarionSecurity = cyvaTo.selectApplicationSecurity ();
	
		cyvaTo.close ();
	}
	
	@Override
	protected void onStart () {
		// Loads the security record on every start, before super.onStart, so it is current
		// whenever the screen becomes visible.
		DataBaseHelper	cyvaTo = new DataBaseHelper (this);
		cyvaTo.openDataBase ();
		
		this.applicarionSecurity = cyvaTo.selectApplicationSecurity ();
	
		cyvaTo.close ();
		// A stored lock status of 0 clears any background flag left by an earlier onStop; any
		// other value leaves the flag as it is.
		if (this.applicarionSecurity.getCheckBoxStatus () == 0) 
			backgroundApplication = false;
		super.onStart ();
		// Starts an analytics session that onStop ends, so the two calls stay paired for each
		// visible period.
		FlurryAgent.onStartSession (this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume () {
        super.onResume ();
	}
	
	@Override
	protected void onPause () {
		super.onPause ();
	}
	
	@Override
	protected void onStop () {
		// Runs before super.onStop so the foreground check sees the process state at the moment
		// this screen stops.
		this.detachHomeKeyBackground ();
		super.onStop ();
		FlurryAgent.onEndSession (this);
	}
	
	@Override
	protected void onDestroy () { 
		super.onDestroy ();
	}
	
	// For Background Handling ** Start
	
	private	void resumeHomeKeyForeground () {
        final ActivityManager	activityManager = (ActivityManager) getSystemService (ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        int		totalForegroundApp	= 0;
        for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        	if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        		final String tempApplicationName	= appProcess.processName;
        		if (tempApplicationName.contentEquals (applicationName))
        			totalForegroundApp++;
        	}
        }
        
        if (backgroundApplication) {
        	backgroundApplication	= false;
        	startActivity (new Intent (this, SecurityHomeKey.class));
        }
	}
	
	private	void detachHomeKeyBackground () {
        final ActivityManager	activityManager = (ActivityManager) getSystemService (ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        int		totalForegroundApp	= 0;
        // Counts foreground processes whose name equals applicationName; only a zero count changes
        // state.
        for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        	if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        		final String tempApplicationName	= appProcess.processName;
        		if (tempApplicationName.contentEquals (applicationName))
        			totalForegroundApp++;
        	}
        }
        
        // Example: the user goes to the home screen, so no foreground process is named
        // applicationName, the count stays 0 and the flag is set. With one or more matches the
        // flag is left unchanged, not cleared.
        if (totalForegroundApp == 0) 
        	backgroundApplication	= true;
	}
	// For Background Handling ** End
}
