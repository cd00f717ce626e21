package com.zaltaza.camera.smile.payment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.zaltaza.camera.smile.R;
import com.zaltaza.camera.smile.payment.google.util.IabHelper;
import com.zaltaza.camera.smile.payment.google.util.IabResult;
import com.zaltaza.camera.smile.payment.google.util.Purchase;
import com.zaltaza.camera.smile.utils.LogUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Helper class for google play payments
 */
public class PaymentHelper {
    private static final String TAG = LogUtils.makeLogTag(PaymentHelper.class);

    /** The request code passed to startIntentSenderForResult */
    public static final int PAYMENT_REQUEST_CODE = 1001;

    private Activity mActivity;
    private IabHelper mHelper;

    private boolean mDebugLog;
    private String mSignatureBase64 = null;
    private boolean mIsDonate = false;

    private PaymentEventCallback mEventCallBack;

    public interface PaymentEventCallback {
        /**
         * Reports the outcome of setup or of a purchase
         * @param sku (may be null)
         * @param isSuccess
         * @param message
         */
        void onEvent(String sku, boolean isSuccess, String message);
    }

    /**
     * Creates a new Payment Helper.
     * @param activity Activity for starting payment and retreive $ store items
     * @param signatureBase64 public key
     * @param isDonate if isDonate we will consume the purchase in our app so he can donate again
     * @param callback for some custom calls on payment errors
     */
    public PaymentHelper(Activity activity, String signatureBase64,
                         boolean isDonate, PaymentEventCallback callback) {
        mActivity = activity;
        mSignatureBase64 = signatureBase64;
        mDebugLog = (activity.getApplicationContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mIsDonate = isDonate;
        mEventCallBack = callback;

        init();
    }

    public void payment(String productId, boolean testPurchase) {
        logDebug("Purchase products");

        String payloadId = null;

        if (testPurchase) {
            productId = "android.test.purchased";
            logDebug("Test payment sku:" + productId);
        }

        mHelper.launchPurchaseFlow(mActivity, productId, "inapp",
                PAYMENT_REQUEST_CODE, mPurchaseFinishedListener, payloadId);
    }

    /** Called when a purchase flow finishes */
    protected IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                logDebug("Purchase successful.");
                if (mIsDonate) {
                    // Developer purchase consume
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                if (mEventCallBack != null) {
                    String purchaseSku = purchase != null ? purchase.getSku() : null;

                    mEventCallBack.onEvent(purchaseSku, true,
                        mActivity.getString(R.string.ads_turned_off));
                }
            } else {
                if (mEventCallBack != null) {
                    // check for existing Purchase (response 7: item already owned) and turn of Ads on this activity if exist
                    if (result.getResponse() == 7
                            && ("" + result.getMessage()).contains("Item Already Owned")) {
                        mEventCallBack.onEvent(null, true,
                                mActivity.getString(R.string.ads_turned_off));
                    }
                }

                FirebaseCrashlytics.getInstance().recordException(
                        new Exception("Purchase finished with fail: " + result
                                + ", purchase: " + purchase));
            }
        }
    };

    /** Called when consumption is complete */
    protected IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                logDebug("Consumption successful. Provisioning.");
            }

            logDebug("End consumption flow.");
        }
    };

    /** Releases the billing helper. */
    public void release() {
        if (mHelper != null) {
            mHelper.dispose();
        }
    }

    /** Google IAP */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + intent);
        boolean handled;
        
        // Pass on the activity result to the helper.
        handled = mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, intent);

        if (handled) {
            logDebug("onActivityResult handled by IabHelper.");
        } else {
            logDebug("Perform any handling of activity results not related to Payment");
        }
        return handled;
    }

    /** INITIALIZATION */
    private void init() {
        mHelper = new IabHelper(mActivity, mSignatureBase64);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        logDebug("Starting setup.");

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                logDebug("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if (mEventCallBack != null) {
                        mEventCallBack.onEvent(null, false,
                                mActivity.getString(R.string.payment_google_android_market_not_supported));
                    }
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
