/*
 * Runs the device camera from surface events. surfaceCreated opens the camera and starts its
 * preview on the holder, and surfaceChanged sets the display orientation. surfaceDestroyed stops
 * and releases the camera and clears the field, so the next surfaceCreated opens a fresh one. The
 * field is null before the first successful open and after destruction, which is why the later
 * callbacks check it.
 */
package com.qualcomm.QCAR;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

// The camera callback of the CameraSurface: runs the device camera's
// preview on the surface while that surface exists.
public class CameraPreview implements SurfaceHolder.Callback
{
    private static final String LOGTAG = "QCAR";

    Activity activity;
    Camera   camera;

    // Constructor
    public CameraPreview(Activity nActivity)
    {
        activity = nActivity;
    }

    // The camera delivers landscape frames, so they are turned to fit a
    // portrait screen
    public boolean getDoRotate()
    {
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "Could not start the camera preview");
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (camera != null)
        {
            // 90 degrees in portrait, 0 in landscape; the reported size is not used.
            camera.setDisplayOrientation(getDoRotate() ? 90 : 0);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (camera != null)
        {
            camera.stopPreview();
            camera.release();
            // Cleared so a second destroy does not release the camera again.
            camera = null;
        }
    }
}
