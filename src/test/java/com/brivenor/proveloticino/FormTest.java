/*
 * Robolectric tests that walk FragmentContentForm through its three steps: photos, position, and
 * category with description and send. Each test starts from App.start, grants the permissions
 * SplashTest lists, and feeds GeocoderFed one known address. It also registers a user with the
 * test server so that a send is accepted. form() puts one photo in Costanti.lImage, starts the
 * activity with the given PuntoCritico, and waits for its background tasks through App.settle.
 * click() idles the main looper so that work posted by a click runs before the asserts.
 */
package com.brivenor.proveloticino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import server.Server;

/** Jobs 9 to 11: the report's three steps in FragmentContentForm, as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {
    /**
     * The coordinates fed to GeocoderFed and set by saved(); a PuntoCritico with them counts as a
     * saved position.
     */
    static final double LAT = 46.0045, LNG = 8.951;
    Server server;
    FragmentContentForm form;
    /**
     * A tiny bitmap is enough as a photo; tests compare it by identity with assertSame.
     */
    Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        server = App.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SplashTest.PERMISSIONS);
        // known is shared across tests, so it is cleared before this test's single address is fed.
        GeocoderFed.known.clear();
        GeocoderFed.feed("Via Nassa 5, 6900 Lugano", "Lugano", "6900", LAT, LNG);
        Costanti.u = App.registered(server, "form@test.ch");
    }

    private FragmentContentForm form(PuntoCritico puntoCritico) throws Exception {
        // The form reads its photos from the shared list, so the photo must be added before the
        // activity is built.
        Costanti.lImage.add(photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContentForm.class);
        form = Robolectric.buildActivity(FragmentContentForm.class, intent.putExtra("puntoCritico", puntoCritico)).setup().get();
        // Waits for the requests the form starts on creation, such as the categories.
        App.settle();
        return form;
    }

    private void click(int id) {
        form.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private PuntoCritico saved() {
        PuntoCritico p = new PuntoCritico();
        p.setLat(LAT);
        p.setLng(LNG);
        return p;
    }

    @Test
    public void stepOneTakesTheFirstPhotoFromMainThenAddsAndRemovesPhotos() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bNuovaSegnalazione).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The chooser is answered as a camera result carrying the photo in "data"; MainActivity
        // then adds it and starts the form, whose intent is used next.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        form = Robolectric.buildActivity(FragmentContentForm.class, shadowOf(main).getNextStartedActivity()).setup().get();
        App.settle();
        // The test server answers the category request with four categories.
        assertEquals(4, Costanti.lCategory.size());

        GridView grid = (GridView) form.findViewById(R.id.gridImage);
        // The grid shows the photos followed by one add tile, so one photo gives a count of 2.
        assertEquals(2, grid.getCount());
        assertSame(photo, grid.getItemAtPosition(0));
        assertTrue(form.findViewById(R.id.imgNext).isEnabled());
        assertEquals(View.VISIBLE, form.findViewById(R.id.imgCheckPhoto).getVisibility());

        Object addTile = grid.getItemAtPosition(1);
        // Clicking the add tile at position 1 starts the picker for another photo.
        grid.performItemClick(null, 1, 1);
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A real PNG from the app's resources is served for the picked Uri, so BitmapFactory can
        // decode it.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/remove.png"));
        shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The new photo goes in before the add tile, which moves to position 2 as the same object.
        assertEquals(3, grid.getCount());
        assertSame(addTile, grid.getItemAtPosition(2));

        // Both removals hit position 0, because the list shifts after the first one. Afterwards
        // only the add tile remains and Next is disabled.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgRemoveItem).performClick();
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgRemoveItem).performClick();
        assertEquals(1, grid.getCount());
        assertFalse(form.findViewById(R.id.imgNext).isEnabled());

        click(R.id.imgExitForm);
        Intent exit = shadowOf(form).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        // The exit intent clears the task, so MainActivity starts with nothing behind it.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void stepTwoMovesToTheSearchedAddressAndBackKeepsOneAddTile() throws Exception {
        form(new PuntoCritico());
        click(R.id.imgNext);
        // Without a position, the form shows a dialog titled "Posizione" and keeps Next disabled.
        assertEquals("Posizione", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(form.findViewById(R.id.imgNext).isEnabled());

        ((EditText) form.findViewById(R.id.etCitta)).setText("Lugano");
        ((EditText) form.findViewById(R.id.etVia)).setText("Via Nassa");
        ((EditText) form.findViewById(R.id.etCap)).setText("6900");
        // The search geocodes the typed fields in the background, so settle waits before the
        // asserts.
        click(R.id.imgSearchLocation);
        App.settle();
        // The fields are overwritten with the parts of the fed address, and the step's
        // PuntoCritico gets the street and the coordinates.
        assertEquals("Via Nassa 5", text(R.id.etVia));
        assertEquals("Lugano", text(R.id.etCitta));
        assertEquals("6900", text(R.id.etCap));
        assertTrue(form.findViewById(R.id.imgNext).isEnabled());
        PuntoCritico p = ((FragmentStep2) form.getFragmentManager().findFragmentById(R.id.frameLayout)).puntoCritico;
        assertEquals("Via Nassa 5", p.getVia());
        assertEquals(LAT, p.getLat(), 0);

        // Back to step one rebuilds the grid with the photo and a single add tile, not a second
        // one.
        click(R.id.imgBack);
        GridView grid = (GridView) form.findViewById(R.id.gridImage);
        assertEquals(2, grid.getCount());
        assertSame(photo, grid.getItemAtPosition(0));
    }

    @Test
    public void stepTwoWithASavedPositionEnablesNextAtOnceAndLooksUpItsAddressInTheBackground() throws Exception {
        // A saved position enables Next at once without the dialog, and the reverse lookup fills
        // the city off the main thread.
        form(saved());
        click(R.id.imgNext);
        App.settle();
        assertTrue(form.findViewById(R.id.imgNext).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Lugano", text(R.id.etCitta));
        assertFalse(GeocoderFed.lookedUpOnMainThread);
    }

    @Test
    public void stepTwoWithoutLocationPermissionStillPlacesThePosition() throws Exception {
        // With both location permissions denied, the saved coordinates are still used and looked
        // up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        form(saved());
        click(R.id.imgNext);
        App.settle();
        assertTrue(form.findViewById(R.id.imgNext).isEnabled());
        assertEquals("Lugano", text(R.id.etCitta));
    }

    /**
     * Reaches step three from a saved position, letting the lookup finish before the second Next.
     */
    private void toStepThree() throws Exception {
        form(saved());
        click(R.id.imgNext);
        App.settle();
        click(R.id.imgNext);
    }

    @Test
    public void stepThreeWithoutDescriptionOrCategoryShowsBothErrors() throws Exception {
        toStepThree();
        click(R.id.imgSend);
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvErroreDesc).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvErroreCat).getVisibility());
        // Validation stops the send before any confirmation dialog opens.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(R.id.imgBack);
        // Back from step three returns to step two in the same frame.
        assertTrue(form.getFragmentManager().findFragmentById(R.id.frameLayout) instanceof FragmentStep2);
    }

    @Test
    public void stepThreeSendsThePhotosAndFieldsAgainAfterAFailureAndShowsTheAnswer() throws Exception {
        // A second photo, added before form() adds the first, so the report carries two.
        Costanti.lImage.add(photo);
        toStepThree();
        RecyclerView categories = (RecyclerView) form.findViewById(R.id.lvCategorie);
        assertEquals(4, categories.getAdapter().getItemCount());
        // Position 1 sets idCategory 2, by the id = position + 1 rule.
        categories.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.radioCategory).performClick();
        ((EditText) form.findViewById(R.id.etDescrizione)).setText("Buca già segnalata");
        // With the server stopped, the confirmed send fails and a toast is shown.
        server.stop();
        click(R.id.imgSend);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle();
        assertEquals("Invio non riuscito, riprova", ShadowToast.getTextOfLatestToast());

        // The new server starts with no users, so the user is registered again; the form keeps its
        // photos and fields for the retry.
        server = App.restart();
        Costanti.u = App.registered(server, "form@test.ch");
        click(R.id.imgSend);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle();

        // The last report stored is the one just sent.
        Map<String, Object> report = server.reports.get(server.reports.size() - 1);
        assertEquals(2, ((List<?>) report.get("photos")).size());
        assertEquals("2", report.get("idCategory"));
        assertEquals("Buca già segnalata", report.get("descrizione"));
        assertEquals("Lugano", report.get("citta"));
        assertEquals("Via Nassa 5", report.get("via"));
        assertEquals(String.valueOf(LAT), report.get("lat"));
        Dialog answer = ShadowDialog.getLatestDialog();
        String message = ((TextView) answer.findViewById(android.R.id.message)).getText().toString();
        // The answer reports the count of reports held by the new server and the number of photos.
        assertEquals("Segnalazione n. " + server.reports.size() + " ricevuta con 2 foto", message);

        // After five seconds of main-thread time, the form moves on to MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }
}
