/*
 * Shows a portrait help page of thirteen text views filled from the faq string resources, with a
 * heading row and alternating row colors. onCreate looks up each view and applies a font loaded
 * from the app's assets. It then colors even rows magnolia and odd rows snow, gives the first row
 * its own color and sets every text.
 */
package com.ag.tilephone;

import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {

	private final TextView[] faqViews = new TextView[13];
	/**
	 * Always equals the thirteen views; nothing in this class reads it.
	 */
	public final int buttonCount=faqViews.length;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_help);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		faqViews[0] = (TextView)findViewById(R.id.textView1);
		faqViews[1] = (TextView)findViewById(R.id.textView2);
		faqViews[2] = (TextView)findViewById(R.id.textView3);
		faqViews[3] = (TextView)findViewById(R.id.textView4);
		faqViews[4] = (TextView)findViewById(R.id.textView5);
		faqViews[5] = (TextView)findViewById(R.id.textView6);
		faqViews[6] = (TextView)findViewById(R.id.textView7);
		faqViews[7] = (TextView)findViewById(R.id.textView8);
		faqViews[8] = (TextView)findViewById(R.id.textView9);
		faqViews[9] = (TextView)findViewById(R.id.textView10);
		faqViews[10] = (TextView)findViewById(R.id.textView11);
		faqViews[11] = (TextView)findViewById(R.id.textView12);
		faqViews[12] = (TextView)findViewById(R.id.textView13);

		AssetManager mgr = getAssets();
		// Loaded once and shared by every view; a null typeface leaves each view's default font.
		Typeface tf = Typeface.createFromAsset(mgr,"font/abscib.ttf");

		int i;
		for(i=0; i<faqViews.length; i++){
			TextView tv = faqViews[i];
			if(tf != null){
				tv.setTypeface(tf);
			}
			// Even indices (0, 2, 4 and so on) get magnolia and odd ones get snow; index 0 is
			// recolored after the loop.
			if((i%2) == 0){
				tv.setBackgroundColor(getResources().getColor(R.color.magnolia));
			}else{
				tv.setBackgroundColor(getResources().getColor(R.color.snow));
			}
		}
		// Row 0 holds the faq heading string and is set apart with lemon chiffon, which overrides
		// the magnolia set in the loop.
		faqViews[0].setBackgroundColor(getResources().getColor(R.color.lemon_chiffon));
		faqViews[0].setText(getString(R.string.faq));
		faqViews[1].setText(getString(R.string.faq1));
		faqViews[2].setText(getString(R.string.faq2));
		faqViews[3].setText(getString(R.string.faq3));
		faqViews[4].setText(getString(R.string.faq4));
		faqViews[5].setText(getString(R.string.faq5));
		faqViews[6].setText(getString(R.string.faq6));
		faqViews[7].setText(getString(R.string.faq7));
		faqViews[8].setText(getString(R.string.faq8));
		faqViews[9].setText(getString(R.string.faq9));
		faqViews[10].setText(getString(R.string.faq10));
		faqViews[11].setText(getString(R.string.faq11));
		faqViews[12].setText(getString(R.string.faq12));
	}

}
