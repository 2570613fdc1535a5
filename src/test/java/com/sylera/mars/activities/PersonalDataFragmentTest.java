/*
 * Tests the personal data tab at index 1. Its list shows eight labelled rows plus one more item,
 * with "-" for each unsaved value. The edit button opens PersonalDataEditActivity, whose trimmed
 * saved values reload into the list and prefill the order screen.
 */
package com.sylera.mars.activities;

import com.sylera.mars.R;

import static com.sylera.mars.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalDataFragmentTest {

    MainActivity main = showTab(1).get();
    ListView list = main.findViewById(android.R.id.list);

    private String row(int position, int text) {
        // Positions skip the header views, since the ListView's adapter counts them.
        View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        return ((TextView) row.findViewById(text)).getText().toString();
    }

    @Test
    public void listsEightLabelsWithDashesBeforeSaving() {
        String[] labels = {"Név", "Autó típusa", "Rendszám", "Autó színe", "Telefonszám", "Irányítószám", "Város", "Utca, házszám"};
        // The count holds one item beyond the eight detail rows; the edit button is looked up
        // inside the list.
        assertEquals(labels.length + 1, list.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], row(i, R.id.personalDataName));
            assertEquals("-", row(i, R.id.personalDataValue));
        }
    }

    @Test
    public void editorSavesDetailsAndListReloads() {
        main.getSharedPreferences("userdetails", 0).edit().putString("name", "Kiss Anna").putString("street", "Nádor utca 5").commit();
        tap(list.findViewById(R.id.editDataButton));
        Intent edit = shadowOf(main).getNextStartedActivity();
        PersonalDataEditActivity editor = Robolectric.buildActivity(PersonalDataEditActivity.class, edit).setup().get();
        assertEquals("Kiss Anna", editor.nameEditText.getText().toString());
        assertEquals("Nádor utca 5", editor.streetEditText.getText().toString());

        // The trailing space is expected to be trimmed on save, as the list then shows "Nagy
        // Béla".
        editor.nameEditText.setText("Nagy Béla ");
        editor.licensePlateEditText.setText("XYZ-987");
        tap(editor.saveButton);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor and main run under separate controllers, so the result is handed to main by
        // hand; main is expected to reload the list on RESULT_OK.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        idle();
        assertEquals("Nagy Béla", row(0, R.id.personalDataValue));
        assertEquals("XYZ-987", row(2, R.id.personalDataValue));

        OrderDriverActivity order = Robolectric.buildActivity(OrderDriverActivity.class).setup().get();
        assertEquals("Nagy Béla", order.nameEditText.getText().toString());
        assertEquals("XYZ-987", order.licensePlateEditText.getText().toString());
    }
}
