// Stand-in for Google Play services' vision Frame: one camera image with its id, time and rotation,
// as handed to a Detector.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private ByteBuffer mData;
    private int mWidth;
    private int mHeight;
    private int mId;
    private long mTimestampMillis;
    private int mRotation;

    private Frame() {
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        /** The format (an ImageFormat code) is not kept: the stand-in detectors do not read the pixels. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            mFrame.mData = data;
            mFrame.mWidth = width;
            mFrame.mHeight = height;
            return this;
        }

        public Builder setId(int id) {
            mFrame.mId = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            mFrame.mTimestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            mFrame.mRotation = rotation;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}
