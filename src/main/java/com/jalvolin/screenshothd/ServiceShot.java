/*
 * Runs as a bound service that floats a capture button over other apps and takes screenshots by
 * running a system command in a child process. A tap, or a shake when shake-to-shot is on, calls
 * screenshot(), which hides the button, picks a free file name and starts either the screenshot
 * command in a plain shell or screencap under su, while the status flag keeps a second capture
 * from starting. The run method stores the process's output and error streams in fields that two
 * AsyncTasks then drain. When the output task completes it checks whether the file appeared, then
 * post-processes it, notifies and triggers a media scan, or falls back from screenshot to
 * screencap. A row in a local database remembers whether the screenshot command works.
 */
package com.jalvolin.screenshothd;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Pattern;

public class ServiceShot extends Service {
    /**
     * Storage root path, used only to shorten the saved path to "SDCARD:..." in the success toast.
     */
    static final String SDCARD = Environment.getExternalStorageDirectory().getPath();

    Button btn;

    /**
     * Written by runUserShellCommand and runSuShellCommand just before the readers start; RunShell
     * reads inputStream and RunErrorShell reads errorStream, so both fields must be set before
     * execute().
     */
    InputStreamReader inputStream;
    InputStreamReader errorStream;
    /**
     * Overwritten by RunShell with the last non-empty line the command printed.
     */
    String location = "/";
    String cmdCD = "cd /";
    String cmdPWD = "pwd";

    boolean accessroot = false;
    boolean rooted = false;

    private SQLiteDatabase db;

    // Status flags
    private int status;
    /**
     * Values for status: NONE lets screenshot() start a capture, PROCESSING makes it return
     * without doing anything until a reader task or a failure path sets NONE again.
     */
    static final int NONE = 0;
    static final int PROCESSING = 1;

    String initialcommand = "";
    String command = "";
    /**
     * Collects every line of standard output and standard error from the commands, each prefixed
     * with the line separator.
     */
    String result = "";


    public boolean actived = false;
    private final IBinder mBinder = new LocalBinder();
    private int opt_delay = 2;

    private String screenshotFilename = "";

    /**
     * screenshot and screencap record which command the current capture used, so RunShell knows
     * whether to filter the image or retry; screenshot_ok mirrors the database flag and turns the
     * screenshot command off once it has failed.
     */
    private boolean screenshot = false;
    private boolean screencap = false;
    private boolean screenshot_ok = true;

    private MediaPlayer mpshot;

    View myView;

    private SharedPreferences preference;
    private String opt_buttonposition;
    private int opt_buttonsize;
    private boolean opt_showbutton;
    private boolean opt_shaketoshot;
    private boolean opt_notifications;
    private boolean opt_sound;
    /**
     * Static, and must be set before a long press on the button, since that handler calls
     * doUnbindService on it directly.
     */
    public static Options activity;
    ShakeEventListener mSensorListener;
    SensorManager mSensorManager;
    View mView;

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Lets a client bound in the same process get this service instance from the binder returned
     * by onBind.
     */
    public class LocalBinder extends Binder {
        ServiceShot getService() {
            return ServiceShot.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The shared state reads "active" from here until finish() sets it back to "inactive".
        SingletonObject.getSingletonObject().setState("active");
        screenshot_ok = getScreenshotDB();

        preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The delay is stored as a string; a value that does not parse as an integer throws
        // NumberFormatException here and in screenshot().
        opt_delay = Integer.parseInt(preference.getString("opt_delay","2"));
        opt_shaketoshot = preference.getBoolean("opt_shaketoshot", false);
        opt_showbutton = preference.getBoolean("opt_showbutton", true);
        opt_buttonposition = preference.getString("opt_buttonposition", "right_top");
        opt_notifications = preference.getBoolean("opt_notifications", true);
        opt_sound = preference.getBoolean("opt_sound", true);
        opt_buttonsize = preference.getInt("opt_buttonsize", 20);



        // Overlay window sized to the button: TYPE_SYSTEM_ALERT places it above other apps, while
        // FLAG_NOT_TOUCH_MODAL and FLAG_NOT_FOCUSABLE let touches outside it and key input go to
        // the windows behind.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);


        // Each position string maps to a corner; a value matching none of the four leaves the
        // gravity the constructor set.
        if(preference.getString("opt_buttonposition", "right_top").equals("right_top"))
            params.gravity = Gravity.RIGHT |Gravity.TOP;
        if(preference.getString("opt_buttonposition", "right_top").equals("right_bottom"))
            params.gravity = Gravity.RIGHT |Gravity.BOTTOM;
        if(preference.getString("opt_buttonposition", "right_top").equals("left_top"))
            params.gravity = Gravity.LEFT |Gravity.TOP;
        if(preference.getString("opt_buttonposition", "right_top").equals("left_bottom"))
            params.gravity = Gravity.LEFT |Gravity.BOTTOM;

        //WINDOW
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        //VIEW
        myView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.viewhd, null);
        btn = (Button) myView.findViewById(R.id.btnShot);

