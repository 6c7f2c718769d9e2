/*
 * Manages the video background shown behind a GLSurfaceView. Depending on the mode, it either adds
 * no extra view (the texture modes) or builds a camera surface or bitmap surface and inserts it
 * next to the GL view in the activity's hierarchy. init builds the view, onResume attaches it,
 * onPause detaches it and stops rendering, and setSurfaceParameters centres it with an offset.
 * Rendering runs on a single-thread scheduled executor: requestRender only raises a flag, a
 * watcher task polls that flag and forwards it to the GL view, and a fixed-rate task forces a
 * redraw whenever a whole period passes with no request serviced.
 */
package com.qualcomm.QCAR;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// The surface manager, providing methods to add, initialise, configure,
// update and remove different image sources for the video background.
public class BackgroundSurfaceManager
{
    // RGB565 (used as video background by default)
    public static final int PREVIEW_RGB565_TEXTURE = 0;

    // YUV NV21 texture
    public static final int PREVIEW_YUVNV21_TEXTURE = 1;

    // YUV NV21 streaming texture
    public static final int PREVIEW_YUVNV21_STREAMING_TEXTURE= 2;

    // CameraSurface used as video background
    public static final int PREVIEW_CAMERASURFACE = 3;

    // RGB565TEXTURE and CAMERASURFACE simultaneously
    public static final int PREVIEW_RGB565_TEXTURE_PLUS_CAMERASURFACE = 4;

    // BitmapSurface used as video background
    public static final int PREVIEW_BITMAP = 5;
    
    /**
     * Single worker thread, so the watcher and fixed-rate tasks run one after the other, never at
     * the same time. It is shut down in the constructor and in onPause, and restartTimer replaces
     * it with a new executor when needed.
     */
    private ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
    /**
     * Created lazily by the watcher after the first serviced request; restartTimer sets it to null
     * so that the next one starts at the new period.
     */
    private ScheduledFuture<?> mFixedFrameRateRunnerTask;
    /**
     * Frame periods in milliseconds set by setRenderLimits. delayMS is minMS in synchronous mode
     * and maxMS otherwise, and it sets both the fixed-rate period and the watcher delay
     * (delayMS/4).
     */
    private long delayMS, minMS, maxMS;

    /**
     * Runs every delayMS. getAndSet both reads and clears the serviced flag, so each tick checks
     * only the time since the previous tick.
     */
    private final class FixedFrameRateRunner implements Runnable
    {
        @Override
        public void run()
        {
            if ( !mRenderRequestServiced.getAndSet(false))
            {
                // No render request has been serviced since the last timer event
                if ( glSurfaceView != null )
                {
                    // no work done, forcing redraw
                    glSurfaceView.requestRender();
                    // If running asynchronous then stop the renderRequestWatcher
                    // here it will be restarted if a new request occours
                    if ( !mSynchronous
                         && !mRenderRequestWatcherTask.isCancelled())
                    {
                        // Passing false lets a watcher run that is already in progress finish; a
                        // new watcher is scheduled by restartTimer.
                        mRenderRequestWatcherTask.cancel(false /*mayInterruptIfRunning*/);
                    }
                }
            }
        }
    }
    
    private ScheduledFuture<?> mRenderRequestWatcherTask;
    /**
     * Set by the watcher when it forwards a request and cleared by each fixed-rate tick.
     */
    private AtomicBoolean mRenderRequestServiced = new AtomicBoolean(false);
    /**
     * Raised by requestRender from any thread; several calls between two watcher runs collapse
     * into a single requestRender on the GL view.
     */
    private AtomicBoolean mRenderRequested = new AtomicBoolean(false);

