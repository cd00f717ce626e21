/*
 * Drives MainActivity under Robolectric with native graphics and a shadow camera whose takePicture
 * only counts the shot and parks the JPEG callback, so each test decides when the picture arrives.
 * Tests set preferences through PrefUtils, then open() grants both permissions, builds the
 * activity and creates the preview surface. Every click and every injected face, sensor or
 * orientation event is followed by idling the main looper, so posted work runs before assertions.
 * Saved photos are found through the media scanner shadow's saved paths, and internal state is
 * read by reflection on fields of the activity, camera source, overlay and preview.
 */
package com.zaltaza.camera.smile;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.ExifInterface.ORIENTATION_ROTATE_180;
import static android.media.ExifInterface.ORIENTATION_ROTATE_90;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.util.SparseArray;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.face.Face;
import com.zaltaza.camera.smile.enumeration.CameraFlashState;
import com.zaltaza.camera.smile.ui.camera.GraphicOverlay;
import com.zaltaza.camera.smile.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraScreenTest.JpegCamera.class)
public class CameraScreenTest {
    /**
     * Expected box paint colors, as the loop in the smiling-faces test checks: GREEN for a smiling
     * probability of 0.3 or more, RED below 0.3.
     */
    private static final int GREEN = -16524602;
    private static final int RED = -5242848;
    /**
     * Static because Robolectric creates the shadow instance; setUp resets both so counts and
     * callbacks do not leak between tests. shots counts takePicture calls and pending holds the
     * last JPEG callback until deliver() or a test calls it.
     */
    static int shots;
    static Camera.PictureCallback pending;

