/*
 * Robolectric tests of ordering a driver, each opening the order screen from MainActivity's button
 * after writing user and parking details into preferences. They check prefilling, the photo row,
 * the required-field and daytime messages and the phone fallback when notifications are off. They
 * also check the Order saved on the server. Saved orders are looked up by a unique note through
 * the find and waitForSaved helpers, and refuse is switched on and off around a send.
 */
package com.sylera.mars.activities;

import com.sylera.mars.R;

import static com.sylera.mars.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OrderDriverActivityTest {

    Context app = RuntimeEnvironment.getApplication();
    /**
     * The random suffix makes the note unique, so the lookups pick this run's order out of any
     * others on the server.
     */
    String note = "Csengessen kétszer " + UUID.randomUUID();
    ActivityController<OrderDriverActivity> screen;

    /**
     * Stores user details and a parking record with fixed coordinates, opens OrderDriverActivity
     * from the intent MainActivity starts, and keeps the controller in screen for lifecycle tests.
     */
    private OrderDriverActivity open(String licensePlate, boolean withPhoto) {
        // city is a single space, and sendsPrefilledOrderToServer expects "Budapest" from the
        // parking record as the city and homeCity instead.
        app.getSharedPreferences("userdetails", 0).edit().putString("name", "Kiss Anna").putString("cartype", "Opel Astra")
                .putString("carcolor", "kék").putString("licenseplate", licensePlate).putString("phone", "+36301234567")
                .putString("zip", "1051").putString("city", " ").putString("street", "Nádor utca 5").commit();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A small JPEG encoded the same way HereParkActivity saves its photo, so the order screen
        // has a photo to decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        app.getSharedPreferences("parkingdetails", 0).edit().putString("parkingcity", "Budapest").putString("parkingstreet", "Váci utca 12")
                .putString("parkingimage", withPhoto ? Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT) : "")
                .putLong("parkingGPSCoordinateLatitude", Double.doubleToLongBits(47.4925))
                .putLong("parkingGPSCoordinateLongitude", Double.doubleToLongBits(19.0513)).commit();
        MainActivity main = launch().get();
        tap(main.findViewById(R.id.btnOrderDriver));
        screen = Robolectric.buildActivity(OrderDriverActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        OrderDriverActivity order = screen.get();
        order.otherNoteEditText.setText(note);
        return order;
    }

    private void send(OrderDriverActivity order) {
        tap(order.sendOrderButton);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private boolean done(OrderDriverActivity order) {
        // The order counts as done when OrderDoneFragment fills the activity's content view.
        return order.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof OrderDoneFragment;
    }

    @Test
    public void sendsPrefilledOrderToServer() throws Exception {
        OrderDriverActivity order = open("ABC-123", true);
        assertEquals("Budapest", order.cityEditText.getText().toString());
        assertEquals("Váci utca 12", order.hereParkAddressEditText.getText().toString());
        order.otherLocationSwitch.setChecked(true);
        send(order);
        // The save runs in the background, so the test waits for the done screen.
        waitUntil(() -> done(order));

        JSONObject saved = find("Order", "otherNote", note);
        assertEquals("Kiss Anna", saved.getString("name"));
        assertEquals("ABC-123", saved.getString("licensePlate"));
        assertEquals("Budapest", saved.getString("homeCity"));
        assertEquals("Nádor utca 5", saved.getString("homeAddress"));
        assertEquals("Váci utca 12", saved.getString("parkAddress"));
        assertTrue(saved.getBoolean("pauseAtOtherLocation"));
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), saved.getString("installationId"));
        assertEquals("1", saved.getString("statusFlag"));
        assertEquals("Mars", saved.getString("app"));
        // The coordinates stored as double bits reach the server as decimal strings.
        assertEquals("47.4925", saved.getString("parkCoordinateLatitude"));
        assertEquals("19.0513", saved.getString("parkCoordinateLongitude"));
        assertTrue(saved.getJSONObject("carPhoto").getString("name").endsWith("carimage.jpg"));
        JSONObject acl = saved.getJSONObject("ACL");
        assertTrue(acl.getJSONObject(ParseUser.getCurrentUser().getObjectId()).getBoolean("read"));
        assertTrue(acl.getJSONObject("role:Administrator").getBoolean("write"));
        // The ACL grants the current user read and the Administrator role write, and has no public
        // entry.
        assertFalse(acl.has("*"));
    }

    @Test
    public void orderSentWhileAwayShowsDoneOnReturn() throws Exception {
        OrderDriverActivity order = open("ABC-123", false);
        send(order);
        // The save is awaited while the activity is stopped; the done screen is expected once it
        // is started and resumed again.
        screen.pause().stop();
        waitForSaved("Order", "otherNote", note);
        screen.start().resume();
        assertTrue(done(order));
    }

    @Test
    public void photoRowShowsOnlyWithPhotoAndClears() {
        OrderDriverActivity order = open("ABC-123", true);
        assertEquals(View.VISIBLE, order.photoManagerLayout.getVisibility());
        tap(order.clearPhotoButton);
        assertNull(order.carPhotoImageView.getDrawable());
        assertEquals(View.GONE, order.photoManagerLayout.getVisibility());
        assertEquals(View.GONE, open("ABC-123", false).photoManagerLayout.getVisibility());
    }

    @Test
    public void firstEmptyRequiredFieldIsReported() {
        // The blank plate is reported although the car colour is emptied too, so the plate comes
        // earlier in the checking order.
        OrderDriverActivity order = open(" ", false);
        order.carColorEditText.setText("");
        int nameType = order.nameEditText.getInputType();
        tap(order.sendOrderButton);
        assertEquals("Kérem töltse ki a rendszámot!", message());
        // Reporting the empty field must leave the name field's input type unchanged.
        assertEquals(nameType, order.nameEditText.getInputType());
    }

    @Test
    public void daytimeOrderCarriesWarning() {
        OrderDriverActivity order = open("ABC-123", false);
        // Times are set in Budapest's zone so the 19:00 boundary holds whatever the device zone
        // is; 18:59 gets the warning, 19:00 the plain confirmation.
        DateTime budapest = DateTime.now(DateTimeZone.forID("Europe/Budapest"));
        try {
            DateTimeUtils.setCurrentMillisFixed(budapest.withTime(18, 59, 0, 0).getMillis());
            tap(order.sendOrderButton);
            assertTrue(message().startsWith("A sofőrszolgálat este 7 órától reggel 6 óráig üzemel."));
            DateTimeUtils.setCurrentMillisFixed(budapest.withTime(19, 0, 0, 0).getMillis());
            tap(order.sendOrderButton);
            assertEquals("Biztosan elküldi a megrendelést?", message());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void refusedOrderShowsError() throws Exception {
        OrderDriverActivity order = open("ABC-123", false);
        // Switched back in finally so later tests can save orders again.
        refuse("Order", "create", true);
        try {
            send(order);
            waitForMessage("Nem sikerült a megrendelés elküldése. Kérem ellenőrizze az internet kapcsolatát, vagy próbálja meg később!");
        } finally {
            refuse("Order", "create", false);
        }
        assertFalse(done(order));
    }

    @Test
    public void withNotificationsOffOrderByPhone() {
        // Notifications are turned off through AppOps, and the phone permission is granted so the
        // neutral button can start the call directly.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_POST_NOTIFICATION, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        OrderDriverActivity order = open("ABC-123", false);
        send(order);
        assertEquals("Kérjük, engedélyezze az értesítési üzenetek fogadását az alkalmazás számára a beállításokban a rendelés elküldéséhez!", message());
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent call = shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to this number, and no done screen appears.
        assertEquals("tel:+36200000000", call.getDataString());
        assertFalse(done(order));
    }
}
