package com.zaltaza.camera.smile.payment;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zaltaza.camera.smile.utils.PrefUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentLocationUtils {
    private static final String TAG = PaymentLocationUtils.class.getName();

    public interface UserCountryCodeCallback {
        /**
         * method callback when user country code get retrieved from Api
         * @param isAllowed
         * @param countryCode found country code
         */
        void onCodeFound(boolean isAllowed, String countryCode);
    }

    /**
     * Get users location via Iso service and if failed via Ip lookup service
     * and compare it to allowed countries
     * @param context
     * @param allowedCountriesString comma separated Two-digit(ISO 3166-1 Alpha 2)
     * sorted string of country code that
     * allow to test payments
     * @param callback containing is payment test allowed boolean flag and used from users country code
     */
    public static void getUserCountry(Context context, String allowedCountriesString,
                                      UserCountryCodeCallback callback) {
        try {
            allowedCountriesString =
                    allowedCountriesString.replaceAll("\\s", ""); // remove all white spaces
            final Set<String> testCountriesSet =
                    new HashSet<String>(Arrays.asList(allowedCountriesString.split(",")));
            Log.d(TAG, "AllowedCounties set->" + testCountriesSet);

            getUserCountry(context, testCountriesSet, callback);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred in getUserCountry() ", e);
            callback.onCodeFound(false, null);
        }
    }

    /**
     * Get users location via Iso service and if failed via Ip lookup service
     * and compare it to allowed countries
     * @param context
     * @param allowedCountries list of Two-digit(ISO 3166-1 Alpha 2) of country code that
     * allow to test payments.
     * @param callback containing is payment test allowed boolean flag and used from users country code
     */
    public static void getUserCountry(Context context, Set<String> allowedCountries, UserCountryCodeCallback callback) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {

                // get country code from iso
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    final String simCountry = tm.getNetworkCountryIso();
                    if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                        String userCountryCode = simCountry.toUpperCase(Locale.US);
                        boolean isAllowed = allowedCountries.contains(userCountryCode);
                        callback.onCodeFound(isAllowed, userCountryCode);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred in getUserCountry() ", e);
        }

        // if iso is not available try geo IP lookup
        try {
            getUserCountryViaIp(context, allowedCountries, callback);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred in getUserCountryViaIp() ", e);
            callback.onCodeFound(false, null);
        }
    }

    private static void getUserCountryViaIp(Context context, final Set<String> whiteListCountriesCode,
                                            final UserCountryCodeCallback callback) {
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = PrefUtils.getGeoIpLookupUrl(context);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonRootObject = new JSONObject(response);
                            JSONObject address = jsonRootObject.optJSONObject("address");
                            if (address != null) {
                                String userCountryCode = address.optString("country_code");
                                final boolean isAllowed = whiteListCountriesCode.contains(userCountryCode);
                                callback.onCodeFound(isAllowed, userCountryCode);
                            } else {
                                callback.onCodeFound(false, null);
                            }
                        } catch (JSONException e) {
                            callback.onCodeFound(false, null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onCodeFound(false, null);
            }
        });

        queue.add(stringRequest);
    }
}
