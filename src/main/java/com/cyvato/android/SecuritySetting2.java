/*
 * Confirms a four-digit code by having it entered again and, on a match, saves it through
 * DataBaseHelper. The first entry arrives as four intent extras and is joined into
 * passwordFirstTotal in onCreate; the same keypad scheme as SecuritySetting1 fills four fields,
 * and filling the fourth compares the joined entry with passwordFirstTotal. A match with
 * CheckBoxStatus true stores the flag and code and finishes; a mismatch shows a dialog that either
 * clears the fields for another try or closes the screen. onStop and onStart share
 * backgroundApplication to show SecurityHomeKey after the app returns from the background while
 * protection is on.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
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

public class SecuritySetting2 extends Activity {
	
	private EditText passwordLetter1 = null;
	private EditText passwordLetter2 = null;
	private EditText passwordLetter3 = null;
	private EditText passwordLetter4 = null;

	/**
	 * Taken from the CheckBoxStatus extra; the code is saved only when this is true.
	 */
	public boolean checkBoxStatus = false;
	
	/**
	 * The four digits of the first entry, one per extra; getString gives null for a missing key.
	 */
	public String passwordOne = null;
	public String passwordTwo = null;
	public String passwordThree = null;
	public String passwordFour = null;
	
	private Button number0Btn = null;

	private Button number1Btn = null;

	private Button number2Btn = null;

	private Button number3Btn = null;

	private Button number4Btn = null;

	private Button number5Btn = null;

	private Button number6Btn = null;

	private Button number7Btn = null;

	private Button number8Btn = null;

	private Button number9Btn = null;

	private Button backBtn = null;
	
	public boolean resumeOnHomeKey = false;
	
	/**
	 * Set true in onStop when the app has no foreground process and reset when the lock screen is
	 * shown; onCreate clears it for each new instance.
	 */
	public boolean backgroundApplication = false;

	public String applicationName = "com.cyvato.android";

	/**
	 * Replaced on every onStart by the row read from the database.
	 */
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	
	public String passwordFirstTotal = null;
	/**
	 * Recomputed on each completed confirmation, so it holds only the latest comparison.
	 */
	public boolean passwordMatch = false;
	
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.security_setting2);
	    	
		// The launching intent must carry extras, as every read below goes through this Bundle.
		Bundle extras = getIntent().getExtras();
		
		checkBoxStatus = extras.getBoolean("CheckBoxStatus");
		passwordOne = extras.getString("FirstLetter");		
		passwordTwo = extras.getString("SecondLetter");		
		passwordThree = extras.getString("ThirdLetter");		
		passwordFour = extras.getString("FourLetter");	
		
		// Joined in field order: extras "1", "2", "3", "4" give "1234". A null extra joins as the
		// four characters of the word null, which no keypad entry can match.
		passwordFirstTotal = passwordOne+passwordTwo+passwordThree+passwordFour;
			
		passwordLetter1 = (EditText)findViewById(R.id.confirmPwd1);
		passwordLetter2 = (EditText)findViewById(R.id.confirmPwd2);
		passwordLetter3 = (EditText)findViewById(R.id.confirmPwd3);
		passwordLetter4 = (EditText)findViewById(R.id.confirmPwd4);
		
		number0Btn = (Button)findViewById(R.id.securityTwoKeypad_0);
		number1Btn = (Button)findViewById(R.id.securityTwoKeypad_1);
		number2Btn = (Button)findViewById(R.id.securityTwoKeypad_2);
		number3Btn = (Button)findViewById(R.id.securityTwoKeypad_3);
		number4Btn = (Button)findViewById(R.id.securityTwoKeypad_4);
		number5Btn = (Button)findViewById(R.id.securityTwoKeypad_5);
		number6Btn = (Button)findViewById(R.id.securityTwoKeypad_6);
		number7Btn = (Button)findViewById(R.id.securityTwoKeypad_7);
		number8Btn = (Button)findViewById(R.id.securityTwoKeypad_8);
		number9Btn = (Button)findViewById(R.id.securityTwoKeypad_9);
		backBtn = (Button)findViewById(R.id.securityTwoKeypad_back);
		
		// digits come from the on-screen keypad only, so no soft keyboard
		passwordLetter1.setInputType(InputType.TYPE_NULL); 
		passwordLetter2.setInputType(InputType.TYPE_NULL);
		passwordLetter3.setInputType(InputType.TYPE_NULL);
		passwordLetter4.setInputType(InputType.TYPE_NULL);
		
		setNumberBtnListener();
		backgroundApplication = false;					
    }
	
	/**
	 * Each digit listener sends its button's label text, so the digit entered is whatever the
	 * layout shows on that button.
	 */
	private OnClickListener Number0BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number0Btn.getText().toString());		
		}
	};
	
	private OnClickListener Number1BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number1Btn.getText().toString());		
		}
	};
	
	private OnClickListener Number2BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number2Btn.getText().toString());		
		}
	};
	
	private OnClickListener Number3BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number3Btn.getText().toString());		
		}
	};
	
	private OnClickListener Number4BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number4Btn.getText().toString());		
		}
	};
	
	private OnClickListener Number5BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number5Btn.getText().toString());		
		}
	};
	
	private OnClickListener Number6BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number6Btn.getText().toString());		
		}
	};
	
	private OnClickListener Number7BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number7Btn.getText().toString());		
		}
	};
	
	private OnClickListener Number8BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number8Btn.getText().toString());		
		}
	};
	
	private OnClickListener Number9BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number9Btn.getText().toString());		
		}
	};
	
	/**
	 * Clears the focused field and steps focus back one. Example: after 5 and 6, focus is on the
	 * empty third field; back clears it and focuses the second, so the next digit replaces the 6.
	 */
	private OnClickListener backBtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			
			if (passwordLetter1.hasFocus())
			{
				passwordLetter1.setText("");
			}
			else
				if (passwordLetter2.hasFocus())
				{
					passwordLetter2.setText("");
					passwordLetter1.requestFocus();
				}
				else
					if (passwordLetter3.hasFocus())
					{
						passwordLetter3.setText("");
						passwordLetter2.requestFocus();
					}
					else
						if (passwordLetter4.hasFocus())
						{
							passwordLetter4.setText("");
							passwordLetter3.requestFocus();
						}
		}
	};

	private void setNumberBtnListener()
	{
		number0Btn.setOnClickListener(Number0BtnClickListener);
		number1Btn.setOnClickListener(Number1BtnClickListener);
		number2Btn.setOnClickListener(Number2BtnClickListener);
		number3Btn.setOnClickListener(Number3BtnClickListener);
		number4Btn.setOnClickListener(Number4BtnClickListener);
		number5Btn.setOnClickListener(Number5BtnClickListener);
		number6Btn.setOnClickListener(Number6BtnClickListener);
		number7Btn.setOnClickListener(Number7BtnClickListener);
		number8Btn.setOnClickListener(Number8BtnClickListener);
		number9Btn.setOnClickListener(Number9BtnClickListener);
		backBtn.setOnClickListener(backBtnClickListener);
	}
	
	/**
	 * Only the focused field changes; if none of the four holds focus the press is ignored. The
	 * fourth field triggers the comparison as soon as it is filled.
	 */
	private void setEditTextContent(String btnNumber)
	{
		if (passwordLetter1.hasFocus())
		{
			passwordLetter1.setText(btnNumber);
			passwordLetter2.requestFocus();
		}
		else
			if (passwordLetter2.hasFocus())
			{
				passwordLetter2.setText(btnNumber);
				passwordLetter3.requestFocus();
			}
			else
				if (passwordLetter3.hasFocus())
				{
					passwordLetter3.setText(btnNumber);
					passwordLetter4.requestFocus();
				}
				else
					if (passwordLetter4.hasFocus())
					{
						passwordLetter4.setText(btnNumber);							
						
						// Built in the same field order as passwordFirstTotal, so order matters:
						// entering 1, 2, 4, 3 against "1234" gives "1243" and fails.
						String password = passwordLetter1.getText().toString()+passwordLetter2.getText().toString()+passwordLetter3.getText().toString()+passwordLetter4.getText().toString();
						
						// contentEquals compares character by character, so the match is exact and
						// case-sensitive.
						if (passwordFirstTotal.contentEquals(password))	
							passwordMatch = true;
						else
							passwordMatch = false;
												
						if (passwordMatch)
						{													
							// On a match the code is stored and the screen closes only when
							// checkBoxStatus is true; with it false the screen stays open with the
							// four fields filled.
							if (checkBoxStatus)
							{
								updateApplicationSecurity(checkBoxStatus,password);
								finish();
							}
						}																												
						else							
							new AlertDialog.Builder(SecuritySetting2.this)
							.setTitle(R.string.password_about)
							.setMessage(R.string.invalid_password_msg)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								// Clears all four fields and returns focus to the first, so the
								// next keypad press starts a fresh confirmation against the same
								// passwordFirstTotal.
								public void onClick(DialogInterface dialog, int which) {						
									
									passwordLetter4.setText("");
									passwordLetter3.setText("");
									passwordLetter2.setText("");
									passwordLetter1.setText("");
									passwordLetter1.requestFocus();							
								}
							})
							.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
								// Closes this screen without saving; because SecuritySetting1
								// finished itself, neither entry remains on screen afterwards.
								public void onClick(DialogInterface dialog, int which) {						
									
									finish();							
								
								}
							})
							.show();											
					}
	}
	
	/**
	 * Opens the database, writes the flag and code, and closes it within one call, so no
	 * connection is held open between calls.
	 */
	private void updateApplicationSecurity(boolean checkStatus, String password)
	{					
		DataBaseHelper cyvaTo = new DataBaseHelper(this);
		cyvaTo.openDataBase();		
		cyvaTo.updateApplicationPassword(checkStatus, password);		
		cyvaTo.close();					
	}		
	/**
	 * Reads the security row fresh on each start; a nonzero check box status lets a recorded
	 * background trip open the lock screen, and a zero drops the flag.
	 */
	protected void onStart() {	
		
		DataBaseHelper cyvaTo = new DataBaseHelper(this);
		cyvaTo.openDataBase();		
		applicarionSecurity = cyvaTo.selectApplicationSecurity(); 
		cyvaTo.close();
		
		if (applicarionSecurity.getCheckBoxStatus() != 0)
			resumeHomeKeyForeground();	
		else
			backgroundApplication = false;		
				
		super.onStart();
		// The analytics session opened here is ended in onStop, keeping the two calls paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");		
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	
	protected void onStop() {	
		// Runs on every stop, so the next onStart knows whether the app left the foreground in
		// between.
		detachHomeKeyBackground();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	protected void onDestroy() {  
        super.onDestroy();  
    }  
	
	// shows the lock screen when the app comes back from the background
	private void resumeHomeKeyForeground()
	{
		int totalForegroundApp = 0;
		
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		
		for (RunningAppProcessInfo appProcess : appProcesses) 
		{  
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				String tempApplicationName = appProcess.processName;
				
				if (tempApplicationName.contentEquals(applicationName))
				{
					totalForegroundApp = totalForegroundApp + 1;
				}			
			} 	
		} 			
		
		// Clearing the flag before starting SecurityHomeKey means one return from the background
		// opens the lock screen at most once.
		if (backgroundApplication == true)
		{
			backgroundApplication = false;			
			startActivity(new Intent(this, SecurityHomeKey.class));
		}															
	}
	
	// marks the app as backgrounded when none of its processes is in the foreground
	private void detachHomeKeyBackground()
	{		
		int totalForegroundApp = 0;
		
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		
		for (RunningAppProcessInfo appProcess : appProcesses) 
		{  
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				String tempApplicationName = appProcess.processName;
				
				if (tempApplicationName.contentEquals(applicationName))
				{
					totalForegroundApp = totalForegroundApp + 1;
				}			
			} 	
		} 
		
		// Zero means no foreground process is named applicationName; any nonzero count leaves the
		// flag unchanged.
		if (totalForegroundApp == 0)
			backgroundApplication = true;					
	}		
}
