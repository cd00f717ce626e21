/*
 * Hosts the camera preview surface with a drawing layer on top, and sizes both children to the
 * preview's aspect ratio. The camera source starts only once a start has been requested and the
 * surface exists. start() records the source and overlay and sets a request flag; surfaceCreated
 * and onLayout each retry startIfReady, so the camera starts on whichever of these happens last.
 * Touches on the surface go through a gesture helper: pinches zoom the source, and taps draw a
 * focus marker and set a focus and metering area. Results and errors reach the host through the
 * onActivityCallback listener, and failures are also logged and recorded to Crashlytics.
 */
package com.zaltaza.camera.smile.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zaltaza.camera.smile.enumeration.CameraFlashState;
import com.zaltaza.camera.smile.ui.OnTouchHelper;
import com.zaltaza.camera.smile.utils.Constants;
import com.zaltaza.camera.smile.utils.LogUtils;
import com.zaltaza.camera.smile.utils.PrefUtils;
import com.google.android.gms.common.images.Size;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import static com.zaltaza.camera.smile.utils.LogUtils.LOGD;
import static com.zaltaza.camera.smile.utils.LogUtils.LOGE;

/**
 * Preview the camera image in the screen.
 */
public class CameraSourcePreview extends ViewGroup {

    /**
     * Side of the square tap-to-focus area in camera area units (-1000..1000 per axis); half of it
     * is placed on each side of the tap centre.
     */
    private static final int FOCUS_AREA_SIZE = 100;
    private static final String TAG = LogUtils.makeLogTag(CameraSourcePreview.class);

    private final CanvasView mCanvasView;
    private Context mContext;
    private SurfaceView mSurfaceView;
    /**
     * Set by start() with a non-null source and cleared once startIfReady has started it, so later
     * layouts and surface recreations don't start the same source again.
     */
    private boolean mStartRequested;
    /**
     * Tracks whether the SurfaceView's surface currently exists; the camera can only be started
     * onto a live surface.
     */
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;
    private float mLastClickX;
    private float mLastClickY;

    private final Matrix mCameraToPreviewMatrix = new Matrix();
    private final Matrix mPreviewToCameraMatrix = new Matrix();

    private onActivityCallback mOnActivityCallback;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mStartRequested = false;
        mSurfaceAvailable = false;

        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        mCanvasView = new CanvasView(getContext());

        // The canvas view is added after the surface, so it is drawn above the preview and can
        // show the focus marker and the screen flash over it.
        addView(mSurfaceView);
        addView(mCanvasView);

