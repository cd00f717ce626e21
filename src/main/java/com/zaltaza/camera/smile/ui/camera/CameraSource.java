package com.zaltaza.camera.smile.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.zaltaza.camera.smile.utils.Constants;
import com.zaltaza.camera.smile.utils.ImageUtils;
import com.zaltaza.camera.smile.utils.LogUtils;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.zaltaza.camera.smile.utils.LogUtils.LOGD;
import static com.zaltaza.camera.smile.utils.LogUtils.LOGE;

/**
 * Runs the camera (android.hardware.Camera): shows its preview on a surface, feeds the preview
 * frames to a detector on a thread of its own, and takes pictures.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = LogUtils.makeLogTag(CameraSource.class);
    /** Largest difference of width / height ratios for a preview and a picture size to match. */
    private static final float ASPECT_RATIO_TOLERANCE = 0.01f;
    private static final int PREVIEW_BUFFER_COUNT = 4;

    private final Context mContext;
    /** Guards mCamera and its parameters. */
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private int mFacing = CAMERA_FACING_BACK;
    private Size mRequestedSize = Constants.FULL_SCREEN_PREVIEW;
    private Size mScreenSize;
    private Size mPreviewSize;
    private String mFocusMode;
    private String mFlashMode;
    /** Surface rotation code of the device, as tracked by MainActivity. */
    private int mDeviceRotation = Surface.ROTATION_0;
    private int mSensorOrientation = -1;
    private volatile int mFrameRotation = Frame.ROTATION_0;
    /** Zoom ratio (in hundredths) that the pinch steps add up to, 0 until the first step. */
    private float mZoomTarget;

    /** Guards mDetector; a frame is handed to the detector while holding it. */
    private final Object mDetectorLock = new Object();
    private Detector<?> mDetector;

    /** Guards the frame hand-over from the camera callback to the frame thread. */
    private final Object mFrameLock = new Object();
    private Thread mFrameThread;
    private boolean mFrameActive;
    private byte[] mPendingData;
    private long mPendingTimeMillis;
    private long mStartTimeMillis;
    private int mFrameId;

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    public static class Builder {
        private final CameraSource mSource;

        public Builder(Context context, Detector<?> detector) {
            mSource = new CameraSource(context, detector);
        }

        /** The requested preview size (or Constants.FULL_SCREEN_PREVIEW) and the screen size. */
        public Builder setRequestedPreviewSize(Size requested, Size screen) {
            mSource.mRequestedSize = requested != null ? requested : Constants.FULL_SCREEN_PREVIEW;
            mSource.mScreenSize = screen;
            return this;
        }

        public Builder setFacing(int facing) {
            mSource.mFacing = facing;
            return this;
        }

        public Builder setFocusMode(String mode) {
            mSource.mFocusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            mSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build() {
            return mSource;
        }
    }

    /** A preview size and a picture size of the same aspect ratio. */
    public static class SizePair {
        private final Size mPreview;
        private final Size mPicture;

        SizePair(Camera.Size preview, Camera.Size picture) {
            mPreview = new Size(preview.width, preview.height);
            mPicture = new Size(picture.width, picture.height);
        }

        public Size previewSize() {
            return mPreview;
        }

        public Size pictureSize() {
            return mPicture;
        }
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    /**
     * Opens the camera, shows its preview on the holder and starts feeding frames to the detector.
     * Does nothing when already started.
     */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return;
            }
            mCamera = openCamera();
            mZoomTarget = 0;
            try {
                Camera.Parameters params = mCamera.getParameters();
                SizePair pair = selectSizePair(params);
                if (pair == null) {
                    throw new RuntimeException("Could not find a suitable preview size.");
                }
                mPreviewSize = pair.previewSize();
                params.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                params.setPictureSize(pair.pictureSize().getWidth(), pair.pictureSize().getHeight());
                if (isSupported(params.getSupportedFocusModes(), mFocusMode)) {
                    params.setFocusMode(mFocusMode);
                }
                if (isSupported(params.getSupportedFlashModes(), mFlashMode)) {
                    params.setFlashMode(mFlashMode);
                }
                params.setPreviewFormat(ImageFormat.NV21);
                int rotation = pictureRotation();
                params.setRotation(rotation);
                mFrameRotation = rotation / 90;
                mCamera.setParameters(params);
                mCamera.setDisplayOrientation(displayOrientation());

                mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        synchronized (mFrameLock) {
                            if (!mFrameActive) {
                                return;
                            }
                            if (mPendingData != null) {
                                // The previous frame was not taken yet: drop it and reuse its buffer.
                                camera.addCallbackBuffer(mPendingData);
                            }
                            mPendingData = data;
                            mPendingTimeMillis = SystemClock.elapsedRealtime() - mStartTimeMillis;
                            mFrameLock.notifyAll();
                        }
                    }
                });
                int bufferSize = mPreviewSize.getWidth() * mPreviewSize.getHeight()
                        * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
                for (int i = 0; i < PREVIEW_BUFFER_COUNT; i++) {
                    mCamera.addCallbackBuffer(new byte[bufferSize]);
                }
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                mCamera.release();
                mCamera = null;
                throw e;
            }
            startFrameThread(mCamera, mPreviewSize);
        }
    }

    private void startFrameThread(final Camera camera, final Size size) {
        synchronized (mFrameLock) {
            mFrameActive = true;
            mPendingData = null;
            mStartTimeMillis = SystemClock.elapsedRealtime();
        }
        mFrameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    byte[] data;
                    Frame frame;
                    synchronized (mFrameLock) {
                        while (mFrameActive && mPendingData == null) {
                            try {
                                mFrameLock.wait();
                            } catch (InterruptedException e) {
                                LOGD(TAG, "Frame thread interrupted");
                                return;
                            }
                        }
                        if (!mFrameActive) {
                            return;
                        }
                        data = mPendingData;
                        mPendingData = null;
                        frame = new Frame.Builder()
                                .setImageData(ByteBuffer.wrap(data), size.getWidth(), size.getHeight(), ImageFormat.NV21)
                                .setId(mFrameId++)
                                .setTimestampMillis(mPendingTimeMillis)
                                .setRotation(mFrameRotation)
                                .build();
                    }
                    try {
                        synchronized (mDetectorLock) {
                            if (mDetector != null) {
                                mDetector.receiveFrame(frame);
                            }
                        }
                    } catch (Exception e) {
                        LOGE(TAG, "Exception thrown from the detector", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } finally {
                        camera.addCallbackBuffer(data);
                    }
                }
            }
        }, "CameraSource frames");
        mFrameThread.start();
    }

    /** Stops the frame thread and the preview, and releases the camera. Safe to call twice. */
    public void stop() {
        synchronized (mFrameLock) {
            mFrameActive = false;
            mPendingData = null;
            mFrameLock.notifyAll();
        }
        if (mFrameThread != null) {
            try {
                mFrameThread.join();
            } catch (InterruptedException e) {
                LOGD(TAG, "Interrupted while waiting for the frame thread");
            }
            mFrameThread = null;
        }
        synchronized (mCameraLock) {
            if (mCamera != null) {
                try {
                    mCamera.stopPreview();
                    mCamera.setPreviewCallbackWithBuffer(null);
                } catch (RuntimeException e) {
                    LOGE(TAG, "Failed to stop the preview", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /** Stops the camera and releases the detector. Safe to call twice. */
    public void release() {
        stop();
        synchronized (mDetectorLock) {
            if (mDetector != null) {
                mDetector.release();
                mDetector = null;
            }
        }
    }

    /** Frames go to the given detector from now on; the previous one is released. */
    public void restartDetector(Detector<?> detector) {
        Detector<?> old;
        synchronized (mDetectorLock) {
            old = mDetector;
            mDetector = detector;
        }
        if (old != null && old != detector) {
            old.release();
        }
    }

    /** The chosen preview size, or the requested one before start. */
    public Size getPreviewSize() {
        return mPreviewSize != null ? mPreviewSize : mRequestedSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /** Sets the requested preview size for the next start. */
    public void setRequestedPreviewSizes(int width, int height) {
        mRequestedSize = new Size(width, height);
        mPreviewSize = null;
    }

    /**
     * Degrees the camera image is turned for the upright portrait screen (not mirrored, so it
     * suits the picture rotation), 0 when there is no camera of the facing.
     */
    public int getDisplayRotation() {
        int orientation = sensorOrientation();
        if (orientation < 0) {
            return 0;
        }
        int degrees = 0;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // Surface.ROTATION_0..ROTATION_270 are 0..3.
            degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        }
        if (mFacing == CAMERA_FACING_FRONT) {
            return (orientation + degrees) % 360;
        }
        return (orientation - degrees + 360) % 360;
    }

    /**
     * CameraInfo.orientation of the facing's camera, -1 when there is none. Read once: it does not
     * change on devices, and ShadowCamera overwrites it with the display orientation.
     */
    private int sensorOrientation() {
        if (mSensorOrientation < 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            if (findCameraId(info) >= 0) {
                mSensorOrientation = info.orientation;
            }
        }
        return mSensorOrientation;
    }

    /** The camera's display orientation: the display rotation, mirrored for the front camera. */
    private int displayOrientation() {
        int rotation = getDisplayRotation();
        return mFacing == CAMERA_FACING_FRONT ? (360 - rotation) % 360 : rotation;
    }

    private int pictureRotation() {
        return (getDisplayRotation() + ImageUtils.compensateDeviceRotation(mContext, mDeviceRotation)) % 360;
    }

    /**
     * Remembers the device rotation (a Surface rotation code), turns the preview, the picture and
     * the detector frames accordingly, and returns the GraphicOverlay rotation code for it.
     */
    public int refreshRotation(int rotation) {
        mDeviceRotation = rotation;
        int total = pictureRotation();
        synchronized (mCameraLock) {
            if (mCamera != null) {
                mCamera.setDisplayOrientation(displayOrientation());
                Camera.Parameters params = mCamera.getParameters();
                params.setRotation(total);
                applyParameters(params);
            }
        }
        mFrameRotation = total / 90;
        switch (rotation) {
            case Surface.ROTATION_90:
                return GraphicOverlay.DISPLAY_ROTATED_LEFT;
            case Surface.ROTATION_180:
                return GraphicOverlay.DISPLAY_ROTATED_RIGHT;
            default:
                return GraphicOverlay.DISPLAY_ROTATED_PORTRAIT;
        }
    }

    /**
     * The valid size pairs: first the full-screen one, then the others by picture area, largest
     * first. Opens the camera briefly when it is not open.
     */
    public List<SizePair> getAllValidPreviewSize() {
        Camera.Parameters params;
        synchronized (mCameraLock) {
            if (mCamera != null) {
                params = mCamera.getParameters();
            } else {
                Camera camera = openCamera();
                try {
                    params = camera.getParameters();
                } finally {
                    camera.release();
                }
            }
        }
        List<SizePair> pairs = validPairs(params);
        SizePair fullScreen = closestToScreen(pairs);
        if (fullScreen == null) {
            return pairs;
        }
        pairs.remove(fullScreen);
        Collections.sort(pairs, new Comparator<SizePair>() {
            @Override
            public int compare(SizePair a, SizePair b) {
                return Long.compare(area(b.pictureSize()), area(a.pictureSize()));
            }
        });
        pairs.add(0, fullScreen);
        return pairs;
    }

    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            Camera.ShutterCallback cameraShutter = shutter == null ? null : new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    shutter.onShutter();
                }
            };
            try {
                mCamera.takePicture(cameraShutter, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        synchronized (mCameraLock) {
                            try {
                                if (mCamera != null) {
                                    mCamera.startPreview();
                                }
                            } catch (RuntimeException e) {
                                LOGE(TAG, "Failed to restart the preview", e);
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        if (jpeg != null) {
                            jpeg.onPictureTaken(data);
                        }
                    }
                });
            } catch (RuntimeException e) {
                LOGE(TAG, "takePicture failed", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public void setFlashMode(String mode) {
        synchronized (mCameraLock) {
            mFlashMode = mode;
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                if (isSupported(params.getSupportedFlashModes(), mode)) {
                    params.setFlashMode(mode);
                    applyParameters(params);
                }
            }
        }
    }

    /** Applies a pinch step to the zoom and returns the zoom ratio to show (1.0 without zoom). */
    public float doZoom(float scale) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return 1f;
            }
            Camera.Parameters params = mCamera.getParameters();
            List<Integer> ratios = params.getZoomRatios();
            if (!params.isZoomSupported() || ratios == null || ratios.isEmpty()) {
                return 1f;
            }
            int max = Math.min(params.getMaxZoom(), ratios.size() - 1);
            if (mZoomTarget == 0) {
                mZoomTarget = ratios.get(Math.min(params.getZoom(), max));
            }
            // the steps add up, so that slow pinches reach the next ratio too
            mZoomTarget = Math.max(ratios.get(0), Math.min(mZoomTarget * scale, ratios.get(max)));
            int zoom = 0;
            for (int i = 1; i <= max; i++) {
                if (Math.abs(ratios.get(i) - mZoomTarget) < Math.abs(ratios.get(zoom) - mZoomTarget)) {
                    zoom = i;
                }
            }
            params.setZoom(zoom);
            applyParameters(params);
            return ratios.get(zoom) / 100f;
        }
    }

    /** Sets the focus and metering areas and starts autofocus; says whether it set anything. */
    public boolean setFocusAndMeteringArea(Camera.Area area) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return false;
            }
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Area> areas = Collections.singletonList(area);
            boolean set = false;
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(areas);
                set = true;
            }
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areas);
                set = true;
            }
            if (!set) {
                return false;
            }
            if (isSupported(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            if (!applyParameters(params)) {
                return false;
            }
            try {
                mCamera.autoFocus(null);
            } catch (RuntimeException e) {
                LOGE(TAG, "autoFocus failed", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;
        }
    }

    public int getMinimumExposure() {
        synchronized (mCameraLock) {
            return mCamera == null ? 0 : mCamera.getParameters().getMinExposureCompensation();
        }
    }

    public int getMaximumExposure() {
        synchronized (mCameraLock) {
            return mCamera == null ? 0 : mCamera.getParameters().getMaxExposureCompensation();
        }
    }

    public int getCurrentExposure() {
        synchronized (mCameraLock) {
            return mCamera == null ? 0 : mCamera.getParameters().getExposureCompensation();
        }
    }

    public void setExposureCompensation(int value) {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                params.setExposureCompensation(value);
                applyParameters(params);
            }
        }
    }

    /** Sets the parameters on the open camera; a failure is logged and reported. */
    private boolean applyParameters(Camera.Parameters params) {
        try {
            mCamera.setParameters(params);
            return true;
        } catch (RuntimeException e) {
            LOGE(TAG, "Failed to set camera parameters", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /** Fills info for the first camera of the facing and returns its id, or -1 when there is none. */
    private int findCameraId(Camera.CameraInfo info) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                return i;
            }
        }
        return -1;
    }

    private Camera openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = findCameraId(info);
        if (id < 0) {
            throw new RuntimeException("No camera found for facing "
                    + (mFacing == CAMERA_FACING_FRONT ? "front" : "back"));
        }
        if (mSensorOrientation < 0) {
            mSensorOrientation = info.orientation;
        }
        return Camera.open(id);
    }

    /**
     * The requested pair, or the one closest to the screen for a full-screen request or a size
     * the camera does not offer.
     */
    private SizePair selectSizePair(Camera.Parameters params) {
        List<SizePair> pairs = validPairs(params);
        if (!Constants.FULL_SCREEN_PREVIEW.equals(mRequestedSize)) {
            for (SizePair pair : pairs) {
                if (pair.previewSize().equals(mRequestedSize)) {
                    return pair;
                }
            }
        }
        return closestToScreen(pairs);
    }

    /** The pair whose preview is closest to the screen, long side to long side, short to short. */
    private SizePair closestToScreen(List<SizePair> pairs) {
        Size screen = mScreenSize;
        if (screen == null) {
            screen = new Size(mContext.getResources().getDisplayMetrics().widthPixels,
                    mContext.getResources().getDisplayMetrics().heightPixels);
        }
        int longSide = Math.max(screen.getWidth(), screen.getHeight());
        int shortSide = Math.min(screen.getWidth(), screen.getHeight());
        SizePair best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (SizePair pair : pairs) {
            Size preview = pair.previewSize();
            int diff = Math.abs(Math.max(preview.getWidth(), preview.getHeight()) - longSide)
                    + Math.abs(Math.min(preview.getWidth(), preview.getHeight()) - shortSide);
            if (diff < bestDiff) {
                best = pair;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** Pairs of matching aspect ratio; if there are none at all, every preview with the largest picture. */
    private static List<SizePair> validPairs(Camera.Parameters params) {
        List<SizePair> pairs = pairs(params, ASPECT_RATIO_TOLERANCE);
        return pairs.isEmpty() ? pairs(params, Float.MAX_VALUE) : pairs;
    }

    /** For each preview size, its largest picture size whose aspect ratio is within the tolerance. */
    private static List<SizePair> pairs(Camera.Parameters params, float tolerance) {
        List<SizePair> pairs = new ArrayList<>();
        List<Camera.Size> pictures = params.getSupportedPictureSizes();
        for (Camera.Size preview : params.getSupportedPreviewSizes()) {
            float ratio = (float) preview.width / preview.height;
            Camera.Size best = null;
            for (Camera.Size picture : pictures) {
                if (Math.abs(ratio - (float) picture.width / picture.height) < tolerance
                        && (best == null || picture.width * picture.height > best.width * best.height)) {
                    best = picture;
                }
            }
            if (best != null) {
                pairs.add(new SizePair(preview, best));
            }
        }
        return pairs;
    }

    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    private static boolean isSupported(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }
}
