// Stand-in for Google Play services' vision Face: a detected face's id, place, size and
// classification probabilities.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * Unlike the Mobile Vision Face, this stub has no Euler angles or landmarks, and it returns
 * exactly the values its constructor is given.
 */
public class Face {
    public static final float UNCOMPUTED_PROBABILITY = -1.0f;

    private final int mId;
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;
    private final float mIsSmilingProbability;
    private final float mIsLeftEyeOpenProbability;
    private final float mIsRightEyeOpenProbability;

    public Face(int id, PointF position, float width, float height, float isSmilingProbability,
            float isLeftEyeOpenProbability, float isRightEyeOpenProbability) {
        mId = id;
        mPosition = position;
        mWidth = width;
        mHeight = height;
        mIsSmilingProbability = isSmilingProbability;
        mIsLeftEyeOpenProbability = isLeftEyeOpenProbability;
        mIsRightEyeOpenProbability = isRightEyeOpenProbability;
    }

    public int getId() {
        return mId;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getIsSmilingProbability() {
        return mIsSmilingProbability;
    }

    public float getIsLeftEyeOpenProbability() {
        return mIsLeftEyeOpenProbability;
    }

    public float getIsRightEyeOpenProbability() {
        return mIsRightEyeOpenProbability;
    }
}
