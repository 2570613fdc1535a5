/*
 * Locates the car with a single GPS fix, fills the city and street fields from the geocoder's
 * first address, lets the user take or drop a camera thumbnail, and on save writes it all to the
 * "parkingdetails" preferences and finishes. Location work starts only after Dexter reports the
 * fine-location permission granted. It stops on the first fix, on cancelling the locating dialog,
 * or on destroy. The photo and location fields hold the state that saveParkingDetails reads, and
 * all three buttons share one double-tap guard.
 */
package com.sylera.mars.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sylera.mars.R;
import com.sylera.mars.helpers.BitmapUtils;
import com.sylera.mars.helpers.FontUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Notes where the car is parked: the location fix, its address and a photo, saved under
 * "parkingdetails" for OrderDriverActivity and MainActivity.onResume.
 */
public class HereParkActivity extends androidx.fragment.app.FragmentActivity implements LocatingDialogFragment.CancelListener, LocationListener {

	/**
	 * Request code for the camera intent, matched in onActivityResult.
	 */
	private static final int REQUEST_PHOTO = 1;
	/**
	 * Size limit passed to BitmapUtils.scaleBitmap for the returned thumbnail before it is shown
	 * and saved.
	 */
	private static final int PHOTO_MAX_SIZE = 1024;

	/**
	 * Package-private so the Robolectric tests can read these fields and reach the shadows of the
	 * geocoder and location manager.
	 */
	EditText cityEditText;
	EditText streetEditText;
	ImageView photoImageView;
	LinearLayout photoLayout;
	/**
	 * Photo to be saved; null means none, and saveParkingDetails then stores an empty image
	 * string.
	 */
	Bitmap photo;
	/**
	 * First GPS fix; it stays null when the permission is denied, locating is cancelled or no fix
	 * arrives, and then no coordinates are written.
	 */
	Location location;
	/**
	 * Set only by startLocating, so it is null until the permission is granted.
	 */
	LocationManager locationManager;
	Geocoder geocoder;
	LocatingDialogFragment locatingDialog;
	private long lastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ez kell az ActionBar elrejtéséhez
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// ez kell a kepernyo orientaciojahoz
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// requestWindowFeature above must run before setContentView, which Android enforces.
		setContentView(R.layout.herepark_activity);

		cityEditText = findViewById(R.id.parkingCityEditText);
		streetEditText = findViewById(R.id.parkingStreetEditText);
		photoImageView = findViewById(R.id.parkingPhotoImageView);
		photoLayout = findViewById(R.id.parkingPhotoLayout);
		geocoder = new Geocoder(this, Locale.getDefault());

