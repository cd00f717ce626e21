/*
 * Three shake sensitivity levels, each holding an int threshold; getTextBySensitivity turns a raw
 * threshold back into its localized label.
 */
package com.zaltaza.camera.smile.enumeration;

import android.content.Context;

import com.zaltaza.camera.smile.R;

public enum ShakeSensitivity {
    HIGH(10),
    MIDDLE(13),
    LOW(17);

    int mSensitivity;

    ShakeSensitivity(int sensitivity) {
        this.mSensitivity = sensitivity;
    }

    public int getSensitivity() {
        return mSensitivity;
    }

    public static String getTextBySensitivity(Context context, int sensitivity) {
        // The cases repeat the constants' values 10, 13 and 17; any other int, such as 12, returns
        // null, so callers must handle it.
        switch (sensitivity) {
            case 10:{
                return context.getString(R.string.high);
            }
            case 13:{
                return context.getString(R.string.middle);
            }
            case 17:{
                return context.getString(R.string.low);
            }
            default:{
                return null;
            }
        }
    }
}
