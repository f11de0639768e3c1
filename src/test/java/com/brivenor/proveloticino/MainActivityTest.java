/*
 * Builds MainActivity under Robolectric against the server started in setUp and checks its menu,
 * its LOGOUT extra and its buttons for a new report and the profile. The menu case reads the
 * adapter that the screen puts on its expandable list once App.settle has run. The recycled-row
 * case builds the app's own adapter directly from Menu items parsed by Gson. The last two cases
 * set Costanti.u or the preferences before building the screen, because the screen is checked as
 * it comes up with that state.
 */
package com.brivenor.proveloticino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Job 3: the main screen's menu from the server, its LOGOUT extra and its new report. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        App.start();
    }

    /**
     * Reads the fill color of a group row's layout, and the cast fails if that background is not a
     * plain ColorDrawable.
     */
    private static int background(View groupView) {
        return ((ColorDrawable) groupView.findViewById(R.id.rLayoutGroup).getBackground()).getColor();
    }

    @Test
    public void showsTheServersMenuAndDrawsTheTappedGroupSelected() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settled before the adapter is read, so the counts and titles below are those the screen
        // got from the server.
        App.settle();
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.lvMenu);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Segnalazioni", adapter.getGroup(0));
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("Come segnalare", adapter.getChild(0, 0));
        assertEquals(0, adapter.getChildrenCount(2));
        // Before any tap, the first group is drawn in its own color and the second in white.
        assertEquals(Color.parseColor("#2E7D32"), background(adapter.getGroupView(0, false, null, menu)));
        assertEquals(Color.WHITE, background(adapter.getGroupView(1, false, null, menu)));

        // Tapping list position 1 moves the highlight: the first group turns white and the second
        // is drawn in its own color.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        assertEquals(Color.WHITE, background(adapter.getGroupView(0, false, null, menu)));
        assertEquals(Color.parseColor("#1565C0"), background(adapter.getGroupView(1, false, null, menu)));
        assertEquals(View.GONE, main.findViewById(R.id.bProfilo).getVisibility());
    }

    @Test
    public void aRecycledMenuRowShowsOnlyItsOwnIcon() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu group = new Gson().fromJson("{'color':'#2E7D32'}", Menu.class);
        // Gson reads the single-quoted JSON leniently; only the first child carries an icon URL,
        // on the app's server.
        Menu withIcon = new Gson().fromJson("{'color':'#2E7D32','icon':'" + Costanti.urlServer + "icons/menu.png'}", Menu.class);
        Menu withoutIcon = new Gson().fromJson("{'color':'#2E7D32'}", Menu.class);
        HashMap<Menu, List<Menu>> children = new HashMap<>();
        children.put(group, Arrays.asList(withIcon, withoutIcon));
        com.brivenor.proveloticino.ExpandableListAdapter adapter =
                new com.brivenor.proveloticino.ExpandableListAdapter(main, new ArrayList<>(Arrays.asList(group)), children);
        // The row made for the child with an icon is passed back as convertView for the child
        // without one, the way a list reuses rows. After App.settle lets any icon load finish,
        // that row must show no image, so a load started for the first child must not land on the
        // reused row.
        View row = adapter.getChildView(0, 0, false, null, new FrameLayout(main));
        adapter.getChildView(0, 1, false, row, new FrameLayout(main));
        App.settle();
        assertNull(((ImageView) row.findViewById(R.id.iconMenu_sub)).getDrawable());
    }

    @Test
    public void logoutExtraForgetsTheUserButKeepsPush() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userdata", 0);
        // Both login data and push data are stored before the screen sees the LOGOUT extra, and
        // only the login keys must be removed.
        prefs.edit().putString("id", "3").putString("email", "a@b.ch").putString("password", "x")
                .putBoolean("push", true).putString("tokenPush", "tok").commit();
        Costanti.u = new User();
        Robolectric.buildActivity(MainActivity.class, new android.content.Intent().putExtra("LOGOUT", "LOGOUT")).setup();
        assertNull(Costanti.u);
        assertFalse(prefs.contains("id"));
        assertFalse(prefs.contains("email"));
        assertFalse(prefs.contains("password"));
        // The default is false, so this passes only if push is still stored as true.
        assertTrue(prefs.getBoolean("push", false));
        assertEquals("tok", prefs.getString("tokenPush", ""));
    }

    @Test
    public void newReportWithoutUserOpensLoginAndProfileOpensRegistration() {
        // This screen is built before Costanti.u is set in this case, and its new-report button
        // must open Login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bNuovaSegnalazione).performClick();
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Costanti.u = new User();
        // A second screen is built after the user is set, because the profile button is checked
        // with a user present.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bProfilo).performClick();
        assertEquals(Registration.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
