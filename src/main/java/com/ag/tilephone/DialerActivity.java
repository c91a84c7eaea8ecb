/*
 * Collects a number typed on a fourteen-button keypad and returns it to the calling activity as a
 * result. Buttons 0 to 11 are keypad keys, 12 calls and 13 deletes. handleButtonPress maps a click
 * to one of these by its array position, appends digits to dialedNumber, plays a tone and
 * refreshes the display. The number is saved to shared preferences on pause and reloaded on start,
 * so it survives leaving the screen. returnResult always reports RESULT_OK, and its preformCall
 * extra tells the caller whether to dial.
 */
package com.ag.tilephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class DialerActivity extends Activity {
	private TextView display;
	/**
	 * Lowered in onWindowFocusChanged to the number of digits that fit the display width, but
	 * never below 8.
	 */
	protected int maxDigits = 14;
	private ButtonWrapper  buttons[] = new ButtonWrapper[14];
	private String dialedNumber = "";
	private long lastTimestamp = 0;
	/**
	 * Holds at most one player: each key press releases the previous one before creating the next.
	 */
	MediaPlayer tonePlayer = null;

	private String getDisplayNumber(){
		String number = "";
		if(dialedNumber != null){
			int i, length = dialedNumber.length();
			// Shows only the last maxDigits characters: 16 digits with maxDigits 14 gives
			// substring(2, 16).
			if(length > maxDigits){
				i = length - maxDigits;
				number = dialedNumber.substring(i,length);
			}else{
				number = dialedNumber;
			}
		}
		return number;
	}

	private void deleteLastDigit(){
		int length  = dialedNumber.length();
		if(length > 0){
			dialedNumber = dialedNumber.substring(0,length - 1);
		}else{
			returnResult(false); // if no digits are left hang up the phone
			finish();
		}
	}


	private void handleButtonPress(int viewId){
		ButtonWrapper button = null;
		int i, position, length;
		for(i = position =0, length = buttons.length; i<length;i++,position++){
			// position always equals i, so the match is the key's index in buttons; an unknown id
			// leaves button null and nothing happens.
			if(buttons[i].getId() == viewId){
				button = buttons[i];
				break;
			}
		}
		if(button != null){
			CharSequence text;
			if(position == 12){// Todo replace this with symbolic id number
				// Call does nothing while no digits have been entered.
				if(dialedNumber.length() > 0)
				{
					returnResult(true);
					finish();
				}
			}else if(position == 13){// Todo replace this with symbolic id number
				deleteLastDigit();
			}else{
				// The button's visible text is what gets appended, so the layout's labels decide
				// which characters are sent.
				text = button.getText();
				dialedNumber += text;
				if(tonePlayer != null){
					tonePlayer.release();
					tonePlayer = null;
				}
				if(position < 9){
					// raw tone resources for the digits 1-9 are consecutive
					tonePlayer = MediaPlayer.create(this,R.raw.dtmf_1 + position);
				}else if (position == 10 ){
					// The bottom row maps to star, zero and hash at positions 9, 10 and 11.
					tonePlayer = MediaPlayer.create(this,R.raw.dtmf_0);
				}else if(position == 9){
					tonePlayer = MediaPlayer.create(this,R.raw.dtmf_star);
				}else if(position== 11){
					tonePlayer = MediaPlayer.create(this,R.raw.dtmf_hash);
				}
				if(tonePlayer != null){
					tonePlayer.start();
				}
			}
			updateDisplay();
		}
	}


	private void returnResult(Boolean cPreformCall ){
		Intent intent = new Intent();
		intent.putExtra("numberToDial", dialedNumber);
		intent.putExtra("preformCall", cPreformCall);
		intent.putExtra("Action", 0);
		// Hang-up uses this result code too; the preformCall extra, not the result code, separates
		// a call from a cancel.
		setResult(RESULT_OK, intent);
	}

	private  void loadLastNumber(){
		Context context = getApplicationContext();
		if(context != null){
			try{
				SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(context);
				if(prefs != null){
					// Keeps the current value when nothing is stored; any exception is printed and
					// leaves the number unchanged.
					dialedNumber = prefs.getString("lastDialedNumber", dialedNumber);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private void updateDisplay(){
		String numberToDisplay = getDisplayNumber();
		display.setText(numberToDisplay);
	}

	private void saveLastNumber(){
		Context context = getApplicationContext();
		if(context != null){
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(context);
			if(prefs != null){
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("lastDialedNumber", dialedNumber);
				// commit writes synchronously, so the value is stored before onPause returns.
				edit.commit();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dial);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		buttons[0] = (ButtonWrapper)findViewById(R.id.btnContact1);
		buttons[1] = (ButtonWrapper)findViewById(R.id.btnContact2);
		buttons[2] = (ButtonWrapper)findViewById(R.id.btnContact3);
		buttons[3] = (ButtonWrapper)findViewById(R.id.btnContact11);
		buttons[4] = (ButtonWrapper)findViewById(R.id.btnContact22);
		buttons[5] = (ButtonWrapper)findViewById(R.id.btnContact33);
		buttons[6] = (ButtonWrapper)findViewById(R.id.btnContact111);
		buttons[7] = (ButtonWrapper)findViewById(R.id.btnContact222);
		buttons[8] = (ButtonWrapper)findViewById(R.id.btnContact333);
		buttons[9] = (ButtonWrapper)findViewById(R.id.btnContact1111);
		buttons[10] = (ButtonWrapper)findViewById(R.id.btnContact2222);
		buttons[11] = (ButtonWrapper)findViewById(R.id.btnContact3333);
		buttons[12] = (ButtonWrapper)findViewById(R.id.buttonCall);
		buttons[13] = (ButtonWrapper)findViewById(R.id.buttonHangUp);
		display = (TextView)findViewById( R.id.phoneNumber);
		// Every button, including call and hang-up, starts with one line of text and the same
		// click handler.
		for(ButtonWrapper button:buttons){
			button.setNumberOfLines(1);
			if(button.getText().length() > 0){
				// Labeled buttons lose the system click sound; digit presses play their own tone
				// in handleButtonPress.
				button.setSoundEffectsEnabled(false);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleButtonPress(view.getId());
				}
			});
		}
		// A long press on the delete button leaves at once without dialing, whatever digits
		// remain.
		buttons[13].setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				returnResult(false);
				finish();
				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back removes one digit instead of leaving; on an empty number deleteLastDigit
				// finishes the activity.
				deleteLastDigit();
				handled = true;
				updateDisplay();
				break;
			default:
				handled = super.onKeyDown(keyCode,event);
		}
		return handled;
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Saved on every pause, so the next onStart shows the same digits.
		saveLastNumber();
		if(tonePlayer != null){
			tonePlayer.release();
			tonePlayer = null;
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		loadLastNumber();
		updateDisplay();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// Measures a run of digits with the display's paint: if 14 digits are too wide but 12
			// fit, maxDigits ends at 12 and getDisplayNumber shows the last 12.
			String testString = "12345678901234567890";
			testString = testString.substring(0, maxDigits);
			Paint paint = display.getPaint();
			int maxWidth = display.getWidth();
			while( paint.measureText(testString) > maxWidth){
				if(maxDigits > 8){
					maxDigits--;
					testString = testString.substring(0,maxDigits);
				}else{
					return;
				}
			}
		}
	}
}
