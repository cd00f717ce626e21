/*
 * Shows three kinds of themed AlertDialog on the Activity given at construction: a confirm dialog
 * with a caller-chosen positive label, a three-button rate prompt and a payment prompt. Each
 * method does nothing while the activity is finishing. Each reports button taps only through the
 * Callback passed for that button.
 */
package com.zaltaza.camera.smile.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zaltaza.camera.smile.R;
import com.zaltaza.camera.smile.utils.LogUtils;

public class MaterialDialogHelper {
    private static final String TAG = LogUtils.makeLogTag(MaterialDialogHelper.class);

    private final Activity mActivity;

    /**
     * A single-method listener run when its button is tapped; it must be non-null for any button
     * it is bound to, or the tap throws a NullPointerException.
     */
    public interface Callback {
        void callingBack();
    }


    public MaterialDialogHelper(Activity activity) {
        this.mActivity = activity;
    }

    public void onCreateDialog(String message, int positiveString, final Callback callback) {
        // Skipped while the activity is finishing, since showing a window for an activity that is
        // going away can fail.
        if (!mActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
            builder.setMessage(message);
            builder.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    callback.callingBack();
                }
            });
            // A null listener means Cancel only dismisses the dialog, with no callback.
            builder.setNegativeButton(R.string.cancel, null);
            builder.create();
            builder.show();
        }
    }

    /**
     * The three callbacks map to Rate, Later and Cancel in that order; every button here calls
     * back, unlike in the other two dialogs.
     */
    public void onCreateDialogRate(final Callback callbackPositive,
            final Callback callbackNeutral, final Callback callbackNegative) {
        if (!mActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
            builder.setMessage(R.string.rate_text_dialog);
            builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    callbackPositive.callingBack();
                }
            });
            builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    callbackNeutral.callingBack();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    callbackNegative.callingBack();
                }
            });
            builder.create();
            builder.show();
        }
    }

    public void showDialogPayment(Long amount, final Callback callbackPositive) {
        if (!mActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
            // Long.toString unboxes the amount, so a null amount throws; its text fills the string
            // resource's format argument.
            builder.setMessage(mActivity.getString(R.string.payment_text_dialog, Long.toString(amount)));
            builder.setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    callbackPositive.callingBack();
                }
            });
            // Later and Cancel both only dismiss the dialog; only Pay reaches the callback.
            builder.setNeutralButton(R.string.later, null);
            builder.setNegativeButton(R.string.cancel, null);
            builder.create();
            builder.show();
        }
    }
}
