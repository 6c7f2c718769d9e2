/*
 * A SurfaceView whose holder passes its create, change and destroy events to the given
 * CameraPreview.
 */
package com.qualcomm.QCAR;

import android.content.Context;
import android.view.SurfaceView;

// The surface the camera preview is shown on; its surface events go to the
// CameraPreview callback.
public class CameraSurface extends SurfaceView
{
    // Constructor
    public CameraSurface(Context context, CameraPreview cameraPreview)
    {
        super(context);
        getHolder().addCallback(cameraPreview);
    }
}
