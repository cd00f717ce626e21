// Stand-in for Google Play services' vision MultiProcessor: one tracker per item id, made by the
// factory when the id first shows and done once the id has been missing for more than 3 frames.
package com.google.android.gms.vision;

import android.util.SparseArray;

public class MultiProcessor<T> implements Detector.Processor<T> {
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> mFactory;
    private final SparseArray<TrackedItem<T>> mTracked = new SparseArray<>();

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    /**
     * Unlike Play services, this Builder offers no setMaxGapFrames, so the gap is fixed at 3
     * frames.
     */
    public static class Builder<T> {
        private final Factory<T> mFactory;

        public Builder(Factory<T> factory) {
            mFactory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(mFactory);
        }
    }

    private static class TrackedItem<T> {
        final Tracker<T> mTracker;
        int mMissedFrames;

        TrackedItem(Tracker<T> tracker) {
            mTracker = tracker;
        }
    }

    private MultiProcessor(Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            TrackedItem<T> tracked = mTracked.get(id);
            if (tracked == null) {
                tracked = new TrackedItem<>(mFactory.create(item));
                mTracked.put(id, tracked);
                tracked.mTracker.onNewItem(id, item);
            }
            tracked.mMissedFrames = 0;
            tracked.mTracker.onUpdate(detections, item);
        }
        for (int i = mTracked.size() - 1; i >= 0; i--) {
            if (items.indexOfKey(mTracked.keyAt(i)) >= 0) {
                continue;
            }
            TrackedItem<T> tracked = mTracked.valueAt(i);
            tracked.mMissedFrames++;
            tracked.mTracker.onMissing(detections);
            if (tracked.mMissedFrames > MAX_GAP_FRAMES) {
                tracked.mTracker.onDone();
                mTracked.removeAt(i);
            }
        }
    }

    @Override
    public synchronized void release() {
        for (int i = 0; i < mTracked.size(); i++) {
            mTracked.valueAt(i).mTracker.onDone();
        }
        mTracked.clear();
    }
}
