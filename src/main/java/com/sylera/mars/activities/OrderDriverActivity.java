/*
 * Collects a driver order form and saves it as a Parse "Order" object. On first creation the form
 * is prefilled from the "userdetails" and "parkingdetails" shared preferences. The send button
 * runs validateAndConfirm, then a confirmation dialog, then confirmPushAndSend and submitOrder,
 * then an optional photo upload and saveOrder; the chain ends in the confirmation fragment or an
 * error dialog. submitOrder shows progressDialog, and whichever callback ends the chain dismisses
 * it. One lastClickTime debounces both the clear-photo and send buttons.
 */
package com.sylera.mars.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.sylera.mars.R;
import com.sylera.mars.helpers.CommonUtils;
import com.sylera.mars.helpers.FontUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;

public class OrderDriverActivity extends androidx.fragment.app.FragmentActivity {

	EditText nameEditText;
	EditText carTypeEditText;
	EditText carColorEditText;
	EditText licensePlateEditText;
	EditText phoneEditText;
	EditText zipEditText;
	EditText cityEditText;
	EditText streetEditText;
	EditText hereParkCityEditText;
	EditText hereParkAddressEditText;
	ImageView carPhotoImageView;
	EditText otherNoteEditText;
	Button clearPhotoButton;
	Button sendOrderButton;
	CompoundButton otherLocationSwitch;
	LinearLayout photoManagerLayout;
	/**
	 * Shown non-cancelable in submitOrder and dismissed in the upload or save callback that
	 * finishes the request.
	 */
	Dialog progressDialog;
	/**
	 * Shared by the clear-photo and send buttons, so pressing either one blocks the other for one
	 * second.
	 */
	private long lastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ez kell az ActionBar elrejtéséhez
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// ez kell a kepernyo orientaciojahoz
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must come after requestWindowFeature, because asking for a window feature once content
		// is set throws.
		setContentView(R.layout.orderdriver_activity);

		nameEditText = findViewById(R.id.nameEditText);
		carTypeEditText = findViewById(R.id.carTypeEditText);
		carColorEditText = findViewById(R.id.carColorEditText);
		licensePlateEditText = findViewById(R.id.licensePlateEditText);
		phoneEditText = findViewById(R.id.phoneEditText);
		zipEditText = findViewById(R.id.zipEditText);
		cityEditText = findViewById(R.id.cityEditText);
		streetEditText = findViewById(R.id.streetEditText);
		hereParkCityEditText = findViewById(R.id.hereParkCityEditText);
		hereParkAddressEditText = findViewById(R.id.hereParkAddressEditText);
		otherLocationSwitch = findViewById(R.id.otherLocationSwitch);
		photoManagerLayout = findViewById(R.id.imageManagerLinearLayout);
		carPhotoImageView = findViewById(R.id.carPhotoImageView);
		otherNoteEditText = findViewById(R.id.orderDriverOtherNoteEditText);

		// fenykep manageri gombok

