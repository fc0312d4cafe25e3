/*
 * Keeps every camera and the microphone open in a foreground service, and gives them up while a
 * whitelisted package is in front. onStartCommand shows the notification and loads the whitelist
 * from the default SharedPreferences keys Items_size and Item_0 onward. It then calls block() and
 * starts the check runnable, which reads usage events each period and calls release() or block().
 * The blocking flag makes both calls return at once when nothing would change. Camera callbacks,
 * the check loop and the lifecycle methods all run on the main thread, which the cameras list,
 * audioRecord and overlay share.
 */
package com.jalvotix.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Protection started by the main switch: it holds every camera and the microphone so that other
 * apps cannot use them, and lets go while a whitelisted app is in the foreground.
 */
public class ForegroundService extends Service {

    private static final String CHANNEL_ID = "ForegroundService";
    private static final int NOTIFICATION_ID = 1;
    private static final int SAMPLE_RATE = 44100;
    /**
     * Posts both the check loop and the camera callbacks, so they run one at a time on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cameras opened and not yet closed: onOpened adds, onError removes and release() empties.
     */
    private final List<CameraDevice> cameras = new ArrayList<>();
    /**
     * Filled in onStartCommand in stored order; an absent Item_i key adds null.
     */
    private final List<String> whitelist = new ArrayList<>();
    private AudioRecord audioRecord;
    private View overlay;
    /**
     * blocking is true from block() to release(), even while a camera is still opening.
     */
    private boolean batterySaving, blocking;
    /**
     * Null until the first resume event is read, then keeps the last package seen across checks.
     */
    private String foregroundApp;
    /**
     * Start of the next usage-event window; each check queries from here to now and then moves it
     * to now, so no event is read twice.
     */
    private long lastCheck;

    /**
     * Checks the app in the foreground every second, every 5 seconds with battery saving.
     */
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
            // The next run is posted after this one ends, so the gap between checks is the delay
            // plus the check's own time.
            handler.postDelayed(this, batterySaving ? 5000 : 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating a channel whose ID already exists is allowed, so this can run on every start.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, getNotification(R.drawable.ic_notify_on));
        // The settings are read once per start, so later changes apply at the next start.
        batterySaving = intent != null && intent.getBooleanExtra("BatterySaving", false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        whitelist.clear();
        // An unset Items_size gives 0 and an empty list, so every package counts as not
        // whitelisted.
        for (int i = 0; i < preferences.getInt("Items_size", 0); i++)
            whitelist.add(preferences.getString("Item_" + i, null));
        block();
        // The first check sees only events from now on; until a new resume event arrives,
        // foregroundApp keeps its earlier value, which is null in a new service.
        lastCheck = System.currentTimeMillis();
        // Without this, a second start would leave two loops posting the runnable.
        handler.removeCallbacks(check);
        check.run();
        // After a kill the system may restart the service with a null intent, and batterySaving
        // then reads false.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping the loop first keeps a posted check from calling block() after release().
        handler.removeCallbacks(check);
        release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * The newest app resumed since the last check is the one in the foreground; with none, the
     * last one seen stands.
     */
    private void checkForegroundApp() {
        long now = System.currentTimeMillis();
        UsageEvents events = getSystemService(UsageStatsManager.class).queryEvents(lastCheck, now);
        lastCheck = now;
        UsageEvents.Event event = new UsageEvents.Event();
        // Later events overwrite earlier ones: if A and then B resumed within the window, B counts
        // as in front.
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED)
                foregroundApp = event.getPackageName();
        }
        // A resume of a whitelisted package releases, and a resume of any other package blocks.
        if (whitelist.contains(foregroundApp))
            release();
        else
            block();
    }

    @SuppressLint({"MissingPermission", "InflateParams"})
    private void block() {
        if (blocking)
            return;
        // Set before the cameras open, so onOpened can tell whether release() came in between.
        blocking = true;
        // The overlay window lets the service keep the camera and microphone from the background.
        overlay = LayoutInflater.from(this).inflate(R.layout.overlay_camera, null);
        // Not focusable or touchable, so input passes to the apps below; TYPE_APPLICATION_OVERLAY
        // needs the draw-over-apps permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        getSystemService(WindowManager.class).addView(overlay, params);
        CameraManager cameraManager = getSystemService(CameraManager.class);
        try {
            // openCamera only requests the device, which arrives later in onOpened on the handler,
            // so the cameras list may still be empty when block() returns.
            for (String cameraId : cameraManager.getCameraIdList())
                cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                        // A camera that opens after release() is let go at once.
                        if (blocking)
                            cameras.add(camera);
                        else
                            camera.close();
                        showHeld();
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice camera) {
                        // A disconnected camera is handled like one that failed: it is dropped,
                        // closed and reported.
                        onError(camera, ERROR_CAMERA_DEVICE);
                    }

                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
                        cameras.remove(camera);
                        camera.close();
                        showError();
                    }
                }, handler);
        } catch (CameraAccessException | SecurityException e) {
            showError();
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                audioRecord.startRecording();
            // Drops a record that failed to initialize and so was never started, and one that
            // started but is not recording.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.release();
                audioRecord = null;
                showError();
            }
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            audioRecord = null;
            showError();
        }
        // Lists the microphone now; cameras appear as their onOpened calls land.
        showHeld();
        updateNotification(R.drawable.ic_notify_on);
    }

    private void release() {
        if (!blocking)
            return;
        blocking = false;
        // Only cameras already open are closed here; one that opens later is closed by onOpened,
        // since blocking is now false.
        for (CameraDevice camera : cameras)
            camera.close();
        cameras.clear();
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        getSystemService(WindowManager.class).removeView(overlay);
        overlay = null;
        updateNotification(R.drawable.ic_notify_off);
    }

    /**
     * The overlay shows only what is held.
     */
    private void showHeld() {
        // Camera callbacks can land after release() has cleared the overlay.
        if (overlay == null)
            return;
        List<String> held = new ArrayList<>();
        if (!cameras.isEmpty())
            held.add(getString(R.string.message_camera));
        if (audioRecord != null)
            held.add(getString(R.string.message_microphone));
        // Example: with both held, the camera and microphone messages appear on two lines and the
        // camera view shows; with only the microphone, its message stands alone and that view is
        // gone.
        overlay.findViewById(R.id.Camera).setVisibility(cameras.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) overlay.findViewById(R.id.textCamera)).setText(String.join("\n", held));
    }

    private void showError() {
        Toast.makeText(this, R.string.message_error, Toast.LENGTH_LONG).show();
        showHeld();
    }

    private Notification getNotification(int icon) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(icon).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.text_notify)).setContentIntent(pendingIntent).setOngoing(true).build();
    }

    private void updateNotification(int icon) {
        // Reusing NOTIFICATION_ID replaces the foreground notification, so only the icon changes.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, getNotification(icon));
    }
}