    private final class RenderRequestWatcher implements Runnable
    {
        @Override
        public void run()
        {
            // compareAndSet consumes the flag atomically, so a request raised after this check
            // stays set for the next run instead of being lost.
            if (mRenderRequested.compareAndSet(true, false))
            {
                if ( glSurfaceView != null )
                {
                    glSurfaceView.requestRender();
                    mRenderRequestServiced.set(true);
                    // Uses the same monitor restartTimer holds, so the task reference is not
                    // replaced while restartTimer is cancelling and clearing it.
                    synchronized (BackgroundSurfaceManager.this)
                    {
                        if ( mFixedFrameRateRunnerTask == null )
                        {
                            // The first tick runs at once, then one follows every delayMS.
                            mFixedFrameRateRunnerTask = timer.scheduleAtFixedRate(
                                    new FixedFrameRateRunner(), 0,
                                    delayMS,
                                    TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * When true, the frame period is minMS, otherwise maxMS; only in asynchronous mode does the
     * fixed-rate task cancel the watcher.
     */
    boolean mSynchronous = false;

    private static final String LOGTAG = "QCAR";

    /**
     * One of the PREVIEW_* constants; init stores only a mode its switch accepts.
     */
    int mode;

    View   backgroundView;
    /**
     * View that removeBackgroundView detaches from the GL view's parent; cleared once it is
     * removed.
     */
    private View   oldBackgroundView;

    Activity activity;
    CameraPreview cameraPreview;
    
    CameraSurface cameraSurface;
    BitmapSurface bitmapSurface;

    FrameLayout cameraControlLayout;

    GLSurfaceView glSurfaceView;
    ViewGroup     glSurfaceViewParent;
    /**
     * Index of the GL view among its own parent's children, recorded by searchForGLSurfaceView;
     * the background view is inserted right after it.
     */
    int           glSurfaceViewChildPosition      = 0;

    int           previewWidth;
    int           previewHeight;

    /**
     * Offsets added to the centred position.
     */
    int surfaceOffsetX;
    int surfaceOffsetY;

    /**
     * Computed top-left corner of the surface on screen.
     */
    int surfacePosX;
    int surfacePosY;

    int surfaceWidth;
    int surfaceHeight;

    int screenWidth;
    int screenHeight;
    
    /**
     * Set by a successful init; onPause and onResume do nothing before that.
     */
    boolean inited = false;

    // Constructor
    public BackgroundSurfaceManager(Activity nActivity, CameraPreview nCameraPreview)
    {
        // Shut down at once so that the first setSynchronousRenderMode call passes its isShutdown
        // check and restartTimer builds a fresh executor.
        timer.shutdown();
        activity = nActivity;
        cameraPreview = nCameraPreview;

        surfaceOffsetX = surfaceOffsetY = 0;
        surfacePosX    = surfacePosY    = 0;

        surfaceHeight  = surfaceWidth   = 0;
        screenHeight   = screenWidth    = 0;

        mode           = PREVIEW_RGB565_TEXTURE;
    }

    /**
     * Returns false for an unknown mode, leaving mode unchanged, although any current view has
     * already been set aside by then.
     */
    public boolean init(int nMode, int nPreviewWidth, int nPreviewHeight)
    {
        previewWidth  = nPreviewWidth;
        previewHeight = nPreviewHeight;

        // Are we swapping sources?
        if (backgroundView != null)
        {
            // Get GlSurfaceView out of the way before swapping out background
            // sources
            // Will be reactivated once the new background is attached
            retrieveGLSurfaceView();

            if (cameraControlLayout != null)
            {
                cameraControlLayout = null;
            }
            if (cameraSurface != null)
            {
                cameraSurface = null;
            }

            if (bitmapSurface != null)
            {
                bitmapSurface = null;
            }

            // Kept so that the next addBackgroundView can detach it from the hierarchy.
            oldBackgroundView = backgroundView;
            backgroundView = null;
            System.gc();
        }

        switch (nMode)
        {
            case PREVIEW_RGB565_TEXTURE:
            
            case PREVIEW_YUVNV21_TEXTURE:
            
            case PREVIEW_YUVNV21_STREAMING_TEXTURE:
                // The texture modes draw the camera image inside GL, so no extra view is attached.
                backgroundView = null;
                break;

            case PREVIEW_CAMERASURFACE:
            case PREVIEW_RGB565_TEXTURE_PLUS_CAMERASURFACE:

                // runOnUiThread runs the code at once when called on the UI thread and queues it
                // otherwise, so backgroundView may still be null when init returns.
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Create a layout for the camera surface (but not the RGB565 GL surface)
                        cameraControlLayout = new FrameLayout(activity);

                        // Initialize the CameraSurface with the CameraPreview callback
                        cameraSurface = new CameraSurface(activity,
                                cameraPreview);

                        cameraControlLayout.addView(cameraSurface);
                        backgroundView = cameraControlLayout;
                    }
                });
                break;

            case PREVIEW_BITMAP:
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // add bitmap surface layout
                        bitmapSurface = new BitmapSurface(activity);
                        bitmapSurface.init(previewWidth, previewHeight);

                        backgroundView = bitmapSurface;
                    }
                });
                break;

            default:
                return false;
        }

        mode = nMode;
        // Recentres the surface and, in bitmap mode, triggers a redraw; the camera-surface padding
        // is applied only if its layout already exists.
        applySurfaceParameters();
        inited = true;
        return true;
    }

    // Uses the screen dimensions, camera surface size and offsets to calculate
    // correct size and position of camera surface within the GLSurface.
    public void setSurfaceParameters(int screenW, int screenH, int width, int height, int x, int y)
    {
        screenWidth = screenW;
        screenHeight = screenH;

        surfaceWidth = width;
        surfaceHeight = height;
        surfaceOffsetX = x;
        surfaceOffsetY = y;

        applySurfaceParameters();
    }

