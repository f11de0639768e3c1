/*
 * Opens the settings panel of MainActivity and checks its login button, push switch, version label
 * and logo links. openSettings builds a fresh screen each time and clicks the settings button, so
 * a case can change Costanti.u between openings and see the button follow it. The push case turns
 * the switch on and then off. After each toggle, once App.settle has run, it checks what the
 * server recorded under the app id and token and what the preferences kept.
 */
package com.brivenor.proveloticino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Server;

/** Jobs 7 and 8: the settings that MainActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Server server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = App.start();
    }

    private void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bImpostazioni).performClick();
        // The looper is idled so that anything the click posted has run before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent clickAndNext(int id) {
        main.findViewById(id).performClick();
        // Returns null if the click started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theButtonLogsAUserOutOrOpensLogin() {
        Costanti.u = new User();
        openSettings();
        assertEquals("Logout", ((Button) main.findViewById(R.id.bGoLogin)).getText().toString());
        Intent logout = clickAndNext(R.id.bGoLogin);
        // With a user present, the button restarts MainActivity carrying the LOGOUT extra.
        assertEquals(MainActivity.class.getName(), logout.getComponent().getClassName());
        assertEquals("LOGOUT", logout.getStringExtra("LOGOUT"));

        Costanti.u = null;
        openSettings();
        assertEquals("Login", ((Button) main.findViewById(R.id.bGoLogin)).getText().toString());
        assertEquals(Login.class.getName(), clickAndNext(R.id.bGoLogin).getComponent().getClassName());
    }

    @Test
    public void pushSwitchIsRecordedByTheServerAndRemembered() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The server's push map is keyed by the app id and the device token joined by a slash.
        String key = Costanti.idApp + "/" + token;
        openSettings();
        // The first click must turn push on, so the switch starts unchecked on a fresh screen.
        main.findViewById(R.id.swPush).performClick();
        App.settle();
        assertTrue(server.push.get(key));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvShowPush).getVisibility());
        assertEquals(token, main.getSharedPreferences("userdata", 0).getString("tokenPush", ""));

        main.findViewById(R.id.tvShowPush).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(token, shadowOf(dialog).getMessage());
        // The dialog's negative button copies the shown token to the clipboard.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        openSettings();
        // A fresh screen shows the switch checked, read from what the first toggle saved.
        assertTrue(((android.widget.Switch) main.findViewById(R.id.swPush)).isChecked());
        main.findViewById(R.id.swPush).performClick();
        App.settle();
        assertFalse(server.push.get(key));
        // The default is true, so this passes only if false was stored.
        assertFalse(main.getSharedPreferences("userdata", 0).getBoolean("push", true));
    }

    @Test
    public void versionLabelAndLogoLinks() {
        openSettings();
        assertEquals("Vers: 1.0(8)", ((TextView) main.findViewById(R.id.tvVersione)).getText().toString());
        assertEquals("http://www.studio.example", clickAndNext(R.id.imgLogoBrivenor).getDataString());
        assertEquals(Intent.ACTION_VIEW, clickAndNext(R.id.tvLogoBrivenor).getAction());
    }
}
