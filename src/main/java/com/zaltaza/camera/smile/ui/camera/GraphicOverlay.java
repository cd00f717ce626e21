package com.zaltaza.camera.smile.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.zaltaza.camera.smile.utils.LogUtils;

import java.util.HashSet;
import java.util.Set;

import static com.zaltaza.camera.smile.utils.LogUtils.LOGD;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview).  The creator can add graphics objects, update the objects, and remove
 * them, triggering the appropriate drawing and invalidation within the view.
 */
public class GraphicOverlay extends View {
    private static final String TAG = LogUtils.makeLogTag(GraphicOverlay.class);
    /**
     * Guards the graphic set and the camera info, which may be changed from other threads while
     * onDraw iterates over them.
     */
    private final Object mLock = new Object();
    private int mPreviewWidth;
    private float mWidthScaleFactor = 1.0f;
    private int mPreviewHeight;
    private float mHeightScaleFactor = 1.0f;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * A HashSet ignores adding the same graphic twice, and it draws graphics in no fixed order.
     */
    private Set<Graphic> mGraphics = new HashSet<>();

    /**
     * These are the overlay's own rotation codes for setRotation().
     */
    public static final int DISPLAY_ROTATED_LEFT = 0;
    public static final int DISPLAY_ROTATED_PORTRAIT = 1;
    public static final int DISPLAY_ROTATED_RIGHT = 2;
    protected int mRotation = DISPLAY_ROTATED_PORTRAIT;

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay.  Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the
     * graphics element.  Add instances to the overlay using {@link GraphicOverlay#add(Graphic)}.
     */
    public static abstract class Graphic {
        protected GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        /**
         * Draw the graphic on the supplied canvas.  Drawing should use the following methods to
         * convert to view coordinates for the graphics that are drawn:
         * <p/>
         * <ol>
         * <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of
         * the supplied value from the preview scale to the view scale.</li>
         * <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the
         * coordinate from the preview's coordinate system to the view coordinate system.</li>
         * </ol>
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view
         * scale.
         */
        public float scaleX(float horizontal) {
            return horizontal * mOverlay.mWidthScaleFactor;
        }

        /**
         * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
         */
        public float scaleY(float vertical) {
            return vertical * mOverlay.mHeightScaleFactor;
        }

        /**
         * Adjusts the x coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateX(float x) {
            // The front camera image is mirrored, so x is measured from the right edge. Example:
            // width 1080, x 100 and scale 1.5 give 930.
            if (mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return mOverlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        /**
         * Adjusts the y coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes all graphics from the overlay.
     */
    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    /**
     * Adds a graphic to the overlay.
     */
    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Removes a graphic from the overlay.
     */
    public void remove(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the camera attributes for size and facing direction, which informs how to transform
     * image coordinates later.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    public void setRotation(int rotation) {
        synchronized (mLock) {
            mRotation = rotation;
        }
        postInvalidate();
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (mLock) {
            // Scale factors are recomputed on every draw from the canvas size. Until a non-zero
            // preview size is set, they keep their previous values, 1.0 at the start. Example: a
            // 720x1280 preview on a 1080x1920 canvas gives 1.5 for both.
            if ((mPreviewWidth != 0) && (mPreviewHeight != 0)) {
                mWidthScaleFactor = (float) canvas.getWidth() / mPreviewWidth;
                mHeightScaleFactor = (float) canvas.getHeight() / mPreviewHeight;
            }

            canvas.save();
            // Portrait and any unknown value draw with no rotation. The sideways cases rotate
            // about the origin and then shift the content back into the view.
            switch (mRotation) {
                case DISPLAY_ROTATED_LEFT: {
                    LOGD(TAG, "DISPLAY_ROTATED_LEFT");
                    canvas.rotate(90, 0f, 0f);
                    if (mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // Left Flipped
                        canvas.translate(getHeight() - getWidth(), -getWidth());
                    } else {
                        // Left normal
                        canvas.translate(0, -getWidth());
                    }
                    break;
                }
                case DISPLAY_ROTATED_RIGHT: {
                    LOGD(TAG, "DISPLAY_ROTATED_RIGHT");
                    canvas.rotate(-90, 0f, 0f);
                    if (mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        canvas.translate(-getWidth(), 0);
                    } else {
                        canvas.translate(-getHeight(), 0);
                    }
                    break;
                }
            }
            // Iterating while holding the lock keeps add() and remove() from changing the set
            // during the loop.
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
            canvas.restore();
        }
    }
}
