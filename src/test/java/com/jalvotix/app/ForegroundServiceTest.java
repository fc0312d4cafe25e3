/*
 * Robolectric tests of ForegroundService, driven as the app drives it. switchOn grants
 * permissions, adds one camera, stores a one-package whitelist and taps the main switch, then
 * starts the service from the intent MainActivity sent. toForeground adds a resume event and
 * advances the main looper so that the check runnable reads it. overlays, notifyIcon and private
 * fields read back what is held.
 */
package com.jalvotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Turns protection on with the main switch and runs the service from the intent it sent. */
    private ServiceController<ForegroundService> switchOn(boolean batterySaving) {
        // The overlay permission is granted because block() adds an overlay window.
        MainActivityTest.grantPermissions(app, true);
        ((ShadowCameraManager) Shadow.extract(app.getSystemService(CameraManager.class))).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Switch false makes the activity show switchOff, so the tap below turns protection on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Switch", false).putBoolean("BatterySaving", batterySaving)
                .putInt("Items_size", 1).putString("Item_0", "com.whatsapp").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.switchOff).performClick();
        // The started intent carries the BatterySaving extra; Robolectric only records it, so the
        // service is built from it by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
        // Runs the posted camera onOpened callback, so the camera is held before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void toForeground(String packageName, long millis) throws InterruptedException {
        // Stamped now, within the window the service will query next.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        // The service reads the wall clock, which Robolectric leaves running: the event must be in the past.
        Thread.sleep(2);
        // With a 1000 ms period, idling 1000 ms runs exactly one more check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        // Keeps only TYPE_APPLICATION_OVERLAY windows, leaving out any other window the shadow
        // tracks.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                overlays.add(view);
        return overlays;
    }

    private String overlayText() {
        // Exactly one overlay; an extra block() without release would add a second.
        assertEquals(1, overlays().size());
        return ((TextView) overlays().get(0).findViewById(R.id.textCamera)).getText().toString();
    }

    private int notifyIcon() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).getSmallIcon().getResId();
    }

    @Test
    public void holdsCameraAndMicrophoneExceptForWhitelistedApps() throws InterruptedException {
        ServiceController<ForegroundService> controller = switchOn(false);
        ForegroundService service = controller.get();
        assertEquals(R.drawable.ic_notify_on, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        assertEquals(app.getString(R.string.message_camera) + "\n" + app.getString(R.string.message_microphone), overlayText());
        // Kept in locals so that they can be checked after release() clears the fields.
        List<CameraDevice> cameras = ReflectionHelpers.getField(service, "cameras");
        CameraDevice camera = cameras.get(0);
        AudioRecord audioRecord = ReflectionHelpers.getField(service, "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, audioRecord.getRecordingState());

        toForeground("com.whatsapp", 1000);
        assertTrue(overlays().isEmpty());
        assertEquals(R.drawable.ic_notify_off, notifyIcon());
        // release() leaves the record uninitialized and the camera closed, so a capture request on
        // it throws.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, audioRecord.getState());
        assertThrows(IllegalStateException.class, () -> camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));

        // A package outside the whitelist brings the block back, with a new overlay and record.
        toForeground("com.example.other", 1000);
        assertEquals(R.drawable.ic_notify_on, notifyIcon());
        assertEquals(app.getString(R.string.message_camera) + "\n" + app.getString(R.string.message_microphone), overlayText());

        controller.destroy();
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(ReflectionHelpers.getField(service, "audioRecord"));
        assertTrue(((List<?>) ReflectionHelpers.getField(service, "cameras")).isEmpty());
    }

    @Test
    public void batterySavingChecksEveryFiveSeconds() throws InterruptedException {
        switchOn(true);
        // With a 5000 ms period, 1000 ms is too early: the overlay stays; 4000 ms more reaches the
        // next check, which releases.
        toForeground("com.whatsapp", 1000);
        assertEquals(1, overlays().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void failingCameraShowsErrorAndOnlyWhatIsHeld() {
        switchOn(false);
        ((ShadowCameraManager) Shadow.extract(app.getSystemService(CameraManager.class))).triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.message_error), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.message_microphone), overlayText());
    }
}
