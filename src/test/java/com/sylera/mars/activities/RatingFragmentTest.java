/*
 * Robolectric tests of the rating tab, page 2 of the main activity's pager, where a star rating
 * and text are sent as a review after a confirmation dialog. Reviews are looked up on the local
 * Parse server by their text, which carries a random UUID so each test finds only its own object.
 * The tests cover a successful save with its stored fields and access list, an empty form, leaving
 * before the save ends, a refused create, and recreation of the activity.
 */
package com.sylera.mars.activities;

import com.sylera.mars.R;

import static com.sylera.mars.activities.TestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RatingFragmentTest {

    ActivityController<MainActivity> app = showTab(2);
    MainActivity activity = app.get();
    RatingBar stars = activity.findViewById(R.id.ratingBar);
    EditText text = activity.findViewById(R.id.ratingEditText);
    String opinion = "Gyors és pontos " + UUID.randomUUID();

    private void send() {
        tap(activity.findViewById(R.id.sendRatingButton));
        assertEquals("Biztosan elküldi az értékelést?", message());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void savesReviewOnServerAndClearsForm() throws Exception {
        stars.setRating(4);
        text.setText(opinion);
        send();
        waitForMessage("Köszönjük az értékelést!");

        // Name and phone were never filled in here, so these are the values the app stores in
        // their place.
        JSONObject review = find("Review", "reviewText", opinion);
        assertEquals("Névtelen", review.getString("reviewName"));
        assertEquals("Nincs telefonszám", review.getString("reviewPhone"));
        assertEquals(4, review.getInt("reviewRating"));
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), review.getString("installationId"));
        assertEquals("Mars", review.getString("app"));
        // Only the current user may write and the administrator role read; no public entry exists.
        JSONObject acl = review.getJSONObject("ACL");
        assertTrue(acl.getJSONObject(ParseUser.getCurrentUser().getObjectId()).getBoolean("write"));
        assertTrue(acl.getJSONObject("role:Administrator").getBoolean("read"));
        assertFalse(acl.has("*"));
        assertEquals(0, stars.getRating(), 0);
        assertEquals("", text.getText().toString());
    }

    @Test
    public void emptyFormIsRejected() {
        int textType = text.getInputType();
        tap(activity.findViewById(R.id.sendRatingButton));
        assertEquals("Kérem adjon meg egy pontszámot a beküldéshez!", message());
        assertEquals(textType, text.getInputType());
    }

    @Test
    public void leavingBeforeSaveEndsDoesNotCrash() throws Exception {
        stars.setRating(5);
        text.setText(opinion);
        send();
        // Destroyed while the save is pending; waitForSaved then lets the save callback run
        // against the destroyed screen, and the test passes if nothing throws.
        app.pause().stop().destroy();
        waitForSaved("Review", "reviewText", opinion);
    }

    @Test
    public void refusedSaveShowsErrorAndKeepsInput() throws Exception {
        stars.setRating(2);
        text.setText(opinion);
        refuse("Review", "create", true);
        try {
            send();
            waitForMessage("Nem sikerült elküldeni az értékelést! Kérem ellenőrizze az internet kapcsolatát, vagy próbálja meg később!");
        } finally {
            refuse("Review", "create", false);
        }
        assertEquals(2, stars.getRating(), 0);
        assertEquals(opinion, text.getText().toString());
        // The refused create left nothing on the server under this text.
        assertNull(find("Review", "reviewText", opinion));
    }

    @Test
    public void inputSurvivesRecreation() {
        stars.setRating(3);
        text.setText(opinion);
        // The old fields point at the destroyed instance's views, so the new views are looked up
        // again.
        app.recreate();
        idle();
        assertEquals(3, ((RatingBar) app.get().findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals(opinion, ((EditText) app.get().findViewById(R.id.ratingEditText)).getText().toString());
    }
}