		// torles
		clearPhotoButton = findViewById(R.id.clearPhotoButton);
		clearPhotoButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Same one-second debounce as the send button, using the shared timestamp.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}

				lastClickTime = SystemClock.elapsedRealtime();

				// A null drawable makes updatePhotoVisibility hide the photo panel and makes
				// submitOrder skip the image upload.
				carPhotoImageView.setImageDrawable(null);
				updatePhotoVisibility();
			}

		});

		// rendeles

		sendOrderButton = findViewById(R.id.sendOrderButton);
		sendOrderButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}

				lastClickTime = SystemClock.elapsedRealtime();

				// TYPE_NULL stops the name field from bringing the keyboard back while it is hidden;
				// then the field gets its own type back, so it can be typed in again.
				// validateAndConfirm repeats these calls on the same path.
				int nameInputType = nameEditText.getInputType();
				nameEditText.setInputType(InputType.TYPE_NULL);
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				inputMgr.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
				nameEditText.setInputType(nameInputType);

				// Validation and every later step run only after a click passes the debounce.
				validateAndConfirm();

			}

		});

		// egyedi fontok beallitasa az osszes widgetre
		FontUtils.applyTypeface(findViewById(android.R.id.content), FontUtils.getDefaultTypeface(this));

		// On recreation the EditTexts restore their own saved text, and reloading preferences here
		// would overwrite the user's edits.
		if (savedInstanceState == null) {
			// eloszor indul az activity
			loadSavedDetails();
		}

		// Runs on every creation so the photo panel matches whether the image view holds a
		// drawable.
		updatePhotoVisibility();

	}

	/**
	 * Uses the same "userdetails" keys that PersonalDataEditActivity.saveUserDetails writes; a
	 * missing key yields an empty field.
	 */
	private void loadSavedDetails() {

		SharedPreferences prefs = getSharedPreferences("userdetails", android.content.Context.MODE_PRIVATE);

		// szemelyi adatok
		this.nameEditText.setText(prefs.getString("name", ""));

		// car type
		this.carTypeEditText.setText(prefs.getString("cartype", ""));

		// car color
		this.carColorEditText.setText(prefs.getString("carcolor", ""));

		// license plate
		this.licensePlateEditText.setText(prefs.getString("licenseplate", ""));

		// phone
		this.phoneEditText.setText(prefs.getString("phone", ""));

		// zip
		this.zipEditText.setText(prefs.getString("zip", ""));

		// city
		String city = prefs.getString("city", "");
		// A blank or whitespace-only city falls back to Budapest; for example, "  " trims to
		// length 0.
		if (city.trim().length() == 0)
			city = "Budapest";
		this.cityEditText.setText(city);

		// street
		this.streetEditText.setText(prefs.getString("street", ""));

		// The parking address and photo come from a separate preferences file, "parkingdetails".
		SharedPreferences parkingPrefs = getSharedPreferences("parkingdetails", android.content.Context.MODE_PRIVATE);

		// hol parkolnak, cim
		this.hereParkCityEditText.setText(parkingPrefs.getString("parkingcity", ""));
		this.hereParkAddressEditText.setText(parkingPrefs.getString("parkingstreet", ""));

		// parkolo fenykep ha volt
		String parkingImageData = parkingPrefs.getString("parkingimage", "");
		// The image is stored as Base64 text, which is decoded to bytes and then to a Bitmap for
		// the image view.
		if (parkingImageData != null && parkingImageData.length() > 0) {
			byte[] b = Base64.decode(parkingImageData, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			this.carPhotoImageView.setImageBitmap(bitmap);
		}

	}

	/**
	 * If notifications are enabled the order is sent at once; otherwise a dialog blocks sending
	 * and offers a phone call instead.
	 */
	private void confirmPushAndSend() {

		if (CommonUtils.isNotificationEnabled(this) == true) {
			// ha minden OK, akkor csak elkuldjuk a rendelest
			submitOrder();
		} else {
			// figyelmeztetes
			// kerdes hogy telefonon szolnak

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle("Figyelem");
			builder.setMessage("Kérjük, engedélyezze az értesítési üzenetek fogadását az alkalmazás számára a beállításokban a rendelés elküldéséhez!");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setNeutralButton("Telefonon rendelek", new DialogInterface.OnClickListener() {
				@SuppressLint("MissingPermission")
				public void onClick(final DialogInterface dialog, int id) {

					// asking the permission to CALL_PHONE if not grated yet
					Dexter.withActivity(OrderDriverActivity.this).withPermission(Manifest.permission.CALL_PHONE).withListener(new PermissionListener() {
						// Only a granted CALL_PHONE permission starts the call; the denied
						// callback below does nothing.
						@Override
						public void onPermissionGranted(PermissionGrantedResponse response) {
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:+36200000000"));
							startActivity(intent);
						}

						@Override
						public void onPermissionDenied(PermissionDeniedResponse response) {

						}

						@Override
						public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
							// Continuing the request lets the system permission prompt appear
							// again, with no custom rationale shown.
							token.continuePermissionRequest();
						}
					}).check();

				}
			});
			builder.create().show();

		}

	}

	@SuppressLint("InlinedApi")
	private void submitOrder() {

		// progress dialogs
		progressDialog = ProgressDialog.show(OrderDriverActivity.this, "", "Megrendelés küldése...");
		// Non-cancelable, so the user cannot dismiss it while the upload or save is still running.
		progressDialog.setCancelable(false);

		// Create the object
		final ParseObject order = new ParseObject("Order");

		// set ACL
		ParseACL acl = new ParseACL();
		// public read/write access should be false
		acl.setPublicReadAccess(false);
		acl.setPublicWriteAccess(false);
		// Give the current App User access
		acl.setReadAccess(ParseUser.getCurrentUser(), true);
		acl.setWriteAccess(ParseUser.getCurrentUser(), true);
		acl.setRoleReadAccess("Administrator", true);
		acl.setRoleWriteAccess("Administrator", true);
		order.setACL(acl);

		// Add the data
		order.put("name", CommonUtils.emptyIfNull(nameEditText.getText().toString().trim()));

		order.put("carType", CommonUtils.emptyIfNull(carTypeEditText.getText().toString().trim()));
		order.put("licensePlate", CommonUtils.emptyIfNull(licensePlateEditText.getText().toString().trim()));
		order.put("carColor", CommonUtils.emptyIfNull(carColorEditText.getText().toString().trim()));
		order.put("phoneNumber", CommonUtils.emptyIfNull(phoneEditText.getText().toString().trim()));

		order.put("homeZip", CommonUtils.emptyIfNull(zipEditText.getText().toString().trim()));
		order.put("homeCity", CommonUtils.emptyIfNull(cityEditText.getText().toString().trim()));
		order.put("homeAddress", CommonUtils.emptyIfNull(streetEditText.getText().toString().trim()));

		order.put("parkCity", CommonUtils.emptyIfNull(hereParkCityEditText.getText().toString().trim()));
		order.put("parkAddress", CommonUtils.emptyIfNull(hereParkAddressEditText.getText().toString().trim()));
		order.put("pauseAtOtherLocation", otherLocationSwitch.isChecked());

		// Stores the device's Parse installation id on the order.
		order.put("installationId", CommonUtils.emptyIfNull(ParseInstallation.getCurrentInstallation().getInstallationId()));

		// allapot
		order.put("statusFlag", "1");

		// melyik appbol jotott
		order.put("app", "Mars");

		// ha parkolo koordinatak mentesre kerultek akkor elmentjuk oket
		SharedPreferences parkingDetailsPrefsGPS = getSharedPreferences("parkingdetails", android.content.Context.MODE_PRIVATE);

		// Coordinates are sent only when both keys exist. Each is stored as the long bits of a
		// double, decoded with longBitsToDouble and sent as a string; for example, the bits of
		// 47.5 become "47.5". The 0 default never applies, because contains() has already checked
		// the key.
		if (parkingDetailsPrefsGPS.contains("parkingGPSCoordinateLatitude") == true && parkingDetailsPrefsGPS.contains("parkingGPSCoordinateLongitude") == true) {
			// van koordinata
			order.put("parkCoordinateLatitude", String.valueOf(Double.longBitsToDouble(parkingDetailsPrefsGPS.getLong("parkingGPSCoordinateLatitude", Double.doubleToLongBits(0)))));
			order.put("parkCoordinateLongitude", String.valueOf(Double.longBitsToDouble(parkingDetailsPrefsGPS.getLong("parkingGPSCoordinateLongitude", Double.doubleToLongBits(0)))));
		}

		// push teszt API 19 felett
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// log that we were able to check via API
			order.put("pushNotificationWasEnabled", CommonUtils.isNotificationEnabled(this));
		} else {
			order.put("pushNotificationWasEnabled", false);
		}

		// The length test uses the untrimmed text, so a note of only spaces is stored as an empty
		// string.
		if (otherNoteEditText.getText().toString().length() > 0)
			order.put("otherNote", otherNoteEditText.getText().toString().trim());

		// ha van kep fenykep
		if (carPhotoImageView.getDrawable() != null) {

			// kep bajtokba
			// Get the bitmap
			Bitmap bitmap = ((BitmapDrawable) carPhotoImageView.getDrawable()).getBitmap();

			// Get the JPEG as a byte[]
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Compressed as JPEG at quality 100 into memory; the bytes become the uploaded file's
			// content.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			// Create the ParseFile
			final ParseFile file = new ParseFile("carimage.jpg", byteArray);
			// Upload the image into Parse Cloud
			file.saveInBackground(new SaveCallback() {

				public void done(ParseException e) {
					if (e != null) {
						// hiba a kep feltoltesekor

						if (progressDialog != null && progressDialog.isShowing() == true)
							progressDialog.dismiss();

						// simplan csak hibat jelzunk
						showSubmitError();

					} else {
						// Attach the uploaded file to the order
						order.put("carPhoto", file);
						// Save the Parse Object
						saveOrder(order);
					}
				}

			});

		} else {
			// nincs parkolo kep
			saveOrder(order);

		}

	}

	/**
	 * Runs last in both the photo and no-photo branches; its callback dismisses the progress
	 * dialog before reporting either result.
	 */
	private void saveOrder(ParseObject order) {

		order.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {

				if (progressDialog != null && progressDialog.isShowing() == true)
					progressDialog.dismiss();

				if (e != null) {
					// hiba
					showSubmitError();
				} else {
					// OK
					showConfirmationScreen();
				}

			}
		});

	}

	/**
	 * The only failure report, used for both upload and save errors; the form stays filled so the
	 * user can send again.
	 */
	private void showSubmitError() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Nem sikerült a megrendelés elküldése. Kérem ellenőrizze az internet kapcsolatát, vagy próbálja meg később!");
		builder.setCancelable(true);
		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void showConfirmationScreen() {

		OrderDoneFragment doneFragment = new OrderDoneFragment();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// add rather than replace places the done fragment over the form inside the content root,
		// and the form views stay beneath it.
		transaction.add(android.R.id.content, doneFragment);
		// The save may end while the user is in another app (the activity stopped); a plain
		// commit would throw then.
		transaction.commitAllowingStateLoss();

	}

	/**
	 * GONE also removes the panel from the layout, so it takes no space while there is no photo.
	 */
	private void updatePhotoVisibility() {
		// ha nincs semmi fotoja, mutatjuk csak az add gombot
		if (this.carPhotoImageView.getDrawable() == null) {
			this.photoManagerLayout.setVisibility(View.GONE);
		} else {
			this.photoManagerLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Fields are checked in a fixed order and only the first empty one is reported. For example,
	 * with the name filled but car type and plate blank, only the car type message appears. The
	 * note and the other-location switch are optional.
	 */
	private void validateAndConfirm() {

		int nameInputType = nameEditText.getInputType();
		nameEditText.setInputType(InputType.TYPE_NULL);
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
		nameEditText.setInputType(nameInputType);

		/**
		 * Validacio.
		 */
		String alertString = null;

		if (nameEditText.getText().toString().trim().length() == 0) {
			alertString = "Kérem töltse ki a nevét!";
		} else if (carTypeEditText.getText().toString().trim().length() == 0) {
			alertString = "Kérem töltse ki az autó típust!";
		} else if (licensePlateEditText.getText().toString().trim().length() == 0) {
			alertString = "Kérem töltse ki a rendszámot!";
		} else if (carColorEditText.getText().toString().trim().length() == 0) {
			alertString = "Kérem töltse ki az autó színét!";
		} else if (phoneEditText.getText().toString().trim().length() == 0) {
			alertString = "Kérem töltse ki a telefonszámot!";
		} else if (zipEditText.getText().toString().trim().length() == 0) {
			alertString = "Kérem töltse ki az otthoni irányítószámát!";
		} else if (cityEditText.getText().toString().trim().length() == 0) {
			alertString = "Kérem töltse ki az otthoni várost!";
		} else if (streetEditText.getText().toString().trim().length() == 0) {
			alertString = "Kérem töltse ki az otthoni utcát, házszámot!";
		} else if (hereParkCityEditText.getText().toString().trim().length() == 0) {
			alertString = "Kérem töltse ki melyik városban parkol!";
		} else if (hereParkAddressEditText.getText().toString().trim().length() == 0) {
			alertString = "Kérem töltse ki melyik utcában parkol!";
		}

		// ha hiba van, alertet mutatunk csak
		if (alertString != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(alertString);
			builder.setCancelable(true);
			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		// ha nincs hiba, megerositest kerunk
		else {

			/**
			 * ha nincs hiba
			 */

			// napkozben figyelmeztetes: a szolgalat csak este 7-tol reggel 6-ig uzemel
			org.joda.time.base.AbstractDateTime utazoIdo = org.joda.time.DateTime.now(org.joda.time.DateTimeZone.forID("Europe/Budapest"));

			String kerdesSzoveg = "Biztosan elküldi a megrendelést?";

			// For 6 ≤ hour < 19 the longer warning is shown. For example, 18:59 gives the warning,
			// while 19:00 and 05:30 give the plain question.
			if (utazoIdo.getHourOfDay() >= 6 && utazoIdo.getHourOfDay() < 19) {
				// nappali ido
				kerdesSzoveg = "A sofőrszolgálat este 7 órától reggel 6 óráig üzemel. A most küldött megrendelése csak este 7 óra után kerül feldolgozásra. Biztosan elküldi a megrendelést?";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(kerdesSzoveg);

			builder.setPositiveButton("Igen", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Only Yes continues to the notification check and the send; No just closes
					// the dialog.
					confirmPushAndSend();
				}
			});

			builder.setNegativeButton("Nem", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		}

	}

}
