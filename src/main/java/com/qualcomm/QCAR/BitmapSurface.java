/*
 * Shows a bitmap scaled into a placed rectangle. init allocates an RGB 565 bitmap of the preview
 * size, and it has to run before the first draw because onDraw always draws that bitmap. update
 * can set the rectangle and the erase and rotate flags from any thread. onDraw reads them under
 * the same lock, so a frame never sees a half-updated set.
 */
package com.qualcomm.QCAR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

// A view drawing the video background bitmap into the surface rectangle.
public class BitmapSurface extends View
{
    Bitmap  bitmap;
    /**
     * Empty until update runs.
     */
    Rect    surfaceRect = new Rect();
    boolean eraseBackground;
    boolean doRotate;

    // Constructor
    public BitmapSurface(Context context)
    {
        super(context);
    }

    public void init(int previewWidth, int previewHeight)
    {
        bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565);
    }

    // May be called off the UI thread; the view redraws on the UI thread
    public synchronized void update(int x, int y, int width, int height,
            boolean nEraseBackground, boolean nDoRotate)
    {
        // Rect takes edges, not a size: x 90 and width 640 give left 90 and right 730.
        surfaceRect.set(x, y, x + width, y + height);
        eraseBackground = nEraseBackground;
        doRotate = nDoRotate;
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        if (eraseBackground)
        {
            canvas.drawColor(Color.BLACK);
        }
        // save and restore keep the rotation from reaching anything drawn after this view.
        canvas.save();
        if (doRotate)
        {
            // Turning about the rectangle's centre keeps the picture in place; for
            // [90,40][730,520] the pivot is 410,280.
            canvas.rotate(90, surfaceRect.exactCenterX(), surfaceRect.exactCenterY());
        }
        // A null source rectangle scales the whole bitmap into surfaceRect, so 320x240 is
        // stretched to 640x480.
        canvas.drawBitmap(bitmap, null, surfaceRect, null);
        canvas.restore();
    }
}
