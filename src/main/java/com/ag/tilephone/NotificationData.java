/*
 * Plain holder for notification texts, id and intent extra key.
 */
package com.ag.tilephone;

public class NotificationData {
	public CharSequence label;
	public CharSequence summary;
	public CharSequence statusText;
	public int notificationId = 33;
	public String extraKey = "Action";
	
	NotificationData() {
	}
}
