/*
 * Pairs a billing response code with a readable message built once in the constructor; isSuccess
 * treats only code 0 as success.
 */
package com.zaltaza.camera.smile.payment.google.util;

/**
 * Result of an in-app billing operation: a billing response code and a message naming it.
 */
public class IabResult {
    private static final String[] RESPONSE_DESCRIPTIONS = {
            "OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
            "Developer Error", "Error", "Item Already Owned", "Item not owned"
    };

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Codes outside 0..8, such as -1 or 9, fall back to "Unknown"; code 3, for example,
        // becomes "Billing Unavailable".
        String description = response >= 0 && response < RESPONSE_DESCRIPTIONS.length
                ? RESPONSE_DESCRIPTIONS[response] : "Unknown";
        // A null or empty message gives the description alone; otherwise "Purchase failed" with
        // code 1 gives "Purchase failed (response: User Canceled)".
        mMessage = message == null || message.isEmpty()
                ? description : message + " (response: " + description + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
