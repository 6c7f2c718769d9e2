/*
 * Runs a BackgroundSurfaceManager through three stages: a camera-surface background, a switch to a
 * bitmap background, and a pause. After each stage it prints what sits beside the GL view, whether
 * the camera is previewing and the GL render mode. Robolectric has no window system, so the test
 * fires the surface holder's callbacks itself in the order a real window would. The print step
 * relies on the manager putting its background view directly after the GL view in the content
 * layout.
 */
package com.qualcomm.QCAR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

// The app's part, run under Robolectric:
// mvn -q test -Dtest=BackgroundSurfaceManagerExample
@RunWith(RobolectricTestRunner.class)
public class BackgroundSurfaceManagerExample
{
    FrameLayout content;
    GLSurfaceView glView;
    BackgroundSurfaceManager manager;
    CameraPreview cameraPreview;

    @Test
    public void run()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new FrameLayout(activity);
        glView = new GLSurfaceView(activity);
        // A renderer must be set before the manager can change the GL view's render mode.
        glView.setRenderer(new GLSurfaceView.Renderer()
        {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
            public void onSurfaceChanged(GL10 gl, int width, int height) {}
            public void onDrawFrame(GL10 gl)
            {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            }
        });
        content.addView(glView);
        activity.setContentView(content);

        cameraPreview = new CameraPreview(activity);
        manager = new BackgroundSurfaceManager(activity, cameraPreview);
        manager.setRenderLimits(10, 30);
        manager.setSynchronousRenderMode(true);
        print("render limits 10 to 30 fps, synchronous");

        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        manager.init(BackgroundSurfaceManager.PREVIEW_CAMERASURFACE, 640, 480);
        // The preview fills the screen's width, keeping its 4:3 shape
        manager.setSurfaceParameters(screen.widthPixels, screen.heightPixels,
                screen.widthPixels, screen.widthPixels * 3 / 4, 0, 0);
        manager.onResume();
        // The window system creates and sizes the camera surface
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf(manager.cameraSurface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
            // CameraPreview ignores the size and only sets the orientation from the configuration.
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        manager.requestRender();
        print("camera surface, " + screen.widthPixels + "x" + screen.heightPixels + " screen");

        // Switching sources takes a new init followed by onResume.
        manager.init(BackgroundSurfaceManager.PREVIEW_BITMAP, 640, 480);
        manager.onResume();
        // The window system destroys the detached camera surface
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            // This releases the camera, so the next print reports no preview.
            callback.surfaceDestroyed(holder);
        }
        print("bitmap");

        // After the pause the GL view has no neighbour, so the print shows nothing.
        manager.onPause();
        print("paused");
    }

    private void print(String step)
    {
        // Index plus one is the view after the GL view; getChildAt returns null when there is
        // none.
        View next = content.getChildAt(content.indexOfChild(glView) + 1);
        System.out.println(step + ": next to the GL view "
                + (next == null ? "nothing" : next.getClass().getSimpleName()
                        + " at " + manager.surfacePosX + "," + manager.surfacePosY
                        + " padded " + next.getPaddingLeft() + "," + next.getPaddingTop()
                        + "," + next.getPaddingRight() + "," + next.getPaddingBottom())
                + "; camera previewing: "
                + (cameraPreview.camera != null && shadowOf(cameraPreview.camera).isPreviewing())
                + "; render mode: " + (glView.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY
                        ? "when dirty" : "continuously"));
    }
}
