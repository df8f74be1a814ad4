/*
 * Dialog preference that picks a button size with a seek bar while a sample button in the dialog
 * grows and shrinks to match. onBindDialogView loads the stored value (20 when none is stored),
 * sizes the sample and attaches the listener. Each progress change resizes the sample. Closing
 * with a positive result stores the bar's progress as an int.
 */
package com.jalvolin.screenshothd;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar barControl = null;
    private Button btnIcon;
    private View view;
    private Context context;
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setDialogLayoutResource(R.layout.buttonsize);
        setPersistent(true);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Only a positive close saves; cancelling drops the moved position, and the next bind
            // restores the stored one.
            persistInt(barControl.getProgress());
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        btnIcon = (Button)view.findViewById(R.id.btnIcon);

        barControl = (SeekBar)view.findViewById(R.id.skbButtonSize);
        // Progress runs 0 to 50, so the sample is 40 to 90 dp wide and tall.
        barControl.setMax(50);


        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: a stored 20 on density 1.5
        // gives 60 * 1.5 + 0.5 = 90.5, so 90 px.
        int dpAsPixels = (int) ((40+this.getPersistedInt(20))*scale + 0.5f);
        btnIcon.setLayoutParams(new  LinearLayout.LayoutParams(dpAsPixels,dpAsPixels));
        barControl.setProgress(this.getPersistedInt(20));

        barControl.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) ((40+progress)*scale + 0.5f);
        btnIcon.setLayoutParams(new  LinearLayout.LayoutParams(dpAsPixels,dpAsPixels));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
