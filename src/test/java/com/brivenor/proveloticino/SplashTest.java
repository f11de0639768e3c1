/*
 * Starts Splash under Robolectric and checks which screen it opens and which language it sets.
 * startSplash either grants the four permissions before the screen is built or feeds a result that
 * denies the first one. It then runs the main looper 2 s forward and returns the intent Splash
 * started. setUp clears Costanti.currentLang so that each language check sees only what Splash
 * set.
 */
package com.brivenor.proveloticino;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * StartApp also grants this array, so both start Splash with the same permissions.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void setUp() throws Exception {
        App.start();
        Costanti.currentLang = null;
    }

    private Intent startSplash(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        if (!granted) {
            // Request code 1; only the first permission is denied, and the rest carry 0, which is
            // PERMISSION_GRANTED.
            splash.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0});
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void startOpensTheMainScreen() {
        Intent next = startSplash(true);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With no saved user, the language ends up as en.
        assertEquals("en", Costanti.currentLang);
    }

    @Test
    public void savedUserIsRestoredWithItsLanguage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("userdata", 0).edit().putString("id", "5")
                .putString("email", "a@b.ch").putString("password", Costanti.md5("pw")).putString("lang", "de").commit();
        startSplash(true);
        assertEquals("a@b.ch", Costanti.u.getEmail());
        assertEquals(5, Costanti.u.getId());
        assertEquals("de", Costanti.currentLang);
    }

    @Test
    public void offlineOpensNoConnection() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Splash must open NoConnection instead of the main screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent next = startSplash(true);
        assertEquals(NoConnection.class.getName(), next.getComponent().getClassName());
        // Building NoConnection with that intent checks that it starts without throwing.
        Robolectric.buildActivity(NoConnection.class, next).setup();
    }

    @Test
    public void deniedPermissionIsToldAndTheStartGoesOn() {
        Intent next = startSplash(false);
        assertEquals("Some permission is denied", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
