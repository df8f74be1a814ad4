package com.jalvolin.screenshothd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * A bitmap decoded from a drawable, placed at a point that can move; its image can be swapped in
 * place.
 */
public class BitmapDinamic {
    private Bitmap bitmap;
    private Point point;

    public BitmapDinamic(Context context, int drawable, Point point) {
        // The Point is stored as given, not copied, so setX and setY also move the caller's Point.
        this.point = point;
        setBitmap(context, drawable);
    }

    /**
     * Replaces only the image and leaves the position alone. getWidth and getHeight report the new
     * bitmap from then on.
     */
    public void setBitmap(Context context, int drawable) {
        bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public int getX() {
        return point.x;
    }

    public int getY() {
        return point.y;
    }

    public void setX(int x) {
        point.x = x;
    }

    public void setY(int y) {
        point.y = y;
    }
}
