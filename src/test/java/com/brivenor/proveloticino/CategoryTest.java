/*
 * Robolectric tests of the three category adapters, the language choice of labels, and the
 * password hash. setUp resets the shared state through App.start and hosts the views in a bare
 * NoConnection activity. It builds three categories with Italian labels and ids 1 to 3, so id n
 * sits at position n−1, matching AdapterRecyclerCategory's rule.
 */
package com.brivenor.proveloticino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Jobs 12 and 13: the category lists and the labels in the current language; the md5 of passwords. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    Activity activity;
    ArrayList<Category> list = new ArrayList<>();
    /**
     * -1 marks that no tap was reported; each listener writes the tapped position here.
     */
    int tapped = -1;

    @Before
    public void setUp() throws Exception {
        App.start();
        activity = Robolectric.buildActivity(NoConnection.class).setup().get();
        for (String it : new String[]{"Pavimentazione", "Segnaletica", "Incrocio"}) {
            // The id is list.size()+1 before the add, giving 1, 2 and 3.
            list.add(new Gson().fromJson("{'idCategory':" + (list.size() + 1) + ",'label_it':'" + it + "'}", Category.class));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listRowsShowLabelAndChoiceAndReportATap() {
        // Preselecting the second category lets the list row show its radio button checked.
        list.get(1).setSelected(true);
        AdapterCategory adapter = new AdapterCategory(activity, R.layout.row_category_list, list);
        adapter.setOnEventClickListner((view, position) -> tapped = position);
        View row = adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("Segnaletica", text(row, R.id.tvCategory));
        assertTrue(((RadioButton) row.findViewById(R.id.rbItem)).isChecked());
        // The tap is made on the row container, not the radio button, and must still report
        // position 1.
        row.findViewById(R.id.rContentItem).performClick();
        assertEquals(1, tapped);

        AdapterSpinnerCategory spinner = new AdapterSpinnerCategory(activity, R.layout.row_category, list);
        assertEquals("Incrocio", text(spinner.getDropDownView(2, null, new FrameLayout(activity)), R.id.tvCategory));
        assertEquals("Segnaletica", text(spinner.getView(1, null, new FrameLayout(activity)), R.id.tvCategory));
    }

    @Test
    public void recyclerAdapterKeepsOneCategoryChecked() {
        PuntoCritico p = new PuntoCritico();
        // Id 2 maps to position 1, so binding checks the second row.
        p.setIdCategory(2);
        AdapterRecyclerCategory adapter = new AdapterRecyclerCategory(list, activity, p);
        adapter.setOnEventClickListner((view, position) -> tapped = position);
        AdapterRecyclerCategory.MyViewHolder[] rows = new AdapterRecyclerCategory.MyViewHolder[list.size()];
        for (int i = 0; i < rows.length; i++) {
            // Each position gets its own holder, so the unchecking of rows[1] by a later click can
            // be observed.
            rows[i] = adapter.createViewHolder(new FrameLayout(activity), 0);
            adapter.bindViewHolder(rows[i], i);
        }
        assertEquals("Segnaletica", rows[1].title.getText().toString());
        assertTrue(rows[1].radioCategory.isChecked());
        // Marked selected so the test can see that the click clears it through
        // lCategory.get(lastCheckedPos).
        list.get(1).setSelected(true);

        rows[2].radioCategory.performClick();
        assertEquals(2, tapped);
        assertTrue(rows[2].radioCategory.isChecked());
        assertFalse(rows[1].radioCategory.isChecked());
        assertFalse(list.get(1).isSelected());

        // Rebinding row 2's holder to position 0 (id 1, not 2) unchecks it, because bind clears
        // the recycled state first.
        adapter.bindViewHolder(rows[2], 0);
        assertFalse(rows[2].radioCategory.isChecked());

        PuntoCritico first = new PuntoCritico();
        first.setIdCategory(1);
        // A new adapter starts with no last-checked button, so the only row, position 0, is
        // checked for id 1 without touching another row.
        AdapterRecyclerCategory shorter = new AdapterRecyclerCategory(list.subList(0, 1), activity, first);
        AdapterRecyclerCategory.MyViewHolder row = shorter.createViewHolder(new FrameLayout(activity), 0);
        shorter.bindViewHolder(row, 0);
        assertTrue(row.radioCategory.isChecked());
    }

    @Test
    public void labelsFollowTheCurrentLanguage() {
        String json = "{'label':'Plain','label_it':'Strada','label_de':'Strasse','label_fr':'Route','label_en':'Road'}";
        Category category = new Gson().fromJson(json, Category.class);
        Menu menu = new Gson().fromJson(json, Menu.class);
        // Both "es" and a null language fall back to the English label.
        String[][] expected = {{"it", "Strada"}, {"de", "Strasse"}, {"fr", "Route"}, {"en", "Road"}, {"es", "Road"}, {null, "Road"}};
        for (String[] lang : expected) {
            Costanti.currentLang = lang[0];
            assertEquals(lang[1], category.getLabel());
            assertEquals(lang[1], menu.getLabelLang());
        }
        Costanti.currentLang = "it";
        // An empty label in the current language falls back to the plain "label" field.
        category.setLabel_it("");
        assertEquals("Plain", category.getLabel());
    }

    @Test
    public void passwordsAreSentAsLowercaseHexMd5() {
        // Pins the format: 32 lowercase hex characters for the digest.
        assertEquals("5f933566e6a228758725650790720349", Costanti.md5("password"));
    }
}
