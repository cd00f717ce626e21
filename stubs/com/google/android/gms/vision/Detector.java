// Stand-in for Google Play services' vision Detector: detect() finds the items in a frame and
// receiveFrame() hands them to the processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private volatile Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    /**
     * Fixed at true here, unlike Play services, which can answer false.
     */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> processor = mProcessor;
        // Without a processor the results are dropped; Play services throws IllegalStateException
        // instead.
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public void release() {
        Processor<T> processor = mProcessor;
        mProcessor = null;
        if (processor != null) {
            processor.release();
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> mDetectedItems;

        public Detections(SparseArray<T> detectedItems) {
            mDetectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return mDetectedItems;
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }
}
