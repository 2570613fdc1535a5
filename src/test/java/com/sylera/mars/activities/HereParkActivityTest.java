/*
 * Robolectric tests for the parking screen, each starting from the MainActivity built by the
 * shared launch helper. They cover opening it through the home button and feeding a fake fix and
 * geocoder result. They also take a photo through a simulated camera result and cancel the search.
 * The saved preferences are then checked both raw and as OrderDriverActivity reads them.
 */
package com.sylera.mars.activities;

import com.sylera.mars.R;

import static com.sylera.mars.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HereParkActivityTest {

    /**
     * Built once per test, since JUnit creates a new instance for each test method.
     */
    MainActivity main = launch().get();

    /**
     * Granting the permission first makes the Dexter check succeed so startLocating runs; the
     * showing locating dialog proves it did.
     */
    private HereParkActivity openHerePark() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(main.findViewById(R.id.btnHerePark));
        HereParkActivity park = Robolectric.buildActivity(HereParkActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(((LocatingDialogFragment) park.getSupportFragmentManager().findFragmentByTag("locating")).getDialog().isShowing());
        return park;
    }

    @Test
    public void homeButtonsOpenTheirScreensOncePerSecond() {
        tap(main.findViewById(R.id.btnHerePark));
        assertEquals(HereParkActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // performClick right after the accepted tap falls inside the one-second window, so no
        // activity starts; the following tap is expected to get through.
        main.findViewById(R.id.btnOrderDriver).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(main.findViewById(R.id.btnOrderDriver));
        assertEquals(OrderDriverActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parkingHereSavesPlaceAndPhotoForTheOrder() {
        HereParkActivity park = openHerePark();
        Address address = new Address(Locale.getDefault());
        address.setLocality("Budapest");
        address.setThoroughfare("Váci utca");
        address.setSubThoroughfare("12");
        // The shadow geocoder answers getFromLocation with this one address, so the street becomes
        // "Váci utca 12" through the thoroughfare and subthoroughfare join.
        shadowOf(park.geocoder).setFromLocation(Collections.singletonList(address));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.4925);
        fix.setLongitude(19.0513);
        // Delivers the fix to the registered listener, which removes itself and dismisses the
        // dialog.
        shadowOf(park.locationManager).simulateLocation(fix);
        idle();
        assertEquals("Budapest", park.cityEditText.getText().toString());
        assertEquals("Váci utca 12", park.streetEditText.getText().toString());
        assertNull(park.getSupportFragmentManager().findFragmentByTag("locating"));

        tap(park.findViewById(R.id.takePhotoButton));
        Intent camera = shadowOf(park).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 40×30 bitmap is returned as the camera thumbnail in the "data" extra.
        shadowOf(park).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, park.photoLayout.getVisibility());
        tap(park.findViewById(R.id.saveParkingButton));
        assertTrue(park.isFinishing());

        SharedPreferences parking = park.getSharedPreferences("parkingdetails", 0);
        // A delta of 0 works because the coordinates are stored as raw double bits and round-trip
        // exactly.
        assertEquals(47.4925, Double.longBitsToDouble(parking.getLong("parkingGPSCoordinateLatitude", 0)), 0);
        assertEquals(19.0513, Double.longBitsToDouble(parking.getLong("parkingGPSCoordinateLongitude", 0)), 0);
        assertTrue(System.currentTimeMillis() - parking.getLong("parkingtimestamp", 0) < 60000);
        // Built without an intent, so its fields are expected to come from the saved preferences.
        OrderDriverActivity order = Robolectric.buildActivity(OrderDriverActivity.class).setup().get();
        assertEquals("Budapest", order.hereParkCityEditText.getText().toString());
        assertEquals("Váci utca 12", order.hereParkAddressEditText.getText().toString());
        assertNotNull(order.carPhotoImageView.getDrawable());
    }

    @Test
    public void cancellingTheSearchStopsLocationUpdates() {
        HereParkActivity park = openHerePark();
        assertFalse(shadowOf(park.locationManager).getLocationUpdateListeners().isEmpty());
        LocatingDialogFragment locating = (LocatingDialogFragment) park.getSupportFragmentManager().findFragmentByTag("locating");
        // The cancel button is expected to reach onLocatingCancelled, which removes the listener.
        tap(locating.getDialog().findViewById(R.id.cancelLocatingButton));
        assertTrue(shadowOf(park.locationManager).getLocationUpdateListeners().isEmpty());
        assertNull(park.getSupportFragmentManager().findFragmentByTag("locating"));
    }
}
