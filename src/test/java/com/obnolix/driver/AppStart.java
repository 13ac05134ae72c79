/*
 * Walks the app's screens under Robolectric, starting from the package's launch intent and
 * printing each activity's and dialog's visible text. Each pass builds the activity named by the
 * last started intent, fills in the sign-in fields on the login or verification screen, then idles
 * the main looper until another activity starts. The loop ends when nothing new starts. The
 * verification code is read back from the store's admin calls.
 */
package com.obnolix.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mukesh.OtpView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (tools/start.sh), not part of the test suite: launches the app the way the launcher does,
 * against the backend replacement, and prints each screen it reaches with its visible text. Given
 * -Dstart.tel=PHONE it signs in with that number, reading the code the replacement sends.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        String tel = System.getProperty("start.tel", "");
        // An empty tel skips sign-in entirely. If the lookup reply contains "no such driver", the
        // second call, which adds names, creates the driver so the login can go ahead.
        if (!tel.isEmpty() && store.call("/admin/driver", "tel", tel).toString().contains("no such driver")) {
            store.call("/admin/driver", "tel", tel, "fname", "Driver", "lname", tel);
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Holds the last dialog printed, across screens, so one dialog is not printed again on
        // every poll.
        Dialog shown = null;
        while (intent != null) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            if (screen instanceof Login && !tel.isEmpty()) {
                ((EditText) screen.findViewById(R.id.mobileEt)).setText(tel);
                screen.findViewById(R.id.getCodeBtn).performClick();
            } else if (screen instanceof VerificationActivity) {
                final String phone = tel;
                // Polls until the store holds a non-empty code for the number, and only then reads
                // it for the OTP field.
                waitFor(() -> !((JSONObject) store.call("/admin/code", "tel", phone)).getString("code").isEmpty());
                String code = ((JSONObject) store.call("/admin/code", "tel", tel)).getString("code");
                ((OtpView) screen.findViewById(R.id.otp_view)).setOTP(code);
            }
            intent = null;
            // Each screen gets at most 8000 ms. Each pass advances the looper clock 50 ms and
            // sleeps 20 ms of real time, so work on other threads can post back. If nothing starts
            // in time, intent stays null and the outer loop ends.
            long end = System.currentTimeMillis() + 8000;
            while (intent == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog != shown && dialog.isShowing()) {
                    shown = dialog;
                    System.out.println("== dialog on " + screen.getClass().getSimpleName());
                    print(dialog.getWindow().getDecorView());
                }
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // A started intent with no component is printed and dropped, so it ends the run
                // unless another activity starts.
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("== outside the app: " + intent);
                    intent = null;
                }
            }
        }
    }

    private static void print(View view) {
        // Hidden views and their whole subtrees are skipped. Non-empty TextView text, including
        // that of its subclasses such as EditText, is printed depth-first.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
