/*
 * Finds the app's launcher activity through the package manager, starts it under Robolectric with
 * setup(), and prints its title, the start button's text and state, and each preference's title,
 * enabled state and summary. If a dialog is still showing afterwards, it also prints the dialog's
 * title, message and visible buttons, so the output reads like the first screen a user sees. It
 * prints only and asserts nothing.
 */
package com.jalvolin.screenshothd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android's launcher would and prints what its screen shows.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent names the activity only by class name, and loading that class lets
        // buildActivity construct it. The cast requires an Activity, and the later cast requires
        // the main screen to be a PreferenceActivity.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, intent).setup().get();

        System.out.println("== " + activity.getTitle() + " (" + main.getSimpleName() + ")");
        Button start = activity.findViewById(R.id.btnStart);
        System.out.println("[" + start.getText() + "] " + (start.isEnabled() ? "enabled" : "disabled"));
        PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
        // Only the screen's direct children are listed, so a category prints as one row and its
        // contents are not walked.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println("- " + p.getTitle() + (p.isEnabled() ? "" : " (disabled)") + "\n    " + p.getSummary());
        }
        // The latest dialog may have been dismissed already, which is why isShowing is checked
        // before printing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog: " + shadowOf(dialog).getTitle());
            TextView text = dialog.findViewById(android.R.id.message);
            // A dialog built with its own view has no text in the standard message field, so the
            // text is taken from that view instead; this path requires the view to be a TextView.
            if (text == null || text.getText().length() == 0) {
                text = (TextView) shadowOf((AlertDialog) dialog).getView();
            }
            System.out.println(text.getText());
            // Only the positive and negative buttons are checked, and an absent or hidden one is
            // skipped. They print on one line, which the println below ends.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) {
                    System.out.print("[" + button.getText() + "] ");
                }
            }
            System.out.println();
        }
    }
}
