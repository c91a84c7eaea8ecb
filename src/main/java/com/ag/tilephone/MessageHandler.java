/*
 * Stores the latest state code it receives by message, so callers can poll it with getState. Code
 * 0 also keeps the sender's replyTo messenger and asks the activity to finish setup. Code 555 also
 * ends the activity's call and sets the activity to code 111. Unlisted codes change nothing, and a
 * null activity skips every callback.
 */
package com.ag.tilephone;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

class MessageHandler extends Handler {
	private Messenger replyMessenger;
	private int state = 0;
	private MainActivity activity = null;
	
	MessageHandler(MainActivity activity) {
		this.activity = activity;
	}
	
	public void onReplyReceived() {
		if (activity != null) {
			activity.finishSetup();
		}
	}
	
	public void resetActivity() {
		if (activity != null) {
			activity.endCall();
			activity.setState(111);
		}
	}
	
	public int getState() {
		return state;
	}
	
	public Messenger getReplyMessenger() {
		return replyMessenger;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: 
			replyMessenger = msg.replyTo;
			onReplyReceived();
			break;
		case 11:
		case 22:
		case 111:
		case 222:
		case 333:
		case 444:
			state = msg.what;
			break;
		case 555:
			state = msg.what;
			resetActivity();
			break;
		}
	}
}