        float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        // Side length is 40 dp plus the stored size, rounded to pixels: size 20 at density 2.0
        // gives 60 * 2.0 + 0.5 = 120.5, cast to 120 px.
        int dpAsPixels = (int) ((40+preference.getInt("opt_buttonsize",20))*scale + 0.5f);

        btn.setLayoutParams(new  LinearLayout.LayoutParams(dpAsPixels,dpAsPixels));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                screenshot();
            }
        });
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press hands control to the options screen to unbind, instead of
                // capturing.
                activity.doUnbindService();
                return true;
            }
        });

        myView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


        // The overlay is added only when the button is enabled, and finish() removes it under the
        // same flag; with it hidden, captures can still come from a shake.
        if (opt_showbutton)
        {
            wm.addView(myView, params);
        }
        //SOUND
        mpshot = MediaPlayer.create(getApplicationContext(), R.raw.shot);
        mpshot.setVolume(1f, 1f);

        //SHAKE
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorListener = new ShakeEventListener();
        // The accelerometer listener is registered whatever the shake option says; the option is
        // read live on each shake, so a change takes effect without restarting the service.
        mSensorManager.registerListener(mSensorListener,
                mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        mSensorListener
                .setOnShakeListener(new ShakeEventListener.OnShakeListener() {

                    public void onShake() {
                        if(preference.getBoolean("opt_shaketoshot", false))
                        screenshot();
                    }
                });


    }

    /**
     * Hides the button before capturing so it does not appear in the image; it is shown again once
     * the command's output has been handled, or at once when the phone has neither command.
     */
    public void screenshot() {
        // Only one capture at a time: a tap or shake while PROCESSING is ignored.
        if (status==NONE) {
            status=PROCESSING;
            btn.setVisibility(View.GONE);

            //SCREENSHOT
            screenshotFilename = Utils.getFilename(Utils.getSDFolder("Screenshots"), "screenshot.png");
            if(Utils.hasScreenshot() && screenshot_ok) {
                // With the default delay "2" the shell receives "sleep 2 && screenshot <path>", so
                // the capture starts two seconds after the button was hidden.
                int delay = Integer.parseInt(preference.getString("opt_delay","2"));
                runUserShellCommand("sleep " + delay + " && screenshot " + screenshotFilename);
                screenshot = true;
            }
            else
            if (Utils.hasScreencap()){
                // The sum works out to the stored delay plus 2: the default "2" gives (2 - 2) + 4
                // = 4 seconds before screencap runs under su.
                int delay = (Integer.parseInt(preference.getString("opt_delay","2"))-2)+4;
                runSuShellCommand("ls /data/ && sleep " + delay + " && screencap " + screenshotFilename);
                screencap = true;
            }
            else {
                // Neither command exists, so the button comes back at once and the service is free
                // for the next try.
                btn.setVisibility(View.VISIBLE);
                status=NONE;
            }
        }
    }

    public final void finish()
    {
        SingletonObject.getSingletonObject().setState("inactive");
        mSensorManager.unregisterListener(mSensorListener);
        // Removes the overlay only when it was added; clearing myView makes a second call, such as
        // the one from onDestroy, skip this block.
        if (myView!=null && opt_showbutton) {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(myView);
            myView=null;
        }
        stopSelf();

    }
    @Override
    public void onDestroy() {
        // A service ended without finish() still stops shake detection and removes the overlay;
        // after finish() this finds the overlay gone and the stop already asked.
        finish();
        super.onDestroy();
    }

    public void setScreenshotDB(boolean value) {
        // Opens the screenshotHD database at version 3 and updates the single config row with
        // idconfig '1'; the in-memory flag changes only when that row exists.
        DBApp admin = new DBApp(this, "screenshotHD", null, 3);
        db = admin.getWritableDatabase();
        Cursor c = db.rawQuery(" SELECT * FROM config WHERE idconfig='1'", null);
        if (c.moveToFirst()) {
            ContentValues modificacion = new ContentValues();
            if(value) {
                Log.d(getClass().getSimpleName(), "--------------VALUE:" + value);
                modificacion.put("screenshot", "true");
                screenshot_ok = true;
            }
            else {
                Log.d(getClass().getSimpleName(), "--------------VALUE:" + value);
                modificacion.put("screenshot", "false");
                screenshot_ok = false;
            }
            db.update("config", modificacion, "idconfig='1'", null);
        }
        c.close();
        db.close();
    }

    public boolean getScreenshotDB() {
        boolean work = false;
        DBApp admin = new DBApp(this, "screenshotHD", null, 3);
        db = admin.getWritableDatabase();
        Cursor c = db.rawQuery(" SELECT * FROM config WHERE idconfig='1'", null);
        if (c.moveToFirst()) {
            // Reads column index 2 of the config row as text; only the exact string "true" enables
            // the command, and a missing row gives false.
            if(c.getString(2).equals("true"))
                work = true;
            else
                work = false;
        }
        c.close();
        db.close();
        return work;
    }
    /**
     * Drains the command's standard output on a worker thread; each line goes to onProgressUpdate,
     * which appends it to result on the main thread.
     */
    public class RunShell extends AsyncTask<Void, String, Void> {
        private String lastLine = "";
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onProgressUpdate(String... lines) {
            result+=lines[0];
        }
        @Override
        protected Void doInBackground(Void... voids) {
            String line;
            String eol = System.getProperty("line.separator");
            BufferedReader br = new BufferedReader(inputStream);
            try {
                // readLine returns null once the process closes its output, which for these
                // commands happens when it exits, so this loop also waits for the capture to
                // finish.
                while((line=br.readLine())!=null) {
                    lastLine = line;
                    publishProgress(eol + lastLine);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty last line, or no output at all, leaves location as it was.
            if(!lastLine.equals("")) {
                location = lastLine;
            }
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void lines) {
            // With notifications off, no sound or toast is given.
            boolean notifications = preference.getBoolean("opt_notifications", true);
            File file = new File(screenshotFilename);
            // Success is judged only by whether the file now exists, not by the command's output
            // or exit code.
            if (file.exists()) {
                if (!mpshot.isPlaying() && preference.getBoolean("opt_sound", true) && notifications)
                    mpshot.start();
                btn.setVisibility(View.VISIBLE);
                // Replaces the storage root with "SDCARD:" for display, so the root followed by
                // /Screenshots/screenshot.png becomes SDCARD:/Screenshots/screenshot.png; this
                // local hides the location field.
                Pattern patron = Pattern.compile(SDCARD);
                String location = patron.matcher(screenshotFilename).replaceAll("SDCARD:");

                //FILTRAR LA IMAGEN
                if (screenshot) {
                    try {

                        Bitmap bitmapIn = Utils.getBitmap(screenshotFilename);
                        Bitmap bitmapOut = Utils.filterBlueRed(bitmapIn);
                        file.delete();

                        OutputStream fOut  = new FileOutputStream(Utils.getFilename(Utils.getSDFolder("Screenshots"),"screenshot.png"));
                        bitmapOut.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                        fOut.close();
                    }
                    catch(Exception e) {
                        Log.d(getClass().getSimpleName(), "ERROR:" + e.getMessage());
                    }
                    Log.d(getClass().getSimpleName(), "--------------GRABADO");
                }
                if (notifications) Toast.makeText(getApplicationContext(), Words.get("successfulscreenshot") + " \n" + location, Toast.LENGTH_SHORT).show();
                scanFile();
            }
            else {
                // No file came from the screenshot command, so it is marked as not working in the
                // database, later captures skip it, and screencap is tried at once under su with a
                // fixed three-second sleep.
                if (screenshot) {
                    screenshot = false;
                    screencap = true;
                    setScreenshotDB(false);
                    runSuShellCommand("ls /data/ && sleep 3 && screencap " + screenshotFilename);
                } else {
                    // The screencap attempt left no file either; the sound still plays and a
                    // failure toast is shown.
                    if (!mpshot.isPlaying() && preference.getBoolean("opt_sound", true) && notifications)
                        mpshot.start();
                    btn.setVisibility(View.VISIBLE);
                    if (notifications) Toast.makeText(getApplicationContext(), Words.get("couldnottakeascreenshot"), Toast.LENGTH_SHORT).show();
                }
            }
            status=NONE;
        }
    }
    /**
     * Drains standard error into result; on completion it shows the button and sets status to
     * NONE, independently of the outcome RunShell reports.
     */
    public class RunErrorShell extends AsyncTask<Void, String, Void> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onProgressUpdate(String... lines) {
            result+=lines[0];
        }
        @Override
        protected Void doInBackground(Void... voids) {
            String line;
            String eol = System.getProperty("line.separator");
            BufferedReader br = new BufferedReader(errorStream);
            try {
                while((line=br.readLine())!=null) {
                    publishProgress(eol + line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void lines) {
            btn.setVisibility(View.VISIBLE);
            status=NONE;
        }
    }
    /**
     * Starts /system/bin/sh and writes the command to its standard input; closing that stream lets
     * the shell read the whole command, run it and exit, since no newline is sent. The reader
     * tasks are then started on the new process's streams.
     */
    public void runUserShellCommand(String cmd) {
        Runtime rt = Runtime.getRuntime();
        Process proc = null;
        OutputStreamWriter osw = null;
        try {
            // If exec fails, proc stays null and the getInputStream call below throws, which shows
            // the failure toast and frees the button.
            proc = rt.exec("/system/bin/sh");
            osw = new OutputStreamWriter(proc.getOutputStream());
            osw.write(cmd);
            osw.flush();
            osw.close();
        } catch (Exception e) { e.printStackTrace(); }
        if (osw != null) try { osw.close(); } catch (Exception e) { e.printStackTrace(); };
        try {
            // The stream fields are replaced before the tasks start, since each task reads its
            // field when it runs.
            inputStream = new InputStreamReader(proc.getInputStream());
            errorStream = new InputStreamReader(proc.getErrorStream());
            RunShell outputReader = new RunShell();
            outputReader.execute();
            RunErrorShell errorReader = new RunErrorShell();
            errorReader.execute();
        }
        catch(Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), Words.get("couldnottakeascreenshot"), Toast.LENGTH_SHORT).show();
            btn.setVisibility(View.VISIBLE);
            status=NONE;

        }
    }
    /**
     * Same steps as runUserShellCommand, but the command goes to su, so it runs as root where su
     * grants that; when su is missing, exec throws, proc stays null and the catch below shows the
     * failure toast.
     */
    private void runSuShellCommand(String cmd) {
        Runtime rt = Runtime.getRuntime();
        Process proc = null;
        OutputStreamWriter osw = null;
        try {
            proc = rt.exec("su");
            osw = new OutputStreamWriter(proc.getOutputStream());
            osw.write(cmd);
            osw.flush();
            osw.close();
        } catch (Exception e) { e.printStackTrace(); }
        if (osw != null) try { osw.close(); } catch (Exception e) { e.printStackTrace(); };
        try {
            inputStream = new InputStreamReader(proc.getInputStream());
            errorStream = new InputStreamReader(proc.getErrorStream());
            RunShell outputReader = new RunShell();
            outputReader.execute();
            RunErrorShell errorReader = new RunErrorShell();
            errorReader.execute();
        }
        catch(Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), Words.get("couldnottakeascreenshot"), Toast.LENGTH_SHORT).show();
            btn.setVisibility(View.VISIBLE);
            status=NONE;

        }
    }

    /**
     * Makes the new file visible to the media store; any exception is swallowed.
     */
    public void scanFile() {
        try {

            // Before API 19 a media-mounted broadcast triggers a rescan; later versions use
            // MediaScannerConnection on the new file instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            } else {
                // The completion callback is empty, so nothing follows the scan.
                MediaScannerConnection.scanFile(this, new String[]{screenshotFilename}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
        } catch (Exception e) {

        }
    }
}
