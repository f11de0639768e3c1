/*
 * Drives the Login screen under Robolectric against the server that App.start returns, with one
 * user registered before the screen is built. Each case types into the form, clicks the login
 * button, lets App.settle run and reads the result label. It then checks the session user in
 * Costanti, the saved preferences and which screen was started next.
 */
package com.brivenor.proveloticino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

/** Job 4: log in against the server; the user is saved for the next start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Server server;
    Login login;

    @Before
    public void setUp() throws Exception {
        server = App.start();
        App.registered(server, "anna+login@test.ch");
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    private String logIn(String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.bLogin).performClick();
        // The label is read only after App.settle, so it shows the outcome of the click rather
        // than the state before it.
        App.settle();
        return ((TextView) login.findViewById(R.id.tvResultLogin)).getText().toString();
    }

    @Test
    public void logsInSavesTheUserAndOpensTheMainScreen() throws Exception {
        assertEquals("Benvenuto", logIn("anna+login@test.ch", "secret"));
        assertEquals("anna+login@test.ch", Costanti.u.getEmail());
        // The password is held as its md5 hash, both in the session user and in the preferences
        // checked below.
        assertEquals(Costanti.md5("secret"), Costanti.u.getPassword());
        SharedPreferences prefs = login.getSharedPreferences("userdata", 0);
        assertEquals(String.valueOf(Costanti.u.getId()), prefs.getString("id", ""));
        assertEquals("Anna", prefs.getString("fisrtName", ""));
        assertEquals(Costanti.md5("secret"), prefs.getString("password", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreShown() throws Exception {
        // An empty password and a wrong one each give their own message, and neither sets a
        // session user or starts another screen.
        assertEquals("Inserisci e-mail e password", logIn("anna+login@test.ch", ""));
        assertEquals("E-mail o password errata", logIn("anna+login@test.ch", "wrong"));
        assertNull(Costanti.u);
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.tvNewUser).performClick();
        assertEquals(Registration.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
