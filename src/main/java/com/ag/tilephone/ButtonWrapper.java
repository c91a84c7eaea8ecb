/*
 * A Button that carries an optional phone number and its original label, and sizes its own text to
 * fit. setDialerButton switches a button between a dialer look, which shows the label and a yellow
 * background when it has a number, and a colored FAQ text. layoutRow decides for each row of three
 * whether its numbered buttons share a single line. fitTextSize, run on every size change, reads
 * that flag and numberOfLines to pick a pixel text size.
 */
package com.ag.tilephone;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class ButtonWrapper extends Button{
	/**
	 * Empty means no contact is assigned; hasPhoneNumber, isActive and layoutRow all test its
	 * length.
	 */
	private String phoneNumber = new String();
	/**
	 * Text from the layout at construction, kept so showLabel and getContact can restore it after
	 * setText has replaced the visible text.
	 */
	protected final CharSequence label;
	private boolean forceVisible =	false;
	private int	numberOfLines = 2;
	/**
	 * Changed only through layoutRow; when true, fitTextSize sizes for one line and skips the
	 * longest-word search.
	 */
	private Boolean singleLine = false;

	public ButtonWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		label = getText();
	}

	private void updateFaqText(){
		String newText;
		int color;
		if(hasPhoneNumber()){
			newText = getResources().getString(R.string.faqDialerOn);
			color = getResources().getColor(R.color.alien_green);
		}else{
			newText = getResources().getString(R.string.faqDialerOff);
			color = Color.RED;
		}
		setText(newText);
		Editable txt = getEditableText();
		// Colors from the eighth character to the end, green when a number is set and red
		// otherwise, so the string must be at least seven characters long.
		txt.setSpan(new ForegroundColorSpan(color), 7, txt.length(), 0);
	}
	//
	// A row is a single line of 3 contact buttons
	//    -index is the position of any of the contacts on the row
	//		the row number is index / 3.
	//
	static void layoutRow(ButtonWrapper controls[], int index, boolean canEqual){
		int i,j, possibleEntries,maxTextLength;
		//
		// Find the first column number
		//
		i = (index / 3) * 3;
		ButtonWrapper columns[] = new ButtonWrapper[3];
		Boolean singleLineRow = true;
		for(j = possibleEntries =  0; j < columns.length ; j++,i++){
			columns[j] = controls[i];
			if(columns[j].getPhoneNumber().length() > 0 ||
					columns[j].numberOfLines > 2){
				// Counts buttons that have a number or use three or more lines.
				possibleEntries++;
			}
		}
		if(canEqual){
			if (possibleEntries > 0){
				// Shares about 15 characters across those buttons: with 2 entries, each numbered
				// button may hold 7 characters, and any longer text makes the whole row
				// multi-line.
				maxTextLength = 15 / possibleEntries;
				for(j = 0; j < columns.length ; j++){
					if(columns[j].phoneNumber.length()> 0){
						if(columns[j].getText().length() > maxTextLength){
							singleLineRow = false;
						}
					}
				}
			}
		}else{
			singleLineRow = false; // Force all multiLine
		}
		for(j = 0; j < columns.length ; j++){
			// Buttons with three or more lines, or with no number, keep their current flag.
			if(columns[j].numberOfLines < 3 &&
					columns[j].phoneNumber.length()> 0){
				columns[j].setSingleLineRow(singleLineRow);
			}
		}
	}

	private void setSingleLineRow(Boolean singleLine){
		this.singleLine = singleLine;
	}

	void fitTextSize(){
		int height = getHeight();
		int width = getWidth();
		float textSize, minSize;
		String textOut = getText().toString();
		String textIn = textOut.trim();
		String[] splitLines = textIn.split("\\s+");
		String longestText = splitLines[0];
		if(singleLine == null){  /* Hack to see if the controls are properly initialized*/
			return;  // Layout has not yet been called
		}
		if(singleLine ){
			textSize = height / 1.6f;
		}else if(numberOfLines==1){
			textSize = height / 1.6f;
		}else if(numberOfLines==2){
			textSize = height / 3f;
		}else if(numberOfLines==3){
			// Start big and reduce if too big
			textSize = height / 4.6f;
			// Three-line text is measured by whole lines rather than by words.
			splitLines = textIn.split("\\n+");
			invalidate();
		}else {
			textSize = height / 30.0f;
		}

		//
		// Loop through for longest word.
		//
		if(!singleLine){
			int i,length = splitLines.length;
			for(i=0;i< length;i++){
				String currentText = splitLines[i];
				// Only a candidate at least as long in characters is measured, and the one that is
				// wider in pixels wins.
				if(currentText.length() >= longestText.length()){
					if(getPaint().measureText(currentText) >
					getPaint().measureText(longestText)){
						longestText = currentText;
					}
				}
			}
			textOut = longestText;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		float textWidth = getPaint().measureText(textOut);
		// Both checks skip shrinking before the view has a real width or text.
		if(textWidth > 10 && width > 10 ){
			minSize = height / 5.0f;
			boolean invalidate = false;
			// Shrinks one pixel at a time until the text fits in 80% of the width or reaches a
			// fifth of the height; with a height of 90 it stops at 18px.
			while ((textWidth > width * 0.80) &&
					(textSize > minSize) ){
				invalidate = true;
				textSize -= 1;
				setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				textWidth = getPaint().measureText(textOut);
			}
			if(invalidate) {
				invalidate();
			}
		}
	}

	public void setForceVisible(boolean forceVisible) {
		this.forceVisible = forceVisible;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	boolean isActive(){
		// Also counts a button that was forced visible without a number.
		return phoneNumber.length() > 0 || forceVisible;
	}

	boolean hasPhoneNumber(){
		return phoneNumber.length() > 0;
	}

	public TextPair getContact(){
		// Pairs the number with the original label, not with the current text.
		return new TextPair(phoneNumber, label.toString());
	}

	public void showLabel(boolean present){
		setText(present ? label : "");
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		fitTextSize();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setDialerButton(boolean dialer){
		showLabel(dialer);
		// Only a button with a number in dialer mode gets three lines and the highlight; every
		// other case shows the FAQ text.
		if(hasPhoneNumber() && dialer){
			setNumberOfLines(3);
			// Set background to a highlighted color
			setBackgroundResource(R.drawable.button_yellow_nine);
		}else{
			setNumberOfLines(2);
			updateFaqText();
		}
	}

	public void setNumberOfLines(int numberOfLines){
		this.numberOfLines=numberOfLines;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
