/*
 * Robolectric tests that drive MainActivity's camera controls through its views. They check the
 * effects on the shadowed android.hardware.Camera and on PrefUtils. Before each test, setUp fakes
 * two cameras, grants the camera and storage permissions, builds the activity and fires the
 * preview surface's creation callbacks, so a camera is open when the test body runs. Helpers reach
 * the open Camera and CameraSource by reflection on private fields, click views, pick dialog items
 * and send made-up touch events at surface coordinates. Work posted to the main looper runs only
 * when the tests call idle or idleFor, which stand for time passing.
 */
package com.zaltaza.camera.smile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.images.Size;
import com.zaltaza.camera.smile.enumeration.CameraFlashState;
import com.zaltaza.camera.smile.ui.camera.CameraSource;
import com.zaltaza.camera.smile.ui.camera.CanvasView;
import com.zaltaza.camera.smile.utils.Constants;
import com.zaltaza.camera.smile.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * xhdpi is twice the dp density, so the 360x640 dp portrait screen is 720x1280 px. This is the
 * surface size the expected preview strings are built on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class CameraControlsTest {
    private MainActivity mActivity;

    /** The device: a back camera (id 0, at 90 degrees), a front one (id 1, at 270) and a network country. */
    static void device(String country) {
        // CameraInfo.facing 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT. Id 0 sits at 90
        // degrees and id 1 at 90 + 180 = 270.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Sets the code TelephonyManager.getNetworkCountryIso returns, before the activity is
        // built.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
    }

    /** The device's compositor creates the preview's surface. */
    static void createSurface(MainActivity activity) {
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        // Robolectric does not create surfaces on its own, so each SurfaceHolder callback
        // registered on the preview is given surfaceCreated by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Runs the main-thread work that surfaceCreated queued, such as starting the camera,
        // before the caller goes on.
        idle();
    }

    static ActivityController<MainActivity> startMain() {
        device("us");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup takes the activity through create, start, resume and visible, so its views exist
        // before the surface callbacks fire.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        createSurface(controller.get());
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // Every test gets a new activity with an open camera.
        mActivity = startMain().get();
    }

    private Camera camera() {
        // Two steps of reflection: MainActivity's mCameraSource, then that object's mCamera.
        // Renaming either field breaks every test that uses this helper.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(mActivity, "mCameraSource"), "mCamera");
    }

    private View surface() {
        return ((ViewGroup) mActivity.findViewById(R.id.preview)).getChildAt(0);
    }

    private AlertDialog chooseResolution(int checked, int item) {
        mActivity.findViewById(R.id.change_resolution).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks which row is checked when the dialog opens, before any row is clicked.
        assertEquals(checked, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(item);
        // The click only queues the camera restart, and idle lets it finish before the caller
        // reads the parameters.
        idle();
        return dialog;
    }

    private String preview() {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // Gives a string such as 640x480 in 720x1280: camera preview size, then surface size in
        // px.
        return size.width + "x" + size.height + " in " + surface().getWidth() + "x" + surface().getHeight();
    }

    @Test
    public void resolutionDialogSavesChoiceAndRestartsCamera() {
        // 720x1280 px screen: 640x480 is the pair closest to it, 320x240 the other one
        assertEquals("640x480 in 720x1280", preview());
        // Row 0, full screen, starts checked, and row 1 is the 320x240 entry.
        AlertDialog dialog = chooseResolution(0, 1);
        // The full screen row's label is the full_screen text followed by 800 x 600.
        assertEquals(mActivity.getString(R.string.full_screen) + " 800 x 600", dialog.getListView().getItemAtPosition(0));
        assertEquals(new Size(320, 240), PrefUtils.getPrefSelectedSize(mActivity, true));
        // A 4:3 preview on the 720 px wide portrait screen gets a surface of 720 by 720 * 4 / 3 =
        // 960.
        assertEquals("320x240 in 720x960", preview());

        // Row 1 is now checked. Picking row 0 saves FULL_SCREEN_PREVIEW and brings back 640x480
        // over the whole screen.
        chooseResolution(1, 0);
        assertEquals(Constants.FULL_SCREEN_PREVIEW, PrefUtils.getPrefSelectedSize(mActivity, true));
        assertEquals("640x480 in 720x1280", preview());
    }

    @Test
    public void validSizesPairSameRatioWithFullScreenFirst() {
        Camera.Parameters params = camera().getParameters();
        // These raw parameter strings replace the fake camera's preview and picture size lists.
        params.set("preview-size-values", "176x144,720x480,640x480,1280x720");
        params.set("picture-size-values", "640x360,1440x960,1600x1200,1920x1080");
        camera().setParameters(params);
        CameraSource source = ReflectionHelpers.getField(mActivity, "mCameraSource");
        StringBuilder text = new StringBuilder();
        for (CameraSource.SizePair pair : source.getAllValidPreviewSize()) {
            text.append(pair.previewSize()).append('/').append(pair.pictureSize()).append(' ');
        }
        // 176x144 (11:9) has no picture size of the same ratio, so it is dropped. 1280x720 gets
        // the larger 16:9 picture, 1920x1080, over 640x360. 640x480 pairs with 1600x1200 and
        // 720x480 with 1440x960.
        assertEquals("1280x720/1920x1080 640x480/1600x1200 720x480/1440x960 ", text.toString());
    }

    private void touch(int action, float... xy) {
        // xy holds an x and a y per pointer, so four floats make two pointers. The fixed ids 0 and
        // 1 allow two pointers at most.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The trailing arguments are metaState 0, x and y
        // precision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
        surface().dispatchTouchEvent(MotionEvent.obtain(now, now, action, coords.length, new int[]{0, 1}, coords,
                0, 1, 1, 0, 0, 0, 0));
    }

    private Camera.Parameters tap() {
        // A point a quarter of the way across and down, 180,320 on the 720x1280 surface.
        float x = surface().getWidth() / 4f;
        float y = surface().getHeight() / 4f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        return camera().getParameters();
    }

    @Test
    public void tapFocusesAndShowsExposureBarForThreeSeconds() {
        Camera.Parameters params = tap();
        // The quarter point is -500,-500 in the -1000..1000 view space. Turned for the back
        // camera's 90 degrees it becomes -500,500, and the expected rect is a 100-unit square
        // around it.
        Rect expected = new Rect(-550, 450, -450, 550);
        assertEquals(expected, params.getFocusAreas().get(0).rect);
        assertEquals(expected, params.getMeteringAreas().get(0).rect);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        View container = mActivity.findViewById(R.id.container_exposure_seekbar);
        assertEquals(View.VISIBLE, container.getVisibility());
        ((SeekBar) mActivity.findViewById(R.id.exposure_seekbar)).setProgress(9);
        assertEquals(3, camera().getParameters().getExposureCompensation());
        // At 2900 ms the bar is still shown, and another 200 ms, 3100 in all, hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, container.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, container.getVisibility());

        // the brackets' redraws end after a second, also while the screen flash hides them
        CanvasView canvas = ReflectionHelpers.getField(mActivity.findViewById(R.id.preview), "mCanvasView");
        canvas.updateFlashState(CameraFlashState.FLASH_MODE_TORCH);
        tap();
        // Setting the animation start to 0 puts the one second of brackets in the past, so the
        // next timer tick has to stop rescheduling.
        ReflectionHelpers.setField(canvas, "mStartFocusAnimationMs", 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Handler handler = ReflectionHelpers.getField(canvas, "mHandler");
        // No pending mOnDrawTimer on the canvas's handler means the redraw loop has ended.
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(canvas, "mOnDrawTimer")));
    }

    @Test
    public void pinchZoomsAndShowsRatio() {
        Camera.Parameters params = camera().getParameters();
        // Zoom indices 0 to 4 map to ratios 100 to 200 in steps of 25. The index starts at 0.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "4");
        params.set("zoom-ratios", "100,125,150,175,200");
        params.set("zoom", "0");
        camera().setParameters(params);
        // The pointer index is carried in the action's high bits, so pointer 1 goes up by 1 <<
        // ACTION_POINTER_INDEX_SHIFT.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 200, 600);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 200, 600, 600, 600);
        // Two pointers start 400 apart, 200 and 600 around x = 400. Fifteen moves then widen the
        // gap from 420 to 700, each by 20.
        for (float span = 420; span <= 700; span += 20) { // slow steps add up
            touch(MotionEvent.ACTION_MOVE, 400 - span / 2, 600, 400 + span / 2, 600);
        }
        View container = mActivity.findViewById(R.id.zoom_container);
        assertEquals(2, camera().getParameters().getZoom());
        // Zoom index 2 has the ratio 150, which is shown as 1.5X.
        assertEquals("1.5X", ((TextView) mActivity.findViewById(R.id.tv_zoom_value)).getText().toString());
        assertEquals(View.VISIBLE, container.getVisibility());
        touch(MotionEvent.ACTION_MOVE, 200, 600, 600, 600);
        touch(MotionEvent.ACTION_POINTER_UP | second, 200, 600, 600, 600);
        touch(MotionEvent.ACTION_UP, 200, 600);
        // After pinching back to a gap of 400 and lifting both pointers, zoom is 0 again and the
        // ratio label is hidden.
        assertEquals(0, camera().getParameters().getZoom());
        assertEquals(View.GONE, container.getVisibility());
    }

    /**
     * A content provider that the gallery test registers under the media store authority. Each
     * query returns one row, id 7 and orientation 0, so it needs exactly two requested columns.
     */
    public static class Media extends ContentProvider {
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{7, 0});
            return cursor;
        }

        public boolean onCreate() {
            // Returning true reports that the provider started.
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryOpensLatestPictureOrSaysNoApp() {
        // Registers Media under MediaStore.AUTHORITY, so the media store's newest image is row 7.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // The intent the gallery button is expected to start: a view of image 7's content Uri.
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "gallery";
        ShadowPackageManager pm = shadowOf(mActivity.getPackageManager());
        // Only an intent matching view resolves to this entry, so the app finds a gallery app for
        // it.
        pm.addResolveInfoForIntent(view, info);
        View gallery = mActivity.findViewById(R.id.gallery);
        gallery.performClick();
        // filterEquals compares action, data, type, class and categories, and ignores extras.
        assertTrue(view.filterEquals(shadowOf(mActivity).getNextStartedActivity()));

        // With the entry removed, no activity handles the view, so the click starts nothing.
        pm.removeResolveInfosForIntent(view, "gallery");
        gallery.performClick();
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        // The message is read from the last child added to the content view, whose first child
        // holds the text.
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(mActivity.getString(R.string.no_gallery_app), ((TextView) bar.getChildAt(0)).getText().toString());
    }
}
