/*
 * A preference screen that configures the screenshot service and starts or stops it. onCreate
 * opens the database, wires the start button and the localized titles and summaries of each
 * preference, and enables the button only when Utils.isRoot() returns true. It ends with policy(),
 * which either loads ads or shows a blocking privacy dialog whose acceptance is stored and
 * followed by the one-time root message. On API 23 and up, starting passes through a storage
 * permission request, then an overlay grant, each continuing asynchronously in
 * onRequestPermissionsResult or onActivityResult before doBindService.
 */
package com.jalvolin.screenshothd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Options extends PreferenceActivity {

    private Button           btnStart;
    /**
     * Filled only once mConnection reports the connection, so it can still be null just after
     * bindService returns; it is cleared on disconnect and on unbind.
     */
    private ServiceShot      serviceShot;
    /**
     * True from doBindService until doUnbindService; it picks the button label and the branch
     * taken on click.
     */
    private boolean          started = false;
    private String           message = "";
    private boolean          rooted = false;
    /**
     * The request codes are matched in onActivityResult and onRequestPermissionsResult, so they
     * only need to differ from each other.
     */
    final int REQUEST_OVERLAY_PERMISSION = 110;
    final int REQUESTCODE_STORAGE_PERMISSION = 100;
    private SQLiteDatabase   db;
    /**
     * Mirrors the stored policy flag, which is the text 'true' once the policy has been accepted.
     */
    private boolean          policy = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.options);

        setContentView(R.layout.main);
        // Hands this activity to ServiceShot through its static activity field.
        ServiceShot.activity = this;

        // Apertura de la base de datos
        DBApp dbOpen = new DBApp(this, "screenshotHD", null, 3);
        db = dbOpen.getWritableDatabase();

        btnStart = (Button) findViewById(R.id.btnStart);

        //Control of the main button
        if (!started) {
            btnStart.setText(Words.get("startservice"));
        } else {
            btnStart.setText(Words.get("stopservice"));
        }

        // The main button onClick event
        btnStart.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                if (!started) {
                    // When storage must still be requested, the click ends here and
                    // onRequestPermissionsResult carries on. Overlay drawing needs an explicit
                    // grant from Settings before binding. Below API 23 there is no runtime check,
                    // so binding goes straight ahead.
                    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
                        if (storagePermitted(Options.this)) {
                            if (!Settings.canDrawOverlays(Options.this)) {
                                alertDrawPermission();
                            } else {
                                doBindService();
                            }
                        }
                    } else {
                        doBindService();
                    }

                } else {
                    doUnbindService();
                }
            }

        });


        // Preference delay options
        ListPreference lisDelay = (ListPreference) findPreference("opt_delay");
        lisDelay.setTitle( Words.get("delay") );
        lisDelay.setDialogTitle( Words.get("delay")+":" );
        // With no saved value, the first entry is selected so that getEntry() below has something
        // to return.
        if (lisDelay.getValue() == null) {
            lisDelay.setValueIndex(0);
        }
        lisDelay.setSummary(Words.get("delaybeforeshot")+": "+lisDelay.getEntry().toString());

        lisDelay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the stored value string with " s" appended, while the summary set in
                // onCreate uses the entry text instead.
                preference.setSummary(Words.get("delaybeforeshot") + ": " + newValue.toString() + " s");
                return true;
            }
        });

        // Shake to shot
        final CheckBoxPreference checkShakeToShot = (CheckBoxPreference) findPreference("opt_shaketoshot");
        checkShakeToShot.setTitle( Words.get("shaketoshot") );
        checkShakeToShot.setSummary( Words.get("shaketoshot_full") );

        // Show button
        final CheckBoxPreference checkShowButton = (CheckBoxPreference) findPreference("opt_showbutton");
        checkShowButton.setTitle( Words.get("camerabutton") );
        checkShowButton.setSummary( Words.get("camerabutton_full") );
        checkShowButton.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is a Boolean, so equals(false) holds when the box is being cleared.
                // Unchecking the camera button checks and locks shake to shot; checking it again
                // only unlocks that box and leaves its state as it is.
                if (newValue.equals(false)) {
                    checkShakeToShot.setChecked(true);
                    checkShakeToShot.setEnabled(false);
                } else {
                    checkShakeToShot.setEnabled(true);
                }

                return true;
            }
        });

        // Button position
        String[] entriesPosition = { Words.get("right_top"), Words.get("right_bottom"), Words.get("left_top"), Words.get("left_bottom") };

        ListPreference listButtonPosition = (ListPreference) findPreference("opt_buttonposition");

        listButtonPosition.setTitle(Words.get("buttonposition"));
        listButtonPosition.setDialogTitle(Words.get("buttonposition"));
        listButtonPosition.setEntries(entriesPosition);
        if (listButtonPosition.getValue() == null) {
            listButtonPosition.setValueIndex(0);
        }
        listButtonPosition.setSummary( Words.get(listButtonPosition.getValue()) );

        listButtonPosition.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(Words.get(newValue.toString()));
                return true;
            }
        });

        // The preference is disabled while the opt_showbutton checkbox is unchecked.
        listButtonPosition.setDependency("opt_showbutton");

        // Notifications
        CheckBoxPreference checkNotifications = (CheckBoxPreference) findPreference("opt_notifications");
        checkNotifications.setTitle( Words.get("notifications") );
        checkNotifications.setSummary( Words.get("notifications_full") );

        // Sound
        CheckBoxPreference checkSound = (CheckBoxPreference) findPreference("opt_sound");
        checkSound.setTitle( Words.get("sound") );
        checkSound.setSummary( Words.get("sound_full") );

        // Size button
        SeekBarPreference seekbarButtonSize = (SeekBarPreference) findPreference("opt_buttonsize");
        seekbarButtonSize.setTitle( Words.get("buttonsize") );
        seekbarButtonSize.setDialogTitle( Words.get("buttonsize") );
        seekbarButtonSize.setSummary( Words.get("choosebuttonsize") );
        seekbarButtonSize.setDependency("opt_showbutton");

        // Checking if the device is rooted
        rooted = Utils.isRoot();
        // Without root the start button stays disabled, so the service can only be started where
        // Utils.isRoot() returns true.
        if (rooted) {
            btnStart.setEnabled(true);
        } else {
            btnStart.setEnabled(false);
        }

        // Privacy policy
        policy();
    }


    // Draw permission alert
    public void alertDrawPermission() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage( Words.get("drawpermission") );
        // Ok opens the system overlay settings, and the outcome comes back through
        // onActivityResult. Cancel only dismisses the dialog, leaving the service unstarted.
        alert.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                requestManageOverlayPermission();

            }
        });
        alert.setNegativeButton( Words.get("cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }


    // Bind the service
    public void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed, and serviceShot is filled later by
        // mConnection. moveTaskToBack hides the task without destroying the activity, so the
        // binding stays alive.
        bindService(new Intent(Options.this, ServiceShot.class), mConnection, Context.BIND_AUTO_CREATE);
        btnStart.setText( Words.get("stopservice") );
        moveTaskToBack(true);
        started = true;
    }

    // Unbind the service
    public void doUnbindService() {
        // Guarded by started because unbindService throws IllegalArgumentException for a
        // connection that is not bound. serviceShot.finish() is called only if the connection has
        // already delivered the service, and the activity itself finishes last.
        if (started) {
            unbindService(mConnection);
            if (serviceShot != null) serviceShot.finish();
            serviceShot = null;
            started = false;
            finish();
        }
    }

    // BackKey listener
    @Override
    public void onBackPressed() {
        //Show home screen:
        moveTaskToBack(true);
    }

    // Request the draw over other apps permission
    public void requestManageOverlayPermission() {

        // Does nothing below API 23 or when overlays are already allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // The package: URI opens this app's own page in the overlay settings.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);


            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored because the user returns from Settings with Back, so the
        // grant itself is checked again before binding.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            //If Settings.canDrawOverlays return true here it means the overlay permission is successfully get.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    doBindService();
                }
            }
        }
    }

    // Service connection
    private ServiceConnection mConnection = new ServiceConnection() {
        // The cast requires ServiceShot to hand back its LocalBinder; any other binder type would
        // throw ClassCastException here.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            serviceShot = ((ServiceShot.LocalBinder) binder).getService();
        }

        // Called only when the service's process is lost, not on unbind; doUnbindService clears
        // serviceShot itself.
        public void onServiceDisconnected(ComponentName className) {
            serviceShot = null;
        }
    };


    // Check permissions READ and WRITE EXTERNAL STORAGE
    private boolean storagePermitted(Activity activity) {

        boolean permitted = true;

        // If either permission is missing, both are requested. The request is asynchronous, so
        // false is returned at once and the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    REQUESTCODE_STORAGE_PERMISSION
            );

           permitted = false;
        }

        return permitted;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUESTCODE_STORAGE_PERMISSION: {
                // Only the first result, READ_EXTERNAL_STORAGE, is checked before moving on to the
                // overlay prompt, which is skipped when overlays are already allowed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    if (!Settings.canDrawOverlays(this)) {
                        alertDrawPermission();
                    } else {
                        doBindService();
                    }
                    Log.d(getClass().getSimpleName(), "-------PERMISSION STORAGE OK");
                } else {

                    // A denial shows a toast and leaves the service unstarted until the button is
                    // pressed again.
                    Toast.makeText(getApplicationContext(), Words.get("permissiondenied"), Toast.LENGTH_LONG).show();
                    return;
                }
            }


        }
    }

    // Customizing the message for rooted and not rooted devices
    public void messageRoot() {
        // Column 1 of SELECT * is data, which stays '' until this message has been shown once.
        Cursor c = db.rawQuery(" SELECT * FROM config WHERE idconfig='1'", null);
        if (c.moveToFirst()) {
            if (c.getString(1).equals("")) {
                if (rooted) {
                    message = Words.get("deviceisrooted");
                } else {
                    message = Words.get("deviceisnotrooted");
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(message);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();
                // Writing 'started' right after showing the dialog makes later calls skip it.
                ContentValues valuesConfig = new ContentValues();
                valuesConfig.put("data", "started");
                db.update("config", valuesConfig, "idconfig='1'", null);

            }
        }
        c.close();
    }

    // Loading ADS
    public void ads() {
        // Builds a request with no extra options and loads it into the adView from the main
        // layout.
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    // Privacy policy
    public void policy() {
        // Column 1 is the policy text, and anything other than 'true' counts as not accepted; if
        // no row is found, the field keeps its current value.
        Cursor c = db.rawQuery(" SELECT * FROM policy WHERE idpolicy='1'", null);

        if (c.moveToFirst()) {
            if (c.getString(1).equals("true")) {
                 policy = true;
            } else {
                 policy = false;
            }
        }
        c.close();

        // When the policy is already accepted, db is closed right away, so messageRoot, which
        // needs db, never runs on this path.
        if (policy) {
            ads();
            db.close();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Privacy Policy");

            TextView txtPolicy = new TextView(this);
            // Padding values are in pixels.
            txtPolicy.setPadding(40,80,40,40);

            String msgPrivacy;

            msgPrivacy = "<p style='text-align:center'>By using this App, you agree" +
                    " the <a href='http://developer.example/apps/terms.html'>" +
                    "Terms and Conditions</a>, and the " +
                    "<a href='http://developer.example/apps/privacy-shd.html'>Privacy Policy</a>.</p>";
            txtPolicy.setText(Html.fromHtml(msgPrivacy));
            // LinkMovementMethod makes the anchors in the Html text clickable, opening the terms
            // and privacy pages.
            txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());

            alert.setView(txtPolicy);

            // The order matters: acceptance is persisted, then messageRoot runs while db is still
            // open, and only then is db closed. The root message can therefore appear only on the
            // launch where the policy is accepted.
            alert.setPositiveButton( "Accept", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    policy = true;
                    dialog.cancel();
                    ads();

                    ContentValues valuesPolicy = new ContentValues();
                    valuesPolicy.put("policy", "true");
                    db.update("policy", valuesPolicy, "idpolicy='1'", null);

                    messageRoot();
                    db.close();
                }
            });

            // Declining closes db and finishes the activity, so the screen cannot be used until
            // the policy is accepted.
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    policy = false;
                    db.close();
                    finish();
                }
            });
            // Not cancelable, so Back or a tap outside cannot dismiss the dialog without a choice.
            alert.setCancelable(false);
            alert.show();
        }
    }

}
