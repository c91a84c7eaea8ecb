/*
 * Tests nextState as a pure function of the current and requested state. It also covers Watcher's
 * timing on the looper and on the wall clock, ButtonWrapper.layoutRow on hand-built tiles, and how
 * the keypad display cuts long input. The state and singleLine fields are read by reflection, so
 * renaming them breaks these tests only when they run.
 */
package com.ag.tilephone;

import static com.ag.tilephone.AndroidPart.idle;
import static com.ag.tilephone.AndroidPart.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules that the jobs rest on, where a fault would not show in a job's own test. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final AndroidPart android = new AndroidPart();

    @Test
    public void nextState_takesOnlyTheAllowedSteps() {
        // Each line reads (current, requested) → result. (111, 22) gives 22 but (11, 22) keeps 11,
        // and a request of 0, 444 or 555 leaves the state as it was.
        assertEquals(333, MainActivity.nextState(333, 0));
        assertEquals(22, MainActivity.nextState(22, 11));
        assertEquals(11, MainActivity.nextState(333, 11));
        assertEquals(11, MainActivity.nextState(11, 22));
        assertEquals(22, MainActivity.nextState(111, 22));
        assertEquals(111, MainActivity.nextState(111, 111));
        assertEquals(111, MainActivity.nextState(22, 111));
        assertEquals(11, MainActivity.nextState(11, 111));
        assertEquals(111, MainActivity.nextState(111, 222));
        assertEquals(333, MainActivity.nextState(11, 333));
        assertEquals(111, MainActivity.nextState(111, 444));
        assertEquals(22, MainActivity.nextState(22, 555));
    }

    @Test
    public void watcher_countsGoogleAppsOnTheThirdHit_andEndsAPlacedCallAfterItsWindow() {
        shadowOf(android.app).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity activity = android.saved("Ann", "5550101").start();
        android.foreground("com.google.android.youtube");
        // A Google package is left alone at 1000 ms of looper time and acted on at 1500 ms. With
        // polls 500 ms apart, that is the third poll.
        idle(1000);
        assertNull(shadowOf(android.app).getNextStartedActivity());
        idle(500);
        assertEquals(MainActivity.class.getName(), shadowOf(android.app).getNextStartedActivity().getComponent().getClassName());

        android.foreground(android.app.getPackageName());
        // With CALL_PHONE granted, btnContact1 calls Ann at once, and both the activity and
        // Watcher reach 333.
        activity.findViewById(R.id.btnContact1).performClick();
        assertEquals(333, state(activity));
        idle(500);
        assertEquals(333, state(android.watcher));
        // The window is measured on the wall clock, which the looper does not move.
        try {
            // The sleep lasts a little past ten seconds so the call's window has passed, which
            // makes this test slow.
            Thread.sleep(10600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(500);
        assertEquals("Call End", ShadowToast.getTextOfLatestToast());
        assertEquals(111, state(activity));
    }

    @Test
    public void watcher_reopensTheKeypad_whenTheUserLeftIt() {
        MainActivity activity = android.saved("Ann", "5550101").start();
        // This opens the keypad and moves Watcher to 222. Cancelling it with the launcher in front
        // makes Watcher start MainActivity with Action 44, and that intent opens DialerActivity
        // again.
        activity.findViewById(R.id.btnContact33333).performClick();
        ShadowActivity.IntentForResult keypad = shadowOf(activity).getNextStartedActivityForResult();
        idle(500);
        assertEquals(222, state(android.watcher));
        android.foreground("com.android.launcher");
        shadowOf(activity).receiveResult(keypad.intent, Activity.RESULT_CANCELED, null);
        idle(500);
        Intent back = shadowOf(android.app).getNextStartedActivity();
        assertEquals(44, back.getIntExtra("Action", 0));
        android.main.newIntent(back);
        assertEquals(DialerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private ButtonWrapper tile(String text, String number) {
        // The tiles are built outside any layout, with no attributes.
        ButtonWrapper tile = new ButtonWrapper(android.app, null);
        tile.setText(text);
        tile.setPhoneNumber(number);
        return tile;
    }

    private static boolean singleLine(ButtonWrapper tile) {
        return ReflectionHelpers.getField(tile, "singleLine");
    }

    @Test
    public void layoutRow_isSingleLineOnlyWhenEveryNameFitsItsShare() {
        ButtonWrapper[] row = {tile("Ann", "1"), tile("", ""), tile("Roberta", "2")};
        // Both the name and the other two arguments change between calls. Roberta (7 letters) with
        // (2, true) is single-line; Robertas (8 letters) with (0, true) is not; and with (1,
        // false) even Bo keeps both tiles multi-line.
        ButtonWrapper.layoutRow(row, 2, true);
        assertTrue(singleLine(row[0]) && singleLine(row[2]));
        row[2].setText("Robertas");
        ButtonWrapper.layoutRow(row, 0, true);
        assertFalse(singleLine(row[0]) || singleLine(row[2]));
        row[2].setText("Bo");
        ButtonWrapper.layoutRow(row, 1, false);
        assertFalse(singleLine(row[0]) || singleLine(row[2]));
    }

    @Test
    public void keypadDisplay_showsTheLastDigitsThatFit() {
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        String typed = "";
        // Sixteen alternating presses type 1212…. The display must keep only the last maxDigits of
        // them; with 12, that is typed.substring(4).
        for (int i = 0; i < 16; i++) {
            dialer.findViewById(i % 2 == 0 ? R.id.btnContact1 : R.id.btnContact2).performClick();
            typed += i % 2 == 0 ? "1" : "2";
        }
        String shown = ((TextView) dialer.findViewById(R.id.phoneNumber)).getText().toString();
        assertEquals(typed.substring(16 - dialer.maxDigits), shown);
        // If maxDigits were 16, nothing would be cut and the check above would prove nothing.
        assertTrue(dialer.maxDigits < 16);
    }
}
