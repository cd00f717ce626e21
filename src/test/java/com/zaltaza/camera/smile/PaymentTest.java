/*
 * Tests turning ads off by payment and the country check behind the payment offer. The first test
 * starts MainActivity through EngagementTest and presses the positive button of the dialog that a
 * settings click opens. It then calls, with two results, the purchase listener read by reflection
 * from the activity's payment helper. The second test runs a local HttpServer as the geo-IP
 * service and reads each answer of PaymentLocationUtils.getUserCountry through country.
 */
package com.zaltaza.camera.smile;

import static com.zaltaza.camera.smile.EngagementTest.click;
import static com.zaltaza.camera.smile.EngagementTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaltaza.camera.smile.payment.PaymentLocationUtils;
import com.zaltaza.camera.smile.payment.google.util.IabHelper;
import com.zaltaza.camera.smile.payment.google.util.IabResult;
import com.zaltaza.camera.smile.payment.google.util.Purchase;
import com.zaltaza.camera.smile.user.UserActionModel;
import com.zaltaza.camera.smile.utils.PrefUtils;
import com.zaltaza.camera.smile.utils.RemoteConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Test
    public void payUnpaidKeepsAdsThenPaidTurnsThemOff() throws Exception {
        MainActivity activity = EngagementTest.start("us", 2);
        click(activity, R.id.settings);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Children of the content view before paying. The messages expected later are added after
        // these, so bars is the index of the first one.
        int bars = content.getChildCount();
        // Pressing the positive button alone is expected to leave ads on and to add no message.
        EngagementTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PrefUtils.isAdsOn(activity));
        assertEquals(bars, content.getChildCount());

        IabHelper.OnIabPurchaseFinishedListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mPaymentHelper"), "mPurchaseFinishedListener");
        // Result codes 7 and then 0 are delivered, the second with a payment_turn_off_ads
        // purchase. After both, two new message children are expected.
        listener.onIabPurchaseFinished(new IabResult(7, null), null);
        listener.onIabPurchaseFinished(new IabResult(0, null),
                new Purchase("inapp", "{\"productId\":\"payment_turn_off_ads\"}", "signature"));
        for (int i = 0; i < 2; i++) {
            TextView text = (TextView) ((ViewGroup) content.getChildAt(bars + i)).getChildAt(0);
            assertEquals("Ads are turned off. Thank you!", text.getText().toString());
        }
        assertFalse(PrefUtils.isAdsOn(activity));

        // as if 30 s had passed: the next counted click shows no ad
        ((UserActionModel) ReflectionHelpers.getField(activity, "mUserActionModel")).timeOfPreviousUserAction = 0;
        // After the reset, three settings clicks are expected to show no ad, as counted by
        // EngagementTest.sAdsShown.
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.settings);
        }
        assertEquals(0, EngagementTest.sAdsShown);
    }

    @Test
    public void countryFromNetworkIsoElseGeoIpLookup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The reply echoes the request path without its leading slash as address.country_code,
            // so url + FR yields a lookup answer of FR.
            byte[] body = ("{\"address\":{\"country_code\":\"" + exchange.getRequestURI().getPath().substring(1)
                    + "\"}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // With a network ISO of gb the answer is true GB with no waiting (tries 0), so the
            // server's FR reply is not used.
            shadowOf(tm).setNetworkCountryIso("gb");
            assertEquals("true GB", country(url + "FR", 0));
            // With an empty ISO the geo-IP reply decides: US is expected to be allowed and FR not,
            // under the list the remote config gives here.
            shadowOf(tm).setNetworkCountryIso("");
            assertEquals("true US", country(url + "US", 200));
            assertEquals("false FR", country(url + "FR", 200));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped, the lookup fails and is expected to answer false with a null
        // code.
        assertEquals("false null", country(url + "US", 200));
    }

    // The answer of the country check, waiting for it up to tries * 50 ms.
    private static String country(String geoIpUrl, int tries) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setGeoIpLookupUrl(app, geoIpUrl);
        String[] answer = new String[1];
        PaymentLocationUtils.getUserCountry(app,
                RemoteConfigUtils.getFirebaseRemoteConfig().getString("allowed_payment_dialog_country_codes"),
                (isAllowed, code) -> answer[0] = isAllowed + " " + code);
        // Ends as soon as an answer is set. 200 tries wait up to 10 s, with idle called between
        // sleeps.
        for (int i = 0; i < tries && answer[0] == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return answer[0];
    }
}
