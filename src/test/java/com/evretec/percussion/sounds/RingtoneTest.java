/*
 * Sets tracks as ringtone, notification or alarm sound from the screen's context menu, while
 * Robolectric shadows control the write-settings app op, the storage permission, the storage state
 * and the phone type. Every SetRingtoneService broadcast, whether set or error, is collected in
 * broadcasts. Results are checked against RingtoneManager's default URIs and the MediaStore rows
 * those URIs point to. Without the grants, the steps run in order: a confirm dialog, the settings
 * screen under request code 50, then a rationale dialog and a storage request under code 3. After
 * each refusal, comeBackWithGrants shows that no request was left pending to be carried out later.
 */
package com.evretec.percussion.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from the row's context menu: the
 * write-settings and storage permission steps, the refusals, and SetRingtoneService's copy,
 * MediaStore row, default and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String NAME = "com.evretec.percussion.sounds.SetRingtoneService.";
    /**
     * Both actions share the service-name prefix, as do the type and URI extras.
     */
    private static final String SET = NAME + "RINGTONE_SET";
    private static final String ERROR = NAME + "ERROR";
    private static final String EXTRA_TYPE = NAME + "RINGTONE_TYPE";
    private static final String EXTRA_URI = NAME + "RINGTONE_URI";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The order matches menu groups 1, 2 and 3, and the dirs and kinds arrays in the first test.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};

    private final AndroidSystem system = new AndroidSystem();
    /**
     * Kept in arrival order, so the first test can take broadcast i from round i.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio155415 activity;

    @Before
    public void setUp() {
        // Clears the static list before the screen starts, so the screen sets up its own list,
        // which pick() then uses.
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
        // Resets the cache map kept under audio_cache.dat. The last test depends on a remote track
        // having no downloaded copy to set.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Storage starts out mounted and writable. One test switches it to read-only and then
        // back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The filter takes only the set and error actions. The default category lets broadcasts
        // that carry it match.
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        activity = system.startScreen().get();
    }

    @After
    public void tearDown() {
        system.stopAll();
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The write-settings grant (Settings.System.canWrite), held as the app op. */
    private void canWrite(boolean granted) {
        // MODE_ERRORED stands for the grant being withheld, and MODE_ALLOWED for it being given.
        shadowOf((AppOpsManager) system.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), system.app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-press the row and pick the entry of that group (1 ringtone, 2 notification, 3 alarm). */
    private void pick(int row, int group) {
        ContextMenu menu = AndroidSystem.contextMenu(activity, row);
        // Chooses the entry from the menu built for that row, and then runs the work the choice
        // started.
        activity.onContextItemSelected(AndroidSystem.contextItem(menu, group));
        system.run();
    }

    /** Presses a button of the dialog that shows. */
    private void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A failure here means the step did not show a dialog at all.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        system.run();
    }

    /** Comes back from the settings screen with both grants: a request still pending is set now. */
    private void comeBackWithGrants() {
        // Gives both grants and returns under code 50. A request still pending would be set now
        // and would leave a broadcast and a default, which assertNothingSet catches.
        canWrite(true);
        shadowOf(system.app).grantPermissions(STORAGE);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        system.run();
        // The grants are withdrawn again so the next step starts without them.
        canWrite(false);
        shadowOf(system.app).denyPermissions(STORAGE);
    }

    private void assertNothingSet() {
        assertTrue(broadcasts.isEmpty());
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(system.app, type));
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = system.app.getAssets().open(name)) {
            // available() is taken as the asset's full length, and the read must fill the whole
            // array for the byte comparison to hold.
            byte[] data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
            return data;
        }
    }

    @Test
    public void eachEntryWithBothGrantsCopiesAddsAndSetsTheDefault() throws Exception {
        canWrite(true);
        shadowOf(system.app).grantPermissions(STORAGE);
        // Row i's file is expected in directory dirs[i], flagged in column kinds[i] and set as
        // default TYPES[i].
        String[] files = {"bass_drum.wav", "low_tom.wav", "snare_drum.wav"};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] kinds = {"is_ringtone", "is_notification", "is_alarm"};
        for (int i = 0; i < 3; i++) {
            pick(i, i + 1);
            Intent set = broadcasts.get(i);
            assertEquals(SET, set.getAction());
            assertEquals(TYPES[i], set.getIntExtra(EXTRA_TYPE, -1));
            // The default URI must be the one the set broadcast carried.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(system.app, TYPES[i]);
            assertEquals(set.getParcelableExtra(EXTRA_URI), uri);
            try (Cursor row = system.app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // The copy lies directly in the public folder for its type on external storage.
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
                assertArrayEquals(asset(files[i]), Files.readAllBytes(copy.toPath()));
                assertEquals("audio/x-wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
                // IS_PENDING 0 means the row was published, not left pending.
                assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
                for (int k = 0; k < 3; k++) {
                    // Only the column of the chosen use is 1; the other two are 0.
                    assertEquals(k == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(kinds[k])));
                }
            }
        }
    }

    @Test
    public void withoutGrantConfirmOpensSettingsThenRationaleThenGrantedRequestSets() {
        canWrite(false);
        shadowOf(system.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Without the write grant, choosing the alarm entry shows a confirm dialog first.
        pick(2, 3);
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Yes opens the manage-write-settings screen for this package under request code 50. No
        // storage permission is requested yet.
        assertEquals(Uri.parse("package:com.evretec.percussion.sounds"), settings.intent.getData());
        assertEquals(50, settings.requestCode);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        canWrite(true);
        // Coming back with the write grant shows the storage rationale before any request, because
        // the rationale flag is set.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        system.run();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The storage request uses code 3, which onRequestPermissionsResult must be given to carry
        // out the pending set.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // Nothing is set until storage is granted.
        assertTrue(broadcasts.isEmpty());

        shadowOf(system.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        system.run();
        assertEquals(1, broadcasts.size());
        assertEquals(SET, broadcasts.get(0).getAction());
        // The pending alarm request is carried out once the permission result arrives.
        assertEquals(broadcasts.get(0).getParcelableExtra(EXTRA_URI), RingtoneManager.getActualDefaultRingtoneUri(system.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noCancelOrRefusalClearsThePendingRequestAndSetsNothing() {
        canWrite(false);
        pick(0, 1);
        // No on the write-settings confirm.
        answer(DialogInterface.BUTTON_NEGATIVE);
        comeBackWithGrants();

        pick(1, 2);
        // Cancelling the dialog, as the back key does, counts as No.
        ShadowDialog.getLatestDialog().cancel();
        system.run();
        comeBackWithGrants();

        // Back from the settings screen without the grant.
        pick(2, 3);
        answer(DialogInterface.BUTTON_POSITIVE);
        // RESULT_CANCELED stands for returning without granting write access.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        comeBackWithGrants();

        // The storage permission's rationale answered No.
        canWrite(true);
        shadowOf(system.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // The write grant is held, so the rationale dialog comes first, and No ends the request.
        pick(0, 2);
        answer(DialogInterface.BUTTON_NEGATIVE);
        comeBackWithGrants();

        // The storage permission refused.
        canWrite(true);
        shadowOf(system.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // With no rationale to show, storage is requested at once and then refused.
        pick(1, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        system.run();
        comeBackWithGrants();

        assertNothingSet();
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefusedWithTheirToasts() {
        canWrite(true);
        shadowOf(system.app).grantPermissions(STORAGE);
        // A live stream has no file to copy, so the notification entry is refused with a toast.
        Audio155415_PlaylistManager.getCurrentPlaylist().getItem(0).type = AudioItem.TrackType.LIVE_STREAM;
        pick(0, 2);
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());

        // Read-only storage counts as no external storage, so the alarm entry is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(1, 3);
        assertEquals("No external storage: unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The menu was opened while the device still had a phone.
        ContextMenu menu = AndroidSystem.contextMenu(activity, 1);
        shadowOf((TelephonyManager) system.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(AndroidSystem.contextItem(menu, 1));
        system.run();
        assertEquals("This device has no phone: unable to set a ringtone.", ShadowToast.getTextOfLatestToast());
        // A menu built without a phone omits the ringtone entry (group 1) but keeps the
        // notification entry (group 2).
        menu = AndroidSystem.contextMenu(activity, 1);
        assertNull(AndroidSystem.contextItem(menu, 1));
        assertTrue(AndroidSystem.contextItem(menu, 2) != null);

        assertNothingSet();
    }

    /** A missing asset, and a remote track that was never downloaded. */
    @Test
    public void aSoundThatCannotBeCopiedBroadcastsErrorAndChangesNoDefault() {
        canWrite(true);
        shadowOf(system.app).grantPermissions(STORAGE);
        Playlist playlist = Audio155415_PlaylistManager.getCurrentPlaylist();
        // The asset name points to no file, and the REMOTE track has no download, so neither can
        // be copied.
        playlist.getItem(0).url = "missing.wav";
        playlist.getItem(1).type = AudioItem.TrackType.REMOTE;
        pick(0, 2);
        pick(1, 3);
        assertEquals(2, broadcasts.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(ERROR, broadcasts.get(i).getAction());
            // Each error carries the type it was meant for, here notification and then alarm.
            assertEquals(TYPES[i + 1], broadcasts.get(i).getIntExtra(EXTRA_TYPE, -1));
        }
        // The error broadcasts are cleared first, so assertNothingSet checks only that no default
        // was changed.
        broadcasts.clear();
        assertNothingSet();
    }
}
