/*
 * Checks BackgroundSurfaceManager under Robolectric against a content layout that holds one GL
 * view. It covers where each preview mode puts its view and with what padding, how the camera
 * follows surface events, what the bitmap surface draws, and how pause, resume and synchronous
 * rendering behave. The GL view counts its render requests, and tests poll that count because
 * renders can come from another thread. setUp builds a fresh activity and manager for each test,
 * and tearDown pauses the manager so a render timer does not outlive its test.
 */
package com.qualcomm.QCAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSurfaceManagerTest
{
    // The app's GL view, counting the renders asked of it
    static class CountingGLSurfaceView extends GLSurfaceView
    {
        /**
         * Atomic because render requests can come from the manager's timer thread while the test
         * thread reads the count.
         */
        final AtomicInteger renders = new AtomicInteger();

        CountingGLSurfaceView(Context context)
        {
            super(context);
            // GLSurfaceView needs a renderer before its render mode can be set.
            setRenderer(new Renderer()
            {
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
                public void onSurfaceChanged(GL10 gl, int width, int height) {}
                public void onDrawFrame(GL10 gl) {}
            });
        }

        @Override
        public void requestRender()
        {
            renders.incrementAndGet();
            super.requestRender();
        }
    }

    // Records what a view draws
    static class RecordingCanvas extends Canvas
    {
        final List<String> calls = new ArrayList<>();

        @Override public void drawColor(int color) { calls.add("erase " + color); }
        @Override public void rotate(float degrees) { calls.add("rotate " + degrees); }
        @Override public void translate(float dx, float dy) { calls.add("translate " + dx + "," + dy); }
        @Override public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint)
        {
            calls.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " at " + dst.toShortString());
        }
    }

    Activity activity;
    FrameLayout content;
    CountingGLSurfaceView glView;
    BackgroundSurfaceManager manager;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new FrameLayout(activity);
        glView = new CountingGLSurfaceView(activity);
        content.addView(glView);
        activity.setContentView(content);
        manager = new BackgroundSurfaceManager(activity, new CameraPreview(activity));
    }

    @After
    public void tearDown()
    {
        manager.onPause();
    }

    private void awaitRenders(int count) throws InterruptedException
    {
        // Polls every 5 ms for up to 20 seconds, then asserts, so a slow timer fails with the
        // count in the message.
        long deadline = System.currentTimeMillis() + 20000;
        while (glView.renders.get() < count && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(5);
        }
        assertTrue("renders: " + glView.renders.get(), glView.renders.get() >= count);
    }

    private CameraSurface resumeWithCameraSurface(int mode)
    {
        assertTrue(manager.init(mode, 640, 480));
        // An 800x600 screen with a 640x480 surface at offset 0,0 leaves 80 pixels on each side and
        // 60 above and below.
        manager.setSurfaceParameters(800, 600, 640, 480, 0, 0);
        manager.onResume();
        // The camera surface is expected inside a FrameLayout placed right after the GL view.
        FrameLayout layout = (FrameLayout) content.getChildAt(1);
        return (CameraSurface) layout.getChildAt(0);
    }

    // Fires the holder's callbacks as the window system would and returns the opened camera
    private Camera createAndChangeSurface(CameraSurface surface)
    {
        // The fake holder never fires callbacks on its own; they are fired here in
        // create-then-change order.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        CameraPreview preview = manager.cameraPreview;
        assertTrue(shadowOf(preview.camera).isPreviewing());
        assertSame(holder, shadowOf(preview.camera).getPreviewDisplay());
        return preview.camera;
    }

    // Camera surface background

    @Test
    public void cameraSurfaceIsPaddedAndPreviewsTurnedInPortrait()
    {
        CameraSurface surface = resumeWithCameraSurface(BackgroundSurfaceManager.PREVIEW_CAMERASURFACE);
        View layout = content.getChildAt(1);
        // The padding is the centring margin: (800-640)/2 = 80 and (600-480)/2 = 60.
        assertEquals(Arrays.asList(80, 60, 80, 60), Arrays.asList(layout.getPaddingLeft(),
                layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom()));

        Camera camera = createAndChangeSurface(surface);
        ShadowCamera shadowCamera = shadowOf(camera);
        // Without qualifiers the configuration is portrait, so the preview is turned 90 degrees.
        assertEquals(90, shadowCamera.getDisplayOrientation());

        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceDestroyed(surface.getHolder());
        }
        // Destroying the surface has to both stop the preview and release the camera.
        assertFalse(shadowCamera.isPreviewing());
        assertTrue(shadowCamera.isReleased());
    }

    @Test
    @Config(qualifiers = "land")
    public void cameraPreviewIsNotTurnedInLandscape()
    {
        CameraSurface surface = resumeWithCameraSurface(BackgroundSurfaceManager.PREVIEW_CAMERASURFACE);
        assertEquals(0, shadowOf(createAndChangeSurface(surface)).getDisplayOrientation());
    }

    @Test
    public void texturePlusCameraSurfaceIsNotPadded()
    {
        // In this mode the layout gets no centring padding.
        resumeWithCameraSurface(BackgroundSurfaceManager.PREVIEW_RGB565_TEXTURE_PLUS_CAMERASURFACE);
        View layout = content.getChildAt(1);
        assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(layout.getPaddingLeft(),
                layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom()));
    }

    // Bitmap background

    @Test
    public void bitmapSurfaceDrawsTheBitmapIntoThePlacedRectangle()
    {
        assertTrue(manager.init(BackgroundSurfaceManager.PREVIEW_BITMAP, 320, 240));
        // The offsets shift the centred rectangle: left (800-640)/2+10 = 90, top (600-480)/2-20 =
        // 40, right 730, bottom 520.
        manager.setSurfaceParameters(800, 600, 640, 480, 10, -20);
        manager.onResume();
        BitmapSurface surface = (BitmapSurface) content.getChildAt(1);

        RecordingCanvas canvas = new RecordingCanvas();
        surface.draw(canvas);
        // -16777216 is Color.BLACK, and 410,280 is the centre of [90,40][730,520], used as the
        // rotation pivot.
        assertEquals(Arrays.asList("erase -16777216", "translate 410.0,280.0", "rotate 90.0",
                "translate -410.0,-280.0", "bitmap 320x240 at [90,40][730,520]"), canvas.calls);

        // With both flags off, only the scaled bitmap is drawn.
        surface.update(90, 40, 640, 480, false, false);
        canvas = new RecordingCanvas();
        surface.draw(canvas);
        assertEquals(Arrays.asList("bitmap 320x240 at [90,40][730,520]"), canvas.calls);
    }

    // The manager's own jobs

    @Test
    public void textureModesAddNoView()
    {
        for (int mode : new int[] { BackgroundSurfaceManager.PREVIEW_RGB565_TEXTURE,
                BackgroundSurfaceManager.PREVIEW_YUVNV21_TEXTURE,
                BackgroundSurfaceManager.PREVIEW_YUVNV21_STREAMING_TEXTURE })
        {
            // Each texture mode is accepted but leaves the GL view as the only child.
            assertTrue(manager.init(mode, 640, 480));
            manager.onResume();
            assertEquals(1, content.getChildCount());
        }
    }

    @Test
    public void unknownModeIsRefused()
    {
        // init reports an unaccepted mode by returning false.
        assertFalse(manager.init(6, 640, 480));
    }

    @Test
    public void swappingSourcesReplacesTheBackgroundView()
    {
        resumeWithCameraSurface(BackgroundSurfaceManager.PREVIEW_CAMERASURFACE);
        View cameraLayout = content.getChildAt(1);

        manager.init(BackgroundSurfaceManager.PREVIEW_BITMAP, 320, 240);
        manager.onResume();
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(1) instanceof BitmapSurface);
        // The earlier camera layout must be fully detached, not just hidden.
        assertNull(cameraLayout.getParent());
    }

    @Test
    public void pauseDetachesAndStopsTimerAndResumeAttaches() throws InterruptedException
    {
        // Resuming without init adds no view, and pausing leaves only the GL view.
        manager.onResume();
        manager.onPause();
        assertEquals(1, content.getChildCount());

        resumeWithCameraSurface(BackgroundSurfaceManager.PREVIEW_CAMERASURFACE);
        View layout = content.getChildAt(1);
        manager.setRenderLimits(100, 200);
        manager.setSynchronousRenderMode(true);
        manager.requestRender();
        awaitRenders(1);

        manager.onPause();
        assertEquals(1, content.getChildCount());
        // The first sleep lets any render already in flight finish; an unchanged count over the
        // next 100 ms shows that pausing stopped the timer.
        Thread.sleep(50);
        int renders = glView.renders.get();
        Thread.sleep(100);
        assertEquals(renders, glView.renders.get());

        manager.onResume();
        // Resuming attaches the same layout object again rather than building a new one.
        assertSame(layout, content.getChildAt(1));
    }

    @Test
    public void withoutGLSurfaceViewTheBackgroundCoversTheContent()
    {
        content.removeView(glView);
        manager.init(BackgroundSurfaceManager.PREVIEW_BITMAP, 320, 240);
        manager.onResume();
        // Without a GL view, the background view goes straight into the activity's content frame.
        assertSame(activity.findViewById(android.R.id.content), manager.backgroundView.getParent());
    }

    @Test
    public void synchronousRenderingIsPacedByRequestsAndTheFrameRate() throws InterruptedException
    {
        assertTrue(manager.init(BackgroundSurfaceManager.PREVIEW_RGB565_TEXTURE, 640, 480));
        manager.onResume();
        manager.setRenderLimits(20, 200);
        manager.setSynchronousRenderMode(true);
        // Synchronous mode switches the GL view to draw only when asked.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glView.getRenderMode());

        Thread.sleep(150);
        // Before the first request, 150 ms pass with no render at these limits.
        assertEquals(0, glView.renders.get());

        manager.requestRender();
        awaitRenders(1);
        // No more requests: the fixed-rate runner forces a redraw each period
        awaitRenders(3);
    }
}
