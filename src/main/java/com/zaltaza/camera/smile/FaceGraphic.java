/*
 * Draws one detected face as an oval outline on a GraphicOverlay, colored by whether FaceUtils
 * judges it a success against the thresholds passed in. updateFace stores each new detection in a
 * volatile field and posts a redraw. draw later reads that field, picks the color and strokes the
 * oval with mBoxPaint.
 */
package com.zaltaza.camera.smile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zaltaza.camera.smile.ui.camera.GraphicOverlay;
import com.zaltaza.camera.smile.utils.FaceUtils;
import com.zaltaza.camera.smile.utils.LogUtils;
import com.google.android.gms.vision.face.Face;

/**
 * Graphic instance for rendering an oval around a detected face within an associated
 * graphic overlay view.
 */
class FaceGraphic extends GraphicOverlay.Graphic {
    private static final String TAG = LogUtils.makeLogTag(FaceGraphic.class);

    private static final float ID_TEXT_SIZE = 40.0f;
    private static final float BOX_STROKE_WIDTH = 5.0f;

    private static final int COLOR_CHOICES[] = {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN,
            Color.MAGENTA,
            Color.RED,
            Color.WHITE,
            Color.YELLOW
    };

    private int mCurrentColor;
    private static int mCurrentColorIndex = 0;
    private static final float ID_X_OFFSET = -50.0f;
    private static final float ID_Y_OFFSET = 50.0f;

    private Paint mFacePositionPaint;
    private Paint mIdPaint;
    private Paint mBoxPaint;

    /**
     * Volatile so a Face set by updateFace on one thread is seen by draw running on another.
     */
    private volatile Face mFace;
    private int mFaceId;

    private float mThresholdEyesOpen;
    private float mThresholdHappiness;

    /**
     * The thresholds are passed unchanged to FaceUtils.isSuccess on every draw.
     */
    FaceGraphic(GraphicOverlay overlay, float thresholdEyesOpen, float thresholdHappiness) {
        super(overlay);
        this.mThresholdEyesOpen = thresholdEyesOpen;
        this.mThresholdHappiness = thresholdHappiness;

        mFacePositionPaint = new Paint();
        mFacePositionPaint.setColor(Color.WHITE);

        mIdPaint = new Paint();
        mIdPaint.setColor(Color.WHITE);
        mIdPaint.setTextSize(ID_TEXT_SIZE);

        mBoxPaint = new Paint();
        mBoxPaint.setColor(Color.WHITE);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
    }

    void setId(int id) {
        mFaceId = id;
    }

    /**
     * Updates the face instance from the detection of the most recent frame. Invalidates the
     * relevant portions of the overlay to trigger a redraw.
     */
    void updateFace(Face face) {
        mFace = face;
        postInvalidate();
    }

    void updateColor(int color) {
        // The paints change only when the color does; mCurrentColor starts at 0, so the first draw
        // always sets them.
        if (mCurrentColor != color) {
            mFacePositionPaint.setColor(color);
            mIdPaint.setColor(color);
            mBoxPaint.setColor(color);
            this.mCurrentColor = color;
        }
    }

    /**
     * Draws the face annotations for position on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // Read once so the null check and every later read use the same Face, even if updateFace
        // replaces it meanwhile.
        Face face = mFace;
        if (face == null) {
            return;
        }

        // The center is found in the Face's own coordinates and then translated; for example,
        // position x 100 plus half of width 200 gives 200.
        float boxCenterX = translateX(face.getPosition().x + face.getWidth() / 2);
        float boxCenterY = translateY(face.getPosition().y + face.getHeight() / 2);
        // Success and capture contour colors
        if (FaceUtils.isSuccess(face, mThresholdEyesOpen, mThresholdHappiness)) {
            updateColor(-16524602);
        } else {
            updateColor(-5242848);
        }

        // Each edge is the translated center plus or minus the scaled half-size, so the oval spans
        // the face box.
        canvas.drawOval(
                boxCenterX - scaleX(face.getWidth() / 2),
                boxCenterY - scaleY(face.getHeight() / 2),
                boxCenterX + scaleX(face.getWidth() / 2),
                boxCenterY + scaleY(face.getHeight() / 2),
                mBoxPaint);
    }
}
