/*
 * Runs ServiceShot under Robolectric with a shadow accelerometer, window manager, media player and
 * external storage. It checks the floating camera button, screenshots written to the Screenshots
 * folder, the fallback between the screenshot and screencap commands, toasts, shake-to-shot, and
 * starting and stopping the service from the Options screen. Shots finish asynchronously, so tests
 * click and then poll with waitFor, which idles the main looper between sleeps until a condition
 * holds. setUp clears old screenshots and sets a zero delay, so each test starts from an empty
 * folder.
 */
package com.jalvolin.screenshothd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ServiceShotTest {
    /**
     * The two storage permissions the start button asks for, in the order they are passed to the
     * permission result.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private Application app;
    private SharedPreferences preferences;
    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // No delay before a shot keeps the tests quick
        preferences.edit().putString("opt_delay", "0").commit();
        // Gives every media source empty media info, so any MediaPlayer the service creates can be
        // prepared without registering each source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before any service starts, so the service finds one when it
        // registers its listener, and shake() later sends events to every registered listener.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // A phone keeps one external storage, whose path ServiceShot reads once
        File sdcard = new File(ServiceShot.SDCARD);
        // Points external storage at the folder ServiceShot.SDCARD names, so the paths the service
        // writes and the paths the test reads agree.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        // listFiles returns null when the folder does not exist, hence the empty-array fallback.
        // Deleting the folder afterwards also removes a plain file left at that name by
        // failedCaptureSaysSo.
        File[] shots = new File(sdcard, "Screenshots").listFiles();
        for (File shot : shots == null ? new File[0] : shots) {
            shot.delete();
        }
        new File(sdcard, "Screenshots").delete();
    }

    private ServiceShot start() {
        // Only onCreate runs here; the service is neither sent a start command nor bound.
        return Robolectric.buildService(ServiceShot.class).create().get();
    }

    private List<View> overlay() {
        // Lists the views added to the window manager, which is where the camera button overlay
        // goes.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times with 50 ms sleeps, about 15 s in all, and idles the main looper
        // each round so results posted from other threads get handled. The final assert fails the
        // test on timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static File shot(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Screenshots/" + name);
    }

    // The stand-in's picture is red on the left and blue on the right
    private static int left(File file) throws Exception {
        // Masking drops alpha and keeps RGB, so pure blue reads 0x0000ff and pure red reads
        // 0xff0000. Pixel (0, 0) is the top-left corner.
        return ImageIO.read(file).getRGB(0, 0) & 0xffffff;
    }

    @Test
    public void cameraButtonShowsAtTheChosenCornerAndSize() {
        preferences.edit().putString("opt_buttonposition", "left_bottom").putInt("opt_buttonsize", 10).commit();
        ServiceShot service = start();

        // There is exactly one overlay view, and "left_bottom" gives it gravity LEFT|BOTTOM. Size
        // 10 gives a 50 dp button, the progress plus 40 dp as in the settings preview, converted
        // to pixels with rounding.
        assertEquals(1, overlay().size());
        View view = overlay().get(0);
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, ((WindowManager.LayoutParams) view.getLayoutParams()).gravity);
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals((int) (50 * density + 0.5f), service.btn.getLayoutParams().width);
        // Creating the service sets the shared state to "active".
        assertEquals("active", SingletonObject.getSingletonObject().getState());
    }

    @Test
    public void noCameraButtonWhenItIsOff() {
        preferences.edit().putBoolean("opt_showbutton", false).commit();
        start();

        assertTrue(overlay().isEmpty());
    }

    @Test
    public void cameraButtonTakesScreenshotsWithRedAndBlueSwapped() throws Exception {
        Button button = start().btn;

        button.performClick();
        // The button hides while the shot is taken and shows again once the shot is done.
        assertEquals(View.GONE, button.getVisibility());
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Successful screenshot \nSDCARD:/Screenshots/screenshot.png", ShadowToast.getTextOfLatestToast());
        // The first file takes the plain name. Red and blue are swapped in the saved image, so its
        // top-left pixel reads blue, and the file's path is also handed to the media scanner.
        assertEquals(0x0000ff, left(shot("screenshot.png")));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shot("screenshot.png").getPath()));

        button.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // A second shot does not overwrite the first; it gets the _1 suffix.
        assertEquals(0x0000ff, left(shot("screenshot_1.png")));
    }

    @Test
    public void failedScreenshotFallsBackToScreencapAndStoresThat() throws Exception {
        // sleep refuses a negative delay, so the screenshot command never runs
        preferences.edit().putString("opt_delay", "-1").commit();
        ServiceShot service = start();

        service.btn.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // The image is stored unswapped, so its top-left pixel reads red, and getScreenshotDB
        // turns false. The second shot below, taken with a valid delay, is still red, so the
        // service keeps using screencap once that flag is false.
        assertEquals(0xff0000, left(shot("screenshot.png")));
        assertFalse(service.getScreenshotDB());

        // No delay before a shot keeps the tests quick
        preferences.edit().putString("opt_delay", "0").commit();
        service.btn.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(0xff0000, left(shot("screenshot_1.png")));
    }

    @Test
    public void failedCaptureSaysSo() throws Exception {
        ServiceShot service = start();
        // With the flag false the service uses screencap, so the file blocking the folder makes
        // the capture fail and the failure toast appears.
        service.setScreenshotDB(false);
        // The Screenshots folder taken by a file: screencap can't write into it
        File folder = new File(Environment.getExternalStorageDirectory(), "Screenshots");
        assertTrue(folder.createNewFile());

        service.btn.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Could not take a screenshot", ShadowToast.getTextOfLatestToast());
    }

    // Takes the phone's programs away for a while, then puts them back
    private static void hide(boolean hidden, String... programs) throws Exception {
        // Renames each program in /system/bin to a dot-prefixed name, or back again. This needs
        // write access to that directory, and Files.move throws if the source is missing or the
        // target already exists.
        for (String program : programs) {
            Path bin = Paths.get("/system/bin", program);
            Path away = Paths.get("/system/bin", "." + program);
            Files.move(hidden ? bin : away, hidden ? away : bin);
        }
    }

    @Test
    public void captureThatCannotStartFreesTheButton() throws Exception {
        Button button = start().btn;
        try {
            // Without sh the capture cannot start, so the failure toast and the visible button
            // come straight from the click, with no waitFor needed.
            hide(true, "sh");
            button.performClick();
            assertEquals("Could not take a screenshot", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, button.getVisibility());
            hide(false, "sh");

            // With both capture commands gone, the button must still come back visible.
            hide(true, "screenshot", "screencap");
            button.performClick();
            assertEquals(View.VISIBLE, button.getVisibility());
        } finally {
            // The renames outlive the test, so the finally block puts back any program that is
            // still hidden, even after a failed assertion. A hidden program is recognised by its
            // dotted name, which is checked without following links.
            for (String program : new String[] {"sh", "screenshot", "screencap"}) {
                if (Files.exists(Paths.get("/system/bin", "." + program), LinkOption.NOFOLLOW_LINKS)) {
                    hide(false, program);
                }
            }
        }
        button.performClick();
        // A last shot shows the restored programs work again.
        waitFor(() -> shot("screenshot.png").exists());
    }

    @Test
    public void noToastWithNotificationsOff() throws Exception {
        preferences.edit().putBoolean("opt_notifications", false).commit();
        Button button = start().btn;

        button.performClick();
        // With notifications off no toast arrives, so completion is detected by the file existing
        // and the button being visible again.
        waitFor(() -> shot("screenshot.png").exists() && button.getVisibility() == View.VISIBLE);
        assertEquals(0x0000ff, left(shot("screenshot.png")));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Sends four readings 60 ms apart, with x alternating between 0 and 15 m/s² and gravity on z.
     * Each reading after the first differs by 15, above the 10 needed, which gives three strong
     * moves within the 300 ms pause: one shake.
     */
    private void shake(long from) {
        for (int i = 0; i < 4; i++) {
            float x = i % 2 == 0 ? 0 : 15;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, 0, 9.81f})
                    .setTimestamp(from + i * 60000000L).build());
        }
    }

    @Test
    public void shakeTakesScreenshotOnlyWhileShakeToShotIsOn() throws Exception {
        Button button = start().btn;

        // This shake is ignored while shake-to-shot is off. The preference set afterwards takes
        // effect without restarting the service, and the later timestamps lie far past the pause,
        // so counting starts anew.
        shake(1000000000L);
        assertEquals(View.VISIBLE, button.getVisibility());

        preferences.edit().putBoolean("opt_shaketoshot", true).commit();
        shake(5000000000L);
        assertEquals(View.GONE, button.getVisibility());
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(shot("screenshot.png").exists());
    }

    // Android binds the service to Options; the settings screen shows a delay of its list
    private Options launchOptions(ServiceShot service) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceShot.class), service.onBind(null));
        preferences.edit().putString("opt_delay", "2").commit();
        return Robolectric.buildActivity(Options.class).setup().get();
    }

    @Test
    public void mainButtonAsksForPermissionsThenStartsTheService() {
        Options options = launchOptions(start());
        Button start = options.findViewById(R.id.btnStart);
        ShadowActivity activity = shadowOf(options);

        start.performClick();
        // Without permissions the click requests them, and a denial is answered with a toast.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, activity.getNextStartedActivityForResult().intent.getAction());
        options.onRequestPermissionsResult(options.REQUESTCODE_STORAGE_PERMISSION, STORAGE,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission denied!"));

        // With storage granted, the click next asks for the overlay permission in a dialog. Its
        // positive button opens the system overlay settings for this package.
        shadowOf(app).grantPermissions(STORAGE);
        start.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Words.get("drawpermission"), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent overlay = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.jalvolin.screenshothd", overlay.getDataString());

        // Granting overlays and delivering the activity result binds the service once, turns the
        // button into a stop button and moves the task to the back.
        ShadowSettings.setCanDrawOverlays(true);
        activity.receiveResult(overlay, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals("Stop the service", start.getText().toString());
        assertTrue(activity.isTaskMovedToBack());
    }

    /**
     * Takes the full path to a running service with every permission granted, and checks that the
     * camera button overlay is on screen before returning.
     */
    private Options startFromOptions(ServiceShot service) {
        shadowOf(app).grantPermissions(STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        Options options = launchOptions(service);
        options.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay().contains(service.myView));
        return options;
    }

    /**
     * A stopped service has removed its overlay, unregistered its shake listener, set the shared
     * state to "inactive", stopped itself and finished Options. The overlay view is taken before
     * stopping and passed in.
     */
    private void assertStopped(ServiceShot service, View button, Options options) {
        assertFalse(overlay().contains(button));
        assertFalse(shadowOf(sensors).hasListener(service.mSensorListener));
        assertEquals("inactive", SingletonObject.getSingletonObject().getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(options.isFinishing());
    }

    @Test
    public void longPressOnCameraButtonStopsTheService() {
        ServiceShot service = start();
        Options options = startFromOptions(service);
        View button = service.myView;

        service.btn.performLongClick();
        assertStopped(service, button, options);
    }

    @Test
    public void mainButtonAgainStopsTheService() {
        ServiceShot service = start();
        Options options = startFromOptions(service);
        View button = service.myView;

        // Pressing the main button a second time leads to the same stopped state as a long press
        // on the camera button.
        options.findViewById(R.id.btnStart).performClick();
        assertStopped(service, button, options);
    }
}
