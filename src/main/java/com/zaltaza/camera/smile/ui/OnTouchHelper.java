/*
 * Feeds raw touch events to two platform detectors and forwards what they recognise to one
 * callback: completed single taps as coordinates, and pinch gestures as scale factors.
 */
package com.zaltaza.camera.smile.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class OnTouchHelper {

    public interface OnTouchEventDetected {
        /**
         * Callback on tap and release on same screen coordinates
         * @param clickX
         * @param clickY
         */
        void onSingleClickEvent(float clickX, float clickY);

        /**
         * Callback for zoom gesture callback
         * @param currentScale
         */
        void onScaleEvent(float currentScale);
    }

    private final OnTouchEventDetected mOnTouchEventDetected;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;

    public OnTouchHelper(Context context, OnTouchEventDetected callBack) {
        mOnTouchEventDetected = callBack;

        mGestureDetector = new GestureDetector(context, new SingleTapConfirm());
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The || short-circuits, so if the tap detector consumes an event, the scale detector
        // never sees that event.
        return mGestureDetector.onTouchEvent(event) ||
                mScaleGestureDetector.onTouchEvent(event);
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event in the same gesture, not to where
            // the gesture started.
            mOnTouchEventDetected.onScaleEvent(detector.getScaleFactor());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // report the scale once more when the gesture finishes
            mOnTouchEventDetected.onScaleEvent(detector.getScaleFactor());
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true tells the detector to keep tracking this gesture. Without it, onScale
            // would not be called for the gesture.
            return true;
        }
    }

    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The coordinates are relative to the view that received the event.
            mOnTouchEventDetected.onSingleClickEvent(e.getX(), e.getY());
            return true;
        }
    }
}
