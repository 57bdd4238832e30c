/*
 * Collects a four-digit code from an on-screen keypad and, when it equals the stored password,
 * switches the app lock off through DataBaseHelper. onCreate reads the launching intent's
 * CheckBoxStatus extra, and only when it is false does a matching code write a false status and an
 * empty password and then finish. Digit buttons forward their labels to setEditTextContent, which
 * uses field focus as the cursor, and the back button steps focus back. A wrong code offers either
 * a retry that empties all four fields or a cancel that finishes. onStop and onStart together
 * detect a return from the background and, when the stored status is nonzero, launch
 * SecurityHomeKey.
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

public class SecurityNoSetting extends Activity {

	/**
	 * The four digit slots in entry order. The focused one takes the next keypad press, and their
	 * texts are joined in order 1 to 4 into the code.
	 */
	private EditText	passwordLetter1					= null;
	private EditText	passwordLetter2					= null;
	private EditText	passwordLetter3					= null;
	private EditText	passwordLetter4					= null;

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

	public boolean		checkBoxStatus					= false;
	public int			checkBoxStatusNumber			= 0;
	public String		applicationPassword				= "";
	public	boolean		resumeOnHomeKey					= false;
	/**
	 * Set by detachHomeKeyBackground at onStop when no foreground process matches applicationName.
	 * resumeHomeKeyForeground consumes it at the next onStart while the stored status is nonzero.
	 */
	public	boolean		backgroundApplication			= false;
	public	String		applicationName					= "com.cyvato.android";		// For Home Key Processing
	/**
	 * Replaced on every onStart and again before each code check, so comparisons read the record
	 * loaded last.
	 */
	public	ApplicationSecurity	applicarionSecurity		= new ApplicationSecurity ();
	public	boolean		passwordMatch					= false;
	
	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.security_no_setting);
		// The intent must carry an extras bundle, since b is used at once. A bundle without the
		// CheckBoxStatus key gives false, which is the value that lets a matching code disable the
		// lock.
		final Intent	temp = super.getIntent ();
		final Bundle	b	 = temp.getExtras ();
		checkBoxStatus	= b.getBoolean ("CheckBoxStatus");

		
		this.passwordLetter1 = (EditText) this.findViewById (R.id.noPwd1);
		this.passwordLetter2 = (EditText) this.findViewById (R.id.noPwd2);
		this.passwordLetter3 = (EditText) this.findViewById (R.id.noPwd3);
		this.passwordLetter4 = (EditText) this.findViewById (R.id.noPwd4);
		
		this.number0Btn		= (Button) this.findViewById (R.id.noSettingKeypad_0);
		this.number1Btn		= (Button) this.findViewById (R.id.noSettingKeypad_1);
		this.number2Btn		= (Button) this.findViewById (R.id.noSettingKeypad_2);
		this.number3Btn		= (Button) this.findViewById (R.id.noSettingKeypad_3);
		this.number4Btn		= (Button) this.findViewById (R.id.noSettingKeypad_4);
		this.number5Btn		= (Button) this.findViewById (R.id.noSettingKeypad_5);
		this.number6Btn		= (Button) this.findViewById (R.id.noSettingKeypad_6);
		this.number7Btn		= (Button) this.findViewById (R.id.noSettingKeypad_7);
		this.number8Btn		= (Button) this.findViewById (R.id.noSettingKeypad_8);
		this.number9Btn		= (Button) this.findViewById (R.id.noSettingKeypad_9);
		this.backBtn		= (Button) this.findViewById (R.id.noSettingKeypad_back);
		
		// TYPE_NULL gives the fields no text input type; their contents come from
		// setEditTextContent, the back button and the retry dialog.
		this.passwordLetter1.setInputType (InputType.TYPE_NULL);
		this.passwordLetter2.setInputType (InputType.TYPE_NULL);
		this.passwordLetter3.setInputType (InputType.TYPE_NULL);
		this.passwordLetter4.setInputType (InputType.TYPE_NULL);
		
		this.setNumberBtnListener ();
		// onStart runs right after onCreate, so a fresh instance never launches SecurityHomeKey.
		// Only a restart after onStop has set the flag does.
		this.backgroundApplication = false;
	}	

	/**
	 * Wires each digit button to a listener that forwards that button's label, so the entered
	 * digit is whatever text the layout gives the button.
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
	 * Each digit listener reads its button's label at click time; the ten listeners differ only in
	 * which button they read.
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
	 * Clears the focused field and moves focus back one; on the first field it only clears.
	 * Example: after 7 is entered, focus is on the empty second field, so back clears it and
	 * refocuses the first, whose 7 remains until overwritten.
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
	 * Writes the digit into the focused field and advances focus, so four presses fill fields 1 to
	 * 4. If none of the fields has focus, the press changes nothing. The fourth press joins the
	 * fields, so presses 9, 0, 0, 1 give "9001", and checks that against the stored password.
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

			// Reloads the record right before comparing, so the check uses the current stored
			// password.
			this.verifyApplicationSecurity ();
			// With the extra false, a match stores a false status and an empty password, then
			// finishes. With the extra true, a match does nothing further and the four digits stay
			// in place.
			if (this.applicarionSecurity.getPassword ().toString ().contentEquals (password)) {
				if (!this.checkBoxStatus) {
					this.updateApplicationSecurity (false, "");
					finish ();
				}
			} else {
				// OK empties the fields from last to first and refocuses the first, so the next
				// four presses form a new attempt. Cancel finishes without touching the database.
				new AlertDialog.Builder (this)
				.setTitle (R.string.password_about)
				.setMessage (R.string.en_invalid_password_msg)
				.setPositiveButton (R.string.alert_dialog_ok, 
					new DialogInterface.OnClickListener () {
						public void onClick (final DialogInterface dialoginterface, final int i) {
							passwordLetter4.setText ("");
							passwordLetter3.setText ("");
							passwordLetter2.setText ("");
							passwordLetter1.setText ("");
							passwordLetter1.requestFocus ();
						}
				})
				.setNegativeButton (R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener () {
						public void onClick (final DialogInterface dialoginterface, final int i) {
							finish ();
						}
				})
				.show ();
			}
		} 
	}

	private	void verifyApplicationSecurity () {
		DataBaseHelper	cyvaTo = new DataBaseHelper (this);
		cyvaTo.openDataBase ();
		
		this.applicarionSecurity = cyvaTo.selectApplicationSecurity ();
	
		cyvaTo.close ();
	}
	
	/**
	 * Opens the database, writes the status and password in one call and closes it. The only
	 * caller here passes false and "".
	 */
	private	void updateApplicationSecurity (boolean checkStatus, String password) {
		DataBaseHelper	cyvaTo = new DataBaseHelper (this);
		cyvaTo.openDataBase ();
		
		cyvaTo.updateApplicationPassword (checkStatus, password);
	
		cyvaTo.close ();
	}
	
	@Override
	protected void onStart () {
		// Loads the security record before super.onStart so the status check below reads the
		// current value.
		DataBaseHelper	cyvaTo = new DataBaseHelper (this);
		cyvaTo.openDataBase ();
		
		this.applicarionSecurity = cyvaTo.selectApplicationSecurity ();
	
		cyvaTo.close ();
		// A nonzero stored status lets a pending background flag launch SecurityHomeKey; a zero
		// status only clears the flag.
		if (this.applicarionSecurity.getCheckBoxStatus () != 0) 
			resumeHomeKeyForeground ();
		else
			backgroundApplication = false;
		
		super.onStart ();
		// Starts an analytics session that onStop ends, so the two calls stay paired for each
		// visible period.
		FlurryAgent.onStartSession (this, "YOUR_FLURRY_API_KEY");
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
        
        // Example: onStop found no foreground match and set the flag. The next onStart with a
        // nonzero status clears it and starts SecurityHomeKey once, and a later onStart without
        // another onStop finds it false and starts nothing.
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
        
        // A zero count means the app's process was not in the foreground when this screen stopped,
        // so the flag is set. One or more matches leave it unchanged rather than clearing it.
        if (totalForegroundApp == 0) 
        	backgroundApplication	= true;
	}	
	// For Background Handling ** End
}