    // Set the new sizes, using them to position the active surface on screen
    private void applySurfaceParameters()
    {
        // Centres the surface on screen, then shifts it by the offset. For example, a 1280x720
        // screen with a 960x720 surface and zero offset gives posX 160 and posY 0. Integer
        // division rounds down, so a 961-wide surface gives 159.
        surfacePosX = ((screenWidth - surfaceWidth) / 2) + surfaceOffsetX;
        surfacePosY = ((screenHeight - surfaceHeight) / 2) + surfaceOffsetY;

        // Only the camera-surface-only mode pads the layout; the combined RGB565 mode leaves it
        // unpadded.
        if (mode == PREVIEW_CAMERASURFACE && cameraControlLayout != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Padding of posX on the left, posY on top and the remainders on the right and
                    // bottom leaves exactly a surfaceWidth by surfaceHeight area; with the numbers
                    // above the padding is 160, 0, 160, 0.
                    cameraControlLayout.setPadding(surfacePosX,
                            surfacePosY, screenWidth - surfacePosX
                                    - surfaceWidth, screenHeight
                                    - surfacePosY - surfaceHeight);
                }
            });
        }

        // Trigger an update
        update(true /*eraseBackground*/);
    }

    /**
     * Rebuilds timing when the mode changes or the executor is shut down, so the first call after
     * construction or after onPause always starts the timer.
     */
    public void setSynchronousRenderMode(boolean nEnabled)
    {
        if ( mSynchronous != nEnabled || timer.isShutdown()) {
            mSynchronous = nEnabled;
            applyRenderWhenDirty();
            // minMS comes from the minimum FPS, so synchronous mode uses the longer period; both
            // values are zero until setRenderLimits runs.
            delayMS = mSynchronous?minMS:maxMS;
            restartTimer();
        }
    }
    
    /**
     * Cancels both tasks but schedules only the watcher; the watcher re-creates the fixed-rate
     * task at the new delayMS after the next serviced request. scheduleWithFixedDelay throws
     * IllegalArgumentException for a delay of zero, so delayMS must be at least 4.
     */
    private synchronized void restartTimer()
    {
        if ( timer.isShutdown() )
        {
            // A shut-down executor rejects new tasks, so a new one replaces it.
            timer = new ScheduledThreadPoolExecutor(1);
        }
        if ( mFixedFrameRateRunnerTask != null 
                && ! mFixedFrameRateRunnerTask.isCancelled() )
        {
            mFixedFrameRateRunnerTask.cancel(true);
        }
        if ( mRenderRequestWatcherTask != null
                && ! mRenderRequestWatcherTask.isCancelled() )
        {
            mRenderRequestWatcherTask.cancel(true);
        }
        mFixedFrameRateRunnerTask = null;
        mRenderRequestWatcherTask = null;
        mRenderRequestWatcherTask = timer.scheduleWithFixedDelay(
                                            new RenderRequestWatcher(),
                                            0l,
                                            delayMS/4,
                                            TimeUnit.MILLISECONDS);
    }

    
    /**
     * On-demand rendering makes frames come from requestRender calls, such as those from the timer
     * tasks, instead of a continuous loop.
     */
    public void applyRenderWhenDirty()
    {
        if ( glSurfaceView != null )
        {
            // Frames are drawn only when requestRender is called.
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }
    
    /**
     * Does not restart the timer; setSynchronousRenderMode does that when it finds the executor
     * shut down.
     */
    public void onResume() {
        
        if ( !inited )
        {
            return;
        }
        
        // Add the background view back to the Glsurfaceview
        addBackgroundView();

        // Refresh the background surface parameters
        applySurfaceParameters();
    }
    
    public void onPause()
    { 
        if ( !inited )
        {
            return;
        }
        
        // Stop the render timer and remove the background
        if ( !timer.isShutdown() )
        {
            // Under the executor's default policy, shutdown also stops its periodic tasks.
            timer.shutdown();
        }
        
        retrieveGLSurfaceView();
        // Marks the current view for removal so that removeBackgroundView detaches it.
        oldBackgroundView = backgroundView;
        removeBackgroundView();
    }

    // Update the bitmap background surface
    public void update(boolean eraseBackground)
    {
        // Only the bitmap mode has work to do here.
        switch (mode)
        {
            case PREVIEW_BITMAP:
                if (bitmapSurface != null)
                {
                    bitmapSurface.update(surfacePosX, surfacePosY, surfaceWidth, surfaceHeight,
                            eraseBackground,
                            cameraPreview.getDoRotate());
                }
                break;
        }
    }
    
    /**
     * Only raises a flag; the watcher task makes the actual GL request on the timer thread.
     */
    public void requestRender()
    {
        mRenderRequested.set(true);
    }
    
    /**
     * Returns true once the attach has been posted to the UI thread, not once it has happened;
     * returns false if no GL view is found or an exception is caught.
     */
    private boolean addBackgroundView()
    {
        // Add the VideoBackground surface as a child view of the GLSurfaceView's parent
        retrieveGLSurfaceView();
    
        try
        {
            if (glSurfaceView != null)
            {
                // Captured here for use in the UI runnable below.
                glSurfaceViewParent = (ViewGroup) glSurfaceView.getParent();
    
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (backgroundView != null)
                        {
                            // Detaches the previous view before the new one goes in.
                            removeBackgroundView();
    
                            // Add the background Camera view as child view of the
                            // parent of GLSurfaceView here
                            glSurfaceViewParent.addView(backgroundView,
                                    glSurfaceViewChildPosition + 1,// GL surface will be next
                                    new FrameLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT));
    
                            backgroundView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                return true;
            }
            else
            {
                // This method must have failed, as we haven't found the GLView
                // so just add the new view on top;
                if (activity != null)
                    activity.addContentView(backgroundView,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                // Reports failure even after adding to the content view, so the caller can tell
                // that no GL view was found.
                return false;
            }
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "Could not configure video background");
            return false;
        }
    }
    
    /**
     * Looks for oldBackgroundView only among the GL view's direct siblings. It clears the field
     * only after finding and removing the view; otherwise the field stays set for a later attempt.
     */
    private boolean removeBackgroundView()
    {
        // Remove old background view from parent
        if (glSurfaceView != null && oldBackgroundView != null)
        {
            try
            {
                ViewGroup parent = (ViewGroup) glSurfaceView.getParent();
                int childCount = parent.getChildCount();
                for (int childIndex = 0; childIndex < childCount; childIndex++)
                {
                    View child = parent.getChildAt(childIndex);
            
                    if (child == oldBackgroundView)
                    {
                        // Returning right after the removal keeps the loop from reading past the
                        // shortened child list.
                        parent.removeViewAt(childIndex);
                        oldBackgroundView = null;
            
                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Returns the first GLSurfaceView in child order, descending into each ViewGroup before
     * looking at later siblings. If view is not a ViewGroup, the cast throws and null is returned.
     */
    private GLSurfaceView searchForGLSurfaceView(View view)
    {
        GLSurfaceView result = null;
        try
        {
    
            ViewGroup viewGrp = (ViewGroup) view;
            int childCount = viewGrp.getChildCount();
            for (int childIndex = 0; childIndex < childCount; childIndex++)
            {
                View child = viewGrp.getChildAt(childIndex);
                if (child instanceof GLSurfaceView)
                {
                    result = (GLSurfaceView) child;
                    // Index within the immediate parent, which is the same parent
                    // addBackgroundView adds to.
                    glSurfaceViewChildPosition = childIndex;
                    break;
                }
                else if (child instanceof ViewGroup)
                {
                    result = searchForGLSurfaceView(child);
                    if (result != null)
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return result;
    }
    
    /**
     * Refreshes glSurfaceView from the current window and returns whether one was found. When none
     * is found, glSurfaceView stays null, which turns the timer tasks' redraws into no-ops.
     */
    private boolean retrieveGLSurfaceView()
    {
        try
        {
            // Start with the decor view and search depth-first for the
            // GLSurfaceView.
            View decorView = activity.getWindow().getDecorView();
    
            glSurfaceView = searchForGLSurfaceView(decorView);
    
            if (glSurfaceView == null)
            {
                Log.w(LOGTAG,
                        "No GLSurfaceView found in Activity's view hierarchy");
            }
            else
            {
                applyRenderWhenDirty();
            }
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "Failed to search for GLSurfaceView");
            return false;
        }
        return (glSurfaceView != null);
    }
    
    /**
     * Converts FPS to frame periods by integer division: a minFPS of 10 and a maxFPS of 60 give a
     * minMS of 100 and a maxMS of 16. A zero FPS throws ArithmeticException, and any FPS above 250
     * gives a period below 4 ms, whose quarter is zero.
     */
    public void setRenderLimits(
            int minFPS  /* Minimum number of frames per second */, 
            int maxFPS  /* Maximum number of frames per second */) 
    {
        minMS = 1000/minFPS;
        maxMS = 1000/maxFPS;
        long lDelayMS = mSynchronous?minMS:maxMS;
        // Restarts only when the active period changes, so unchanged limits keep the running
        // tasks, even when the executor has been shut down.
        if ( lDelayMS != delayMS )
        {
            delayMS = lDelayMS;
            restartTimer();
        }
    }
}
