/*
 * Runs a one-screen speed dialer with fifteen contact buttons laid out as five rows of three, in
 * either a setup mode (state 0, 11 or 22) or a full mode (111 and above). In setup mode a tap on
 * an empty button opens the contact picker, a tap on a filled one clears it, and a long press
 * renames it. In full mode a tap calls the stored number and the last button opens DialerActivity.
 * Every mode change goes through nextState and then setState, which updates the views and passes
 * the new state to the Watcher service over a Messenger, or starts Watcher when it isn't bound.
 * Contacts and the dialer flag are kept in the default SharedPreferences, and the Watcher
 * notification is redrawn at lifecycle points.
 */
package com.ag.tilephone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.lang.reflect.Method;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    /**
     * The numeric order of these modes matters: nextState and isFullMode compare with >= 111, so
     * 11 and 22 count as setup modes and 111 to 555 count as full modes. 22 and 33 also appear as
     * request codes.
     */
    private static final int state_CONTACT_MODE=11;
    private static final int state_CALL_MODE=22;
    private static final int state_SINGLE_MODE=111;
    private static final int state_DIALER=222;
    private static final int state_CALL_START=333;
    private static final int state_NOTIFICATION_SHOWN=444;
    private static final int state_NOTIFICATION_TIMEOUT=555;

    /**
     * Request code for the CALL_PHONE prompt, matched again in onRequestPermissionsResult.
     */
    public final int callPermissionRequestCode = 10101;

    /**
     * Filled in onCreate in row order, so indices 0-2, 3-5, 6-8, 9-11 and 12-14 form the five
     * rows. Index 14 acts as the dialer button in full mode and the help button in setup mode.
     */
    private final ButtonWrapper[] buttons = new ButtonWrapper[15];
    private ImageView imageView;
    Resources resources;
    /**
     * items is indexed in step with buttons: refreshButtons reads items 0 to 14, so the list needs
     * one entry per button. loadSettings and saveSettings mirror it, along with showDialer, to
     * preferences.
     */
    private final ItemBuffer settings = new ItemBuffer();
    /**
     * Stays 0 until the first setState with an accepted value, and is changed only through
     * nextState.
     */
    private int state = 0;
    /**
     * Stops a second DialerActivity from starting while one is pending. It is set back to true
     * when a result arrives with request code 22.
     */
    private boolean dialerAvailable = true;
    /**
     * Kept in a field so that the call can still be placed after a CALL_PHONE grant arrives in
     * onRequestPermissionsResult.
     */
    private String numberToDial;
    private Messenger serviceMessenger;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The current state is sent as soon as the connection exists, so Watcher learns a mode
            // that was set before binding finished.
            serviceMessenger = new Messenger(service);
            sendMessage(state);
        }
        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
        }
    };
    public final int sdkVersion = Build.VERSION.SDK_INT;
    protected Typeface typeface;
    /**
     * Holds the return value of the last bindService call. exitApp sets it back to false after it
     * unbinds.
     */
    private boolean serviceBound = false;
    private final MessageHandler handler = new MessageHandler(this);
    /**
     * Attached as replyTo on every outgoing message so that Watcher's answers reach handler.
     */
    private final Messenger replyMessenger = new Messenger(handler);
    AdView adView;

    // Returns the state to use when setState is requested while the activity is in state
    public static int nextState(int setState, int state) {
        // A switch on the current state decides whether the requested one is accepted; otherwise
        // the current state is returned unchanged. From 0 or 555 any request is taken. From 11,
        // only 111 or 22 is taken. From 22, only 11. From 111, 11 or anything above 111. From 222,
        // 11 or anything from 111 up. From 333 and 444, only values from 111 up. Examples:
        // nextState(22, 111) returns 111, and nextState(11, 333) returns 333.
        switch (state)
        {
            case 0:
                state = setState;
                break;
            case state_CONTACT_MODE:
                if ((setState == state_SINGLE_MODE)
                        || (setState == state_CALL_MODE))
                    state = setState;
                break;
            case state_CALL_MODE:
                if (setState == state_CONTACT_MODE)
                    state = setState;
                break;
            case state_SINGLE_MODE:
                if ((setState == state_CONTACT_MODE)
                        || (setState > state_SINGLE_MODE))
                    state = setState;
                break;
            case state_DIALER:
                if ((setState == state_CONTACT_MODE)
                        || (setState >= state_SINGLE_MODE))
                    state = setState;
                break;
            case state_CALL_START:
            case state_NOTIFICATION_SHOWN:
                if (setState >= state_SINGLE_MODE)
                    state = setState;
                break;
            case state_NOTIFICATION_TIMEOUT:
                state = setState;
                break;
        }
        return state;
    }

    private void showNotification(){
        try {
            Context context = getApplicationContext();
            if (context != null) {
                Resources resources = context.getResources();
                if (resources != null) {
                    // The notification is built for the current mode with no extra message. A
                    // NullPointerException on the way is printed rather than thrown.
                    Watcher.showNotification(context, Watcher.buildNotificationData(isFullMode(state), null, resources), false);
                }
            }
        } catch (NullPointerException exception){
            exception.printStackTrace();
        }
    }

    /**
     * This repeats until bindService is accepted or the running-services list reports Watcher,
     * calling bindService again on each pass.
     */
    private void setupService(){
        // Runs on the calling thread. An exception thrown by bindService is printed and the loop
        // tries again.
        do {
            try {
                if (serviceConnection != null) {
                    Intent watcherIntent = new Intent(this, Watcher.class);
                    serviceBound = bindService(watcherIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (!serviceBound && !isWatcherRunning());
    }

    private void selectContact(int requestCode)
    {
        // Create an intent to "pick" a contact, as defined by the content provider URI
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limiting the picker to phone entries makes the returned Uri point to a phone row, which
        // readContactFromIntent can query for NUMBER and DISPLAY_NAME.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        try {
            // requestCode is the button index plus 101, and onActivityResult uses it to find the
            // button again.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Contact List could not be loaded!", Toast.LENGTH_LONG).show();
        }
    }

    private void exitApp()
    {
        final Context context = getApplicationContext();
        // Passes false so that the reload-after-boot flag is turned off before the app exits.
        StartWatcherAtBootReceiver.setReloadAfterBoot(context,false);
        try {
            if (context != null) {
                Watcher.showNotification(context, Watcher.buildNotificationData(isFullMode(state), null, context.getResources()), false);
            }
            // Unbinding happens only while bound, and serviceBound is cleared afterward. A second
            // exitApp call, for example back in contact mode followed by onDestroy, therefore
            // skips this block.
            if (serviceConnection != null && serviceBound) {
                Toast.makeText(this, getString(R.string.exiting), Toast.LENGTH_LONG).show();
                try {
                    unbindService(serviceConnection);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                serviceBound = false;
            }
            stopService(new Intent(this, Watcher.class));
            // Removes any pending messages from Watcher before the activity finishes.
            handler.removeCallbacksAndMessages(null);
            finish();
        } catch (NullPointerException exception){
            exception.printStackTrace();
        }
    }

    @SuppressWarnings({ "deprecation" })
    private TextPair readContactFromIntent(Intent data) {
        // Returns a fresh TextPair with its default fields when there is no intent, no Uri or no
        // row. Otherwise the key gets column 0 (the number) and the value gets column 1 (the
        // name). The cursor is closed in every case.
        TextPair contact = new TextPair();
        if (data != null) {
            Uri result = data.getData();
            if (result != null) {
                Cursor phoneCursor = null;
                try {
                    ContentResolver cr = getContentResolver();
                    phoneCursor = cr.query(result, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);

                    if (phoneCursor != null && phoneCursor.moveToFirst()) {
                        contact.key = phoneCursor.getString(0);
                        contact.value = phoneCursor.getString(1);
                    }
                } finally {
                    if (phoneCursor != null)
                        phoneCursor.close();
                }
            }
        }
        return contact;
    }

    /**
     * The button index is found by linear scan over buttons; for an unknown id, index ends at 15
     * and button stays null. The last button (index 14) opens the dialer in full mode and help in
     * setup mode.
     */
    private void onButtonClick(int id)
    {
        ButtonWrapper button = null;
        int index = 0;
        for (ButtonWrapper bw : buttons)
        {
            if (bw.getId() == id)
            {
                button = bw;
                break;
            }
            ++index;
        }

        if (button != null)
        {
            // In full mode, index 14 opens the dialer. Any other button with a number dials it; if
            // permission is missing, hasCallPermission asks for it and numberToDial waits for the
            // result.
            if(state>=state_SINGLE_MODE)
            {
                try {
                    if (index == (buttons.length - 1)) {
                        launchDialer();
                        return;
                    }
                    if (button.hasPhoneNumber()) {
                        numberToDial = button.getPhoneNumber();
                        if (hasCallPermission())
                            placeCall(numberToDial);
                    }
                } catch (NullPointerException exception){
                    exception.printStackTrace();
                }
            }
            else
            {
                if (index != (buttons.length - 1)) {
                    if (button.hasPhoneNumber()) {
                        // A filled button is cleared: its label becomes the chooseContact text, it
                        // gets the number of a fresh TextPair, and the change is saved right away.
                        TextPair contact = new TextPair();
                        contact.value = getResources().getString(R.string.chooseContact);
                        assignContact(index, button, contact);
                        saveSettings();
                        button.fitTextSize();
                    } else {
                        // State 22 marks that a contact pick is in progress. nextState accepts it
                        // only from 0 or 11, and onActivityResult returns to 11 when the pick
                        // ends.
                        setState(state_CALL_MODE);
                        // For example, button 4 uses request code 105.
                        selectContact(index + 101);
                    }
                }
                else {
                    Intent helpIntent = new Intent(this, HelpActivity.class);
                    helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(helpIntent);
                }
            }
        }
    }

    private boolean isFullMode(int st) {
        // For example, 0, 11 and 22 give false, while 111, 222, 333, 444 and 555 give true.
        return st >= state_SINGLE_MODE;
    }

    private void loadSettings() {
        final Context context = getApplicationContext();
        SharedPreferences settings;

        if (context != null) {
            try {
                settings = PreferenceManager.getDefaultSharedPreferences(context);
                if (settings != null) {
                    int index = 0;
                    // Each lookup uses the item's current value as its default, so a key that is
                    // missing leaves the in-memory value as it is. Any exception, such as a key
                    // stored with another type, is printed and stops the loop.
                    for (TextPair contact : this.settings.items) {
                        String suffix = Integer.toString(index);
                        contact.value = settings.getString("contactName_" + suffix, this.settings.items.get(index).value);
                        contact.key = settings.getString("contactNumber_" + suffix, this.settings.items.get(index).key);
                        ++index;
                    }
                    this.settings.showDialer = settings.getBoolean("showDialer", this.settings.showDialer);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void sendMessage(int messageText) {
        // what carries the state value. serviceMessenger must already be set: setState checks it,
        // and onServiceConnected assigns it just before calling.
        try {
            Message replyMessage = new Message();
            replyMessage.replyTo = replyMessenger;
            replyMessage.what = messageText;
            serviceMessenger.send(replyMessage);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    private void assignContact(int index, ButtonWrapper button, TextPair contact) {
        // Updates both the view and settings.items at the same index. This does not write
        // preferences, so callers that need persistence call saveSettings.
        button.setText(contact.value);
        button.setPhoneNumber(contact.key);
        settings.items.set(index,contact);
    }

    private void updateDialerButton(boolean status){
        if (status) {
            // In full mode the last button's own contact is wrapped in a new TextPair and stored
            // back at index 14, so the list matches the button before it switches to dialer
            // appearance.
            assignContact(buttons.length - 1,buttons[buttons.length - 1],new TextPair(buttons[buttons.length - 1].getContact()));
        }
        buttons[buttons.length - 1].setDialerButton(status);
    }

    private void setDialerPhoneNumber(boolean status){
        // The number "1" means the dialer is enabled and "" means it is disabled, so
        // hasPhoneNumber on the last button works as the showDialer flag.
        buttons[buttons.length-1].setPhoneNumber(status?"1":"");
    }

    private void ensureWatcherRunning() {
        // A Watcher that is already running gets bound; one that isn't running is only started
        // here, and binding happens on a later setupService call.
        if (isWatcherRunning()) {
            setupService();
        } else {
            startService(new Intent(this,Watcher.class));
        }
    }

    private void launchDialer() {
        // The state is set to 222 even if a DialerActivity is already pending. The result comes
        // back under request code 22.
        setState(state_DIALER);
        if (dialerAvailable) {
            startActivityForResult(new Intent(MainActivity.this, DialerActivity.class), state_CALL_MODE);
            dialerAvailable = false;
        }
    }

    private int modeForContacts(int st) {
        // Full mode maps to 11 and setup mode maps to 111. For example, from state 0 the result
        // 111 is accepted; from 333 the result 11 is refused by nextState, so the state stays 333.
        return (isFullMode(st)) ? state_CONTACT_MODE : state_SINGLE_MODE;
    }

    private void updateRowVisibility(final LinearLayout linearLayout, final int first, final int last) {
        if (linearLayout != null) {
            Boolean visibility = false;
            int index = first;
            // The range is inclusive. The row is shown if any of its buttons is active and is set
            // to GONE if none are, for example buttons 12 to 14 for the last row.
            for (; index <= last; index++) {
                if(buttons[index].isActive()) {
                    visibility = true;
                    break;
                }
            }
            linearLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isWatcherRunning() {
        boolean retval = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // Watcher counts as running when any running service's class name equals Watcher's
                // fully qualified name.
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
                if (services != null) {
                    for (ActivityManager.RunningServiceInfo service : services) {
                        String watcherClassName = Watcher.class.getName();
                        if (watcherClassName.equals(service.service.getClassName())) {
                            retval = true;
                            break;
                        }
                    }
                }
            }
        } catch (NullPointerException exception){
            exception.printStackTrace();
        }
        return retval;
    }

    private void saveSettings(){
        final Context context = getApplicationContext();
        SharedPreferences settings;

        if (context != null) {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                int lcv = 0;
                for (TextPair pair : this.settings.items) {
                    String suffix = Integer.toString(lcv);
                    //noinspection ConstantConditions
                    editor.putString("contactNumber_" + suffix, pair.key);
                    //noinspection ConstantConditions
                    editor.putString("contactName_" + suffix, pair.value);
                    ++lcv;
                }
                editor.putBoolean("showDialer", this.settings.showDialer);
                // commit writes synchronously, using the same keys and index suffixes that
                // loadSettings reads.
                editor.commit();
            }
        }
    }

    protected void setState(int setState){
        // The order is: filter the request through nextState, show the image and ad only in setup
        // mode, update the dialer button, and then either tell Watcher or make sure it runs. A
        // request of 0, as in onStart, never starts Watcher.
        state = nextState(setState, state);
        Boolean show = !isFullMode(state);
        setImageVisible(show);
        updateDialerButton(isFullMode(state));
        if(serviceMessenger != null && serviceBound)
            sendMessage(state);
        else{
            if(setState > 0)
                ensureWatcherRunning();
        }
    }

    public boolean hasCallPermission(){
        boolean status = false;
        // Before API 23 CALL_PHONE is granted at install, so no runtime check is needed.
        if (sdkVersion < 23) {
            status = true;
        } else {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                status = true;
            }
        }

        // When permission is missing, a prompt is shown and false is returned, so the caller does
        // not dial now. The grant path in onRequestPermissionsResult places the call later.
        if(!status){
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    callPermissionRequestCode);
        }
        return status;
    }

    public void finishSetup(){
        // With at least one contact the screen moves to 111. Otherwise it goes to 11, which
        // nextState accepts from any state below 111 and from 111 or 222.
        if(hasAnyContact()) {
            setState(MainActivity.state_SINGLE_MODE);
            Toast.makeText(MainActivity.this, getString(R.string.swipe_setup),
                    Toast.LENGTH_LONG).show();
        } else setState(MainActivity.state_CONTACT_MODE);
        refreshButtons();
        showNotification();
    }

    protected void placeCall(String number) {
        // State 333 is set first so the mode is updated before the call starts. For a number of
        // 123 the URI is "tel:123". ACTION_CALL dials without a confirmation screen, and request
        // code 33 brings the state back to 111 in onActivityResult.
        setState(state_CALL_START);
        Intent toCall = new Intent();
        String finalDialerNumber = "tel:" + number;
        toCall.setData(Uri.parse(finalDialerNumber));
        toCall.setAction(Intent.ACTION_CALL);
        startActivityForResult(toCall, 33);
    }

    public void endCall(){
        try{
            // Reaches ITelephony.endCall through reflection on ServiceManager, taking the first
            // nested class of ITelephony as the stub that has asInterface. Any exception is
            // printed and a toast is shown.
            Class<?> ServiceManagerClass = Class.forName("android.os.ServiceManager");
            Class<?> ServiceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
            Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
            Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
            Method getService = ServiceManagerClass.getMethod("getService", String.class);
            Method tempInterfaceMethod = ServiceManagerNativeClass.getMethod("asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
            Object telephonyObject = serviceMethod.invoke(null, retbinder);
            Method endcall = telephonyClass.getMethod("endCall");
            endcall.invoke(telephonyObject);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Call End", Toast.LENGTH_LONG).show();
        }
        // Runs whether or not the reflective call succeeded.
        setState(state_SINGLE_MODE);
    }

    /**
     * An empty name is ignored. A new name is saved at once.
     */
    public void showEditNameDialog(final ButtonWrapper button, final int buttonIndex){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.EditContactName));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        input.setText(button.getText());
        alert.setView(input);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name typed in the dialog replaces the value on the button's own contact; the
                // number stays the same.
                TextPair contact = button.getContact();
                //noinspection ConstantConditions
                contact.value = input.getText().toString();
                if (contact.value.length() > 0) {
                    assignContact(buttonIndex, button, contact);
                    button.fitTextSize();
                    saveSettings();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    public void onButtonLongClick(int id){
        // Long presses do nothing in full mode.
        if(state >= state_SINGLE_MODE)
            return;

        ButtonWrapper button = null;
        int index = 0;
        for (ButtonWrapper bw : buttons) {
            if (bw.getId() == id) {
                button = bw;
                break;
            }
            ++index;
        }

        // Long-press on the last button toggles the dialer flag. The new value is kept in
        // settings.showDialer and saved under "showDialer".
        if (index == (buttons.length - 1)) {
            // Flips the last button between "1" and "", then shows it as a plain button because
            // long presses only happen in setup mode.
            setDialerPhoneNumber(!button.hasPhoneNumber());
            updateDialerButton(false);
            settings.showDialer = button.hasPhoneNumber();
            // Keeps items[14] in step with the flag, so refreshButtons and saveSettings see the
            // same value.
            settings.items.get(index).key = button.getPhoneNumber();
        } else if (button != null && button.hasPhoneNumber()) {
            // Only buttons that have a number can be renamed. An unknown id leaves button null and
            // index 15, so only the save below runs.
            showEditNameDialog(button, index);
        }
        // Saves even when nothing changed.
        saveSettings();
    }

    protected void setImageVisible(Boolean visible){
        imageView.setVisibility(visible?View.VISIBLE:View.GONE);
        adView.setVisibility(visible?View.VISIBLE:View.GONE);
        // Below API 11 the image is dimmed to 0.3 alpha by a zero-length animation that persists.
        if(sdkVersion < 11){
            if(visible) {
                AlphaAnimation alpha = new AlphaAnimation(0.3F, 0.3F);
                alpha.setDuration(0); // Make animation instant
                alpha.setFillAfter(true); // Tell it to persist after the animation ends
                imageView.startAnimation(alpha);
            } else {
                imageView.clearAnimation();
            }
        }
    }

    /**
     * Only the first 14 buttons count, so index ends at 14. Returns true if at least one has a
     * number, e.g. 14 > 13 absent.
     */
    public boolean hasAnyContact(){
        int index = 0;
        int absentButtonCount = 0;
        for(ButtonWrapper button : buttons){
            // Skipping index 14 without counting it stops index at 14. For example, with 13 empty
            // buttons the check 14 > 13 gives true.
            if(index != (buttons.length - 1)){
                if(!button.hasPhoneNumber()){
                    ++absentButtonCount;
                }
                ++index;
            }
        }
        return (index > absentButtonCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = 0;
        // Request codes 101 and above come from contact picks, 22 from DialerActivity, 33 from a
        // call, and 44 finishes the activity.
        if(requestCode >= 101){
            for(ButtonWrapper button : buttons){
                // Finds the button whose code matches, for example 103 for index 2.
                if(requestCode == (101+index)){
                    // Below API 23 READ_CONTACTS is granted at install, so the check passes.
                    {
                        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_CONTACTS);
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            {
                                TextPair contact = new TextPair();
                                contact.value = getResources().getString(R.string.chooseContact);
                                // If the pick is cancelled, nothing is assigned. These changes are
                                // not saved here; onResume saves them because the state is then
                                // not 111.
                                if (resultCode == RESULT_OK) {
                                    contact = readContactFromIntent(data);
                                    // A contact with no number still gets assigned, but the user
                                    // is warned.
                                    if (contact.key.length() <= 0) {
                                        Toast.makeText(MainActivity.this, "Number missing in contact !", Toast.LENGTH_LONG).show();
                                    }
                                    assignContact(index, button, contact);
                                    button.fitTextSize();
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.swipe),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Both branches request READ_CONTACTS with request code 1, which
                            // onRequestPermissionsResult does not handle. The button stays as it
                            // was.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.READ_CONTACTS)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("Read Contacts permission");
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setMessage("Please enable access to contacts.");
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @TargetApi(23)
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        requestPermissions(
                                                new String[]
                                                        {Manifest.permission.READ_CONTACTS}
                                                , 1);
                                    }
                                });
                                builder.show();
                            } else {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.READ_CONTACTS}, 1);
                            }
                        }
                    }
                    break;
                }
                ++index;
            }
            // Runs for any code of 101 or above, matched or not, and returns from 22 to 11.
            setState(MainActivity.state_CONTACT_MODE);
        } else if (requestCode == state_CALL_MODE) {
            // A result code other than RESULT_OK leaves the state at 222.
            dialerAvailable = true;
            switch (resultCode) {
                case RESULT_OK:
                    // The extra names are read exactly as spelled here, including "preformCall".
                    if (data.getBooleanExtra("preformCall", false)) {
                        numberToDial = data.getStringExtra("numberToDial");
                        if (hasCallPermission()) {
                            placeCall(numberToDial);
                        }
                    } else {
                        setState(state_SINGLE_MODE);
                    }
                    break;
            }
        } else if(requestCode == 33){
            setState(state_SINGLE_MODE);
        } else if (requestCode == 44) {
            finish();
        }
    }
    @Override
    public void onBackPressed(){
        // super is not called, so this never finishes the activity. In contact mode it only stops
        // Watcher. onKeyDown handles KEYCODE_BACK first.
        if(state == state_CONTACT_MODE) {
            stopService(new Intent(this, Watcher.class));
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        getSupportActionBar().hide();
        resources = getResources();
        setContentView(R.layout.activity_main);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This order sets each button's index, and with it the request codes 101 to 115 and the
        // preference suffixes 0 to 14.
        buttons[0] = (ButtonWrapper) this.findViewById(R.id.btnContact1);
        buttons[1] = (ButtonWrapper) this.findViewById(R.id.btnContact2);
        buttons[2] = (ButtonWrapper) this.findViewById(R.id.btnContact3);

        buttons[3] = (ButtonWrapper) this.findViewById(R.id.btnContact11);
        buttons[4] = (ButtonWrapper) this.findViewById(R.id.btnContact22);
        buttons[5] = (ButtonWrapper) this.findViewById(R.id.btnContact33);

        buttons[6] = (ButtonWrapper) this.findViewById(R.id.btnContact111);
        buttons[7] = (ButtonWrapper) this.findViewById(R.id.btnContact222);
        buttons[8] = (ButtonWrapper) this.findViewById(R.id.btnContact333);

        buttons[9] = (ButtonWrapper)this.findViewById(R.id.btnContact1111);
        buttons[10] = (ButtonWrapper)this.findViewById(R.id.btnContact2222);
        buttons[11] = (ButtonWrapper)this.findViewById(R.id.btnContact3333);

        buttons[12] = (ButtonWrapper)this.findViewById(R.id.btnContact11111);
        buttons[13] = (ButtonWrapper)this.findViewById(R.id.btnContact22222);
        buttons[14] = (ButtonWrapper)this.findViewById(R.id.btnContact33333);

        imageView = (ImageView)this.findViewById(R.id.imageView);
        adView = (AdView)this.findViewById(R.id.adView);
        // The screen starts with the image and ad visible, as in setup mode, until a state is
        // applied.
        setImageVisible(true);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(imageView.getWindowToken(), 0);
        }
        // This must run before setDialerPhoneNumber, which reads settings.showDialer.
        loadSettings();
        typeface = Typeface.createFromAsset(getAssets(), "font/abscib.ttf");
        // Restores the dialer flag as the last button's "1" or "" number.
        setDialerPhoneNumber(settings.showDialer);
        for(ButtonWrapper button : buttons){
            button.setNumberOfLines(2);
            if(typeface != null){
                button.setTypeface(typeface);
            }
            // Click handlers look up the button by view id, so each button needs a distinct id.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onButtonClick(v.getId());
                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    onButtonLongClick(v.getId());
                    return true;
                }
            });
        }

        showNotification();
        // Watcher is started before the boot flag is turned on and before any binding, which
        // happens later in onStart.
        startService(new Intent(this, Watcher.class));
        StartWatcherAtBootReceiver.setReloadAfterBoot(getApplicationContext(),true);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy()
    {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // exitApp runs after super.onDestroy, so destroying the activity also stops Watcher and
        // turns off the boot reload flag.
        exitApp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Outside contact mode, back is consumed and a hint shows in the notification for 2000 ms
        // before the plain one returns.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (state != state_CONTACT_MODE) {
                Context context = getApplicationContext();
                if (context != null) {
                    Watcher.showNotification(context, Watcher.buildNotificationData(isFullMode(state), getResources().getString(R.string.swipe_down_for_back), context.getResources()), false);
                }
                // The runnable reads state when it runs, so a mode change during the 2000 ms is
                // reflected.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Context context = getApplicationContext();
                        Watcher.showNotification(context, Watcher.buildNotificationData(isFullMode(state), null, context.getResources()), false);
                    }
                }, 2000);
                return true;
            } else {
                // exitApp finishes the activity, and the key still goes on to super.onKeyDown.
                exitApp();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A missing extra reads as 0, which matches no case, so only refreshButtons runs.
        int action = intent.getIntExtra("Action", 0);
        switch (action) {
            case 44:
                launchDialer();
                break;
            case 33:
                // false lets the toast show when no contact is set.
                refreshAfterCall(false);
                break;
        }
        refreshButtons();
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case callPermissionRequestCode: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Waits 1000 ms and then dials the number stored in numberToDial. Only request
                    // code 10101 is handled here.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            placeCall(numberToDial);
                        }
                    }, 1000);
                }
                break;
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // The state is saved first and then passed back to setState, which nextState always
        // accepts, so the views and Watcher are refreshed without a mode change.
        int oldState = state;
        ensureWatcherRunning();
        if (state != state_SINGLE_MODE) {
            // Saves any contact changes from setup, such as picks made in onActivityResult.
            saveSettings();
        }
        setState(oldState);
        showNotification();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        setupService();
        // Only on the first start does setState(0) run. This keeps state 0 and updates the views
        // without starting Watcher.
        if (state == 0) {
            setState(0);
        }
        refreshButtons();
        showNotification();
    }

    public void refreshAfterCall(Boolean silent){
        if(hasAnyContact()) {
            // modeForContacts gives 111 from setup and 11 from full mode.
            setState(modeForContacts(state));
            showNotification();
        } else {
            setState(state_CONTACT_MODE);
            if (!silent) {
                Toast.makeText(this, "Please Set Some Contacts First !", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    void refreshButtons(){
        Boolean button_mode_single = isFullMode(state);
        int index = 0;
        for(ButtonWrapper button : buttons){
            // A stored number that is not empty fills the button. An empty one is forced visible
            // only in setup mode so it can still be tapped to pick a contact.
            TextPair contact = settings.items.get(index);
            //noinspection ConstantConditions
            if (contact.key.length() > 0) {
                button.setPhoneNumber(contact.key);
                button.setText(contact.value);
            } else {
                button.setForceVisible(!button_mode_single);
            }

            if (index == (buttons.length - 1)) {
                // The last button looks like the dialer only in full mode.
                button.setDialerButton(button_mode_single);
            }
            ++index;

            // isActive then decides whether each button takes up space or is set to GONE.
            if(button.isActive()){
                button.setVisibility(View.VISIBLE);
            }
            else{
                button.setVisibility(View.GONE);
            }
        }
        // Update the individual LinearLayouts
        updateRowVisibility((LinearLayout) findViewById(R.id.linearLayout1), 0, 2);
        updateRowVisibility((LinearLayout) findViewById(R.id.linearLayout2), 3, 5);
        updateRowVisibility((LinearLayout) findViewById(R.id.linearLayout3), 6, 8);
        updateRowVisibility((LinearLayout) findViewById(R.id.linearLayout4), 9, 11);
        updateRowVisibility((LinearLayout) findViewById(R.id.linearLayout5), 12, 14);

        // Each call starts at a row's first index, so it matches the groups of three in
        // updateRowVisibility.
        ButtonWrapper.layoutRow(buttons, 0, button_mode_single);
        ButtonWrapper.layoutRow(buttons, 3, button_mode_single);
        ButtonWrapper.layoutRow(buttons, 6, button_mode_single);
        ButtonWrapper.layoutRow(buttons, 9, button_mode_single);
        ButtonWrapper.layoutRow(buttons, 12, button_mode_single);

    }
}