		findViewById(R.id.takePhotoButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isDoubleTap()) {
					return;
				}
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
			}
		});

		findViewById(R.id.removePhotoButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isDoubleTap()) {
					return;
				}
				showPhoto(null);
			}
		});

		findViewById(R.id.saveParkingButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isDoubleTap()) {
					return;
				}
				saveParkingDetails();
				finish();
			}
		});

		// egyedi fontok beallitasa az osszes widgetre
		FontUtils.applyTypeface(findViewById(android.R.id.content), FontUtils.getDefaultTypeface(this));

		// Starts with the photo row hidden and no photo to save.
		showPhoto(null);

		// A re-created activity skips the search; the EditTexts restore their own text, but
		// location and photo start out null in the new instance.
		if (savedInstanceState == null) {
			// eloszor indul az activity: helymeghatarozas
			askLocationPermission();
		}
	}

	// lastClickTime is shared by every button, so a tap within 1000 ms of the last accepted one
	// is ignored.
	private boolean isDoubleTap() {
		// Example: a tap accepted at 5000 ms makes a tap at 5600 ms ignored without moving
		// lastClickTime, while a tap at 6000 ms is accepted.
		if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
			return true;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		return false;
	}

	private void askLocationPermission() {
		// A denied permission leaves the address fields for typing.
		Dexter.withActivity(this).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {
			@Override
			public void onPermissionGranted(PermissionGrantedResponse response) {
				startLocating();
			}

			@Override
			public void onPermissionDenied(PermissionDeniedResponse response) {

			}

			@Override
			public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
				// Continuing lets the system permission dialog appear without an explanation
				// screen first.
				token.continuePermissionRequest();
			}
		}).check();
	}

	/**
	 * Called only from onPermissionGranted, so the permission is held when updates are requested.
	 */
	@SuppressLint("MissingPermission")
	private void startLocating() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Zero time and distance ask for every GPS update; the first one ends the search.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

		locatingDialog = new LocatingDialogFragment();
		// The tag is how the tests find the dialog.
		locatingDialog.show(getSupportFragmentManager(), "locating");
	}

	private void stopLocating() {
		// Null when locating never started, e.g. after a denied permission, so cancel and destroy
		// then do nothing.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocatingCancelled() {
		stopLocating();
	}

	@Override
	public void onLocationChanged(Location fix) {
		// only the first fix is needed
		stopLocating();
		location = fix;
		// Skipped when the dialog is no longer attached to the fragment manager.
		if (locatingDialog != null && locatingDialog.isAdded()) {
			locatingDialog.dismiss();
		}

		// cim a koordinatakbol
		try {
			// Blocking lookup on the main thread that asks for at most one address; it may throw
			// when no geocoding service is reachable.
			List<Address> addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				cityEditText.setText(address.getLocality());
				// Example: "Váci utca" and "12" give "Váci utca 12"; a missing thoroughfare with
				// "12" gives " 12", whose leading space the save trims.
				String street = address.getThoroughfare() == null ? "" : address.getThoroughfare();
				if (address.getSubThoroughfare() != null) {
					street = street + " " + address.getSubThoroughfare();
				}
				streetEditText.setText(street);
			}
		} catch (Exception e) {
			// no address: the fields stay for typing
			e.printStackTrace();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	protected void onDestroy() {
		// Removes the listener so the location manager stops calling into a destroyed activity.
		stopLocating();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the camera app returns a small bitmap in the "data" extra
		if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			Bitmap taken = (Bitmap) data.getExtras().get("data");
			if (taken != null) {
				showPhoto(BitmapUtils.scaleBitmap(taken, PHOTO_MAX_SIZE));
			}
		}
	}

	/**
	 * Keeps the saved photo, the image view and the row's visibility in step; null clears all
	 * three.
	 */
	private void showPhoto(Bitmap bitmap) {
		photo = bitmap;
		photoImageView.setImageBitmap(bitmap);
		photoLayout.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * The keys are the ones OrderDriverActivity and MainActivity.onResume read. The coordinates
	 * are stored as the long bits of each double, and only when there was a fix.
	 */
	private void saveParkingDetails() {
		String image = "";
		if (photo != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG at quality 90, then Base64 with DEFAULT flags, which inserts line breaks;
			// OrderDriverActivity decodes this string.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			image = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
		}

		SharedPreferences.Editor editor = getSharedPreferences("parkingdetails", Context.MODE_PRIVATE).edit();
		// Clearing first drops the previous parking's coordinates, which would otherwise survive a
		// save made without a fix.
		editor.clear();
		editor.putString("parkingcity", cityEditText.getText().toString().trim());
		editor.putString("parkingstreet", streetEditText.getText().toString().trim());
		editor.putString("parkingimage", image);
		// MainActivity expires the details from this time, at noon the next day as
		// MainActivityTest checks.
		editor.putLong("parkingtimestamp", System.currentTimeMillis());
		if (location != null) {
			// SharedPreferences has no double type; storing the bits keeps the value exact, e.g.
			// 47.4925 reads back unchanged through longBitsToDouble.
			editor.putLong("parkingGPSCoordinateLatitude", Double.doubleToLongBits(location.getLatitude()));
			editor.putLong("parkingGPSCoordinateLongitude", Double.doubleToLongBits(location.getLongitude()));
		}
		// commit writes synchronously, so the values are stored before finish() and before
		// OrderDriverActivity reads them.
		editor.commit();
	}
}
