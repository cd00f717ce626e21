/*
 * Pairs each flash choice with a stable int code, the Camera.Parameters flash-mode string to apply
 * and the drawable for its icon. It also converts a stored code back to a choice.
 */
package com.zaltaza.camera.smile.enumeration;

import android.hardware.Camera;

import com.zaltaza.camera.smile.R;

public enum CameraFlashState {

    FLASH_AUTO(0, Camera.Parameters.FLASH_MODE_AUTO, R.drawable.ic_flash_auto),
    FLASH_OFF(1, Camera.Parameters.FLASH_MODE_OFF, R.drawable.ic_flash_off),
    FLASH_MODE_TORCH(2, Camera.Parameters.FLASH_MODE_TORCH, R.drawable.ic_flash_on);
    private final int state;
    private final String flashMode;
    private final int drawableRes;

    CameraFlashState(int state, String flashMode, int drawableRes) {
        this.state = state;
        this.flashMode = flashMode;
        this.drawableRes = drawableRes;
    }

    public int getState() {
        return state;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    /**
     * A linear scan over the three constants that matches on state; any unknown code, such as 5,
     * falls back to FLASH_AUTO instead of null.
     */
    public static CameraFlashState getValueByState(int state) {
        for (CameraFlashState cameraFlashState : CameraFlashState.values()) {
            if (cameraFlashState.getState() == state) {
                return cameraFlashState;
            }
        }

        return FLASH_AUTO;
    }
}
