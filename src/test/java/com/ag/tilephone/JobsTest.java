/*
 * Drives MainActivity end to end as a user would, using one AndroidPart per test. Each test sets
 * up saved contacts or granted permissions, starts the app, then uses tiles, dialogs, the
 * notification, the keypad and the back key. Outcomes are read from shown text, toasts, started
 * intents and preferences. They are also read from the private state of MainActivity and Watcher.
 * As the asserts show, a start with nothing saved gives 11, a start with saved contacts gives 111,
 * and a notification tap flips between the two.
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
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of the app, run from MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final AndroidPart android = new AndroidPart();
    /**
     * These are the same preferences that the app and AndroidPart.saved use, so tests can check
     * what an action stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(android.app);
    private MainActivity activity;

    private ButtonWrapper tile(int index) {
        // Reads MainActivity's private buttons array by reflection. Renaming that field breaks
        // these tests without a compile error.
        ButtonWrapper[] tiles = org.robolectric.util.ReflectionHelpers.getField(activity, "buttons");
        return tiles[index];
    }

    private MainActivity startInSetupWith(String... namesAndNumbers) {
        activity = android.saved(namesAndNumbers).start();
        // A start with saved contacts lands in 111; the tap moves it to setup, so tiles can be
        // edited.
        android.tapNotification();
        assertEquals(11, state(activity));
        return activity;
    }

    @Test
    public void start_showsSetupScreen_andHandshakeChoosesTheMode() {
        activity = android.start();
        assertEquals(11, state(activity));
        // The first 14 tiles are the contact tiles; index 14 is the last tile, which in setup
        // switches the dialer.
        for (int i = 0; i < 14; i++) {
            assertEquals(View.VISIBLE, tile(i).getVisibility());
            assertEquals("Choose contact", tile(i).getText().toString());
        }
        assertEquals("Dialer ON", tile(14).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(1, shadowOf(android.app.getSystemService(NotificationManager.class)).size());
        // This flag is what the boot receiver checks before it restarts Watcher.
        assertTrue(prefs.getBoolean("ReloadAfterBoot", false));
        assertEquals(11, state(android.watcher));

        // Cleared so that the toast checked next can only come from the second start.
        ShadowToast.reset();
        // The fresh AndroidPart shares the same application and preferences, so one saved contact
        // makes this start open in full mode.
        activity = new AndroidPart().saved("Ann", "5550101").start();
        assertEquals(111, state(activity));
        assertEquals(activity.getString(R.string.swipe_setup), ShadowToast.getTextOfLatestToast());

        // Ann is still saved from the start above, so full mode is expected even though Watcher is
        // not yet listed as running.
        activity = new AndroidPart().start(false);
        // The application is shared, so this is the same list that start(false) emptied.
        assertTrue(android.activityManager.getRunningServices(1).isEmpty());
        assertEquals(111, state(activity));
    }

    @Test
    public void assignContact_showsNameKeepsNumber_andWarnsOfAMissingNumber() {
        // Installed before start, so the pick result can be resolved through query.
        AndroidPart.Contacts contacts = AndroidPart.Contacts.install();
        activity = android.start();
        tile(1).performClick();
        assertEquals(22, state(activity));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Without READ_CONTACTS the result only leads to a permission request, and the tile stays
        // without a number.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contacts.add("Ann", "5550101")));
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(tile(1).hasPhoneNumber());

        shadowOf(android.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        tile(1).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(102, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contacts.add("Ann", "5550101")));
        assertEquals("Ann", tile(1).getText().toString());
        assertEquals("5550101", tile(1).getPhoneNumber());
        assertEquals(activity.getString(R.string.swipe), ShadowToast.getTextOfLatestToast());
        // A successful assignment returns to setup and shows the swipe hint.
        assertEquals(11, state(activity));

        // Below Android 6 the granted READ_CONTACTS comes with the install.
        int sdk = Build.VERSION.SDK_INT;
        // Restored before the assertion below, so a failure there cannot leave the patched level
        // for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        tile(3).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // Calls onActivityResult directly with the pick's own request code, instead of going
        // through receiveResult.
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(contacts.add("Cy", "5550103")));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertEquals("5550103", tile(3).getPhoneNumber());

        tile(2).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // A null number gives an empty cursor, which the app reports with a toast.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contacts.add("Bob", null)));
        assertTrue(ShadowToast.showedToast("Number missing in contact !"));
        assertFalse(tile(2).hasPhoneNumber());
    }

    @Test
    public void clearTile_forgetsTheNumber_andSaves() {
        startInSetupWith("Ann", "5550101", "Bob", "5550102");
        // In setup, tapping a filled tile clears it. The stored number becomes an empty string
        // rather than being removed, and the other tiles keep their numbers.
        tile(0).performClick();
        assertEquals("Choose contact", tile(0).getText().toString());
        assertFalse(tile(0).hasPhoneNumber());
        assertEquals("", prefs.getString("contactNumber_0", null));
        assertEquals("5550102", prefs.getString("contactNumber_1", null));
    }

    private void rename(String name, int button) {
        tile(0).performLongClick();
        // The long press opens a dialog whose view is an EditText. After the button press, idle(0)
        // runs the work that is already due.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(button).performClick();
        idle(0);
    }

    @Test
    public void renameTile_takesANonEmptyName() {
        startInSetupWith("Ann", "5550101", "Bob", "5550102");
        rename("Mum", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Mum", tile(0).getText().toString());
        assertEquals("Mum", prefs.getString("contactName_0", null));
        // An empty name with OK keeps the earlier name, and Cancel discards the typed one.
        rename("", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Mum", tile(0).getText().toString());
        rename("Dad", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Mum", tile(0).getText().toString());
        assertEquals("5550101", tile(0).getPhoneNumber());
    }

    @Test
    public void longPressLastTile_togglesTheDialer() {
        activity = android.start();
        tile(14).performLongClick();
        assertEquals("Dialer OFF", tile(14).getText().toString());
        // The range 0..10 covers all of "Dialer OFF". OFF starts at 7, the length of "Dialer ",
        // and is red.
        ForegroundColorSpan span = ((Spanned) tile(14).getText()).getSpans(0, 10, ForegroundColorSpan.class)[0];
        assertEquals(7, ((Spanned) tile(14).getText()).getSpanStart(span));
        assertEquals(Color.RED, span.getForegroundColor());
        assertFalse(prefs.getBoolean("showDialer", true));
        tile(14).performLongClick();
        assertEquals("Dialer ON", tile(14).getText().toString());
        // "Dialer ON" is 9 characters long, and ON takes the app's green.
        span = ((Spanned) tile(14).getText()).getSpans(0, 9, ForegroundColorSpan.class)[0];
        assertEquals(activity.getColor(R.color.alien_green), span.getForegroundColor());
        assertTrue(prefs.getBoolean("showDialer", false));
    }

    @Test
    public void lastTileInSetup_opensHelp() {
        activity = android.start();
        // In setup the last tile opens help instead of the keypad.
        tile(14).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Built from the very intent the app started, so any extras it carries reach HelpActivity.
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        TextView heading = screen.findViewById(R.id.textView1);
        TextView first = screen.findViewById(R.id.textView2);
        TextView last = screen.findViewById(R.id.textView13);
        assertEquals(screen.getString(R.string.faq), heading.getText().toString());
        assertEquals(screen.getString(R.string.faq1), first.getText().toString());
        assertEquals(screen.getString(R.string.faq12), last.getText().toString());
        assertEquals(screen.getColor(R.color.lemon_chiffon), ((ColorDrawable) heading.getBackground()).getColor());
        assertEquals(screen.getColor(R.color.snow), ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(screen.getColor(R.color.magnolia), ((ColorDrawable) last.getBackground()).getColor());
        assertEquals(Typeface.createFromAsset(screen.getAssets(), "font/abscib.ttf"), last.getTypeface());
    }

    @Test
    public void notificationTap_switchesMode_onlyWithAContact() {
        activity = android.start();
        // With no contact saved, the tap keeps setup and only shows a toast.
        android.tapNotification();
        assertEquals(11, state(activity));
        assertEquals("Please Set Some Contacts First !", ShadowToast.getTextOfLatestToast());

        // Same instance, so this start replaces watcher and main.
        android.saved("Ann", "5550101");
        activity = android.start();
        assertEquals(111, state(activity));
        android.tapNotification();
        assertEquals(11, state(activity));
        // In full mode only filled tiles show: tile 0 with Ann stays, empty tile 1 is gone, and
        // the last tile becomes the dialer.
        assertEquals(View.VISIBLE, tile(5).getVisibility());
        android.tapNotification();
        assertEquals(111, state(activity));
        assertEquals(View.VISIBLE, tile(0).getVisibility());
        assertEquals(View.GONE, tile(1).getVisibility());
        assertEquals(View.VISIBLE, tile(14).getVisibility());
        assertEquals("Dialer", tile(14).getText().toString());
        assertEquals(R.drawable.button_yellow_nine, shadowOf(tile(14).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void tapContactInFullMode_callsOnceCallPermissionIsGranted() {
        activity = android.saved("Ann", "5550101", "Bob", "5550102").start();
        // Tile 1 holds Bob. The first tap only asks for CALL_PHONE; the grant is then handed to
        // the activity directly.
        tile(1).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(android.app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(10101, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The call goes out only after looper time passes; it dials Bob's number, and the state
        // becomes 333.
        idle(1000);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550102", call.getDataString());
        assertEquals(333, state(activity));
    }

    private ActivityController<DialerActivity> openKeypad() {
        // From full mode the dialer tile moves to 222 and opens DialerActivity for a result. The
        // keypad is set up from that very intent.
        tile(14).performClick();
        assertEquals(222, state(activity));
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(22, open.requestCode);
        return Robolectric.buildActivity(DialerActivity.class, open.intent).setup();
    }

    private void returnFrom(ActivityController<DialerActivity> keypad) {
        // The keypad must have finished itself. Its result intent goes back to MainActivity, and
        // then the keypad is torn down.
        assertTrue(keypad.get().isFinishing());
        shadowOf(activity).receiveResult(keypad.getIntent(), Activity.RESULT_OK, shadowOf(keypad.get()).getResultIntent());
        keypad.pause().stop().destroy();
    }

    @Test
    public void keypad_dialsTheTypedNumber_andHangsUpWhenEmpty() {
        shadowOf(android.app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity = android.saved("Ann", "5550101").start();
        ActivityController<DialerActivity> keypad = openKeypad();
        DialerActivity dialer = keypad.get();
        TextView display = dialer.findViewById(R.id.phoneNumber);
        // Call on an empty display leaves the keypad open.
        dialer.findViewById(R.id.buttonCall).performClick();
        assertFalse(dialer.isFinishing());
        // ShadowMediaPlayer needs media info for a source before it can prepare it; this gives
        // dtmf_5 a length of 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ag.tilephone/" + R.raw.dtmf_5),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        for (int key : new int[] {R.id.btnContact22, R.id.btnContact3, R.id.btnContact2222, R.id.btnContact3333}) {
            dialer.findViewById(key).performClick();
        }
        // The four keys give 5, 3, 0 and #.
        assertEquals("530#", display.getText().toString());
        dialer.findViewById(R.id.btnContact22).performClick();
        assertEquals(R.raw.dtmf_5, shadowOf(dialer.tonePlayer).getSourceResId());
        assertTrue(dialer.tonePlayer.isPlaying());
        // The display reads "530#5" here; each hang-up removes one character, leaving "530".
        dialer.findViewById(R.id.buttonHangUp).performClick();
        dialer.findViewById(R.id.buttonHangUp).performClick();
        assertEquals("530", display.getText().toString());
        dialer.findViewById(R.id.buttonCall).performClick();
        // Call with digits returns preformCall as true, and MainActivity then dials them.
        assertTrue(shadowOf(dialer).getResultIntent().getBooleanExtra("preformCall", false));
        returnFrom(keypad);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:530", call.getDataString());
        assertEquals(333, state(activity));

        activity.onActivityResult(33, Activity.RESULT_OK, null);
        keypad = openKeypad();
        display = keypad.get().findViewById(R.id.phoneNumber);
        // The display shows 530 on reopening, so the typed number survives between keypad
        // sessions.
        assertEquals("530", display.getText().toString());
        // Four hang-ups empty the three digits and close the keypad without a call, and the app
        // returns to 111.
        for (int i = 0; i < 4; i++) {
            keypad.get().findViewById(R.id.buttonHangUp).performClick();
        }
        assertFalse(shadowOf(keypad.get()).getResultIntent().getBooleanExtra("preformCall", true));
        returnFrom(keypad);
        assertEquals(111, state(activity));
    }

    @Test
    public void settings_comeBackOnTheNextStart() {
        startInSetupWith("Ann", "5550101", "Bob", "5550102");
        // In setup, tile 1 is cleared and the dialer is turned off. After the activity is
        // destroyed, a fresh start shows only what was saved.
        tile(1).performClick();
        tile(14).performLongClick();
        android.main.pause().stop().destroy();

        activity = new AndroidPart().start();
        assertEquals(111, state(activity));
        assertEquals("Ann", tile(0).getText().toString());
        assertEquals("5550101", tile(0).getPhoneNumber());
        assertEquals(View.GONE, tile(1).getVisibility());
        assertEquals(View.GONE, tile(14).getVisibility());
    }

    @Test
    public void watcher_bringsTheAppBack_andEndsACallAfterTwoQuietPolls() {
        activity = android.saved("Ann", "5550101").start();
        // With another package in front, Watcher starts MainActivity again with
        // FLAG_ACTIVITY_NEW_TASK within 500 ms of looper time.
        android.foreground("com.example.browser");
        idle(500);
        Intent back = shadowOf(android.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The phone app in front moves Watcher to 444. The state survives one poll with another
        // app in front and ends on the second, with a Call End toast. The activity returns to 111
        // and Watcher one poll later.
        android.foreground("com.android.phone");
        idle(500);
        assertEquals(444, state(android.watcher));
        android.foreground("com.example.browser");
        idle(500);
        assertEquals(444, state(android.watcher));
        idle(500);
        assertEquals("Call End", ShadowToast.getTextOfLatestToast());
        assertEquals(111, state(activity));
        idle(500);
        assertEquals(111, state(android.watcher));
    }

    @Test
    public void boot_startsWatcherOnlyWhenItRanBefore() {
        StartWatcherAtBootReceiver receiver = new StartWatcherAtBootReceiver();
        // Neither a boot with the flag unset nor another action with it set starts anything. Only
        // boot completed with ReloadAfterBoot true starts Watcher.
        receiver.onReceive(android.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(android.app).getNextStartedService());
        StartWatcherAtBootReceiver.setReloadAfterBoot(android.app, true);
        receiver.onReceive(android.app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(android.app).getNextStartedService());
        receiver.onReceive(android.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Watcher.class.getName(), shadowOf(android.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void back_isKeptInFullMode_andExitsFromSetup() {
        activity = android.saved("Ann", "5550101").start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // In full mode back is consumed, and even after 2 s the activity stays.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        idle(2000);
        assertFalse(activity.isFinishing());
        assertEquals(111, state(activity));

        // From setup, back finishes the activity, clears ReloadAfterBoot, and stops and unbinds
        // Watcher.
        android.tapNotification();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("ReloadAfterBoot", true));
        assertEquals(Watcher.class.getName(), shadowOf(android.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(android.app).getUnboundServiceConnections().isEmpty());
    }
}
