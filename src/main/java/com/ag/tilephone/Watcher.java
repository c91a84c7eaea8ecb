/*
 * Runs as a sticky background service that, after a one-second start delay, polls every 500 ms for
 * the foreground package and steps a state machine of numeric codes. Each poll reads the state
 * last sent to the shared reply handler, checks for dialer or in-call apps, may bring MainActivity
 * to the front, and sends the resulting state back through the messenger obtained in the
 * handshake. Binding clients get a messenger over the same reply handler, so their messages feed
 * the polled state. Static helpers find the foreground package and build, post or cancel the
 * ongoing notification.
 */
package com.ag.tilephone;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class Watcher extends Service {
	
	/**
	 * Runs the polling runnable; onDestroy clears all of its callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Built with a null activity, so its activity callbacks never run here; it only records the
	 * state code and reply messenger from incoming messages.
	 */
	private final MessageHandler replyHandler = new MessageHandler(null);
	private final Messenger messenger = new Messenger(replyHandler);	
	
	private Messenger serviceMessenger;
	private final int baseDelay = 500;
	private int currentDelay = 500;
	/**
	 * Static, so the count of polls without a handshake survives across service instances in the
	 * same process.
	 */
	private static int bindRetries = 0;
	private static int googleHitCount = 0;
	/**
	 * Window of 10.5 s from a session start, checked by checkTimeout in code 333.
	 */
	private final long timeoutMillis = 10500;
	/**
	 * Zero means no session is open; checkTimeout opens one at the current time.
	 */
	private long sessionStart = 0;
	/**
	 * Counts consecutive polls in 444 with no call app on top; on the second such poll the state
	 * becomes 555.
	 */
	private int stableCount = 0;
	public static final CharSequence channelName = "Tile Phone Channel";
	
	protected final int defaultState = 1;
	// Watcher states are exchanged with MainActivity as plain message codes
	private int state = 0;
	
	// Return the package of the app in the foreground
	public static String getTopPackageName(Context ctxt) {
		// Stays empty when neither usage stats nor the task list yields a package, so callers
		// never get null.
		String topPackageName = "";
		// From Android 5.0 getRunningTasks lists only this app's tasks, so the app used last is
		// taken from usage stats, which need usage access; without it the task list is used.
		if (Build.VERSION.SDK_INT >= 21) {
			long now = System.currentTimeMillis(), lastUsed = 0;
			UsageStatsManager usageStatsManager = (UsageStatsManager) ctxt.getSystemService(Context.USAGE_STATS_SERVICE);
			// Looks back 24 hours (86,400,000 ms) and keeps the package with the latest last-used
			// time.
			List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 86400000, now);
			if (stats != null) {
				for (UsageStats usage : stats) {
					if (usage.getLastTimeUsed() > lastUsed) {
						lastUsed = usage.getLastTimeUsed();
						topPackageName = usage.getPackageName();
					}
				}
			}
		}
		ActivityManager activityManager = (ActivityManager) ctxt.getSystemService(ACTIVITY_SERVICE);
		// The task list is read only when usage stats gave nothing, and only its top task is
		// taken.
		List<ActivityManager.RunningTaskInfo> tasks = topPackageName.isEmpty() ? activityManager.getRunningTasks(1) : null;
		
		if (tasks != null && !tasks.isEmpty()) {
			ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
			if (taskInfo != null && taskInfo.topActivity != null) {
			    topPackageName = taskInfo.topActivity.getPackageName();
			}
		}

		return topPackageName;
	}
	
	// Build the notification texts for the current phone call mode
	protected static NotificationData buildNotificationData(Boolean go, String text, Resources res)
	{
		NotificationData notificationData = new NotificationData();
		notificationData.extraKey = "Action";
		notificationData.notificationId = 33;
		
		// go selects the enabled texts, whose summary offers disabling, or the disabled ones,
		// whose summary offers enabling.
		if (go) {
			notificationData.summary = res.getString(R.string.menu_to_disable);
			notificationData.statusText = res.getString(R.string.phone_calls_enabled);
		}
		else {
			notificationData.summary = res.getString(R.string.menu_to_enable);
			notificationData.statusText = res.getString(R.string.phone_calls_disabled);
		}
		
		// A null text makes the status text the title.
		if (text == null) {
			notificationData.label = notificationData.statusText;
		} else {
			notificationData.label = text;
		}
		
		return notificationData;
	}
	
	// Render the on-going notification, with a notification channel on Android 8.0+
	public static void showNotification(Context ctxt, NotificationData notificationData, boolean cancelModes) {
		NotificationManager manager = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent resultIntent = new Intent(ctxt, MainActivity.class);
		// Tapping reopens MainActivity, reusing an instance already on top, with the notification
		// id under the data's extra key.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra(notificationData.extraKey, notificationData.notificationId);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
		// 0, so the latest id is delivered.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(ctxt, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// cancelModes true removes the notification instead of posting it.
		if (!cancelModes) {
				
			if (Build.VERSION.SDK_INT >= 26) {
	///////////////////////////////////////////////////////////////
		// OreoOS+
	///////////////////////////////////////////////////////////////
				String channelID = "4565";				
				// Re-creating an existing channel id does not reset the importance the user chose,
				// so repeated calls are harmless.
				NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
				channel.enableLights(true);
				channel.enableVibration(true);
				channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				
				manager.createNotificationChannel(channel);
				
				Notification notification = new NotificationCompat.Builder(ctxt, channelID)
				        .setDefaults(Notification.DEFAULT_ALL)
				        .setSmallIcon(R.drawable.ic_notification)
				        .setContentTitle(notificationData.label)
				        .setContentText(notificationData.summary)
				        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
				        .setSound(null)
				        .setChannelId(channelID)
				        .setContentIntent(resultPendingIntent)
				        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
				        .setContentIntent(resultPendingIntent)
			            .addAction(R.drawable.ic_launcher_big, ctxt.getString(R.string.change_mode), resultPendingIntent)
				        .setAutoCancel(false)
				        .build();
	    	    // Both branches post under id 0, so each call replaces the previous notification
	    	    // and cancel(0) removes it.
	    	    manager.notify(0, notification);
		    } else {
	///////////////////////////////////////////////////////////////
		// Older Android versions
	///////////////////////////////////////////////////////////////
		    	NotificationCompat.Builder builder =
		    			new NotificationCompat.Builder(ctxt);
		    	Resources res = ctxt.getResources();
		    	
		    	if (res != null) {
			    	Drawable draw = res.getDrawable(R.drawable.ic_launcher_big);
			    	
			    	if (draw != null) {
			    		BitmapDrawable bd = (BitmapDrawable)draw;
			    		builder.setLargeIcon(bd.getBitmap());
			    	}
		    	}
		    	// Before Android 8.0 the notification is ongoing, hidden on the lock screen and at
		    	// minimum priority.
		    	builder
		    	. setContentTitle(notificationData.label)
		    	. setContentText(notificationData.summary)
		    	. setSmallIcon(R.drawable.ic_launcher_small)
		    	. setContentIntent(resultPendingIntent)
		    	. setTicker(notificationData.label) 
		    	. setContentIntent(resultPendingIntent)
		    	. setOngoing(true)
		    	. setAutoCancel(false)
		    	. setOnlyAlertOnce(false)
		    	. setVisibility(NotificationCompat.VISIBILITY_SECRET)
		    	. setPriority(Notification.PRIORITY_MIN);
		    	manager.notify(0, builder.build());
		    }
		}
		else {
		    manager.cancel(0);
		}
	}
	
	/**
	 * Sends the state code with this service's messenger as replyTo; before the handshake sets
	 * serviceMessenger nothing is sent, and a RemoteException is only printed.
	 */
	private void sendState(int state) {
		try {
			Message msg = new Message();
			msg.replyTo = messenger;
			msg.what = state;
			if (serviceMessenger != null) {
				serviceMessenger.send(msg);
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the session start to keep, or 0 to end it: a zero start becomes currentTime, during
	 * a call the start is kept, otherwise it is kept only while at most timeoutMillis have passed.
	 * Example: start 1000, now 12000, no call gives 11000 > 10500, so 0.
	 */
	private long checkTimeout(long currentTime, long timeoutMillis, long sessionStart, boolean inCall) {
		long newSessionStart = 0;
		
		if (sessionStart == 0) {
			sessionStart = currentTime;
		}
		
		if (inCall) {
			newSessionStart = sessionStart;
		}
		else {
			if ((currentTime - sessionStart) <= timeoutMillis) {
				newSessionStart = sessionStart;
			}
			else {
				newSessionStart = 0;
			}
		}		
		
		return newSessionStart;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Clients get the messenger backed by replyHandler, so what they send sets the state read
		// on each poll.
		return messenger.getBinder();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes pending polls so the self-rescheduling runnable stops.
		handler.removeCallbacksAndMessages(null);
		replyHandler.removeCallbacksAndMessages(null);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start posts its own self-rescheduling runnable after 1000 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				// Bring MainActivity to the front after this poll
				boolean bringToFront = false;
				
				// Value passed to the activity under the "Action" extra
				int cause = 0;
				
				Context ctxt = getApplicationContext();
				String topApp = getTopPackageName(ctxt);
                
				boolean inCall = false;
				
				// Need to scan strings for phone app known aliases
				if (	topApp.matches("com.google.android.dialer*") || 
						topApp.matches("com.android.incallui*")		||
						topApp.matches("com.mediatek.CellConnService") ||
						topApp.matches("com.android.phone*")        ||
						topApp.matches("com.google.android.packageinstaller")              
					) {
					inCall = true;
				}
				
				boolean foreground = topApp.equalsIgnoreCase("com.ag.tilephone");
				
				// Update state from the call detection or the activity's reply
				if (inCall && (state >= 111)) {
					state = 444;
					stableCount = 0;
				}
				else if (state == 444) {
					// Start counting "stable" state iterations		
					stableCount++;
					
					if (stableCount > 1) {
						state = 555;
						stableCount = 0;
					}
				}
				else {
					// When the previous poll ended in 222, cause 44 goes in the Action extra if
					// the activity is launched this poll.
					if ( state == 222) {
						cause = 44;
					}
					
					state = replyHandler.getState();	// update state 
				}
				
				// currentDelay is reset each poll, so the interval stays at baseDelay.
				currentDelay = baseDelay;
				
				// Various watch states
				switch(state) {
					case 0:
						
						// Until a code 0 message supplies a reply messenger, every third poll
						// launches the activity: bindRetries goes 0 to 1 to 2, then the next poll
						// resets it and launches.
						if (replyHandler.getReplyMessenger() != null) {
							// Handshake complete, retrieve messenger for service state
							serviceMessenger = new Messenger(replyHandler.getReplyMessenger().getBinder());
							state = 0;
						}
						else {
							if (bindRetries >= 2) {
								bindRetries = 0;
								bringToFront = true;
							}
							else {
								bindRetries++;
							}
						}
						break;
						
					case 11:
						state = 11;
						break;
						
					case 22:
						state = 22;
						break;
						
					case 111:
					case 222:
						
						// Away from this app, a google package launches the activity only from the
						// third such poll on, since googleHitCount clears only when this app is on
						// top; any other package launches it at once.
						if(!foreground) {
							// Check to see if phone app is in foreground
							if (topApp.contains("com.google.android")) {
								// only care after second hit
								googleHitCount++;
								if (googleHitCount > 2) {
									bringToFront = true;
								}
							}
							else {
								bringToFront = true;
							}
						}
						else {
							googleHitCount = 0;
						}
						
						// Clearing the session lets a later 333 open a fresh window.
						sessionStart = 0L; // reset session count
						break;

					case 333:
						
						// checkTimeout keeps the window's start, or returns 0 once it has passed,
						// which moves the state to 555.
						sessionStart = checkTimeout(System.currentTimeMillis(), timeoutMillis, sessionStart, inCall);
						
						if (sessionStart != 0) {
							if (inCall) { // we got a call within window of previous edit 
								sessionStart = 0L;
								state = 444;
							}
						}
						else {
							sessionStart = 0L;
							state = 555;
						}

						break;
						
					case 444:
						// In 444, this app reaching the foreground moves to 555 and launches the
						// activity.
						if (foreground) {
							state = 555;
							bringToFront = true;
						}
						break;
						
					case 555:
						state = 555;
						// Code 555 launches the activity on every poll while it persists.
						bringToFront = true;
						break;
					default:
						break;
				}
				
				// The state goes back to the activity on every poll, before the next poll is
				// scheduled.
				sendState(state);
				handler.postDelayed(this, currentDelay);
				
				// Bring the activity to the front
				if (bringToFront) {
					Intent intent = new Intent(ctxt, MainActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is required because the launch comes from a service
					// context, not an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("Action", cause);
					startActivity(intent);
				}
			}
			
		}, 1000);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
}
