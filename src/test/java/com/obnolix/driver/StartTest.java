/*
 * With nothing saved, Splash sends a fresh install straight to the Login screen.
 */
package com.obnolix.driver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallReachesLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(Login.class.getName(), nextActivity().getComponent().getClassName());
    }
}
