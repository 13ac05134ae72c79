/*
 * Exercises sign-in and app start. A phone number gets a code, and the code typed into the OTP
 * view saves the credentials and leads to Splash. Splash then logs in with them and opens Home.
 * Update modes, the saved map style, the token and crash reporting are checked along the way. Each
 * test seeds the store through its admin routes first, then drives the screens and reads back
 * preferences or the store's records.
 */
package com.obnolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.mukesh.OtpView;
import com.obnolix.driver.DataUtils.Driver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

    /**
     * Seeds a driver record for tel, types the number on Login and taps for a code. It asserts
     * that Login started the verification screen with the number as its "tel" extra, and returns
     * that screen built from the same intent.
     */
    private VerificationActivity verification(String tel) {
        store.call("/admin/driver", "tel", tel, "fname", "Reza");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.mobileEt)).setText(tel);
        login.findViewById(R.id.getCodeBtn).performClick();
        Intent next = nextActivity();
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tel, next.getStringExtra("tel"));
        return Robolectric.buildActivity(VerificationActivity.class, next).setup().get();
    }

    @Test
    public void phoneAndIssuedCodeSignInAndReachHome() throws Exception {
        VerificationActivity verification = verification("09120000401");
        // The code is read back from the store for this number, so the test needs no fixed value.
        String code = ((JSONObject) store.call("/admin/code", "tel", "09120000401")).getString("code");
        ((OtpView) verification.findViewById(R.id.otp_view)).setOTP(code);

        // A correct code alone moves on: Splash is started, and the username and the server's
        // password are already saved.
        assertEquals(SplashActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("09120000401", SharedPreferencesManager.read("USERNAME", null));
        JSONObject driver = (JSONObject) store.call("/admin/driver", "tel", "09120000401");
        assertEquals(driver.getString("pass"), SharedPreferencesManager.read("PASSWORD", null));

        // Splash now logs in with the saved credentials, and the first name from the seeded record
        // reaches DriverInfo.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("Reza", Driver.DriverInfo.fname);
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        VerificationActivity verification = verification("09120000402");
        ((OtpView) verification.findViewById(R.id.otp_view)).setOTP("00000");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("wrong"));
        // Nothing is saved and the screen stays open, so the driver can enter the code again.
        assertNull(SharedPreferencesManager.read("USERNAME", null));
        assertFalse(verification.isFinishing());
    }

    @Test
    public void savedCredentialsGoStraightToHome() throws Exception {
        signedInDriver("09120000403");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        JSONObject driver = (JSONObject) store.call("/admin/driver", "tel", "09120000403");
        // Splash's login sends the token kept in preferences, so the store's copy equals it
        // afterwards.
        assertEquals(SharedPreferencesManager.read("TOKEN", null), driver.getString("token"));
    }

    @Test
    public void loginKeepsTheNightMapStyle() throws Exception {
        signedInDriver("09120000405");
        // The style is changed after signing in but before Splash, so the login answer carries it
        // into the isNight preference.
        store.call("/admin/driver", "tel", "09120000405", "style", "2");
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextActivity();
        assertTrue(SharedPreferencesManager.read("isNight", false));
    }

    @Test
    public void updateModeOneLetsTheDriverGoOnAndModeTwoForcesTheUpdate() throws Exception {
        // The finally block puts updatemode back to 0, so later tests on the same store meet no
        // update dialog even when an assertion here fails.
        try {
            store.call("/admin/settings", "updatemode", "1", "market", "http://service.example/app");
            SplashActivity optional = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> optional.customAskDialog != null);
            // In mode 1 the driver may decline; with no saved credentials, Splash then goes on to
            // Login.
            optional.customAskDialog.findViewById(R.id.noBtn).performClick();
            assertEquals(Login.class.getName(), nextActivity().getComponent().getClassName());

            store.call("/admin/settings", "updatemode", "2");
            // In mode 2 the dialog cannot be dismissed. Its yes button opens the settings' market
            // link as a VIEW intent, and Splash finishes.
            SplashActivity forced = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> forced.customAskDialog != null);
            assertTrue(forced.customAskDialog.isShowing());
            assertFalse(forced.customAskDialog.getIsCancelable());
            forced.customAskDialog.findViewById(R.id.yesBtn).performClick();
            Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("http://service.example/app", market.getDataString());
            assertTrue(forced.isFinishing());
        } finally {
            store.call("/admin/settings", "updatemode", "0");
        }
    }

    @Test
    public void uncaughtExceptionReachesBugReportThroughTheLogActivity() throws Exception {
        signedInDriver("09120000404");
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextActivity();
        // The report intent is checked by the activity it resolves to through the package manager
        // rather than by a component read from it.
        UnCaughtException.prepareLogs(new IllegalStateException("boom in test"));
        Intent report = nextActivity();
        assertEquals(SendLogActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(report, 0).activityInfo.name);
        SendLogActivity log = Robolectric.buildActivity(SendLogActivity.class, report).setup().get();
        log.findViewById(R.id.sendReportBtn).performClick();
        // The report is sent off the test thread. The test waits for its text in the store's bugs,
        // then reads the newest entry under the store's lock so the read does not race the writer.
        waitFor(() -> store.bugs.toString().contains("boom in test"));
        synchronized (store) {
            JSONObject bug = store.bugs.get(store.bugs.size() - 1);
            // The report carries the signed-in number, taken from the session Splash set up.
            assertEquals("09120000404", bug.getString("tel"));
        }
        assertTrue(log.isFinishing());
    }
}
