/*
 * Builds a Robolectric world in which MainActivity starts as on a device. `saved` writes contacts
 * to the default shared preferences and must run before `start` reads them. `start` then creates
 * Watcher, lists it as running and bindable, puts the app in front, sets up MainActivity, and
 * delivers the start command that the activity sent. The static `idle` and `state` let tests move
 * the main looper and read any object's private state. Contacts answers picked-contact URIs from
 * an in-memory list, using the row index from the URI's last segment.
 */
package com.ag.tilephone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app under Robolectric, and no more: Watcher created, started,
 * listed as running and bound through its own onBind; the foreground app; the main looper run
 * forward; a contacts provider holding the contacts a test made.
 */
class AndroidPart {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityManager activityManager = app.getSystemService(ActivityManager.class);
    /**
     * Set by start and replaced by each later start on the same instance; it is null before the
     * first start.
     */
    Watcher watcher;
    /**
     * Static, so it is shared by every instance and test in the JVM. Each foreground call
     * therefore stamps a last-used time larger than every earlier one.
     */
    private static long uses;
    /**
     * Controller of the activity set up by the last start. Tests use it to hand the activity new
     * intents or to run it down.
     */
    ActivityController<MainActivity> main;

    /** Contacts kept by an earlier run, in the app's own settings: name, number, name, number... */
    AndroidPart saved(String... namesAndNumbers) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Arguments are read in pairs. A trailing name without a number is dropped: three
        // arguments write only index 0.
        for (int i = 0; i < namesAndNumbers.length / 2; i++) {
            editor.putString("contactName_" + i, namesAndNumbers[2 * i]);
            editor.putString("contactNumber_" + i, namesAndNumbers[2 * i + 1]);
        }
        // commit writes synchronously, so the values are stored before start reads them.
        editor.commit();
        return this;
    }

    MainActivity start() {
        return start(true);
    }

    /** listed false: Android lists Watcher as running only 20 s after the start, if ever. */
    MainActivity start(boolean listed) {
        // Only create runs here. onStartCommand is called further down with the intent
        // MainActivity actually sent, so the start still goes through the activity.
        watcher = Robolectric.buildService(Watcher.class).create().get();
        ComponentName name = new ComponentName(app, Watcher.class);
        final ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        TimerTask listing = new TimerTask() {
            @Override
            public void run() {
                shadowOf(activityManager).setServices(Collections.singletonList(running));
            }
        };
        Timer later = new Timer(true);
        // One task serves both cases. It runs inline when listed; otherwise it is put on a daemon
        // timer 20 s away, so it never holds the JVM open.
        if (listed) {
            listing.run();
        } else {
            shadowOf(activityManager).setServices(Collections.emptyList());
            later.schedule(listing, 20000);
        }
        // Binding to Watcher's component hands MainActivity the binder from Watcher's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(name, watcher.onBind(new Intent(app, Watcher.class)));
        // Set before setup, so whatever the activity asks while starting finds the app in front.
        foreground(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Cancelling drops the delayed listing, so after an unlisted start the running-service
        // list stays empty for the whole test.
        later.cancel();
        // If no service was started, started is null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(name, started.getComponent());
        watcher.onStartCommand(started, 0, 1);
        // Runs 2000 ms of main-looper time, so delayed work posted during the start has run before
        // the test reads state.
        idle(2000);
        return main.get();
    }

    /** From Android 5 the app's own task is all it is shown; the app in front is used last. */
    void foreground(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        // The task list always shows MainActivity on top, whatever packageName is. Only the usage
        // entry below names the chosen package.
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
        // Each call adds a daily entry without replacing earlier ones. foreground(app) then
        // foreground(browser) stamp n and n+1, so the browser entry is the latest.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(0).setLastTimeStamp(System.currentTimeMillis()).setLastTimeUsed(++uses).build());
    }

    /** Taps the ongoing notification, as the user switches mode. */
    void tapNotification() {
        // Reads the notification with id 0 and takes the intent its content PendingIntent was
        // built with. That intent goes to the running activity as a new intent.
        Intent intent = shadowOf(shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(0).contentIntent).getSavedIntent();
        main.newIntent(intent);
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis, running every task that falls due in that
        // span.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static int state(Object appPart) {
        // The field is found by name, so the call fails for an object without a field called
        // state.
        return ReflectionHelpers.getField(appPart, "state");
    }

    /** The contacts authority: a picked phone row, answered with the columns asked for. */
    static class Contacts extends ContentProvider {
        /**
         * An index in this list is the id at the end of the URI that add returns.
         */
        final List<String[]> rows = new ArrayList<>();

        static Contacts install() {
            // Registers under the contacts authority, so resolver queries on ContactsContract URIs
            // reach this provider.
            return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }

        /** A contact with a null number has no phone row: its pick finds nothing. */
        Uri add(String name, String number) {
            rows.add(new String[] {name, number});
            // The id is the new row's index: the third add gives data/2.
            return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Integer.toString(rows.size() - 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the columns asked for, so projection must be non-null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // An id that is not a number, or that is past the rows, throws.
            String[] row = rows.get(Integer.parseInt(uri.getLastPathSegment()));
            if (row[1] != null) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Every column except Phone.NUMBER gets the name. A projection {DISPLAY_NAME,
                    // NUMBER} on Ann/5550101 yields {Ann, 5550101}.
                    values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[1] : row[0];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * Only query is served; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
