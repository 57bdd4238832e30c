/*
 * Shows a title-less screen with a message text view and two buttons, and either button simply
 * finishes the activity. onCreate requests the no-title feature, sets the layout, then calls
 * findview to bind the views and setlistener to attach the handlers, in that order because the
 * listeners need the buttons already found.
 */
package com.cyvato.android.message;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyvato.android.R;

public class MessageDialogActivity extends Activity{
	private static final String tag = "MessageDialogActivity";
	
	TextView msgtv;
	Button okBtn;
	Button cancelBtn;
	
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
        public void onClick(View v) {
        	MessageDialogActivity.this.finish();
        }
    };
    private View.OnClickListener cancelBtnClick = new View.OnClickListener() {
        public void onClick(View v) {
        	
        	MessageDialogActivity.this.finish();
        	
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	  // requestWindowFeature must come before setContentView; Android throws if it is called
    	  // after the content is set.
    	  requestWindowFeature(Window.FEATURE_NO_TITLE);    //不顯示title
        setContentView(R.layout.message_dailog_activity);
        findview();
        setlistener();
   }
    private void findview(){
    	msgtv = (TextView) findViewById(R.id.msgtv);
    	okBtn = (Button) findViewById(R.id.okBtn);
    	cancelBtn = (Button) findViewById(R.id.cancelBtn);
    	
    	
    }
    private void setlistener(){
    	okBtn.setOnClickListener(onBtnClick);
    	cancelBtn.setOnClickListener(cancelBtnClick);
    	
    }
}
