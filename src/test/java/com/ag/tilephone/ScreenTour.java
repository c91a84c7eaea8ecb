/*
 * Starts the app once under Robolectric and prints what a user would see. The output covers the
 * mode, every visible view in the window, each notification's channel, its first action title and
 * its tap intent's Action extra, and the last toast. It asserts nothing, so it fails only when
 * startup or printing throws, for example on a notification without actions.
 */
package com.ag.tilephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Not a surefire test (name does not end in Test): run by ShowScreen through JUnitCore. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTour {
    @Test
    public void show() {
        AndroidPart android = new AndroidPart();
        MainActivity activity = android.start();
        System.out.println("== Tile Phone, mode " + AndroidPart.state(activity));
        dump(activity.getWindow().getDecorView(), "");
        for (Notification n : shadowOf(android.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("== notification: channel " + n.getChannelId() + ", action '" + n.actions[0].title
                    + "', tap intent Action=" + shadowOf(n.contentIntent).getSavedIntent().getIntExtra("Action", -1));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void dump(View v, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // TextViews print their text, and other views print their name only when they are leaves.
        // Containers add no line of their own, but their children print two spaces deeper.
        if (v instanceof TextView) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        } else if (!(v instanceof ViewGroup) || ((ViewGroup) v).getChildCount() == 0) {
            System.out.println(indent + v.getClass().getSimpleName());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
