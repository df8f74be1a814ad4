/*
 * Drives a DrawView with touch events sent straight to onTouchEvent and checks what it paints by
 * rendering it into a 400×400 bitmap and reading single pixels. The test presses the icon, drags
 * it, releases it, then presses away from it and drags, checking the icon's colour at its old and
 * new places after each step.
 */
package com.jalvolin.screenshothd;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawViewTest {
    // The placeholder icons: a grey disc when released, a green one when pressed
    private static final int OFF = 0xff606060;
    private static final int ON = 0xff00a000;

    private static void touch(DrawView view, int action, int x, int y) {
        // The MotionEvent has zero down and event times and zero meta state, and it goes directly
        // to onTouchEvent, so no dispatch through a window is involved.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static int colorAt(DrawView view, int x, int y) {
        // Each call draws the whole view into a new transparent bitmap, so a pixel the view did
        // not paint reads as 0.
        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    @Test
    public void iconFollowsTheFingerOnlyWhenPressedOnIt() {
        DrawView view = new DrawView(RuntimeEnvironment.getApplication());
        assertEquals(OFF, colorAt(view, 225, 225));

        touch(view, MotionEvent.ACTION_DOWN, 210, 210);
        assertEquals(ON, colorAt(view, 225, 225));
        touch(view, MotionEvent.ACTION_MOVE, 300, 300);
        assertEquals(ON, colorAt(view, 300, 300));
        // The old spot now reads 0, fully transparent, so the icon moved rather than being drawn
        // in both places.
        assertEquals(0, colorAt(view, 225, 225));
        touch(view, MotionEvent.ACTION_UP, 300, 300);
        assertEquals(OFF, colorAt(view, 300, 300));

        // The icon now sits around (300, 300), so a press at (100, 100) is not on it; the move
        // that follows leaves it in place and grey.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150, 150);
        assertEquals(OFF, colorAt(view, 300, 300));
        assertEquals(0, colorAt(view, 150, 150));
    }
}
