/*
 * Robolectric tests that drive the song and radio screens through their row context menus to make
 * a bundled track the default ringtone, notification or alarm sound. Each result is checked three
 * ways: the broadcasts SetRingtoneService sends, the system default URIs and the media store rows.
 * setUp builds a fresh host, mounts external storage and registers one local receiver that records
 * each broadcast's action suffix, so every test compares a plain list such as "RINGTONE_SET" or
 * "ERROR". The helpers open a screen, long-press a row, pick a menu entry by title or press a
 * dialog button, and idle after each step. Permission tests script the WRITE_SETTINGS app op and
 * the storage grant between these steps.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action and extra names are built from the service class name plus a dot. The receiver strips
     * this prefix, so "…SetRingtoneService.RINGTONE_SET" is recorded as "RINGTONE_SET".
     */
    private static final String SERVICE = SetRingtoneService.class.getName() + ".";

    private AppHost host;
    /**
     * Filled in broadcast order by the receiver registered in setUp. JUnit creates a new test
     * instance per test method, so every test starts with an empty list.
     */
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // Mounted storage is the starting state for every test.
        // unsuitableRequestsOnlyExplainThemselves unmounts it for one step and mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The filter holds only the two outcome actions, so any other local broadcast never
        // reaches outcomes.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the prefix, e.g. "ERROR".
                outcomes.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package. It is MODE_ALLOWED when
     * allowed is true and MODE_ERRORED otherwise, which denies it.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.setupActivity(screen);
        // Runs the host after setup so the work the screen started while being created is done
        // before its rows are pressed.
        host.run();
        return activity;
    }

    /** Long-presses the row, as a user does, and returns its context menu. */
    private static ListView contextMenu(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // performLongClick returns true only when a listener handled the press. Asserting it makes
        // a row without a context menu fail here, instead of a stale dialog being read below.
        assertTrue(list.getChildAt(row).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private static List<String> entries(Activity screen, int row) {
        ListView items = contextMenu(screen, row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Every list item is a MenuItem; its title is the text the user sees, such as "Set as
            // ringtone".
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    private static void choose(Activity screen, int row, String entry) {
        // entries() long-presses the row again, so every choose call opens a fresh menu before
        // clicking in it.
        int index = entries(screen, row).indexOf(entry);
        // Passing the entry as the message names the missing entry when the assertion fails.
        assertTrue(entry, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // Idling after the click lets any dialog, settings screen or permission request it starts
        // be in place for the next step.
        AppHost.idle();
    }

    /**
     * Presses BUTTON_POSITIVE or BUTTON_NEGATIVE on the most recent dialog, such as the
     * explanation shown before a grant is asked for.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.idle();
    }

    /**
     * Checks three things for one sound type. The system default URI is set. Its media row has the
     * expected title and the given flag column (IS_RINGTONE, IS_NOTIFICATION or IS_ALARM) equal to
     * 1. Its content matches the bundled asset byte for byte.
     */
    private void assertDefault(int type, String flag, String title, String asset) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        try (Cursor row = host.app.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.TITLE, flag }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(0));
            // Column 1 is the flag, because the projection lists TITLE first and the flag second.
            assertEquals(1, row.getInt(1));
        }
        try (InputStream copy = host.app.getContentResolver().openInputStream(uri);
                InputStream original = host.app.getAssets().open(asset)) {
            assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
        }
    }

    /**
     * Runs pending host work first so a late broadcast would still be caught. It then requires no
     * outcome at all and no default for any of the three types.
     */
    private void assertNoSoundSet() {
        host.run();
        assertEquals(List.of(), outcomes);
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    @Test
    public void eachEntryMakesItsBundledTrackTheDefaultOfThatType() throws IOException {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio606984 songs = open(Audio606984.class);
        // Rows 0, 1 and 2 hold Morning, Evening and Night, as the assertDefault calls below
        // confirm.
        choose(songs, 0, "Set as ringtone");
        choose(songs, 1, "Set as notification sound");
        choose(songs, 2, "Set as alarm sound");
        host.run();
        // One RINGTONE_SET per choice, in the order the choices were made.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), outcomes);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Morning", "Audio606984/morning.ogg");
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Evening", "Audio606984/evening.ogg");
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Night", "Audio606984/night.ogg");

        // Setting the same track again updates its entry instead of adding a second one.
        choose(songs, 1, "Set as notification sound");
        host.run();
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Still three rows: choosing Evening for the notification again reused its row rather
            // than inserting a fourth.
            assertEquals(3, rows.getCount());
        }
    }

    @Test
    public void radioAsksForWriteSettingsThenStorageThenSetsTheSound() throws IOException {
        // Starts with WRITE_SETTINGS denied and the storage rationale requested, so both
        // explanations must be answered before anything is set.
        allowWriteSettings(false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio607862 radio = open(Audio607862.class);
        choose(radio, 0, "Set as alarm sound");
        // Accepting the write-settings explanation opens the system settings screen for this
        // package.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(radio).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        // The settings screen must be started with request code 50.
        // refusedGrantsSetNothingAndDropTheRequest delivers its result under the same code.
        assertEquals(50, settings.requestCode);

        allowWriteSettings(true);
        // The flow continues even though the result is RESULT_CANCELED, because the app op is now
        // allowed. The grant itself is what counts, not the result code.
        shadowOf(radio).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // This positive answer goes to the storage rationale dialog that follows the settings
        // step.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(radio).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test delivers the grant itself, using the request's own code and permissions, as the
        // platform would.
        radio.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertEquals(List.of("RINGTONE_SET"), outcomes);
        // Row 0 of the radio screen is the bundled Welcome track.
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Welcome", "Audio607862/welcome.ogg");
    }

    @Test
    public void refusedGrantsSetNothingAndDropTheRequest() {
        allowWriteSettings(false);
        Audio606984 songs = open(Audio606984.class);
        choose(songs, 0, "Set as notification sound");
        // Declining the explanation starts no settings screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(songs).getNextStartedActivityForResult());

        // Back from the settings screen without the grant: the request is dropped, so a later
        // return with the grant sets nothing either.
        choose(songs, 0, "Set as notification sound");
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(songs).getNextStartedActivityForResult().intent;
        shadowOf(songs).receiveResult(settings, Activity.RESULT_CANCELED, null);
        allowWriteSettings(true);
        // The grant is now allowed, yet no storage request follows, because the earlier cancelled
        // return already dropped the pending request.
        songs.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(songs).getLastRequestedPermission());

        // Storage permission denied.
        choose(songs, 0, "Set as notification sound");
        // With write settings allowed, choosing again goes straight to the storage request.
        ShadowActivity.PermissionsRequest request = shadowOf(songs).getLastRequestedPermission();
        songs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        // A denied storage grant ends the flow with no broadcast and no default.
        assertNoSoundSet();
    }

    @Test
    public void unsuitableRequestsOnlyExplainThemselves() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio607862 radio = open(Audio607862.class);
        // Row 1 of the radio screen is the live stream. The notification choice on it only shows a
        // toast and sets nothing.
        choose(radio, 1, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        Audio606984 songs = open(Audio606984.class);
        // Storage is unmounted after the screen has opened, so the check happens when the entry is
        // chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(songs, 0, "Set as alarm sound");
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // Mounted again so the ringtone part below starts from the usual state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without phone service the ringtone entry is gone, and a ringtone request still pending
        // when the phone service goes is refused.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(songs, 0, "Set as ringtone");
        // Storage is denied, so choosing the ringtone asks for it, and the request stays pending
        // here.
        ShadowActivity.PermissionsRequest request = shadowOf(songs).getLastRequestedPermission();
        // The phone type is set to NONE while the request is pending, so the later grant meets a
        // device without phone service.
        shadowOf((TelephonyManager) songs.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        songs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("This device has no phone service for a ringtone", ShadowToast.getTextOfLatestToast());
        // A menu opened after this no longer offers the ringtone entry.
        assertFalse(entries(songs, 0).contains("Set as ringtone"));
        assertNoSoundSet();
    }

    @Test
    public void aMissingTrackBroadcastsError() {
        // Starts the service directly with the three extras the screens send. The asset named here
        // does not exist in the folder.
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("gone.ogg", "Gone", "", AudioItem.Source.ASSET));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio606984");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        host.app.startService(intent);
        host.run();
        // A single ERROR broadcast, and the notification default stays unset.
        assertEquals(List.of("ERROR"), outcomes);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
