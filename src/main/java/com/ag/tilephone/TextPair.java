/*
 * Mutable key/value string pair; both default to empty, and copying takes both references.
 */
package com.ag.tilephone;

public class TextPair {
	String key = "";
	String value = "";
	
	TextPair() {
		key = "";
		value = "";
	}
	
	TextPair(TextPair pair) {
		key = pair.key;
		value = pair.value;
	}
	
	TextPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
