package com.zaltaza.camera.smile.utils;

import com.google.android.gms.common.images.Size;
import com.zaltaza.camera.smile.enumeration.ShakeSensitivity;

public final class Constants {
    /** Preview size saved when the user picks the full screen preview. */
    public static final Size FULL_SCREEN_PREVIEW = new Size(0, 0);

    public static final int DEFAULT_SHAKE_SENSITIVITY = ShakeSensitivity.MIDDLE.getSensitivity();

    private Constants() {
    }
}