    /** Holds the picture until the test hands the camera's JPEG over. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * No callback fires here, so a shot stays pending until the test calls
         * pending.onPictureTaken itself.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            shots++;
            pending = jpeg;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;

    @Before
    public void setUp() {
        CameraControlsTest.device("us");
        shots = 0;
        pending = null;
    }

    @Test
    public void opensWithSavedStateAndShutterSavesPhotoAsTaken() throws Exception {
        PrefUtils.setFlashState(app, CameraFlashState.FLASH_OFF);
        PrefUtils.setAutoPhotoOn(app, false);
        PrefUtils.setIsShakePhoneDetectionOn(app, false);
        // With flash, auto photo and shake detection all saved as off, the icons must reflect
        // those saved values at start.
        open();
        assertTrue(((ShadowCamera) Shadow.extract(camera())).isPreviewing());
        assertEquals(R.drawable.ic_flash_off, icon(R.id.toggle_flash));
        assertEquals(R.drawable.ic_auto_photo_off, icon(R.id.autoPhoto));
        assertEquals(R.drawable.ic_camare_shake, icon(R.id.shakePhone));

        byte[] jpeg = jpeg(1);
        click(R.id.shutter_button);
        // The camera bytes reach storage untouched apart from the inserted EXIF segment, tagged
        // rotate-90 with the device unrotated.
        File file = deliver(jpeg);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                a.getString(R.string.app_name)), file.getParentFile());
        assertTakenAs(jpeg, file);
        assertEquals(ORIENTATION_ROTATE_90, exif(file));
        // After a save the gallery button no longer shows its default icon.
        assertNotEquals(R.drawable.ic_gallery, icon(R.id.gallery));
    }

    @Test
    public void twoShotsInOneSecondKeepBothPhotos() throws Exception {
        open();
        byte[] first = jpeg(1);
        byte[] second = jpeg(2);
        click(R.id.shutter_button);
        File firstFile = deliver(first);
        // the seconds the second shot may still fall in are taken too, so it always meets a taken name
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        // Characters 4 to 18 are the 15-character yyyyMMdd_HHmmss stamp that follows the IMG_
        // prefix.
        long taken = format.parse(firstFile.getName().substring(4, 19)).getTime();
        for (int s = 1; s <= 3; s++) {
            // Each placeholder is a one-byte file named like a saved photo, IMG_ plus stamp plus
            // _NR.jpg.
            Files.write(new File(firstFile.getParentFile(),
                    "IMG_" + format.format(new Date(taken + s * 1000L)) + "_NR.jpg").toPath(), new byte[]{1});
        }
        click(R.id.shutter_button);
        // Called directly instead of through deliver(), because the saved-paths set now holds two
        // paths and deliver() expects exactly one.
        pending.onPictureTaken(second, null);
        idle();
        Set<String> paths = ShadowMediaScannerConnection.getSavedPaths();
        // Removing the first path leaves only the second photo's path to read.
        paths.remove(firstFile.getPath());
        File secondFile = new File(paths.iterator().next());
        assertTrue(secondFile.getName().endsWith("_NR_1.jpg"));
        assertTakenAs(first, firstFile);
        assertTakenAs(second, secondFile);
    }

    @Test
    public void withoutCameraPermissionRequestsItOrShowsRationale() {
        start(WRITE_EXTERNAL_STORAGE);
        // Request code 2 is used for the camera permission, and the camera source exists only once
        // a grant for it arrives.
        assertEquals(CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(getField(a, "mCameraSource"));
        a.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertNotNull(getField(a, "mCameraSource"));

        // With a rationale flagged, nothing is requested until the OK action in the bar is
        // clicked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        start(WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(a).getLastRequestedPermission());
        ViewGroup content = a.findViewById(android.R.id.content);
        // The bar is taken as the last child added to the content view, with its message at index
        // 0 and its action at index 1.
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(a.getString(R.string.permission_camera_rationale), text(bar.getChildAt(0)));
        assertEquals(a.getString(R.string.ok), text(bar.getChildAt(1)));
        bar.getChildAt(1).performClick();
        assertEquals(CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void missingCameraSaysSoInsteadOfCrashing() {
        // With no camera info registered opening fails, the error shows in the same last-child
        // bar, and no camera source is kept.
        ShadowCamera.clearCameraInfo();
        open();
        ViewGroup content = a.findViewById(android.R.id.content);
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertTrue(text(bar.getChildAt(0)).startsWith("Failed to open Camera."));
        assertNull(source());
    }

    @Test
    public void refusedPermissionShowsItsOwnDialogWhoseOkFinishes() {
        open();
        // A refusal for code 2 (camera) and a refusal for code 3 (storage) each add one shown
        // dialog; dialogOk reads its message and presses OK, which must finish the activity.
        a.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(a.getString(R.string.no_camera_permission), dialogOk());
        assertTrue(a.isFinishing());

        open();
        a.onRequestPermissionsResult(3, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(a.getString(R.string.no_write_storage_permission), dialogOk());
        assertTrue(a.isFinishing());
    }

    @Test
    public void frontShutterWarnsBeforePreviewAndLightsScreenWhileShooting() throws Exception {
        PrefUtils.setBackCamera(app, false);
        start(CAMERA, WRITE_EXTERNAL_STORAGE);
        // No surface yet: the front shutter only warns and takes no shot.
        click(R.id.shutter_button);
        assertEquals(a.getString(R.string.warn_preview_loading), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shots);
        assertEquals(CameraFlashState.FLASH_OFF, screenFlash());

        createSurface();
        click(R.id.shutter_button);
        // The preview canvas flash is auto only while a shot is pending and goes back to off once
        // the JPEG has been delivered.
        assertEquals(CameraFlashState.FLASH_AUTO, screenFlash());
        deliver(jpeg(1));
        assertEquals(CameraFlashState.FLASH_OFF, screenFlash());
    }

    @Test
    public void rotationTurnsControlsCameraAndOverlayAndCompressedPhotoFollows() throws Exception {
        open();
        // Kept to show that rotating replaces the detector instead of reusing it.
        Object detector = getField(source(), "mDetector");
        ((OrientationEventListener) getField(a, "orientationEventListener")).onOrientationChanged(90);
        // Idling for one second lets delayed work from the orientation change finish before
        // rotations are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int id : new int[]{R.id.settings, R.id.change_resolution, R.id.gallery, R.id.toggle_camera,
                R.id.toggle_flash, R.id.shutter_button, R.id.autoPhoto, R.id.shakePhone}) {
            assertEquals(-90f, a.findViewById(id).getRotation(), 0f);
        }
        assertEquals(180, camera().getParameters().getInt("rotation"));
        assertEquals(GraphicOverlay.DISPLAY_ROTATED_RIGHT, (int) getField(a.findViewById(R.id.faceOverlay), "mRotation"));
        assertNotSame(detector, getField(source(), "mDetector"));

        // Quality 50 forces recompression, so the file must end up smaller than half of the noisy
        // quality-100 JPEG.
        PrefUtils.setPhotoCompressionQualitySelectedId(app, 50);
        byte[] jpeg = jpeg(1);
        // Temp EXIF files in java.io.tmpdir are counted before and after the save to show none are
        // left behind.
        int temps = temps();
        click(R.id.shutter_button);
        File file = deliver(jpeg);
        assertEquals(temps, temps());
        assertTrue(file.length() < jpeg.length / 2);
        // EXIF orientation follows the turned device: rotate-180 here, against rotate-90
        // unrotated.
        assertEquals(ORIENTATION_ROTATE_180, exif(file));
    }

    @Test
    public void smilingFacesTakeOnePhotoNotWithinDelayNorAfterShake() throws Exception {
        PrefUtils.setAutoPhotoDelayMillis(app, 5000);
        PrefUtils.setShakePhoneSensitivity(app, 10);
        open();
        // Zeroing both times puts the last photo and the last movement far in the past, so neither
        // the 5000 ms delay nor a recent shake blocks the first shot.
        setField(a, "mPreviousPhotoTime", 0L);
        setField(a, "mLastMovementTime", 0L);
        // One face at 0.29 is below 0.3, so no shot is taken, while both faces still get overlay
        // graphics with red or green boxes.
        faces(0.3f, 0.29f);
        assertEquals(0, shots);
        Set<GraphicOverlay.Graphic> graphics = getField(a.findViewById(R.id.faceOverlay), "mGraphics");
        assertEquals(2, graphics.size());
        for (GraphicOverlay.Graphic g : graphics) {
            g.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
            float smile = ((Face) getField(g, "mFace")).getIsSmilingProbability();
            assertEquals(smile < 0.3f ? RED : GREEN, ((Paint) getField(g, "mBoxPaint")).getColor());
        }

        // Both faces at 0.3 take one shot; an immediate repeat falls inside the 5000 ms delay and
        // takes none.
        faces(0.3f, 0.3f);
        assertEquals(1, shots);
        faces(0.3f, 0.3f);
        assertEquals(1, shots);

        // Resetting the photo time lifts the delay, so only the shake reading decides the next
        // shot.
        setField(a, "mPreviousPhotoTime", 0L);
        shake(1f); // lying still is no shake
        faces(0.3f, 0.3f);
        assertEquals(2, shots);

        setField(a, "mPreviousPhotoTime", 0L);
        // A 2 g reading at sensitivity 10 blocks the smile shot, and the overlay graphics end up
        // empty.
        shake(2f);
        faces(0.3f, 0.3f);
        assertEquals(2, shots);
        assertTrue(graphics.isEmpty());
    }

    @Test
    public void autoPhotoAndShakeTogglesAndShakeWarning() {
        open();
        // Each click flips the stored preference and the icon and shows a toast; the last argument
        // of assertToggle checks the stored value.
        click(R.id.autoPhoto);
        assertToggle(R.id.autoPhoto, R.drawable.ic_auto_photo_off, R.string.auto_photo_off, !PrefUtils.isAutoPhotoOn(app));
        click(R.id.autoPhoto);
        assertToggle(R.id.autoPhoto, R.drawable.ic_auto_photo_on, R.string.auto_photo_on, PrefUtils.isAutoPhotoOn(app));

        click(R.id.shakePhone);
        assertToggle(R.id.shakePhone, R.drawable.ic_camare_shake, R.string.auto_photo_shake_detection_off,
                !PrefUtils.isShakePhoneDetectionOn(app));
        // With detection off, a 2 g reading leaves the detection-off toast as the latest, so no
        // movement toast was shown.
        setField(a, "mLastMovementTime", 0L);
        shake(2f);
        assertEquals(a.getString(R.string.auto_photo_shake_detection_off), ShadowToast.getTextOfLatestToast());
        click(R.id.shakePhone);
        assertToggle(R.id.shakePhone, R.drawable.ic_camera_on_tripod, R.string.auto_photo_shake_detection_on,
                PrefUtils.isShakePhoneDetectionOn(app));
        // 1.2 g leaves the detection-on toast as the latest, while 2 g raises the movement toast.
        shake(1.2f);
        assertEquals(a.getString(R.string.auto_photo_shake_detection_on), ShadowToast.getTextOfLatestToast());
        shake(2f);
        assertEquals(a.getString(R.string.phone_movement_detected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flashCyclesAndCameraSwitchKeepsSizePerFacing() {
        // Preview sizes are stored per facing, 640 wide for back and 320 for front, and each
        // switch must reopen the camera with its own size.
        PrefUtils.setPrefSelectedSize(app, true, new Size(640, 480));
        PrefUtils.setPrefSelectedSize(app, false, new Size(320, 240));
        open();
        assertEquals(640, camera().getParameters().getPreviewSize().width);
        CameraFlashState[] states = {CameraFlashState.FLASH_OFF, CameraFlashState.FLASH_MODE_TORCH, CameraFlashState.FLASH_AUTO};
        int[] icons = {R.drawable.ic_flash_off, R.drawable.ic_flash_on, R.drawable.ic_flash_auto};
        // Three clicks step through off, torch and auto; the camera's flash mode reads off for
        // both off and torch and auto for auto.
        String[] modes = {"off", "off", "auto"};
        for (int i = 0; i < 3; i++) {
            click(R.id.toggle_flash);
            assertEquals(states[i], PrefUtils.getFlashState(app));
            assertEquals(icons[i], icon(R.id.toggle_flash));
            assertEquals(modes[i], camera().getParameters().getFlashMode());
        }

        click(R.id.toggle_camera);
        assertFalse(PrefUtils.isBackCamera(app));
        // Camera id 1 is opened for the front facing and id 0 for the back.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(320, camera().getParameters().getPreviewSize().width);
        // On the front camera two clicks reach torch, which the preview canvas shows and which
        // sets window brightness to 1; the next click returns to off and brightness -1, the
        // window's no-override value.
        click(R.id.toggle_flash);
        click(R.id.toggle_flash);
        assertEquals(CameraFlashState.FLASH_MODE_TORCH, screenFlash());
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0f);
        click(R.id.toggle_flash);
        assertEquals(CameraFlashState.FLASH_OFF, screenFlash());
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);

        click(R.id.toggle_camera);
        assertTrue(PrefUtils.isBackCamera(app));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, camera().getParameters().getPreviewSize().width);
    }

    /**
     * Grants only the listed permissions, builds a fully set-up MainActivity and runs posted
     * main-looper work; the permissions left out are what the permission tests exercise.
     */
    private void start(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void open() {
        start(CAMERA, WRITE_EXTERNAL_STORAGE);
        // The front-shutter test calls start() without this step to see the behavior before the
        // preview surface exists.
        createSurface();
    }

    private void createSurface() {
        CameraControlsTest.createSurface(a);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // Idles after each click so handlers posted by the click run before the caller asserts.
        a.findViewById(id).performClick();
        idle();
    }

    private int icon(int id) {
        // The resource id the ImageView's current drawable was created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void assertToggle(int id, int icon, int toast, boolean saved) {
        assertEquals(icon, icon(id));
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
        // saved is computed by the caller from the stored preference.
        assertTrue(saved);
    }

    private String dialogOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The positive button is pressed and the looper idled before returning, so effects of OK
        // such as finishing are visible to the caller.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    private Object source() {
        return getField(a, "mCameraSource");
    }

