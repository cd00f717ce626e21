/*
 * Runs a full-screen camera screen that previews the camera, detects faces and, when auto mode is
 * on, takes a picture once every face in the frame passes both the eyes-open and the happiness
 * thresholds. onCreate reads the saved facing, flash, size and auto settings and wires the
 * controls. It creates the CameraSource once camera permission is granted, and onResume starts the
 * preview, which reports back through the preview callback. The face detector hands each tracked
 * face to a GraphicFaceTracker, which posts the capture to the UI thread, and MyJpgCallback saves
 * the JPEG with an EXIF orientation and refreshes the gallery icon. Volatile flags and timestamps
 * are shared between the detector thread, sensor listeners and UI handlers. Counted taps pass
 * through a chain of UserAction objects that may show a rate dialog, a payment dialog or an
 * interstitial ad.
 */
package com.zaltaza.camera.smile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zaltaza.camera.smile.dialog.MaterialDialogHelper;
import com.zaltaza.camera.smile.enumeration.CameraFlashState;
import com.zaltaza.camera.smile.firebase.service.FirebaseNotificationHandler;
import com.zaltaza.camera.smile.payment.PaymentHelper;
import com.zaltaza.camera.smile.payment.PaymentLocationUtils;
import com.zaltaza.camera.smile.ui.MovementDetector;
import com.zaltaza.camera.smile.ui.SettingActivity;
import com.zaltaza.camera.smile.ui.camera.CameraSource;
import com.zaltaza.camera.smile.ui.camera.CameraSourcePreview;
import com.zaltaza.camera.smile.ui.camera.GraphicOverlay;
import com.zaltaza.camera.smile.ui.common.dialog.RadioGroupDialog;
import com.zaltaza.camera.smile.user.UserAction;
import com.zaltaza.camera.smile.user.UserActionHelper;
import com.zaltaza.camera.smile.user.UserActionModel;
import com.zaltaza.camera.smile.utils.AdsUtils;
import com.zaltaza.camera.smile.utils.AspectRatioUtils;
import com.zaltaza.camera.smile.utils.CommonUtils;
import com.zaltaza.camera.smile.utils.Constants;
import com.zaltaza.camera.smile.utils.ExifInterfaceUtils;
import com.zaltaza.camera.smile.utils.FaceUtils;
import com.zaltaza.camera.smile.utils.ImageUtils;
import com.zaltaza.camera.smile.utils.LogUtils;
import com.zaltaza.camera.smile.utils.NetworkUtils;
import com.zaltaza.camera.smile.utils.PrefUtils;
import com.zaltaza.camera.smile.utils.RateUtils;
import com.zaltaza.camera.smile.utils.RemoteConfigUtils;
import com.zaltaza.camera.smile.utils.SingleExecutionDuringPeriod;
import com.zaltaza.camera.smile.utils.StorageUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);

    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Request code for the write storage permission prompt; onRequestPermissionsResult matches it.
     */
    private static final int RC_HANDLE_WRITE_STORAGE_PERM = 3;

    /**
     * Null until camera permission is granted and createCameraSource runs, and set back to null
     * after any start or preview error, so every user of it checks for null first.
     */
    private CameraSource mCameraSource = null;

    /**
     * The preview view drives the camera and reports back through onActivityCallback; the overlay
     * draws face graphics and also anchors every snackbar.
     */
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;

    private FirebaseAnalytics mFirebaseAnalytics;

    private ImageView mBtnSetting;
    private ImageView mBtnCamera;
    private ImageView mBtnToggleFlashState;
    private ImageView mBtnToggleCamera;
    /**
     * Volatile because the face trackers read these flags and timestamps off the UI thread while
     * click handlers and the shake listener write them.
     */
    private volatile boolean mIsAutoOn = false;
    private volatile boolean mIsShakePhoneDetectionOn = false;
    /**
     * Starts at creation time, so with shake detection on no auto picture can be taken during the
     * first 1500 ms.
     */
    private volatile long mLastMovementTime = System.currentTimeMillis();

    private ImageView mIvAutoCamera;
    private ImageView mIvChangeResolution;
    private ImageView mIvGallery;
    private SeekBar mExposureSeekBar;
    /**
     * Starting at creation time means the first auto picture waits one full delay; after that it
     * is advanced to the time of each auto capture.
     */
    private volatile long mPreviousPhotoTime = System.currentTimeMillis();
    // delay until next may occur picture can be taken
    private int mAutoPhotoDelayMillis = 2000;
    /**
     * Probability cut-offs from 0 to 1, replaced in onCreate by the preference values; each
     * FaceGraphic copies them when its tracker is created.
     */
    private float mThresholdEyesOpen = 0.2f;
    private float mThresholdHappiness = 0.3f;

    /**
     * Surface rotation constant last applied to the camera and overlay; each new sensor reading is
     * compared with it so work is done only on a change.
     */
    public int mLastHandledOrientation = 0;
    /**
     * Holds CameraSource.CAMERA_FACING_BACK or CAMERA_FACING_FRONT and mirrors the facing stored
     * in preferences.
     */
    private int mCameraFacing;
    private CameraFlashState mCameraFlashState;
    /**
     * Preview size requested for the current facing; createCameraSource passes it to the builder.
     */
    private Size mPreviewSize;
    private ImageView mShakePhone;
    private TextView mZoomText;
    private View mZoomContainer;
    private View seekBarContainer;

    private OrientationEventListener orientationEventListener;
    private UserActionHelper mUserActionHelper;
    private UserActionModel mUserActionModel;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Running total of counted taps on settings and gallery, persisted in preferences and used by
     * the modulo tests of the user actions.
     */
    private long mUserClickCount;
    /**
     * Limits the rate dialog to one showing per activity instance.
     */
    private boolean mIsRateDialogShownInThisSession;
    private PaymentHelper mPaymentHelper;
    /**
     * Set to false before each preview start and to true by the preview's onPreviewStarted
     * callback; both manual and automatic capture require it to be true.
     */
    private volatile boolean mIsPreviewStarted = false;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        FirebaseNotificationHandler.runActionIfGetNotificationInBackground(this, getIntent().getExtras());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mExposureSeekBar = findViewById(R.id.exposure_seekbar);
        seekBarContainer = findViewById(R.id.container_exposure_seekbar);

        mBtnSetting = findViewById(R.id.settings);
        // Each settings tap counts as a user click, is persisted at once, and may trigger a rate,
        // payment or ad action before the settings screen opens.
        mBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserClickCount++;
                PrefUtils.setUserClickAmount(getBaseContext(), mUserClickCount);
                showActionToUser();
                Intent intent = new Intent(getBaseContext(), SettingActivity.class);
                startActivity(intent);

                Bundle logBundle = new Bundle();
                logBundle.putLong("score", mUserClickCount);
                logAnalytics("OPEN_SETTING", logBundle);
            }
        });

        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.faceOverlay);
        mBtnCamera = findViewById(R.id.shutter_button);
        mBtnToggleFlashState = findViewById(R.id.toggle_flash);
        mBtnToggleCamera = findViewById(R.id.toggle_camera);
        mZoomContainer = findViewById(R.id.zoom_container);
        mZoomText = findViewById(R.id.tv_zoom_value);

        // The flash state is read before the facing so that the front-camera branch can restore
        // the screen flash.
        mCameraFlashState = PrefUtils.getFlashState(this);
        // Preview sizes are saved separately per facing, so each camera restores its own choice.
        if (PrefUtils.isBackCamera(this)) {
            mCameraFacing = CameraSource.CAMERA_FACING_BACK;
            mPreviewSize = PrefUtils.getPrefSelectedSize(this, true);
        } else {
            mCameraFacing = CameraSource.CAMERA_FACING_FRONT;
            mPreviewSize = PrefUtils.getPrefSelectedSize(this, false);
            // The front camera gets no hardware flash mode here, so torch is emulated by the
            // preview's screen flash plus full window brightness.
            if (CameraFlashState.FLASH_MODE_TORCH.equals(mCameraFlashState)) {
                mPreview.updateScreenFlashState(CameraFlashState.FLASH_MODE_TORCH);
                setBrightnessForCamera(true);
            }
        }
        mBtnToggleFlashState.setImageResource(mCameraFlashState.getDrawableRes());

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without permission the camera source stays null, and onRequestPermissionsResult creates
        // it once the camera permission is granted.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            requestCameraPermission();
        }

        mBtnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCameraSource != null) {
                    // For the front camera in auto flash the screen flash is lit just before
                    // capture, and MyJpgCallback switches it off when the picture arrives.
                    if (mIsPreviewStarted && (mCameraFacing == CameraSource.CAMERA_FACING_FRONT)
                            && CameraFlashState.FLASH_AUTO.equals(mCameraFlashState)) {
                        mPreview.updateScreenFlashState(CameraFlashState.FLASH_AUTO);
                    }
                    // A capture attempted before the preview reports started is refused with a
                    // toast and recorded as a non-fatal exception.
                    if (mIsPreviewStarted) {
                        mCameraSource.takePicture(null, new MyJpgCallback());
                    } else {
                        Toast.makeText(getBaseContext(), R.string.warn_preview_loading, Toast.LENGTH_LONG).show();
                        FirebaseCrashlytics.getInstance()
                                .recordException(new Exception("takePicture method called before Preview started"));
                    }
                }
            }
        });

        mBtnToggleFlashState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlashState();
            }
        });

        mBtnToggleCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCamera();
            }
        });

        mIvGallery = findViewById(R.id.gallery);
        mIvGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery(v);
            }
        });

        mIvChangeResolution = findViewById(R.id.change_resolution);
        mIvChangeResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupPhotoQuality();
            }
        });

        mIvAutoCamera = findViewById(R.id.autoPhoto);
        mIsAutoOn = PrefUtils.isAutoPhotoOn(getBaseContext());
        int autoPhotoIcon = mIsAutoOn ? R.drawable.ic_auto_photo_on : R.drawable.ic_auto_photo_off;
        mIvAutoCamera.setImageResource(autoPhotoIcon);
        mIvAutoCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the stored preference, not of the field, and the
                // field and the preference are then updated together.
                mIsAutoOn = !PrefUtils.isAutoPhotoOn(getBaseContext());
                PrefUtils.setAutoPhotoOn(getBaseContext(), mIsAutoOn);
                int autoPhotoIcon = mIsAutoOn ? R.drawable.ic_auto_photo_on : R.drawable.ic_auto_photo_off;
                mIvAutoCamera.setImageResource(autoPhotoIcon);
                int textSource = mIsAutoOn ? R.string.auto_photo_on : R.string.auto_photo_off;
                Toast.makeText(MainActivity.this.getBaseContext(), textSource, Toast.LENGTH_SHORT).show();
            }
        });

        mShakePhone = findViewById(R.id.shakePhone);
        mIsShakePhoneDetectionOn = PrefUtils.isShakePhoneDetectionOn(getBaseContext());
        int shakePhoneIcon = mIsShakePhoneDetectionOn ? R.drawable.ic_camera_on_tripod
                : R.drawable.ic_camare_shake;
        mShakePhone.setImageResource(shakePhoneIcon);
        mShakePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the auto toggle: invert the stored preference, persist it, then
                // update the icon and show a toast.
                mIsShakePhoneDetectionOn = !PrefUtils.isShakePhoneDetectionOn(getBaseContext());
                PrefUtils.setIsShakePhoneDetectionOn(getBaseContext(), mIsShakePhoneDetectionOn);
                int shakePhoneIcon = mIsShakePhoneDetectionOn ? R.drawable.ic_camera_on_tripod
                        : R.drawable.ic_camare_shake;
                mShakePhone.setImageResource(shakePhoneIcon);
                int textSource = mIsShakePhoneDetectionOn ? R.string.auto_photo_shake_detection_on
                        : R.string.auto_photo_shake_detection_off;
                Toast.makeText(MainActivity.this.getBaseContext(), textSource, Toast.LENGTH_SHORT).show();
            }
        });

        // A shake counts only when detection is on and the acceleration reaches the sensitivity
        // from preferences. Each counted shake refreshes mLastMovementTime, which pauses auto
        // capture for 1500 ms.
        mMovementDetector = new MovementDetector(this, new MovementDetector.Listener() {
            @Override
            public void onShake(float accel) {
                if (mIsShakePhoneDetectionOn && (accel >= mShakePhoneSensitivity)) {
                    // The toast appears only if the previous counted shake was more than 1500 ms
                    // earlier, so steady shaking shows one toast while still extending the pause.
                    if (System.currentTimeMillis() - mLastMovementTime > 1500L) {
                        Toast.makeText(getBaseContext(), R.string.phone_movement_detected, Toast.LENGTH_SHORT).show();
                    }
                    mLastMovementTime = System.currentTimeMillis();
                }
            }
        });

        mPreview.setOnActivityCallback(new CameraSourcePreview.onActivityCallback() {
            @Override
            public void onPreviewClick() {
                // Tapping the preview shows the exposure slider, rebuilt from the camera's current
                // range, and a handler hides it again 3000 ms later.
                seekBarContainer.setVisibility(View.VISIBLE);
                initExposure();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        seekBarContainer.setVisibility(View.GONE);
                    }
                }, 3000);
            }

            @Override
            public void zoomCallback(float currentZoom) {
                // Example: a zoom of 2.0 gives the label 2.0X. The label is hidden only when the
                // zoom compares exactly equal to 1.0.
                String zoomText = String.format(Locale.getDefault(), "%.1f", currentZoom);
                zoomText += "X";

                mZoomText.setText(zoomText);
                int zoomContainerVisibility = (Float.compare(currentZoom, 1.0f) == 0) ? View.GONE : View.VISIBLE;
                mZoomContainer.setVisibility(zoomContainerVisibility);
            }

            @Override
            public void showError(RuntimeException exception) {
                // Releasing and clearing the source makes later shutter taps, flash changes and
                // detector restarts skip the camera until it is recreated.
                if (mCameraSource != null) {
                    mCameraSource.release();
                }
                mCameraSource = null;

                Snackbar.make(mGraphicOverlay, "Failed to open Camera.\nCause:" + exception.getMessage(), Snackbar.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().recordException(exception);
            }

            @Override
            public void onPreviewStarted(boolean started) {
                LogUtils.LOGD(TAG, "onPreviewStarted started =" + started);
                // This flag is the gate read by the shutter button and by the auto-capture
                // runnable.
                mIsPreviewStarted = started;
            }
        });

        setupOrientationEventListener();

        // Preferences store percentages, so a stored 20 becomes a 0.2 eyes-open threshold.
        mThresholdEyesOpen = PrefUtils.getOpeningEyesSelectedId(getBaseContext()) / 100f;
        mThresholdHappiness = PrefUtils.getHappinessSelectedId(getBaseContext()) / 100f;

        MobileAds.initialize(this, getString(R.string.mushroom_admob_app_id));
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // Keeps one interstitial ready: after one is closed a new one is requested when online,
        // and after a load failure a retry is scheduled.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (NetworkUtils.isOnline(getBaseContext())) {
                    loadInterstitialAd();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // try to load again
                if (mHandlerTryToLoadAgain == null) {
                    mHandlerTryToLoadAgain = new Handler();
                    mRunnableTryToLoadAgain = new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.LOGD(TAG, "onAdFailedToLoad() happened try to load again");
                            loadInterstitialAd();
                        }
                    };
                }
                // Every failure schedules another attempt 5000 ms later; loadInterstitialAd does
                // nothing once ads are off or an ad is already loaded.
                mHandlerTryToLoadAgain.postDelayed(mRunnableTryToLoadAgain, 5000L);
            }
        });
        loadInterstitialAd();

        mFirebaseRemoteConfig = RemoteConfigUtils.getFirebaseRemoteConfig();
        RemoteConfigUtils.fetchRemoteConfig(mFirebaseRemoteConfig, this);

        mUserClickCount = PrefUtils.getUserClickAmount(this);
        boolean isPrefAdsOn = PrefUtils.isAdsOn(getBaseContext());
        // Payment is prepared only while ads are on and the payment dialog has not been shown yet.
        if (isPrefAdsOn && !PrefUtils.isPaymentShow(getBaseContext())) {
            initPaymentIfPaymentAllowed();
        }
        // Called last because the model it builds reads the click count and the remote config
        // instance set up above.
        initUserAction(isPrefAdsOn);
    }

    /**
     * Builds the listener that onResume enables and onPause disables. It maps the sensor angle to
     * a rotation, turns the control icons and, when a camera source exists, restarts detection and
     * rotates the overlay.
     */
    private void setupOrientationEventListener() {
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                try {
                    int currentRotation;
                    // Example: a reading of 100 degrees maps to ROTATION_180 and turns the icons
                    // by -90; 260 maps to ROTATION_90 and turns them by 90; any other reading
                    // counts as upright.
                    if (CommonUtils.isBetween(orientation, 75, 134)) {
                        currentRotation = Surface.ROTATION_180;
                    } else
                        currentRotation = CommonUtils.isBetween(orientation, 225, 289) ?
                            Surface.ROTATION_90 : Surface.ROTATION_0;

                    if (currentRotation != mLastHandledOrientation) {
                        int degree = 0;
                        switch (currentRotation) {
                            case Surface.ROTATION_0:
                                degree = 0;
                                break;
                            case Surface.ROTATION_90:
                                degree = 90;
                                break;
                            case Surface.ROTATION_180:
                                degree = -90;
                                break;
                        }
                        animateViews(degree);
                        LogUtils.LOGD(TAG, "Last rotation->" + currentRotation);
                        // The new rotation is stored only when a camera source exists, so until
                        // one exists every event repeats the icon animation.
                        if (mCameraSource != null) {
                            mLastHandledOrientation = currentRotation;
                            restartDetector();
                            // refreshRotation returns a total rotation, and the overlay is set to
                            // that value so the face graphics line up with the rotated preview.
                            int totalRotation = mCameraSource.refreshRotation(mLastHandledOrientation);
                            mGraphicOverlay.setRotation(totalRotation);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while rotating is logged and reported instead of escaping the
                    // sensor callback.
                    LogUtils.LOGE(TAG, "rotate exception", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
    }

    /**
     * Turns every control icon by the same angle with a view animation; the layout itself is not
     * changed.
     */
    private void animateViews(int rotation) {
        List<ImageView> commonViews = Arrays.asList(
                mBtnSetting, mIvChangeResolution, mIvGallery, mBtnToggleCamera, mBtnToggleFlashState,
                mBtnCamera, mIvAutoCamera, mShakePhone);
        for (View view : commonViews) {
            rotate(view, rotation);
        }
    }

    private void rotate(View item, int orientation) {
        item.animate().rotation(orientation).start();
    }

    /**
     * Lists the camera's valid preview and picture size pairs as radio items. A choice is stored
     * for the current facing, and the camera then restarts with the new preview size. With no
     * camera source the list is empty.
     */
    private void setupPhotoQuality() {
        try {
            List<CameraSource.SizePair> allValidPreviewSize = mCameraSource != null ?
                    mCameraSource.getAllValidPreviewSize() : new ArrayList<CameraSource.SizePair>();

            final List<RadioGroupDialog.RadioItem> items = new ArrayList<>();
            int id = -1;
            int selectedId = 0;
            for (final CameraSource.SizePair sizePair : allValidPreviewSize) {
                Size pictureSize = sizePair.pictureSize();
                // Integer division truncates: 4000 x 3000 gives 12 MP, and 1920 x 1080 gives 2 MP.
                int megaPixel = (pictureSize.getWidth() * pictureSize.getHeight()) / 1000000;
                String megaPixelText = String.format("%d", megaPixel);
                String aspectRatio = AspectRatioUtils.getAspectRatio(pictureSize);

                String title;
                // Item ids run 0, 1, 2 in list order, so an id indexes straight back into
                // allValidPreviewSize. The first pair is labelled as full screen.
                if (++id == 0) {
                    title = getString(R.string.full_screen) + " "
                            + pictureSize.getWidth() + " x " + pictureSize.getHeight();
                } else {
                    title = pictureSize.getWidth() + " x " + pictureSize.getHeight()
                            + "(" + aspectRatio + " " + megaPixelText + " MP)";
                }
                items.add(new RadioGroupDialog.RadioItem(id, title));

                // Preselects the pair whose preview size equals the current one; if none matches,
                // the first item stays selected.
                if (sizePair.previewSize().equals(mPreviewSize)) {
                    selectedId = id;
                }
            }

            String cameraType = (mCameraFacing == CameraSource.CAMERA_FACING_BACK) ?
                    "Back" : "Front";
            RadioGroupDialog dialog = new RadioGroupDialog(this, items, cameraType
                    + " camera resolutions", selectedId,
                    new RadioGroupDialog.RadioGroupCallback() {
                        @Override
                        public void onCheckedChangeListener(RadioGroupDialog.RadioItem item) {
                            CameraSource.SizePair sizePair = allValidPreviewSize.get(item.id);
                            mPreviewSize = new Size(sizePair.previewSize().getWidth(),
                                    sizePair.previewSize().getHeight());

                            // Choosing the first item stores the full-screen marker instead of a
                            // concrete size, for the facing currently in use.
                            if (item.id == 0) {
                                PrefUtils.setPrefSelectedSize(getApplicationContext(),
                                        mCameraFacing == CameraSource.CAMERA_FACING_BACK,
                                        Constants.FULL_SCREEN_PREVIEW);
                            } else {
                                PrefUtils.setPrefSelectedSize(getApplicationContext(),
                                        mCameraFacing == CameraSource.CAMERA_FACING_BACK,
                                        mPreviewSize);
                            }
                            Toast.makeText(getApplicationContext(),
                                    "Changed preview size to " + item.title,
                                    Toast.LENGTH_LONG).show();

                            // The preview layout is refreshed before the camera is rebuilt, so the
                            // new source opens with mPreviewSize.
                            mPreview.refreshPreview(mPreviewSize);
                            restartCamera();
                        }
                    });
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "setupPhotoQuality exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Counts a click, may run a user action, then asks a viewer app to show the newest image.
     */
    public void openGallery(View view) {
        LogUtils.LOGD(TAG, "openGallery");
        mUserClickCount++;
        showActionToUser();

        // find the most recent URI by either checking what we last stored,
        // or retrieving the last gallery item
        Uri uri = StorageUtils.getLastMediaScanned();
        // Falls back from the last scanned URI to the newest media item, and finally to the whole
        // external images collection.
        if (uri == null) {
            StorageUtils.Media media = StorageUtils.getLatestMedia(getBaseContext());
            uri = media != null ? media.uri : null;
        }
        if (uri == null) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        LogUtils.LOGD(TAG, "try ACTION_VIEW");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no app handles the view intent; that case shows a
        // snackbar and is reported instead of crashing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            try {
                startActivity(intent);
            } catch (SecurityException e) {
                LogUtils.LOGE(TAG, "SecurityException from ACTION_VIEW startActivity", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            Snackbar.make(mGraphicOverlay, R.string.no_gallery_app, Snackbar.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Does not found gallery application. User can not view/delete photo"));
        }

        Bundle logBundle = new Bundle();
        logBundle.putLong("score", mUserClickCount);
        logAnalytics("OPEN_GALLERY", logBundle);
    }

    // updates the Gallery icon by searching for the most recent image in gallery;
    // note that this isn't necessarily one that was taken by the app
    public void updateGalleryIcon() {
        LogUtils.LOGD(TAG, "updateGalleryIcon start");
        // The thumbnail lookup runs on an AsyncTask, and the icon is set later in its
        // onPostExecute.
        new LoadGalleryImageTask(this).execute();
        LogUtils.LOGD(TAG, "updateGalleryIcon end");
    }

    /**
     * Sets a bitmap that is already prepared; LoadGalleryImageTask and the picture callback both
     * use it.
     */
    void updateGalleryIcon(Bitmap thumbnail) {
        LogUtils.LOGD(TAG, "updateGalleryIcon: " + thumbnail);

        ImageView galleryButton = findViewById(R.id.gallery);
        galleryButton.setImageBitmap(thumbnail);
    }

    private void toggleCamera() {
        // The new facing is the opposite of the one stored in preferences; that facing's saved
        // preview size is then loaded and the camera is rebuilt.
        mCameraFacing = PrefUtils.isBackCamera(this) ? CameraSource.CAMERA_FACING_FRONT : CameraSource.CAMERA_FACING_BACK;

        PrefUtils.setBackCamera(this, mCameraFacing == CameraSource.CAMERA_FACING_BACK);

        mPreviewSize = PrefUtils.getPrefSelectedSize(this, mCameraFacing == CameraSource.CAMERA_FACING_BACK);
        mPreview.refreshPreview(mPreviewSize);
        restartCamera();
    }

    private void toggleFlashState() {
        // Cycles through the flash states by index: the state after the last enum constant wraps
        // back to state 0.
        int newState = mCameraFlashState.getState() + 1;
        if (newState == CameraFlashState.values().length) {
            newState = 0;
        }

        mCameraFlashState = CameraFlashState.getValueByState(newState);

        PrefUtils.setFlashState(getBaseContext(), mCameraFlashState);

        // Show the toggle ON flash state.
        mBtnToggleFlashState.setImageResource(mCameraFlashState.getDrawableRes());

        // The back camera gets the real flash mode. The front camera uses only the screen: torch
        // turns the screen flash and full brightness on, and any other state turns both off.
        if (mCameraFacing == CameraSource.CAMERA_FACING_BACK) {
            if (mCameraSource != null) {
                mCameraSource.setFlashMode(mCameraFlashState.getFlashMode());
            }
        } else {
            if (CameraFlashState.FLASH_MODE_TORCH.equals(mCameraFlashState)) {
                mPreview.updateScreenFlashState(CameraFlashState.FLASH_MODE_TORCH);
                setBrightnessForCamera(true);
            } else {
                mPreview.updateScreenFlashState(CameraFlashState.FLASH_OFF);
                setBrightnessForCamera(false);
            }
        }
    }

    /**
     * A brightness of 1f is full brightness, and -1f hands brightness back to the system setting.
     * The attributes are applied through runOnUiThread, so callers need not be on the UI thread.
     */
    void setBrightnessForCamera(boolean on) {
        LogUtils.LOGD(TAG, "setBrightnessForCamera");
        // Change brightness for front camera, as there is no flash light,
        // but for better experience we should make screen brighter, if update flash state has executed
        final WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = on ? 1f : -1f;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.getWindow().setAttributes(layout);
            }
        });
    }

    /**
     * Replaces the source's detector with a freshly built one; it does nothing without a camera
     * source.
     */
    public void restartDetector() {
        LogUtils.LOGI(TAG, "restartDetector");
        // when orientation changes, refresh the Detector to use the correct objects
        if (mCameraSource != null) {
            FaceDetector detector = getDetector();
            mCameraSource.restartDetector(detector);
        }
    }

    public void restartCamera() {
        LogUtils.LOGD(TAG, "restartCamera");
        // The old preview is stopped and its source released before a new one is created. The new
        // source then uses the current facing, preview size and flash state.
        if (mCameraSource != null) {
            mPreview.stop();
            mCameraSource.release();
        }

        createCameraSource();
        startCameraSource();
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is needed the system prompt is shown directly; otherwise an indefinite
        // snackbar explains the need and its OK action asks again.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(mGraphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Same flow as requestCameraPermission, but for write storage; the answer arrives under
     * RC_HANDLE_WRITE_STORAGE_PERM.
     */
    private void requestWriteStoragePermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_WRITE_STORAGE_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_WRITE_STORAGE_PERM);
            }
        };

        Snackbar.make(mGraphicOverlay, R.string.permission_write_storage_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Creates the camera source with the face detector and the saved preview size,
     * facing and flash settings. Requests the write storage permission if it is missing.
     */
    private void createCameraSource() {
        LogUtils.LOGD(TAG, "createCameraSource start");
        // A missing storage permission is requested, but the camera source is still built.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestWriteStoragePermission();
        }

        Context context = getApplicationContext();
        FaceDetector detector = getDetector();

        // The full display size in pixels is passed to the builder together with the requested
        // preview size.
        Size realSize = new Size(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels);

        //noinspection ResourceType
        mCameraSource = new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(mPreviewSize, realSize)
                .setFacing(mCameraFacing)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setFlashMode(mCameraFlashState.getFlashMode())
                .build();
        LogUtils.LOGD(TAG, "createCameraSource end");
    }

    /**
     * Creates and returns the face detector pipeline.
     */
    public FaceDetector getDetector() {
        LogUtils.LOGD(TAG, "getDetector start");
        Context context = getApplicationContext();

        // A face detector is created to detect faces and classify
        // eye opening and smiling for each one.
        FaceDetector detector = new FaceDetector.Builder(context)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .build();

        // The MultiProcessor uses the factory to create one GraphicFaceTracker for each tracked
        // face.
        detector.setProcessor(
                new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory())
                        .build());

        if (!detector.isOperational()) {
            // Note: The first time that an app using face API is installed on a device, GMS will
            // download a native library to the device in order to do detection.  Usually this
            // completes before the app is run for the first time.  But if that download has not yet
            // completed, then the above call will not detect any faces.
            //
            // isOperational() can be used to check if the required native library is currently
            // available.  The detector will automatically become operational once the library
            // download completes on device.
            Log.w(TAG, "Face detector dependencies are not yet available.");
            Toast.makeText(context, R.string.warn_face_detection_loading,
                    Toast.LENGTH_LONG).show();
            logAnalytics("FACE_DETECTOR_DOWNLOADING", null);
        }

        // A new detector is returned on every call, even one that is not operational yet.
        return detector;
    }

    private void initExposure() {
        try {
            if (mCameraSource != null) {
                final int minExposure = mCameraSource.getMinimumExposure();
                // The old listener is removed first, so setMax and setProgress below do not push
                // an exposure change through it.
                mExposureSeekBar.setOnSeekBarChangeListener(null);
                // SeekBar progress starts at 0, so the range is shifted by the minimum. With -12
                // to 12 the bar runs from 0 to 24, the current 0 sits at 12, and progress 6 sets
                // compensation -6.
                mExposureSeekBar.setMax(mCameraSource.getMaximumExposure() - minExposure);
                mExposureSeekBar.setProgress(mCameraSource.getCurrentExposure() - minExposure);
                mExposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        LogUtils.LOGD(TAG, "exposure seekbar onProgressChanged: " + progress);
                        mCameraSource.setExposureCompensation(minExposure + progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Fail initExposure", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The delay and sensitivity are read again on every resume, so changes made in
        // SettingActivity take effect. A stored sensitivity of 15 becomes 1.5.
        mAutoPhotoDelayMillis = PrefUtils.getAutoPhotoDelayMillis(getBaseContext());
        mShakePhoneSensitivity = PrefUtils.getShakePhoneSensitivity(getBaseContext()) / 10.0f;
        // Leaves the preview untouched while the source is still null, as it is before camera
        // permission is granted.
        startCameraSource();
        orientationEventListener.enable();
        updateGalleryIcon();
        mMovementDetector.start();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the preview frees the camera, while the source object is kept for the next
        // onResume.
        mPreview.stop();
        mMovementDetector.stop();
        orientationEventListener.disable();
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The click count is saved so the user-action cadence carries over to the next launch.
        PrefUtils.setUserClickAmount(this, mUserClickCount);
        if (mCameraSource != null) {
            mCameraSource.release();
        }

        if (mPaymentHelper != null) {
            mPaymentHelper.release();
        }

        // Removes any pending ad reload so that it cannot run after the activity is gone.
        if (mHandlerTryToLoadAgain != null) {
            mHandlerTryToLoadAgain.removeCallbacks(mRunnableTryToLoadAgain);
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case RC_HANDLE_CAMERA_PERM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Camera permission granted - initialize the camera source");
                    // we have permission, so create the camerasource
                    createCameraSource();
                    return;
                }

                Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                        " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

                // The activity cannot work without the camera, so the dialog's OK button closes
                // it.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                };

                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.no_camera_permission)
                        .setPositiveButton(R.string.ok, listener)
                        .show();
                break;
            }
            case RC_HANDLE_WRITE_STORAGE_PERM: {
                // A granted storage permission needs no further step, because the camera source is
                // created either way.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.LOGD(TAG, "write external storage  permission granted - initialize the camera source");
                    return;
                }

                LogUtils.LOGE(TAG, "Permission not granted: results len = " + grantResults.length +
                        " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

                // A refused storage permission also closes the activity through the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                };

                new AlertDialog.Builder(this)
                        .setTitle("Smile camera")
                        .setMessage(R.string.no_write_storage_permission)
                        .setPositiveButton(R.string.ok, listener)
                        .show();
            }
        }

        Log.d(TAG, "Got unexpected permission result: " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // A missing or outdated Play services install shows the system error dialog, but the start
        // attempt below still runs.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dialog.show();
        }

        if (mCameraSource != null) {
            try {
                LogUtils.LOGD(TAG, "mPreview.start");
                // Reset first, so capture stays blocked until the preview calls onPreviewStarted.
                mIsPreviewStarted = false;
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "IOException Unable to start camera source.", e);
                if (mCameraSource != null) {
                    mCameraSource.release();
                }
                mCameraSource = null;
            } catch (RuntimeException e) {
                LogUtils.LOGE(TAG, "Unable to start camera source.", e);

                if (mCameraSource != null) {
                    mCameraSource.release();
                }
                mCameraSource = null;

                Snackbar.make(mGraphicOverlay, "Failed to open Camera.\nCause:" + e.getMessage(), Snackbar.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Graphic instance for rendering face position, orientation, and landmarks within an associated
     * graphic overlay view.
     */
    private class GraphicFaceTracker extends Tracker<Face> {
        private GraphicOverlay mOverlay;
        /**
         * One graphic per tracker. It is added to the overlay only while auto capture could fire,
         * so face boxes appear only in that state.
         */
        private FaceGraphic mFaceGraphic;

        GraphicFaceTracker(GraphicOverlay overlay) {
            mOverlay = overlay;
            // The thresholds are copied at creation, so a tracker keeps the values it started
            // with.
            mFaceGraphic = new FaceGraphic(overlay, mThresholdEyesOpen, mThresholdHappiness);
        }

        /**
         * Start tracking the detected face instance within the face overlay.
         */
        @Override
        public void onNewItem(int faceId, Face item) {
            mFaceGraphic.setId(faceId);
        }

        /**
         * Update the position/characteristics of the face within the overlay.
         */
        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            // Each early return removes the graphic, so no box is drawn while auto mode is off,
            // during the delay after the last picture, or within 1500 ms of a counted shake.
            if (!mIsAutoOn) {
                mOverlay.remove(mFaceGraphic);
                return;
            }

            long currentTime = System.currentTimeMillis();
            if (currentTime - mPreviousPhotoTime < mAutoPhotoDelayMillis) {
                mOverlay.remove(mFaceGraphic);
                return;
            }

            if (mIsShakePhoneDetectionOn && currentTime - mLastMovementTime < 1500) {
                mOverlay.remove(mFaceGraphic);
                return;
            }

            mOverlay.add(mFaceGraphic);
            mFaceGraphic.updateFace(face);
            // Every face in the frame must pass FaceUtils.isSuccess against both thresholds, so
            // one failing face blocks the shot for all of them.
            boolean isEachFaceSuccess = true;
            SparseArray<Face> detectedItems = detectionResults.getDetectedItems();
            for (int i = 0; i < detectedItems.size(); i++) {
                int key = detectedItems.keyAt(i);
                Face currentFace = detectedItems.get(key);
                isEachFaceSuccess &= FaceUtils.isSuccess(currentFace,
                        mThresholdEyesOpen, mThresholdHappiness);
            }
            final boolean fIsEachFaceSuccess = isEachFaceSuccess;

            // The capture is posted to the UI thread, which rechecks every condition because
            // several trackers may post in the same frame. The first runnable stamps
            // mPreviousPhotoTime, so with a 2000 ms delay a runnable arriving 50 ms later is
            // skipped.
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (fIsEachFaceSuccess && mIsAutoOn && mCameraSource != null
                            && mIsPreviewStarted
                            && System.currentTimeMillis() - mPreviousPhotoTime >= mAutoPhotoDelayMillis) {
                        mCameraSource.takePicture(null, new MyJpgCallback());
                        mPreviousPhotoTime = System.currentTimeMillis();
                    }
                }
            });
        }

        /**
         * Hide the graphic when the corresponding face was not detected.  This can happen for
         * intermediate frames temporarily (e.g., if the face was momentarily blocked from
         * view).
         */
        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            mOverlay.remove(mFaceGraphic);
        }

        /**
         * Called when the face is assumed to be gone for good. Remove the graphic annotation from
         * the overlay.
         */
        @Override
        public void onDone() {
            mOverlay.remove(mFaceGraphic);
        }
    }

    /**
     * Factory for creating a face tracker to be associated with a new face.  The multiprocessor
     * uses this factory to create face trackers as needed -- one for each individual.
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            // Every tracker draws into the activity's single overlay.
            return new GraphicFaceTracker(mGraphicOverlay);
        }
    }

    /**
     * Writes each captured JPEG to a new media file with an EXIF orientation tag, then hands the
     * file to StorageUtils and shows a small thumbnail on the gallery button.
     */
    private class MyJpgCallback implements CameraSource.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data) {
            File imageFile;
            int totalRotation;
            try {
                // Ends the screen flash that the shutter handler lit for a front camera in auto
                // flash.
                if ((mCameraFacing == CameraSource.CAMERA_FACING_FRONT)
                        && CameraFlashState.FLASH_AUTO.equals(mCameraFlashState)) {
                    mPreview.updateScreenFlashState(CameraFlashState.FLASH_OFF);
                }
                imageFile = StorageUtils.createOutputMediaFile(MainActivity.this,
                        "_NR", "jpg", new Date());
                int degrees = ImageUtils.compensateDeviceRotation(MainActivity.this.getBaseContext(), mLastHandledOrientation);
                // Example: a display rotation of 270 plus 180 degrees of compensation gives 450 %
                // 360 = 90, which is then mapped to an EXIF orientation value.
                totalRotation = (mCameraSource.getDisplayRotation() + degrees) % 360;
                String exifOrientation = ExifInterfaceUtils.getExifOrientationByDegree(totalRotation);
                try (OutputStream out = new FileOutputStream(imageFile)) {
                    int quality = PrefUtils.getPhotoCompressionQualitySelectedId(getBaseContext());
                    // At a quality of 100 or above the camera bytes are stored untouched, and only
                    // the orientation tag is written.
                    if (quality >= 100) {
                        out.write(data);
                        ExifInterfaceUtils.safeWriteTagOrientationExif(imageFile.toString(), exifOrientation);
                        LogUtils.LOGD(TAG, "Saved original data without compress");
                    } else {
                        try {
                            // keep the original data in a temp file to copy its exif attributes
                            File tempFile = File.createTempFile("simple_temp_exif", "");
                            try (OutputStream tempOut = new FileOutputStream(tempFile)) {
                                tempOut.write(data);
                            }
                            Bitmap bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                            LogUtils.LOGD(TAG, "compress bitmap, quality " + quality);
                            bitmapImage.compress(Bitmap.CompressFormat.JPEG, quality, out);
                            ExifInterfaceUtils.safeCopyOriginalExifAndWriteTagOrientation(imageFile.toString(),
                                    tempFile.toString(), exifOrientation);
                            tempFile.delete();
                            LogUtils.LOGD(TAG, "Copy original and save exif attributes have been done");
                        } catch (Exception e) {
                            // If decoding or recompressing fails, the uncompressed bytes are
                            // written through the same stream, followed by the orientation tag.
                            LogUtils.LOGW(TAG, "compress bitmap, error save without compress ", e);
                            out.write(data);
                            ExifInterfaceUtils.safeWriteTagOrientationExif(imageFile.toString(), exifOrientation);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Exception during save jpg", e);
                FirebaseCrashlytics.getInstance().recordException(e);
                // A failed save ends here, so nothing is broadcast and the gallery icon keeps its
                // old image.
                return;
            }

            try {
                StorageUtils.broadcastFile(MainActivity.this, imageFile, true, false, true);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = false;
                // The decoder rounds this down to a power of two, 32, so a 4000 x 3000 JPEG
                // decodes to about 125 x 94 pixels for the icon.
                options.inSampleSize = 50;
                Bitmap predefineBitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // The thumbnail gets the same total rotation as the EXIF tag, so the icon matches
                // the orientation of the saved photo.
                Bitmap rotatedBitmap = ImageUtils.rotateBitmap(predefineBitmapImage, totalRotation);
                updateGalleryIcon(rotatedBitmap);

                logAnalytics("PICTURE_TAKEN", null);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Exception during save jpg", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.LOGD(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Lets the payment helper consume the result of its purchase flow; no other result is
        // acted on here.
        if (mPaymentHelper != null && mPaymentHelper.handleActivityResult(requestCode, resultCode, data)) {
        }
    }

    public void logAnalytics(String eventName, Bundle bundle) {
        // Events are dropped if analytics has not been obtained yet; a null bundle logs the event
        // without parameters.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // user action
    /////////////////////////////////////////////////////////////////////////////////////

    private void initUserAction(boolean isPrefAdsOn) {
        // Builds the action list and a model snapshot of network state, preference flags and
        // remote config values, which the actions test on every counted click.
        List<UserAction> userActions = getUserActions(isPrefAdsOn);
        mUserActionHelper = new UserActionHelper(userActions);

        mUserActionModel = new UserActionModel();
        mUserActionModel.isOnline = NetworkUtils.isOnline(getBaseContext());
        mUserActionModel.isPrefAdsOn = PrefUtils.isAdsOn(getBaseContext());
        mUserActionModel.isRateShown = PrefUtils.isRatedShow(getBaseContext());
        mUserActionModel.isPaymentShown = PrefUtils.isPaymentShow(getBaseContext());
        mUserActionModel.userClickCount = mUserClickCount;
        // Zero means no action has happened yet, so the first minimum-gap check measures from the
        // epoch and passes.
        mUserActionModel.timeOfPreviousUserAction = 0;
        mUserActionModel.remoteConfigClickCountBeforeShowAds = mFirebaseRemoteConfig
                .getLong("user_click_count_before_show_ads");
        mUserActionModel.remoteConfigClickCountBeforeShowRate = mFirebaseRemoteConfig
                .getLong("user_click_count_before_show_rate");
        mUserActionModel.remoteConfigMinTimeSecBetweenMessage = mFirebaseRemoteConfig
                .getLong("min_time_seconds_between_message");
        mUserActionModel.remoteConfigHoursBeforeShowRate = mFirebaseRemoteConfig
                .getLong("hours_before_show_rate");
        mUserActionModel.timeOfInstallation = PrefUtils.getTimeOfInstallationInMillis(getBaseContext());
    }

    public void showActionToUser() {
        if (mUserActionHelper != null && mUserActionModel != null) {
            // Only the click count is refreshed on each call; isOnline and the other flags keep
            // the values taken in onCreate.
            mUserActionModel.userClickCount = mUserClickCount;
            mUserActionHelper.processAction(mUserActionModel);
        }
    }

    private List<UserAction> getUserActions(boolean isPrefAdsOn) {
        // Actions are listed as the frequency guard, rate dialog, payment dialog, then ads. With
        // ads off the list is empty, so counted clicks trigger nothing.
        if (isPrefAdsOn) {
            return Arrays.asList(new IgnoreActionIfToOften(), new ShowRateDialog(),
                    new ShowPaymentDialog(), new ShowAds());
        } else {
            return new ArrayList<>();
        }
    }

    private class IgnoreActionIfToOften implements UserAction {
        @Override
        public boolean handleAction(UserActionModel userActionModel) {
            // Returns true, claiming the click, whenever the click count is not a multiple of the
            // ad interval or the minimum gap since the last action has not passed.
            boolean shouldHandle = !isOptimalTimeShowInterstitialAd(userActionModel);
            if (shouldHandle) {
                LogUtils.LOGD(TAG, "UserAction->IgnoreActionIfToOften()");
            }
            return shouldHandle;
        }
    }

    private class ShowRateDialog implements UserAction {
        @Override
        public boolean handleAction(UserActionModel userActionModel) {
            // Example: installed 50 hours ago against a 48-hour rule, with a rate interval of 10
            // and click 30, every term holds. A zero interval short-circuits before the modulo,
            // which would throw on a zero divisor.
            boolean shouldHandle = !mIsRateDialogShownInThisSession && !userActionModel.isRateShown &&
                    userActionModel.isOnline &&
                    ((System.currentTimeMillis() - userActionModel.timeOfInstallation)
                            /(60 * 60 * 1000)/*hours*/ >= userActionModel.remoteConfigHoursBeforeShowRate) &&
                    userActionModel.remoteConfigClickCountBeforeShowRate != 0 &&
                    userActionModel.userClickCount % userActionModel.remoteConfigClickCountBeforeShowRate == 0;

            if (shouldHandle) {
                LogUtils.LOGD(TAG, "UserAction->ShowRateDialog()");
                // Shown at most once per session, and its time stamp restarts the minimum gap that
                // the ad guard measures.
                mIsRateDialogShownInThisSession = true;
                userActionModel.timeOfPreviousUserAction = System.currentTimeMillis();
                RateUtils.showDialogRate(MainActivity.this);
                logAnalytics("RATE_SHOWN", null);
            }
            return shouldHandle;
        }
    }

    private class ShowPaymentDialog implements UserAction {
        @Override
        public boolean handleAction(UserActionModel userActionModel) {
            boolean shouldHandle = false;
            if (userActionModel.isOnline && userActionModel.isPrefAdsOn && !userActionModel.isPaymentShown) {
                // Marks the dialog as shown in preferences and in the model before the allowed
                // check, so it is considered on at most one eligible click even when payment is
                // not allowed.
                PrefUtils.setPaymentShow(getBaseContext(), true);
                userActionModel.isPaymentShown = true;

                // mIsPaymentAllowed becomes true only after a PaymentHelper has been created for
                // an allowed country.
                if (mIsPaymentAllowed) {
                    LogUtils.LOGD(TAG, "UserAction->ShowPaymentDialog()");
                    shouldHandle = true;
                    userActionModel.timeOfPreviousUserAction = System.currentTimeMillis();
                    showDialogPaymentIfNeeded();
                    logAnalytics("PAY_SHOWN", null);
                }
            }
            return shouldHandle;
        }
    }

    private class ShowAds implements UserAction {
        @Override
        public boolean handleAction(UserActionModel userActionModel) {
            boolean shouldHandle = false;
            if (userActionModel.isOnline && userActionModel.isPrefAdsOn) {
                LogUtils.LOGD(TAG, "UserAction->ShowAds()");
                // Tries to show the interstitial and always returns false; the time stamp restarts
                // the minimum gap even when no ad was loaded.
                showInterstitialAd();
                shouldHandle = false;
                userActionModel.timeOfPreviousUserAction = System.currentTimeMillis();
            }
            return shouldHandle;
        }
    }

    private boolean isOptimalTimeShowInterstitialAd(UserActionModel userActionModel) {
        // Example: an interval of 5 with click 15 gives 15 % 5 = 0, and 40 s since the last action
        // beats a 30 s minimum, so it is time. An interval of zero never counts as time.
        return (userActionModel.remoteConfigClickCountBeforeShowAds != 0
                && userActionModel.userClickCount %
                userActionModel.remoteConfigClickCountBeforeShowAds == 0)
                && ((System.currentTimeMillis()
                - userActionModel.timeOfPreviousUserAction) / 1000
                > userActionModel.remoteConfigMinTimeSecBetweenMessage);

    }

    /////////////////////////////////////////////////////////////////////////////////////
    // ads
    /////////////////////////////////////////////////////////////////////////////////////
    private InterstitialAd mInterstitialAd;
    /**
     * Created on the first load failure and reused for every retry, so there is one runnable to
     * cancel.
     */
    private Handler mHandlerTryToLoadAgain;
    private Runnable mRunnableTryToLoadAgain;

    private void loadInterstitialAd() {
        // Loads only while ads are on, the ad object exists and no ad is already loaded.
        if (PrefUtils.isAdsOn(getBaseContext()) && mInterstitialAd != null && !mInterstitialAd.isLoaded()) {
            mInterstitialAd.loadAd(AdsUtils.getAdRequest());
        }
    }

    private void showInterstitialAd() {
        // An ad that has not loaded yet is only logged.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            LogUtils.LOGD(TAG, "The interstitial wasn't loaded yet.");
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // payment helper
    /////////////////////////////////////////////////////////////////////////////////////
    private boolean mIsPaymentAllowed;

    private void initPaymentIfPaymentAllowed() {
        // The allowed country codes come from remote config, and the payment helper is built only
        // when the callback reports an allowed country.
        PaymentLocationUtils.getUserCountry(this, mFirebaseRemoteConfig.getString("allowed_payment_dialog_country_codes"),
                new PaymentLocationUtils.UserCountryCodeCallback() {
                    @Override
                    public void onCodeFound(boolean isUserFromAllowedCountry, String userCountryCode) {
                        if (isUserFromAllowedCountry) {
                            initPaymentMethod();
                        }
                    }
                });
    }

    private void initPaymentMethod() {
        try {
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            // Success turns ads off in preferences and in the model, which stops ad loading and
            // the ad and payment actions. A failure shows the helper's message.
            mPaymentHelper = new PaymentHelper(this, base64EncodedPublicKey, false, new PaymentHelper.PaymentEventCallback() {
                @Override
                public void onEvent(String paymentEvent, boolean isSuccess, String message) {
                    if (isSuccess) {
                        PrefUtils.setAdsOn(getBaseContext(), false);
                        mUserActionModel.isPrefAdsOn = false;
                        Snackbar.make(mGraphicOverlay, R.string.ads_turned_off, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(mGraphicOverlay, message, Snackbar.LENGTH_LONG).show();
                    }
                }
            });
            // Set only when the helper was constructed without throwing.
            mIsPaymentAllowed = true;
        } catch (Exception e) {
            mIsPaymentAllowed = false;
            LogUtils.LOGE(TAG, "Error occurred in initPaymentMethod() PlayActivity", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void onPayClick() {
        try {
            // A debuggable build passes true to the payment call.
            boolean isDebug = (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            mPaymentHelper.payment("payment_turn_off_ads", isDebug);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Error occurred in onPayClick() PlayActivity", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void showDialogPaymentIfNeeded() {
        MaterialDialogHelper materialDialogHelper = new MaterialDialogHelper(this);
        // The price comes from remote config, and the dialog's callback starts the purchase.
        long paymentCost = mFirebaseRemoteConfig.getLong("cost_of_payment");
        materialDialogHelper.showDialogPayment(paymentCost, new MaterialDialogHelper.Callback() {
            @Override
            public void callingBack() {
                onPayClick();
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // movement of detection
    /////////////////////////////////////////////////////////////////////////////////////
    private MovementDetector mMovementDetector;
    /**
     * Default taken from Constants and scaled the same way as the preference value in onResume.
     */
    private float mShakePhoneSensitivity = Constants.DEFAULT_SHAKE_SENSITIVITY / 10.0f;

    /////////////////////////////////////////////////////////////////////////////////////
    // gallery icon update
    /////////////////////////////////////////////////////////////////////////////////////
    private volatile SingleExecutionDuringPeriod mSingleExecutionDuringPeriod;

    /**
     * Static with a weak reference, so a pending task does not keep a destroyed activity alive. In
     * the background it finds the newest media item and builds a rotated thumbnail of it.
     */
    private static class LoadGalleryImageTask extends AsyncTask<Void, Void, Bitmap> {
        private WeakReference<MainActivity> activityReference;

        LoadGalleryImageTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            LogUtils.LOGD(TAG, "doInBackground");

            MainActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }

            StorageUtils.Media media = StorageUtils.getLatestMedia(activity);
            Bitmap thumbnail;
            boolean is_locked = false;
            {
                KeyguardManager myKM = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                // No thumbnail is loaded while the keyguard restricts input, which leaves the icon
                // unchanged.
                if (myKM != null && myKM.inKeyguardRestrictedInputMode()) {
                    is_locked = true;
                }
            }
            LogUtils.LOGD(TAG, "is_locked?: " + is_locked);
            // No media item or no content resolver also leaves the thumbnail null.
            if (is_locked || media == null || activity.getContentResolver() == null) {
                thumbnail = null;
            } else {
                try {
                    // Any throwable from the thumbnail provider yields no thumbnail instead of
                    // ending the task.
                    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), media.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                } catch (Throwable throwable) {
                    LogUtils.LOGE(TAG, "exif orientation exception", throwable);
                    thumbnail = null;
                }
                if (thumbnail != null && media.orientation != 0) {
                    Matrix matrix = new Matrix();
                    // Rotates about the bitmap's centre by the orientation stored with the media
                    // item.
                    matrix.setRotate(media.orientation, thumbnail.getWidth() * 0.5f, thumbnail.getHeight() * 0.5f);
                    try {
                        Bitmap rotated_thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                        // createBitmap may return the very same bitmap, which must then not be
                        // recycled.
                        if (rotated_thumbnail != thumbnail) {
                            thumbnail.recycle();
                            thumbnail = rotated_thumbnail;
                        }
                    } catch (Throwable t) {
                        LogUtils.LOGI(TAG, "failed to rotate thumbnail");
                    }
                }
            }
            return thumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            MainActivity activity = activityReference.get();
            // Nothing is touched once the activity has been collected or is finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Clearing the last scanned URI makes the next gallery tap look up the newest media
            // again.
            StorageUtils.clearLastMediaScanned();
            // A null result leaves the current icon in place.
            if (result != null) {
                LogUtils.LOGD(TAG, "set gallery button to thumbnail");
                activity.updateGalleryIcon(result);
            }
        }
    }

}
