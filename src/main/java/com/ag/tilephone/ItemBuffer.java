/*
 * Keeps fifteen empty TextPair key/value slots, created at construction, with an empty name and
 * the dialer and enabled flags both set true.
 */
package com.ag.tilephone;

import java.util.ArrayList;

class ItemBuffer {
	private final String name;
	protected boolean showDialer;
	private final boolean enabled;
	final ArrayList<TextPair> items = new ArrayList<TextPair>();	// key value item pairs
	
	ItemBuffer() {
		for (int i=0; i<15; i++) {
			items.add(i, new TextPair());
		}
		
		this.name = "";
		this.showDialer = true;
		this.enabled = true;
	}
}
