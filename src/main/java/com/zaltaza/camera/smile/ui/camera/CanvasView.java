/*
 * Draws over the camera preview either a full-screen white layer that acts as a screen flash or,
 * when no flash is shown, a pulsing bracket marker around the last tap. Setting the flash state
 * from outside triggers one redraw. A tap starts a one-second animation that a Handler runnable
 * drives by invalidating the view after every frame delay until the time is up. onDraw checks the
 * flash first, so while a flash state is active the focus marker is hidden, though its timer keeps
 * running.
 */
package com.zaltaza.camera.smile.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.zaltaza.camera.smile.enumeration.CameraFlashState;
import com.zaltaza.camera.smile.utils.LogUtils;

import static com.zaltaza.camera.smile.utils.LogUtils.LOGD;

public class CanvasView extends View {

    private static final String TAG = LogUtils.makeLogTag(CanvasView.class);
    /**
     * The Handler is created on the constructing thread, so timer posts run on that thread's
     * looper.
     */
    private final Handler mHandler = new Handler();
    private final Paint mPaint = new Paint();
    private float mFocusY;
    private CameraFlashState mFlashState = CameraFlashState.FLASH_OFF;
    private long mStartFocusAnimationMs;
    private boolean mIsFocusAnimationActive;
    private float mFocusX;
    private final float mScale = getContext().getResources().getDisplayMetrics().density;
    /**
     * One dp in pixels, rounded by adding 0.5, e.g. 3.5 at density 3.
     */
    private final float mStrokeWidth = 1.0f * mScale + 0.5f;

    /**
     * Redraws and posts itself again after each frame delay until the focus animation's second is over.
     */
    private final Runnable mOnDrawTimer = new Runnable() {
        @Override
        public void run() {
            invalidate();
            // The view is invalidated before this check, so the last frame clears the marker:
            // stopFocusAnimation has already cleared the active flag by the time onDraw runs.
            if (System.currentTimeMillis() - mStartFocusAnimationMs > 1000) {
                stopFocusAnimation();
            } else {
                mHandler.postDelayed(this, getFrameRate());
            }
        }
    };

    CanvasView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawCanvas(canvas);
    }

    public void drawCanvas(Canvas canvas) {
        // The flash layer covers the whole view, so the marker is skipped while it is shown.
        if (!drawScreenFlashIfNeeded(canvas)) {
            long currentTimeMs = System.currentTimeMillis();
            drawFocusAnimationIfNeeded(canvas, currentTimeMs);
        }
    }

    boolean drawScreenFlashIfNeeded(Canvas canvas) {
        if (CameraFlashState.FLASH_MODE_TORCH.equals(mFlashState)) {
            Paint flashPaint = new Paint();
            flashPaint.setColor(Color.WHITE);
            // The torch state draws white at alpha 200 of 255 and auto draws opaque white; any
            // other state draws nothing and returns false.
            flashPaint.setAlpha(200);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), flashPaint);
            return true;
        } else if (CameraFlashState.FLASH_AUTO.equals(mFlashState)) {
            Paint flashPaint = new Paint();
            flashPaint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), flashPaint);
            return true;
        }
        return false;
    }

    public void updateFlashState(CameraFlashState flashState) {
        mFlashState = flashState;
        // Invalidating makes the flash appear or disappear on the next frame.
        invalidate();
    }

    void onFocusAnimation(float x, float y) {
        LOGD(TAG, "onFocusAnimation() x->" + x + " y->" + y);
        // The coordinates are updated even while an animation runs, but startFocusAnimation then
        // keeps the original start time, so a second tap moves the marker without restarting its
        // second.
        mFocusX = x;
        mFocusY = y;
        startFocusAnimation();
    }

    private void drawFocusAnimationIfNeeded(Canvas canvas, long currentTimeMs) {
        if (mIsFocusAnimationActive) {
            long animDuration = currentTimeMs - mStartFocusAnimationMs;
            if (animDuration <= 1000) {
                // The radius grows from 40 dp to 45 dp in the first half and shrinks back to 40 dp
                // in the second. At density 2 the radii are 80.5 and 90.5; at 250 ms k is 0.5, so
                // the radius is (int) 85.5 = 85.
                final float radius1 = 40f * mScale + 0.5f;
                final float radius2 = 45f * mScale + 0.5f;
                float progress = (float) animDuration / 1000;
                if (progress > 1.0f) progress = 1.0f;
                int radius;
                if (progress < 0.5f) {
                    float k = progress * 2;
                    radius = (int) ((1 - k) * radius1 + k * radius2);
                } else {
                    float k = (progress - 0.5f) * 2;
                    radius = (int) ((1 - k) * radius2 + k * radius1);
                }

                // The marker turns green for the last 300 ms.
                if (animDuration > 700) {
                    mPaint.setColor(Color.rgb(20, 231, 21));
                } else {
                    mPaint.setColor(Color.WHITE);
                }

                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mStrokeWidth);
                // The eight segments form four corner brackets on the square of side 2 * radius
                // around the tap; each corner gets one horizontal and one vertical stroke, each
                // half the radius long.
                canvas.drawLine(mFocusX - radius, mFocusY - radius, mFocusX - radius * 0.5f, mFocusY - radius,
                        mPaint);
                canvas.drawLine(mFocusX + radius * 0.5f, mFocusY - radius, mFocusX + radius, mFocusY - radius,
                        mPaint);
                canvas.drawLine(mFocusX - radius, mFocusY + radius, mFocusX - radius * 0.5f, mFocusY + radius,
                        mPaint);
                canvas.drawLine(mFocusX + radius * 0.5f, mFocusY + radius, mFocusX + radius, mFocusY + radius,
                        mPaint);
                canvas.drawLine(mFocusX - radius, mFocusY - radius, mFocusX - radius, mFocusY - radius * 0.5f,
                        mPaint);
                canvas.drawLine(mFocusX - radius, mFocusY + radius * 0.5f, mFocusX - radius, mFocusY + radius,
                        mPaint);
                canvas.drawLine(mFocusX + radius, mFocusY - radius, mFocusX + radius, mFocusY - radius * 0.5f,
                        mPaint);
                canvas.drawLine(mFocusX + radius, mFocusY + radius * 0.5f, mFocusX + radius, mFocusY + radius,
                        mPaint);
                // mPaint is kept across frames, so its style is set back to FILL after the
                // strokes.
                mPaint.setStyle(Paint.Style.FILL);
            } else {
                stopFocusAnimation();
            }
        }
    }

    public void startFocusAnimation() {
        LOGD(TAG, "startFocusAnimation");
        if (!mIsFocusAnimationActive) {
            mIsFocusAnimationActive = true;
            mStartFocusAnimationMs = System.currentTimeMillis();
            // Runs the first frame at once; the runnable then reposts itself.
            mOnDrawTimer.run();
        }
    }

    public void stopFocusAnimation() {
        LOGD(TAG, "stopFocusAnimation");
        if (mIsFocusAnimationActive) {
            mIsFocusAnimationActive = false;
            mStartFocusAnimationMs = 0;
            // Removing pending posts stops the runnable from redrawing after the animation ends.
            mHandler.removeCallbacks(mOnDrawTimer);
        }
    }

    /**
     * Returns the delay between frames in milliseconds, not a rate: 16 ms (about 60 frames per
     * second) on API 24 and above, and 100 ms before that.
     */
    public long getFrameRate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return 16;
        }
        return 100;
    }
}