    private Camera camera() {
        return getField(source(), "mCamera");
    }

    private CameraFlashState screenFlash() {
        // Flash state kept by the preview's canvas view, read by reflection.
        return getField(getField(a.findViewById(R.id.preview), "mCanvasView"), "mFlashState");
    }

    private static byte[] jpeg(int seed) {
        int[] pixels = new int[200 * 150];
        Random random = new Random(seed);
        for (int i = 0; i < pixels.length; i++) {
            // ORing with 0xFF000000 makes every pixel opaque; seeded random noise gives repeatable
            // bytes that compress poorly, which the size check relies on.
            pixels[i] = random.nextInt() | 0xFF000000;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, 200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private File deliver(byte[] jpeg) {
        // Hands the bytes to the parked callback and idles so the save and the scan finish;
        // exactly one scanned path must result, and it is the saved file.
        pending.onPictureTaken(jpeg, null);
        idle();
        Set<String> paths = ShadowMediaScannerConnection.getSavedPaths();
        assertEquals(1, paths.size());
        return new File(paths.iterator().next());
    }

    /** As taken: only the EXIF segment is added after the start marker. */
    private static void assertTakenAs(byte[] jpeg, File file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the suffix check compares bytes, skipping the
        // camera JPEG's 2-byte start marker.
        assertTrue(new String(Files.readAllBytes(file.toPath()), ISO_8859_1)
                .endsWith(new String(jpeg, 2, jpeg.length - 2, ISO_8859_1)));
    }

    private static int temps() {
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("simple_temp_exif"));
        return names.length;
    }

    private static int exif(File file) throws Exception {
        // Returns 0 when the file has no orientation tag.
        return new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }

    /** Detections as the camera's frame thread hands them over, one face per smile value. */
    private void faces(float... smiles) throws Exception {
        SparseArray<Face> items = new SparseArray<>();
        for (int i = 0; i < smiles.length; i++) {
            // Each face gets its index as id, the same position and size, and the given smiling
            // probability; the other two probabilities are fixed at 0.2.
            items.put(i, new Face(i, new PointF(10, 10), 40, 50, smiles[i], 0.2f, 0.2f));
        }
        // Fetched on each call, since rotation replaces the detector.
        Detector.Processor<Face> processor = getField(getField(source(), "mDetector"), "mProcessor");
        // Delivered from a separate thread that is joined, as detections would arrive off the main
        // thread; idling then runs any main-looper work it posted.
        Thread thread = new Thread(() -> processor.receiveDetections(new Detector.Detections<>(items)));
        thread.start();
        thread.join();
        idle();
    }

    private void shake(float g) {
        Object detector = getField(a, "mMovementDetector");
        // Zeroing the last shake timestamp before every reading puts the previous shake far in the
        // past.
        setField(detector, "mShakeTimestamp", 0L);
        // A SensorEvent with 3 values holds x, y and z; only z is set, as multiples of standard
        // gravity, and x and y stay 0.
        SensorEvent event = ReflectionHelpers.callConstructor(SensorEvent.class, ReflectionHelpers.ClassParameter.from(int.class, 3));
        event.values[2] = g * SensorManager.GRAVITY_EARTH;
        ((android.hardware.SensorEventListener) detector).onSensorChanged(event);
        idle();
    }
}
