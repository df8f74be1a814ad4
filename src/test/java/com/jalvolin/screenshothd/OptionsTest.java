/*
 * Exercises the Options settings activity under Robolectric. It covers localized texts, the
 * privacy policy dialog at first launch, and how accepting or cancelling that dialog is stored in
 * the app's SQLite database. It also covers a database upgrade, the effect of each preference on
 * screen and in SharedPreferences, the button size dialog, and the back key. Helpers launch a new
 * activity, run queued main-thread work, press buttons of the latest alert dialog and read single
 * values from the database, so every assertion sees the state after all posted work has run.
 */
package com.jalvolin.screenshothd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * This field is read when the test instance is built, before any test changes the locale, so
     * restoreLocale can put the default back. Locale.setDefault is JVM-wide and would otherwise
     * carry into later tests.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static Options launch() {
        return Robolectric.buildActivity(Options.class).setup().get();
    }

    private static void idle() {
        // Runs everything posted to the main looper, so click handlers that post work have
        // finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        // Acts on whichever alert dialog was created last, so it must be called while the wanted
        // dialog is still the latest one.
        dialog().getButton(button).performClick();
        idle();
    }

    private static String row(String sql) {
        // Opens the app's database at version 3 and returns the first column of the first row,
        // with the query's single parameter bound to "1". The query must match a row: with none,
        // getString on the unpositioned cursor throws.
        SQLiteDatabase db = new DBApp(RuntimeEnvironment.getApplication(), "screenshotHD", null, 3).getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[] {"1"});
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        db.close();
        return value;
    }

    // A tap on the preference's row of the settings list
    private static void click(Options options, String key) {
        ListView list = options.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared by identity with the preference object, so the click
            // lands on the row a user would tap. A key not on the screen matches no row, and the
            // call only idles.
            if (list.getAdapter().getItem(i) == options.findPreference(key)) {
                // performItemClick goes through the list's item click listener, which
                // PreferenceScreen uses to open the preference's dialog or toggle its checkbox.
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    @Test
    public void settingsScreenOpensInThePhonesLanguage() {
        Options options = launch();
        Button start = options.findViewById(R.id.btnStart);
        assertEquals("Start the service", start.getText().toString());
        // These machines have a root-owned su on the PATH, as a rooted phone does
        assertTrue(Utils.isRoot());
        assertTrue(start.isEnabled());
        assertEquals("Delay before the screenshot: 2 s", options.findPreference("opt_delay").getSummary());

        // The locale is changed before a new launch, so the new screen builds its texts in that
        // language.
        Locale.setDefault(Locale.FRENCH);
        options = launch();
        assertEquals("Démarrer le service", ((Button) options.findViewById(R.id.btnStart)).getText().toString());
        assertEquals("Retarder", options.findPreference("opt_delay").getTitle());
        assertEquals("Droite et en haut", options.findPreference("opt_buttonposition").getSummary());

        Locale.setDefault(new Locale("es"));
        assertEquals("Sonido", launch().findPreference("opt_sound").getTitle());

        Locale.setDefault(Locale.GERMAN);
        // With German the title comes out in English, so at least this text falls back to English
        // when a language has no translation of its own.
        assertEquals("Camera button", launch().findPreference("opt_showbutton").getTitle());
    }

    @Test
    public void acceptingThePolicyStoresItLoadsTheAdAndTellsIfRootedOnce() {
        Options options = launch();
        AlertDialog policy = dialog();
        assertEquals("Privacy Policy", shadowOf(policy).getTitle());
        // The policy dialog cannot be cancelled with the back key.
        assertFalse(shadowOf(policy).isCancelable());
        TextView text = (TextView) shadowOf(policy).getView();
        // The policy text must carry exactly two links, counted as URLSpans across the whole text.
        assertEquals(2, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
        AdView ad = options.findViewById(R.id.adView);
        // No ad is requested until the policy is accepted; accepting it triggers the request.
        assertNull(ad.getRequest());

        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("true", row("SELECT policy FROM policy WHERE idpolicy = ?"));
        assertNotNull(ad.getRequest());
        // After acceptance, a second dialog reports that the device is rooted, and the config row
        // then holds "started".
        assertEquals(Words.get("deviceisrooted"), shadowOf(dialog()).getMessage().toString());
        assertEquals("started", row("SELECT data FROM config WHERE idconfig = ?"));

        // A relaunch with the policy already accepted shows no new dialog at all and loads the ad
        // right away.
        int shown = ShadowDialog.getShownDialogs().size();
        options = launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNotNull(((AdView) options.findViewById(R.id.adView)).getRequest());
    }

    @Test
    public void cancellingThePolicyClosesTheAppAndAsksAgain() {
        Options options = launch();
        // Cancelling finishes the activity and stores "false". A later launch shows the policy
        // again, which makes two dialogs shown in total.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(options.isFinishing());
        assertEquals("false", row("SELECT policy FROM policy WHERE idpolicy = ?"));

        launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("Privacy Policy", shadowOf(dialog()).getTitle());
    }

    @Test
    public void upgradeToVersion3AsksForThePolicyAgainAndKeepsConfig() {
        // Opens the database at version 2 to write a state with the policy accepted and config
        // "started". The launch then opens it at version 3, and the policy dialog returns while
        // config is kept.
        SQLiteDatabase old = new DBApp(RuntimeEnvironment.getApplication(), "screenshotHD", null, 2).getWritableDatabase();
        old.execSQL("UPDATE policy SET policy = ?", new Object[] {"true"});
        old.execSQL("UPDATE config SET data = ?", new Object[] {"started"});
        old.close();

        launch();
        AlertDialog policy = dialog();
        assertEquals("Privacy Policy", shadowOf(policy).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // The root message was shown before the upgrade, so it is not shown again
        assertEquals(policy, dialog());
        assertEquals("true", row("SELECT policy FROM policy WHERE idpolicy = ?"));
    }

    @Test
    public void settingsChangeOnTheScreenAndPersist() {
        Options options = launch();
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(options);

        click(options, "opt_delay");
        // Item 2 of the delay list stores "5", and the summary is rebuilt from that stored value.
        shadowOf(dialog()).clickOnItem(2);
        idle();
        assertEquals("Delay before the screenshot: 5 s", options.findPreference("opt_delay").getSummary());
        assertEquals("5", stored.getString("opt_delay", null));

        CheckBoxPreference shake = (CheckBoxPreference) options.findPreference("opt_shaketoshot");
        // Turning the camera button off forces shake-to-shot on and disables it, and it also
        // disables the button position and size options. Turning the button on again re-enables
        // them.
        click(options, "opt_showbutton");
        assertFalse(stored.getBoolean("opt_showbutton", true));
        assertTrue(shake.isChecked());
        assertTrue(stored.getBoolean("opt_shaketoshot", false));
        assertFalse(shake.isEnabled());
        assertFalse(options.findPreference("opt_buttonposition").isEnabled());
        assertFalse(options.findPreference("opt_buttonsize").isEnabled());
        click(options, "opt_showbutton");
        assertTrue(shake.isEnabled());
        assertTrue(options.findPreference("opt_buttonposition").isEnabled());

        // The locale changes without a relaunch, yet the new summary comes out in Spanish, so this
        // summary is built in the current language each time the choice changes.
        Locale.setDefault(new Locale("es"));
        click(options, "opt_buttonposition");
        shadowOf(dialog()).clickOnItem(3);
        idle();
        assertEquals("Izquierda y abajo", options.findPreference("opt_buttonposition").getSummary());
        // The stored value is a language-neutral key, while only the summary is localized.
        assertEquals("left_bottom", stored.getString("opt_buttonposition", null));

        // Both checkboxes start checked, so one click each stores false.
        click(options, "opt_notifications");
        click(options, "opt_sound");
        assertFalse(stored.getBoolean("opt_notifications", true));
        assertFalse(stored.getBoolean("opt_sound", true));
    }

    @Test
    public void buttonSizeDialogPreviewsTheButtonAndStoresOnOk() {
        Options options = launch();
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(options);
        // Layout widths are in pixels, so the expected sizes convert dp by the screen density and
        // round to the nearest pixel.
        float density = options.getResources().getDisplayMetrics().density;

        click(options, "opt_buttonsize");
        SeekBar bar = dialog().findViewById(R.id.skbButtonSize);
        // The bar runs from 0 to 50 and starts at 20. The preview width is the progress plus 40
        // dp, so progress 30 gives a width of 70 dp.
        assertEquals(50, bar.getMax());
        assertEquals(20, bar.getProgress());
        bar.setProgress(30);
        assertEquals((int) (70 * density + 0.5f), dialog().findViewById(R.id.btnIcon).getLayoutParams().width);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(30, stored.getInt("opt_buttonsize", 0));

        // Reopening shows the stored 30, and a change closed with the negative button is not
        // stored.
        click(options, "opt_buttonsize");
        bar = dialog().findViewById(R.id.skbButtonSize);
        assertEquals(30, bar.getProgress());
        bar.setProgress(10);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(30, stored.getInt("opt_buttonsize", 0));
    }

    @Test
    public void backKeyMovesTheAppToTheBack() {
        Options options = launch();
        // Back does not finish the settings screen; it moves the whole task behind other apps.
        options.onBackPressed();
        assertTrue(shadowOf(options).isTaskMovedToBack());
    }
}