        // The helper decodes pinch and tap gestures; zoom failures are caught and only logged and
        // recorded, so one bad gesture does not crash the view.
        OnTouchHelper onTouchHelper = new OnTouchHelper(mContext, new OnTouchHelper.OnTouchEventDetected() {
            @Override
            public void onScaleEvent(float scaleRatio) {
                try {
                    if (mCameraSource != null) {
                        // doZoom returns the resulting zoom ratio, which is passed on so the host
                        // can show it.
                        float newZoomRatio = mCameraSource.doZoom(scaleRatio);
                        if (mOnActivityCallback != null) {
                            mOnActivityCallback.zoomCallback(newZoomRatio);
                        }
                    }
                } catch (Exception e) {
                    LOGE(TAG, "Zoom exception", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onSingleClickEvent(float x, float y) {
                if (mCameraSource != null) {
                    // The marker is drawn at the raw view coordinates, while calculateFocusArea
                    // converts the same point into camera area coordinates.
                    mCanvasView.onFocusAnimation(x, y);
                    mLastClickX = x;
                    mLastClickY = y;
                    Camera.Area meteringArea = calculateFocusArea(x, y);
                    if (mCameraSource.setFocusAndMeteringArea(meteringArea)) {
                        LOGD(TAG, "set focus and metering area");
                    }

                    if (mOnActivityCallback != null) {
                        mOnActivityCallback.onPreviewClick();
                    }
                }
            }
        });

        // Only the SurfaceView listens for touches, so x and y arrive in its own coordinates,
        // which calculateFocusArea divides by its width and height.
        mSurfaceView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchHelper.onTouchEvent(event);
            }
        });
    }

    public void setOnActivityCallback(onActivityCallback onActivityCallback) {
        mOnActivityCallback = onActivityCallback;
    }

    public interface onActivityCallback {
        void onPreviewStarted(boolean success);

        void onPreviewClick();

        void zoomCallback(float ratio);

        void showError(RuntimeException e);
    }

    /**
     * The overlay is stored first so that startIfReady can pass it the preview size if the camera
     * starts right away.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException, SecurityException {
        mOverlay = overlay;
        start(cameraSource);
    }

    private void start(CameraSource cameraSource) throws IOException, SecurityException {
        // A null source stops whatever source was running and then leaves the preview with no
        // source, so no start is requested.
        if (cameraSource == null) {
            stop();
        }

        mCameraSource = cameraSource;

        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    /**
     * Starts the camera preview once it was requested and the surface is available, and passes
     * the preview size and facing to the overlay.
     */
    private void startIfReady() throws IOException, SecurityException {
        // Both conditions are needed: a request made before surfaceCreated waits until the surface
        // appears, and a surface alone does nothing until start() is called.
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                Size size = mCameraSource.getPreviewSize();
                // For the full-screen sentinel size the overlay keeps its previous camera info.
                // Otherwise the overlay gets the short side as width in portrait and the long side
                // as width in landscape, e.g. a 1920x1080 preview is given as 1080x1920 in
                // portrait.
                if (!Constants.FULL_SCREEN_PREVIEW.equals(size)) {
                    int min = Math.min(size.getWidth(), size.getHeight());
                    int max = Math.max(size.getWidth(), size.getHeight());
                    if (isPortraitMode()) {
                        mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                    } else {
                        mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                    }
                    mOverlay.clear();
                }
            }
            // Reset so that the next onLayout or surfaceCreated does not start the same source a
            // second time.
            mStartRequested = false;
            if (mOnActivityCallback != null) {
                mOnActivityCallback.onPreviewStarted(true);
            }
        }
    }

    public void updateScreenFlashState(CameraFlashState flashState) {
        if (mCanvasView != null) {
            mCanvasView.updateFlashState(flashState);
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The size comes from the saved preference for the current camera, not from the running
        // source.
        Size previewSize = PrefUtils.getPrefSelectedSize(getContext(),
                PrefUtils.isBackCamera(getContext()));
        int width = right - left;
        int height = bottom - top;

        LOGD(TAG, "Screen layout width->" + width + " height->" + height);

        if (!Constants.FULL_SCREEN_PREVIEW.equals(previewSize)) {
            int previewWidth = previewSize.getWidth();
            int previewHeight = previewSize.getHeight();
            // In portrait the stored width and height are swapped so the ratio is compared against
            // a portrait screen.
            if (isPortraitMode()) {
                // swap width and height
                int tmp = previewWidth;
                previewWidth = previewHeight;
                previewHeight = tmp;
            }
            LOGD(TAG, "Original preview size-> width-> " + previewWidth + " height->" + previewHeight);
            float previewAspectRatio = (float) previewHeight / previewWidth;
            float layoutAspectRatio = height / (float) width;
            LOGD(TAG, "previewAspectRatio = " + previewAspectRatio
                    + " layoutAspectRatio = " + layoutAspectRatio);
            // Fits the preview inside the view at the top-left, keeping its ratio. In portrait a
            // 1920x1080 preview becomes 1080x1920 with ratio 1.78; in a 1080x2340 view (ratio
            // 2.17) the else branch sets height = 1080 * 1.78 = 1920, leaving the bottom 420
            // pixels uncovered. If the preview is taller than the view, the width is cut instead.
            if (previewAspectRatio > layoutAspectRatio) {
                width = (int) (height / previewAspectRatio);
            } else {
                height = (int) (width * previewAspectRatio);
            }
        }

        LOGD(TAG, "Calculated result width->" + width + " height->" + height);

        // Both children get the same rectangle, so canvas drawing lines up with the preview
        // pixels.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, width, height);
        }

        // Layout is the other point where the camera can start, once the children have their final
        // size. onLayout cannot throw checked exceptions, so errors are logged and recorded, and
        // runtime errors are also reported to the host.
        try {
            startIfReady();
        } catch (SecurityException se) {
            LOGE(TAG, "Do not have permission to start the camera", se);
            FirebaseCrashlytics.getInstance().recordException(se);
        } catch (IOException e) {
            LOGE(TAG, "Could not start camera source.", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (RuntimeException e) {
            LOGE(TAG, "Could not start camera ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            if (mOnActivityCallback != null) {
                mOnActivityCallback.showError(e);
            }
        }
    }

    /**
     * Stops the preview, asks for a new layout so onLayout recomputes the child size from the
     * saved preference, and passes the new size to the source. previewSize must be non-null, and
     * any exception inside is logged rather than rethrown.
     */
    public void refreshPreview(Size previewSize) throws SecurityException {
        if (mCameraSource != null) {
            try {
                stop();
                requestLayout();
                invalidate();
                mCameraSource.setRequestedPreviewSizes(previewSize.getWidth(), previewSize.getHeight());
            } catch (Exception e) {
                LOGE(TAG, "Error during refresh preview", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Orientations other than portrait and landscape, such as undefined, are treated as landscape.
     */
    private boolean isPortraitMode() {
        int orientation = mContext.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }

        LOGD(TAG, "isPortraitMode returning false by default");
        return false;
    }

    /**
     * Taps to autofocus the camera.
     *
     * @param x - x coordinate of the surface
     * @param y - y coordinate of the surface
     * @return the Area which has been used to autofocus the camera.
     */
    private Camera.Area calculateFocusArea(float x, float y) {
        // Map the touch into the camera's -1000..1000 space, rotated by 90 degrees
        float xInCamera = x / mSurfaceView.getWidth() * 2000 - 1000;
        // The touch is mapped with a 90 degree rotation: the view's y becomes camera x and the
        // negated view x becomes camera y. For a 1080x1920 surface, a tap at (540, 480) gives
        // xInCamera 0, centerX -500 and centerY 0, so the area is (-550, -50, -450, 50).
        int centerX = (int) (y / mSurfaceView.getHeight() * 2000 - 1000);
        int centerY = (int) -xInCamera;
        int halfSize = FOCUS_AREA_SIZE / 2;

        // Each edge is clamped to -1000..1000, so the area shrinks near a border: a tap at (0, 0)
        // gives centre (-1000, 1000) and area (-1000, 950, -950, 1000).
        Rect focusArea = new Rect(Math.max(centerX - halfSize, -1000), Math.max(centerY - halfSize, -1000),
                Math.min(centerX + halfSize, 1000), Math.min(centerY + halfSize, 1000));

        // Weight 1000 is the largest weight Camera.Area allows.
        return new Camera.Area(focusArea, 1000);
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            // The surface is marked available before the start attempt so that a start requested
            // earlier can proceed now; errors are handled the same way as in onLayout.
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (SecurityException se) {
                LOGE(TAG, "Do not have permission to start the camera", se);
                FirebaseCrashlytics.getInstance().recordException(se);
            } catch (IOException e) {
                LOGE(TAG, "Could not start camera source.", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (RuntimeException e) {
                LOGE(TAG, "Could not start camera source ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
                if (mOnActivityCallback != null) {
                    mOnActivityCallback.showError(e);
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Clearing the flag keeps startIfReady from starting onto a destroyed surface; a later
            // surfaceCreated sets it again.
            mSurfaceAvailable = false;
        }

        /**
         * Size and format changes need no handling here because sizing is done in onLayout.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
