/*
 * Checks three helpers directly: the FaceUtils.isSuccess thresholds, ImageUtils rotation
 * compensation for the back and front camera together with the EXIF tag for a degree value, and
 * AspectRatioUtils labels.
 */
package com.zaltaza.camera.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.view.Surface;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.face.Face;
import com.zaltaza.camera.smile.utils.AspectRatioUtils;
import com.zaltaza.camera.smile.utils.ExifInterfaceUtils;
import com.zaltaza.camera.smile.utils.FaceUtils;
import com.zaltaza.camera.smile.utils.ImageUtils;
import com.zaltaza.camera.smile.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the camera jobs rest on, where the screen tests don't reach every branch. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Only the three probabilities vary, in the order smiling, left eye, right eye; id, place and
     * size are fixed.
     */
    private static Face face(float smiling, float leftEye, float rightEye) {
        return new Face(1, new PointF(0, 0), 100, 100, smiling, leftEye, rightEye);
    }

    @Test
    public void faceSucceedsOnlyWhenBothEyesAndTheSmileReachTheirThresholds() {
        // The second argument is the eye threshold (0.2) and the third is the smile threshold
        // (0.3). Values equal to their threshold pass, and 0.01 below fails.
        assertTrue(FaceUtils.isSuccess(face(0.3f, 0.2f, 0.2f), 0.2f, 0.3f));
        assertFalse(FaceUtils.isSuccess(face(0.29f, 0.9f, 0.9f), 0.2f, 0.3f));
        assertFalse(FaceUtils.isSuccess(face(0.9f, 0.9f, 0.19f), 0.2f, 0.3f));
        assertFalse(FaceUtils.isSuccess(face(0.9f, 0.19f, 0.9f), 0.2f, 0.3f));
        // An uncomputed smile (-1) fails even against a smile threshold of 0.
        assertFalse(FaceUtils.isSuccess(face(Face.UNCOMPUTED_PROBABILITY, 0.9f, 0.9f), 0.2f, 0f));
    }

    @Test
    public void deviceRotationTurnsThePhotoTheOtherWayForTheMirroredFrontCamera() {
        Context context = RuntimeEnvironment.getApplication();
        // The back camera is the default: ROTATION_180 gives 90 and ROTATION_90 gives 270.
        assertEquals(0, ImageUtils.compensateDeviceRotation(context, Surface.ROTATION_0));
        assertEquals(90, ImageUtils.compensateDeviceRotation(context, Surface.ROTATION_180));
        assertEquals(270, ImageUtils.compensateDeviceRotation(context, Surface.ROTATION_90));
        // On the front camera the same rotations turn the other way: 270 for ROTATION_180 and 90
        // for ROTATION_90.
        PrefUtils.setBackCamera(context, false);
        assertEquals(270, ImageUtils.compensateDeviceRotation(context, Surface.ROTATION_180));
        assertEquals(90, ImageUtils.compensateDeviceRotation(context, Surface.ROTATION_90));
        assertEquals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270),
                ExifInterfaceUtils.getExifOrientationByDegree(270));
        assertEquals(String.valueOf(ExifInterface.ORIENTATION_NORMAL),
                ExifInterfaceUtils.getExifOrientationByDegree(0));
    }

    @Test
    public void resolutionsAreLabelledByTheirReducedAspectRatio() {
        // 1920x1080 reduced by its greatest common divisor 120 is 16:9; 4000x3000 reduced by 1000
        // is 4:3.
        assertEquals("16:9", AspectRatioUtils.getAspectRatio(new Size(1920, 1080)));
        assertEquals("4:3", AspectRatioUtils.getAspectRatio(new Size(4000, 3000)));
    }
}
