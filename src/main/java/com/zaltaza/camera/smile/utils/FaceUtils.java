package com.zaltaza.camera.smile.utils;

import com.google.android.gms.vision.face.Face;

public final class FaceUtils {
    private FaceUtils() {
    }

    /** Whether both eyes are open and the face smiles, each at least to its threshold. */
    public static boolean isSuccess(Face face, float eyesOpenThreshold, float happinessThreshold) {
        return face != null
                && reaches(face.getIsLeftEyeOpenProbability(), eyesOpenThreshold)
                && reaches(face.getIsRightEyeOpenProbability(), eyesOpenThreshold)
                && reaches(face.getIsSmilingProbability(), happinessThreshold);
    }

    // Face.UNCOMPUTED_PROBABILITY (and any negative value) never passes
    private static boolean reaches(float probability, float threshold) {
        return probability >= 0 && probability >= threshold;
    }
}
