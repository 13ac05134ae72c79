/*
 * Sets up each Robolectric test of the app on a clean first start. Before every test it starts a
 * Backend on port 80 and keeps its Store, resets the app's static preferences, gives the device a
 * new id and grants the permissions the app asks for. After every test it clears the default
 * uncaught-exception handler. Subclasses drive screens and then poll with waitFor, posted or
 * nextActivity, which step the main looper while replies come in on other threads. serve adds a
 * one-off HTTP server, volleyThreads counts network dispatchers, and signedInDriver creates a
 * driver in the Store and saves its credentials where the app reads them.
 */
package com.obnolix.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import backend.Backend;
import backend.Store;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the backend replacement on port 80 and waits for the app's background requests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Reassigned before every test from the Backend started then; tests seed data and read results
     * through it.
     */
    protected Store store;

    /** Splash installs a crash reporter that ends the process, here the test JVM all classes share. */
    @After
    public void removeCrashReporter() {
        // With null, uncaught exceptions fall back to the thread group's default handling, so a
        // background failure in a later test only prints and does not reach the app's handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Runs before each test of every subclass, so every test starts with the backend listening, no
     * saved preferences and the permissions granted.
     */
    @Before
    public void startBackend() throws Exception {
        store = Backend.start(80).store;
        // Each test is a fresh install: the preferences the app keeps statically point at this test's.
        java.lang.reflect.Field prefs = SharedPreferencesManager.class.getDeclaredField("mSharedPref");
        prefs.setAccessible(true);
        // The field is static, so the target is null and the value is set to null; the next init
        // call then starts from no stored instance.
        prefs.set(null, null);
        SharedPreferencesManager.init(RuntimeEnvironment.getApplication());
        // What a device has and the driver grants at first start; a device id of its own per test, so
        // that no broker queue (<DriverId>_<device id>) of an earlier run is shared.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(System.nanoTime()));
        // Granted up front, so the activities' permission checks pass without a runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds (HttpHandler answers from its own thread). */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is 15 seconds. The condition is checked before any idling, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                // Each round runs the main looper's messages that fall due in the next 50 ms; a
                // postDelayed of 2000 ms fires after about 40 rounds. The sleep gives request
                // threads time to post.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits, without running the main looper, until a request's thread has posted message what to h. */
    public static void posted(android.os.Handler h, int what) throws InterruptedException {
        // Unlike waitFor, this never advances the looper, so the message stays queued for the
        // caller to check or run.
        long end = System.currentTimeMillis() + 15000;
        while (!h.hasMessages(what)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("nothing posted");
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity the app starts and returns its intent. */
    public static Intent nextActivity() {
        // A one-element array lets the lambda keep what it polled, since captured locals must be
        // effectively final. Each poll takes one started activity off the shadow's queue.
        final Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return found[0];
    }

    /** A server at service.example:port answering every request with this body; the caller stops it. */
    static HttpServer serve(int port, String type, byte[] body) throws IOException {
        // A backlog of 0 lets the system choose the queue length.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), port), 0);
        s.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", type);
            // The length is sent in the headers, so exactly body.length bytes are written. Closing
            // the body stream completes the exchange.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        // Runs on the server's default executor until the caller stops it; until then the port
        // stays bound.
        s.start();
        return s;
    }

    /** Volley's network threads now running (each request queue starts four). */
    static long volleyThreads() {
        // Counts every live NetworkDispatcher thread in the JVM, so tests compare counts before
        // and after an action instead of expecting a fixed number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /** A new driver on the replacement, signed in on this device (USERNAME/PASSWORD saved). */
    protected JSONObject signedInDriver(String tel) throws Exception {
        // The password is "pw-" plus the phone number, the same value the tests pass to the driver
        // API routes.
        store.call("/admin/driver", "tel", tel, "fname", "Sara", "lname", "Karimi", "pass", "pw-" + tel);
        SharedPreferencesManager.write("USERNAME", tel);
        SharedPreferencesManager.write("PASSWORD", "pw-" + tel);
        // Called with only tel, the same admin route returns the stored driver record, which
        // callers read for its id and hash.
        return (JSONObject) store.call("/admin/driver", "tel", tel);
    }
}
