/*
 * Sets up the device before anything is built: two cameras in ShadowCamera, granted permissions
 * and a network country. start then builds MainActivity and calls the preview's surface callbacks
 * by hand, which is possible because setup has registered them. It then idles the main looper and
 * draws the decor view into a bitmap that is written as a PNG. NATIVE graphics mode makes the
 * drawing produce real pixels, and the qualifiers fix the screen at 360x640 dp, xhdpi.
 */
package com.zaltaza.camera.smile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: Robolectric is the host. It plays the device (a back and a front camera, the permissions
 * granted, a network country, the preview's surface), launches MainActivity through its whole start-up and saves a screenshot.
 * Run by the README's start command; left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the device's compositor creates the preview's surface
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // Robolectric's fake holder never calls its callbacks by itself, so each one is told here
        // that the surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs what start-up and the callbacks posted to the main looper, before the field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Camera preview started: " + ReflectionHelpers.getField(activity, "mIsPreviewStarted"));

        View decor = activity.getWindow().getDecorView();
        // xhdpi is 2 px per dp, so a full-screen decor is 720x1280 px; ARGB_8888 keeps full colour
        // for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved from the working directory; FileOutputStream throws if target
        // does not exist.
        File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the camera screen: " + file.getAbsolutePath());
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
