/*
 * A draggable picture view. A press inside the picture's bounds swaps it to the pressed icon,
 * moves while held recentre the picture under the finger, and lifting restores the idle icon. tl
 * and br cache the bounding box and are refreshed from ball on each press, and touched carries the
 * press result to later move events.
 */
package com.jalvolin.screenshothd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class DrawView extends View {
    private BitmapDinamic ball;          //our picture
    private Paint mLoadPaint;         //paint used to draw the picture
    private Point tl = new Point();    //top left corner of the picture
    private Point br = new Point();   //bottom right corner of the picture
    /**
     * Set on ACTION_DOWN only when the press hit the picture; it gates dragging.
     */
    boolean touched = false;
    Context context;

    public DrawView(Context context) {
        super(context);
        this.context = context;
        setFocusable(true);

        Point p = new Point();
        //initial position of the picture
        p.x = 200;
        p.y = 200;
        ball = new BitmapDinamic(context, R.drawable.icon_off, p);
        tl = p;
        // br starts at p plus the picture size; for example, a 64x64 image at (200,200) gives br
        // (264,264).
        br.x = p.x + ball.getWidth();
        br.y = p.y + ball.getHeight();

        //set up the paint
        mLoadPaint = new Paint();
        mLoadPaint.setAntiAlias(true);
        mLoadPaint.setARGB(255, 255, 0, 0);

    }

    @Override
    protected void onDraw(Canvas canvas) {


        //draw the image
        canvas.drawBitmap(ball.getBitmap(), ball.getX(), ball.getY(), mLoadPaint);

    }

    /**
     * Recomputes the box from the picture's current position and size, which must happen before
     * hit testing because drags and move() change the position.
     */
    public void calculate() {
        tl.x = ball.getX();
        tl.y = ball.getY();

        br.x = ball.getX()+ball.getWidth();
        br.y = ball.getY()+ball.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Log.d(getClass().getSimpleName(), "------------------TOUCH");

        int eventaction = event.getAction();

        int X = (int)event.getX();
        int Y = (int)event.getY();
        switch (eventaction ) {

            case MotionEvent.ACTION_DOWN:
                calculate();
                // Bounds are inclusive: with tl (200,200) and br (264,264), a press at (264,230)
                // still counts as a hit.
                if (event.getX()>=tl.x && event.getX()<=br.x &&
                        event.getY()>=tl.y && event.getY()<=br.y) {
                    ball.setBitmap(context, R.drawable.icon_on);
                    touched = true;
                } else {
                    touched = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (touched) {
                    Log.d(getClass().getSimpleName(), "------------------MOVE-INTO");
                    // Offsets by half the size so the centre follows the finger; a 64-wide picture
                    // under x=300 gets x=268.
                    ball.setX(X-(ball.getWidth()/2));
                    ball.setY(Y-(ball.getHeight()/2));

                }
                break;

            case MotionEvent.ACTION_UP:

                // Lifting always restores the idle icon and clears touched, whether or not the
                // press hit.
                ball.setBitmap(context, R.drawable.icon_off);
                touched = false;
                break;
        }

        // Returning true for ACTION_DOWN is what keeps the MOVE and UP events of the gesture
        // coming to this view.
        invalidate();
        //redraw the canvas
        return true;

    }

    /**
     * Sets the position without invalidating, so the change shows at the next redraw; tl and br
     * follow only at the next calculate().
     */
    public void move(int x, int y) {
        ball.setX(x);
        ball.setY(y);
    }

}
