/*
 * Collects the first entry of a four-digit code through an on-screen keypad and hands it to
 * SecuritySetting2 for confirmation. Each digit button feeds setEditTextContent, which writes the
 * digit into whichever of the four fields has focus and moves focus forward; the back button
 * clears the focused field and moves focus back one. Filling the fourth field bundles the four
 * digits with the CheckBoxStatus flag received from the launching intent, starts SecuritySetting2
 * and finishes this screen. Across onStop and onStart, backgroundApplication records whether the
 * app left the foreground, so a return can open SecurityHomeKey while the stored security setting
 * is on.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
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

public class SecuritySetting1 extends Activity {

	private EditText passwordLetter1 = null;
	private EditText passwordLetter2 = null;
	private EditText passwordLetter3 = null;
	private EditText passwordLetter4 = null;
	
	public boolean enterKeyDown = false;
	
	/**
	 * Copied from the launching intent's CheckBoxStatus extra and passed on unchanged to
	 * SecuritySetting2.
	 */
	public boolean checkBoxStatus = false;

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
	 * Set true by detachHomeKeyBackground in onStop and reset to false by resumeHomeKeyForeground
	 * when it opens the lock screen; onCreate clears it so a fresh instance does not start locked.
	 */
	public boolean backgroundApplication = false;

	/**
	 * Compared with each running process name; only a process whose name equals this string counts
	 * as this app.
	 */
	public String applicationName = "com.cyvato.android";

	/**
	 * Replaced on every onStart by the row read from the database, so the initial object only
	 * serves until the first start.
	 */
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.security_setting1);
		
		
		// The launching intent must carry extras, since the next line calls getBoolean on the
		// result; a missing CheckBoxStatus key reads as false.
		Bundle extras = getIntent().getExtras();	
		checkBoxStatus = extras.getBoolean("CheckBoxStatus");
				
		passwordLetter1 = (EditText)findViewById(R.id.cyvaToPwd1);
		passwordLetter2 = (EditText)findViewById(R.id.cyvaToPwd2);
		passwordLetter3 = (EditText)findViewById(R.id.cyvaToPwd3);
		passwordLetter4 = (EditText)findViewById(R.id.cyvaToPwd4);
		
		number0Btn = (Button)findViewById(R.id.securityOneKeypad_0);
		number1Btn = (Button)findViewById(R.id.securityOneKeypad_1);
		number2Btn = (Button)findViewById(R.id.securityOneKeypad_2);
		number3Btn = (Button)findViewById(R.id.securityOneKeypad_3);
		number4Btn = (Button)findViewById(R.id.securityOneKeypad_4);
		number5Btn = (Button)findViewById(R.id.securityOneKeypad_5);
		number6Btn = (Button)findViewById(R.id.securityOneKeypad_6);
		number7Btn = (Button)findViewById(R.id.securityOneKeypad_7);
		number8Btn = (Button)findViewById(R.id.securityOneKeypad_8);
		number9Btn = (Button)findViewById(R.id.securityOneKeypad_9);
		backBtn = (Button)findViewById(R.id.securityOneKeypad_back);
		
		// digits come from the on-screen keypad only, so no soft keyboard
		passwordLetter1.setInputType(InputType.TYPE_NULL); 
		passwordLetter2.setInputType(InputType.TYPE_NULL);
		passwordLetter3.setInputType(InputType.TYPE_NULL);
		passwordLetter4.setInputType(InputType.TYPE_NULL);
		
		// Wired only after every button and field is looked up, because the listeners read those
		// fields when clicked.
		setNumberBtnListener();

		backgroundApplication = false;			
    }
    
	/**
	 * Each digit listener sends its button's label text rather than a fixed digit, so the value
	 * entered is whatever the layout shows on that button.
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
	 * Clears the focused field and steps focus back one. Example: after entering 1 and 2, focus
	 * sits on the empty third field; back clears it and focuses the second field, so the next
	 * digit replaces the 2. On the first field it only clears.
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
	 * Only the focused field changes, and if none of the four holds focus the press is ignored.
	 * Example: with focus on field 1, pressing 7 then 3 leaves "7" and "3" in fields 1 and 2 and
	 * focus on field 3.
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
						
						// The fourth digit completes the entry; the keys used here are the ones
						// SecuritySetting2 reads back in its onCreate.
						Bundle security2Bundle = new Bundle();
						
						security2Bundle.putBoolean("CheckBoxStatus",checkBoxStatus);	
						security2Bundle.putString("FirstLetter",passwordLetter1.getText().toString());	
						security2Bundle.putString("SecondLetter",passwordLetter2.getText().toString());	
						security2Bundle.putString("ThirdLetter",passwordLetter3.getText().toString());	
						security2Bundle.putString("FourLetter",passwordLetter4.getText().toString());	
					    
						Intent security2Intent = new Intent();
						
					    security2Intent.putExtras(security2Bundle);
						
						security2Intent.setClass(SecuritySetting1.this, SecuritySetting2.class);	
						startActivity(security2Intent);					
						// Finishing removes this screen from the back stack, so leaving
						// SecuritySetting2 does not return to this entry screen.
						finish();
					}
	}

	/**
	 * Reads the security row fresh on each start; a nonzero check box status lets a recorded
	 * background trip show the lock screen, while a zero drops the flag so no stale trip is acted
	 * on later.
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
		// The analytics session opened here is closed in onStop, keeping starts and stops paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	
	protected void onStop() {	
		// Runs on every stop, so by the next onStart the flag tells whether the app left the
		// foreground in between.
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
		
		// A count of zero means no foreground process is named applicationName; any nonzero count
		// leaves the flag as it was.
		if (totalForegroundApp == 0)
			backgroundApplication = true;
	}	
}
