/*
 * Drives the Registration screen against the server started in setUp, both for a new user and for
 * a logged-in one whose data it shows for update. The helpers open the screen, type into its
 * fields, click the register button, let App.settle run and return the result label. Each case
 * then checks the user map the server stored, Costanti.u or the saved preferences.
 */
package com.brivenor.proveloticino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import server.Server;

/** Jobs 5 and 6: register a new user, and update the profile of a logged-in one. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    Server server;
    Registration registration;

    @Before
    public void setUp() throws Exception {
        server = App.start();
    }

    private void open() {
        // A fresh screen is built on each call, so a case that sets Costanti.u first gets the
        // update form.
        registration = Robolectric.buildActivity(Registration.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) registration.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) registration.findViewById(id)).getText().toString();
    }

    private String send() throws Exception {
        registration.findViewById(R.id.bRegister).performClick();
        App.settle();
        return text(R.id.tvResultRegister);
    }

    /**
     * All five fields are set each time, so values from one check do not carry into the next.
     */
    private void fill(String email, String pass1, String pass2) {
        type(R.id.etFirstName, "Luca");
        type(R.id.etLastName, "Bianchi");
        type(R.id.etEmail, email);
        type(R.id.etPass1, pass1);
        type(R.id.etPass2, pass2);
    }

    @Test
    public void registersSavesTheUserAndOpensTheMainScreen() throws Exception {
        open();
        fill("luca+new@test.ch", "pw1", "pw1");
        ((Spinner) registration.findViewById(R.id.sLang)).setSelection(1);
        // Idling the main looper lets the spinner's selection reach its listener before sending,
        // and position 1 must be stored as lang de.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Registrazione avvenuta", send());

        Map<String, Object> user = server.users.get("luca+new@test.ch");
        assertEquals(Costanti.md5("pw1"), user.get("password"));
        assertEquals("de", user.get("lang"));
        assertEquals("luca+new@test.ch", Costanti.u.getEmail());
        assertEquals("Luca", registration.getSharedPreferences("userdata", 0).getString("fisrtName", ""));
        // The started MainActivity is looked for only after running the looper 2 s forward, which
        // this case needs before the next screen appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(MainActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksTheFormBeforeSending() throws Exception {
        open();
        fill("x@test.ch", "", "");
        assertEquals(" Password mancanti Dati mancanti", send());
        fill("x@test.ch", "a", "b");
        assertEquals("Le pasword non corrispondono Dati mancanti", send());
        fill("", "a", "a");
        assertEquals(" Dati mancanti", send());
        assertNull(server.users.get("x@test.ch"));
    }

    @Test
    public void updatesTheProfileAndSendsNewpasswordOnlyWhenChanged() throws Exception {
        Costanti.u = App.registered(server, "update@test.ch");
        Costanti.u.setLang("fr");
        open();
        assertEquals("Anna", text(R.id.etFirstName));
        assertFalse(registration.findViewById(R.id.etEmail).isEnabled());
        // Lang fr must select spinner position 2, and the email field is locked for an existing
        // user.
        assertEquals(2, ((Spinner) registration.findViewById(R.id.sLang)).getSelectedItemPosition());
        assertEquals("Aggiorna i dati", ((Button) registration.findViewById(R.id.bRegister)).getText().toString());

        type(R.id.etLastName, "Verdi");
        // With both password fields left empty, the stored hash stays the one the registered user
        // already had.
        assertEquals("Dati aggiornati", send());
        Map<String, Object> user = server.users.get("update@test.ch");
        assertEquals("Verdi", user.get("lastName"));
        assertEquals(Costanti.md5("secret"), user.get("password"));

        type(R.id.etPass1, "changed");
        type(R.id.etPass2, "changed");
        assertEquals("Dati aggiornati", send());
        // This reads the same map fetched earlier, so it holds only if the server updates that
        // entry in place; the new hash must also replace the one saved in the preferences.
        assertEquals(Costanti.md5("changed"), user.get("password"));
        assertEquals(Costanti.md5("changed"), registration.getSharedPreferences("userdata", 0).getString("password", ""));
    }
}
