/*
 * Blocks the screen behind a four-digit code typed with on-screen number buttons into four
 * one-character fields. Whichever field has focus takes the next digit, and focus then moves one
 * field right; the back button clears a field and steps left. When the fourth field is filled, the
 * four values are joined and compared with the password read through DataBaseHelper. A match
 * finishes the activity, and a mismatch shows an alert whose OK clears all fields. The device back
 * key is swallowed, so it cannot close this screen.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.db.DataBaseHelper;

public class SecurityHomeKey extends Activity
{

	// EditText private variable
	private EditText passwordLetter1 = null;
	private EditText passwordLetter2 = null;
	private EditText passwordLetter3 = null;
	private EditText passwordLetter4 = null;
	
	// checkBox
	public boolean checkBoxStatus = false;
	public int checkBoxStatusNumber = 0;
	
	// application password
	public String applicationPassword = "";
	
	// button variable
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
	
	// 鍵盤設定
	public int[] keyCodeZeroToNine = {7,8,9,10,11,12,13,14,15,16};
	public int keyCodeEnter = 66;
	public int editTextBoxIndex = 0;

	public boolean reumeOnHomeKey = false;
	
	// ApplicationSecurity database object
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_home_key);
		
		passwordLetter1 = (EditText)this.findViewById(R.id.unLockHomekeyPwd1);
		passwordLetter2 = (EditText)this.findViewById(R.id.unLockHomekeyPwd2);
		passwordLetter3 = (EditText)this.findViewById(R.id.unLockHomekeyPwd3);
		passwordLetter4 = (EditText)this.findViewById(R.id.unLockHomekeyPwd4);
	
		number0Btn = (Button)findViewById(R.id.HomekeyKeypad_0);
		number1Btn = (Button)findViewById(R.id.HomekeyKeypad_1);
		number2Btn = (Button)findViewById(R.id.HomekeyKeypad_2);
		number3Btn = (Button)findViewById(R.id.HomekeyKeypad_3);
		number4Btn = (Button)findViewById(R.id.HomekeyKeypad_4);
		number5Btn = (Button)findViewById(R.id.HomekeyKeypad_5);
		number6Btn = (Button)findViewById(R.id.HomekeyKeypad_6);
		number7Btn = (Button)findViewById(R.id.HomekeyKeypad_7);
		number8Btn = (Button)findViewById(R.id.HomekeyKeypad_8);
		number9Btn = (Button)findViewById(R.id.HomekeyKeypad_9);
		backBtn = (Button)findViewById(R.id.HomekeyKeypad_back);
		
		// setting edit text not avaiuable to edit by Keypad
		passwordLetter1.setInputType(InputType.TYPE_NULL);
		passwordLetter2.setInputType(InputType.TYPE_NULL);
		passwordLetter3.setInputType(InputType.TYPE_NULL);
		passwordLetter4.setInputType(InputType.TYPE_NULL);
		
		// Listeners are attached only after every button field is assigned above, because
		// setNumberBtnListener uses each one.
		setNumberBtnListener();
		
	}

	/**
	 * Wires each digit button to its own listener and the back button to the erase listener; the
	 * digit listeners differ only in which button's label they pass on.
	 */
	private void setNumberBtnListener (){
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
	
	private View.OnClickListener Number0BtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Each digit listener passes its button's label text, so the digit entered is whatever
			// text the layout gives that button.
			setEditTextContent(number0Btn.getText().toString());
		}
	};

	private View.OnClickListener Number1BtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setEditTextContent(number1Btn.getText().toString());
		}
	};
	
	private View.OnClickListener Number2BtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setEditTextContent(number2Btn.getText().toString());
		}
	};

	private View.OnClickListener Number3BtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setEditTextContent(number3Btn.getText().toString());
		}
	};
	
	private View.OnClickListener Number4BtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setEditTextContent(number4Btn.getText().toString());
		}
	};

	private View.OnClickListener Number5BtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setEditTextContent(number5Btn.getText().toString());
		}
	};
	
	private View.OnClickListener Number6BtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setEditTextContent(number6Btn.getText().toString());
		}
	};
	
	private View.OnClickListener Number7BtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setEditTextContent(number7Btn.getText().toString());
		}
	};
	
	private View.OnClickListener Number8BtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setEditTextContent(number8Btn.getText().toString());
		}
	};
	
	private View.OnClickListener Number9BtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setEditTextContent(number9Btn.getText().toString());
		}
	};
	
	private View.OnClickListener backBtnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Clears the focused field and moves focus one field left, or only clears when the
			// first field has focus. After a digit, focus already sits on the next empty field. So
			// with "1" in field 1 and focus on field 2, the first press just moves focus back and
			// a second press erases the "1".
			if(passwordLetter1.hasFocus()){
				passwordLetter1.setText("");
			}else if(passwordLetter2.hasFocus()){
				passwordLetter2.setText("");
				passwordLetter1.requestFocus();
			}else if(passwordLetter3.hasFocus()){
				passwordLetter3.setText("");
				passwordLetter2.requestFocus();
			}else if(passwordLetter4.hasFocus()){
				passwordLetter4.setText("");
				passwordLetter3.requestFocus();
			}
		}
	};
	/**
	 * Writes the digit into whichever field has focus and moves focus one field right; the checks
	 * run in field order, so one tap fills at most one field, and nothing happens if no field has
	 * focus.
	 */
	private void setEditTextContent(String btnNumber){
		if(passwordLetter1.hasFocus()){
			passwordLetter1.setText(btnNumber);
			passwordLetter2.requestFocus();
		}else if(passwordLetter2.hasFocus()){
			passwordLetter2.setText(btnNumber);
			passwordLetter3.requestFocus();
		}else if(passwordLetter3.hasFocus()){
			passwordLetter3.setText(btnNumber);
			passwordLetter4.requestFocus();
		}else if(passwordLetter4.hasFocus()){
			// The fourth field keeps focus, so each further digit overwrites it and triggers a
			// fresh check.
			passwordLetter4.setText(btnNumber);
			
			String s1 = passwordLetter1.getText().toString();
        	String s2 = passwordLetter2.getText().toString();
        	String s3 = passwordLetter3.getText().toString();
        	String s4 = passwordLetter4.getText().toString();
        	// Joins the four field texts in order; fields "1", "2", "3", "4" give "1234".
        	String userPassword = (new StringBuilder(String.valueOf(s1))).append(s2).append(s3).append(s4).toString();
			
			// Reloads the stored password on every attempt and replaces applicarionSecurity, so a
			// changed password applies at the next check.
			verifyApplicationSecurity();
			// contentEquals compares the characters exactly; on a match the activity only
			// finishes, which reveals whatever screen is beneath it.
			if(applicarionSecurity.getPassword().toString().contentEquals(userPassword)){
				finish();
			}else{
				new AlertDialog.Builder(SecurityHomeKey.this)
				.setTitle(R.string.password_about)
				.setMessage(R.string.unlock_homekey_msg)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialoginterface, int i)
					{			
						// OK clears all four fields and puts focus back on the first, so the next
						// attempt starts from the left.
						passwordLetter4.setText("");
						passwordLetter3.setText("");
						passwordLetter2.setText("");
						passwordLetter1.setText("");
						passwordLetter1.requestFocus();	
					}
				}).show();
			}
			
		}
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 捕捉返回鍵，讓他不起作用
		if (keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}else{
			// Every key other than back goes to the default handling.
			return super.onKeyDown(keyCode, event);
		}
	}

	private void verifyApplicationSecurity(){
		// The database is opened only for this one read and closed right after, so no connection
		// stays open between checks.
		DataBaseHelper cyvaTo = new DataBaseHelper(this);
		cyvaTo.openDataBase();
		applicarionSecurity = cyvaTo.selectApplicationSecurity();
		cyvaTo.close();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Opens an analytics session each time the screen becomes visible; onStop closes it, so
		// the calls stay paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Ends the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
