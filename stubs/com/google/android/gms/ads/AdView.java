// Stand-in for the Google Mobile Ads banner, which no registry here serves: a plain view that
// shows where the banner goes and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    /**
     * These methods do nothing, unlike the SDK banner, which pauses, resumes or destroys its ad
     * processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
