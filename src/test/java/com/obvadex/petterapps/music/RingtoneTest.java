/*
 * Exercises the sound and share entries of the track context menu on a launched screen. Each set
 * request goes through the write-settings and storage permission steps and then starts
 * SetRingtoneService, whose RINGTONE_SET or ERROR broadcasts are collected in replies. The tests
 * reach each branch by changing Robolectric state between steps: permission grants, the
 * write-settings app op, the phone type and the external storage state. Menu rows are used by
 * index: 0 is First Tone, 1 is Second Tone and 3 is a live stream.
 */
package com.obvadex.petterapps.music;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obvadex.petterapps.music.TrackInfoTest.choose;
import static com.obvadex.petterapps.music.TrackInfoTest.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set as ringtone, notification or alarm sound, and Share, from the track context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The storage permission the set flow asks for; each test grants or denies it.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Host host;
    private Audio618000 activity;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // External storage is mounted before launch; one test removes it later to reach the
        // no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = TrackInfoTest.launch(host);
        // Only the service's two replies are recorded, as action names, in the order they arrive.
        final IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    private void setCanWriteSettings(final boolean allowed) {
        // Sets the write-settings app op for this app's uid and package to allowed or errored.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the confirm dialog asks the question and answers OK. */
    private void clickOk(final int question) {
        // Fails if the latest dialog's message is not the given string, then presses OK and runs
        // the main looper so the step that follows takes place.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(question), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The type the SetRingtoneService request just started by the screen asks for. */
    private int requestedType() {
        // Takes the next started service, so each call consumes one request; a missing type extra
        // reads as 0.
        final Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0);
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultSound() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        assertTrue(Settings.System.canWrite(activity));
        // The expected bytes are the asset itself; the copy written to the media store must match
        // it exactly.
        final byte[] track = Files.readAllBytes(Paths.get("src/main/assets/audio/tone2.wav"));
        final ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        final String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < entries.length; i++) {
            // The device's media store numbers the rows from 1; the row takes the copy.
            final Uri row = Uri.parse(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/" + (i + 1));
            final ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Captures what the service writes to that row, so the copied bytes can be compared.
            resolver.registerOutputStream(row, copy);
            replies.clear();
            choose(menu(activity, 1), entries[i]);
            // Waits for the service's reply; exactly one RINGTONE_SET and no ERROR is expected for
            // each entry.
            host.await(() -> !replies.isEmpty());
            assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET), replies);
            assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            assertArrayEquals(track, copy.toByteArray());
            // The i-th insert belongs to this entry, one insert per entry, and carries the track's
            // title.
            assertEquals("Second Tone", resolver.getInsertStatements().get(i).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenOpensAndTheRequestGoesOn() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        setCanWriteSettings(false);
        choose(menu(activity, 0), "Set as alarm sound");
        // Before OK is pressed, nothing has started: the request waits on the write-settings
        // question.
        assertNull(shadowOf(host.app).peekNextStartedService());
        clickOk(R.string.write_settings_permission_request);
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.obvadex.petterapps.music", settings.intent.getDataString());

        setCanWriteSettings(true);
        // The result code is CANCELED, yet the request goes on because the permission is now
        // allowed, so what counts is the permission, not the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(RingtoneManager.TYPE_ALARM, requestedType());
    }

    @Test
    public void storagePermissionIsAskedForAndItsAnswerFollowed() throws Exception {
        shadowOf(host.app).denyPermissions(STORAGE);
        // With a rationale to show, a dialog explains the need before the system request is made.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(menu(activity, 0), "Set as notification sound");
        clickOk(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Grant result 0 is PERMISSION_GRANTED, so the pending notification request then starts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, requestedType());

        // Without the rationale the request comes at once; a denial clears it.
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(menu(activity, 1), "Set as ringtone");
        request = shadowOf(activity).getLastRequestedPermission();
        // With no rationale, the request is made at once, with code 1.
        assertEquals(1, request.requestCode);
        // -1 is PERMISSION_DENIED: nothing starts, and the stored permRequestCode is reset to -1.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "permRequestCode"));
    }

    @Test
    public void soundsThatCannotBeSetGetTheirToast() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(menu(activity, 3), "Set as alarm sound");
        // Row 3 is a live stream, so choosing an entry gives a toast instead of a request.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With no phone the ringtone entry is not offered; a menu opened before still has it.
        final ListView withPhone = menu(activity, 0);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The menu opened while there was a phone keeps the ringtone entry; choosing it now gives
        // the no-phone toast.
        choose(withPhone, "Set as ringtone");
        assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
        final ListView noPhone = menu(activity, 0);
        // A menu opened after the phone type changed lists no ringtone entry.
        for (int i = 0; i < noPhone.getCount(); i++) {
            assertNotEquals("Set as ringtone", String.valueOf(noPhone.getItemAtPosition(i)));
        }
        // Dismisses the menu opened without a phone before the storage case.
        ShadowDialog.getLatestDialog().dismiss();

        // With storage removed, the notification entry gives a toast and starts no service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(menu(activity, 0), "Set as notification sound");
        assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void shareStartsATextSend() throws Exception {
        choose(menu(activity, 0), "Share");
        final Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The share text begins with "Listening to " followed by the track's title.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to First Tone"));
    }
}
