/*
 * Hosts the app's five-tab main screen and handles push notifications that ask the user to confirm
 * an order. onCreate builds a ViewPager of fragments linked both ways to a TabLayout, then passes
 * the launch intent to handlePushIntent; onNewIntent does the same with later intents. A valid
 * payload leads to fetchOrderConfirmation, an asynchronous Parse query whose callback offers
 * accept or cancel, and sendConfirmation then saves the answer back to the order. Both background
 * steps share the progressDialog field, and their failure dialogs offer a retry or a support call
 * that goes through ensureCallPermission and onRequestPermissionsResult. onResume also shows a
 * notification warning and drops saved parking data once it has expired.
 */
package com.sylera.mars.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sylera.mars.MarsApplication;
import com.sylera.mars.R;
import com.sylera.mars.helpers.FontUtils;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.joda.time.MutableDateTime;

import org.json.JSONObject;

import java.util.List;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity 
{

	/**
	 * Adapter that provides the fragment for each tab section.
	 */
	SectionsPagerAdapter sectionsAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager viewPager;

	/**
	 * Shared by the order query and the confirmation save: each assigns a new dialog here, and the
	 * matching callback dismisses whatever dialog this field references when it runs.
	 */
	ProgressDialog progressDialog;

	/**
	 * Reads the Parse push payload from the "com.parse.Data" extra as JSON. Malformed JSON, or any
	 * other exception, ends in the catch block, which only prints the stack trace, so a bad push
	 * never reaches the order flow.
	 */
	private void handlePushIntent(Intent intent)
	{
		if (intent != null)
		{
			Bundle extra = intent.getExtras();
			if (extra != null)
			{
				try 
				{
					String dataString = extra.getString("com.parse.Data");
					
					JSONObject data = new JSONObject(dataString);
					// All three keys are tested with has first, because getString throws for a
					// missing key.
					if (data.has("orderID") && data.has("venusCustomAction") && data.has("alert"))
					{
						String oid = data.getString("orderID");
						String venusCustomAction = data.getString("venusCustomAction");
						String alert = data.getString("alert");

						// The flow starts only when the order id and alert text are non-empty and
						// the action equals "confirmorder" in any letter case; the alert text
						// becomes the message of the later accept/cancel dialog.
						if(oid != null && oid.length() > 0 && venusCustomAction != null &&
						   venusCustomAction.equalsIgnoreCase("confirmorder") &&
						   alert != null && alert.length() > 0)
						{
							this.fetchOrderConfirmation(alert, oid);
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}    
	}

	/**
	 * ACTION_CALL places the call at once and needs CALL_PHONE, so without the grant this method
	 * does nothing. Callers reach it through ensureCallPermission or from the grant result.
	 */
	final void dialSupport()
	{
		if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CALL_PHONE)
			== PackageManager.PERMISSION_GRANTED)
		{
			Intent i = new Intent(Intent.ACTION_CALL);
			i.setData(Uri.parse("tel:+36208009090"));
			startActivity(i);
		}
	}

	/**
	 * Returns true only when CALL_PHONE is already granted. Otherwise it starts a permission
	 * request and returns false. If the system says a rationale should be shown, the request waits
	 * behind an explanation dialog until its OK button is pressed. The call then happens, if at
	 * all, in onRequestPermissionsResult.
	 */
	public boolean ensureCallPermission() 
	{
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("A funkció használatához kérem, hogy engedélyezze a hozzáférést a telefonhíváshoz!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
						}
					});
				Dialog dialog = builder.create();
				dialog.show();
			}
			else
			{
				androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
			}

			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Request code that links the requestPermissions calls above to the matching case in
	 * onRequestPermissionsResult.
	 */
	private final static int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

	/**
	 * Replaces the default back behaviour with a non-cancelable yes/no dialog. Only the positive
	 * button finishes the activity; the negative button has no listener and just closes the
	 * dialog.
	 */
	@Override
	public void onBackPressed() 
	{      
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Ki akar lépni az alkalmazásból?")
			.setCancelable(false)
			.setPositiveButton("Igen", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					finish();
				}
			})
			.setNegativeButton("Nem", null);
		builder.show();
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		this.setTitle("Mars sofőrszolgálat");

		Toolbar appToolbar = findViewById(R.id.toolbar);
		this.setSupportActionBar(appToolbar);

		// The instance ID is requested only so a failure can be logged as a warning; a successful
		// result is not used here.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.iid.InstanceIdResult> task) {
				if (!task.isSuccessful()) 
				{
					Log.w("Mars", "getInstanceId failed", task.getException());
				}
			}
		});

		TabLayout tabLayout = findViewById(R.id.tab_layout);
		tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		
		// Every tab event hides the soft keyboard for the focused view, so a keyboard opened on
		// one page does not stay open over another. Only selection also moves the pager, and it
		// does so without animation.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{			
			@Override
			public void onTabUnselected(TabLayout.Tab tab) 
			{
				View currentFocus = MainActivity.this.getCurrentFocus();
                if (currentFocus != null) 
				{
                    MainActivity.this.hideKeyboard(currentFocus);
                }
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) 
			{
				View currentFocus = MainActivity.this.getCurrentFocus();
                if (currentFocus != null) 
				{
                    MainActivity.this.hideKeyboard(currentFocus);
                }

				MainActivity.this.viewPager.setCurrentItem(tab.getPosition(), false);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) 
			{
				View currentFocus = MainActivity.this.getCurrentFocus();
				if (currentFocus != null) 
				{
					MainActivity.this.hideKeyboard(currentFocus);
				}
			}
		});

		// Create the adapter that will return a fragment for each of the
		// sections of the activity.
		sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(sectionsAdapter);

		// Pager swipes drive the tab selection through this listener, while onTabSelected drives
		// the pager, so the two stay in step in both directions.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		// Adds one tab per adapter page, in order, so tab i shows page i. Each title is wrapped in
		// a span covering its whole length that carries the default typeface.
		for(int i = 0; i < sectionsAdapter.getCount(); ++i)
        {
            SpannableString spanString = new SpannableString(sectionsAdapter.getPageTitle(i));
            spanString.setSpan(new com.sylera.mars.helpers.CustomTypefaceSpan("", FontUtils.getDefaultTypeface(this)), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(spanString);
			tabLayout.addTab(tab);
        }

		// Applies the default typeface across the content view tree once the tabs have been added.
		FontUtils.applyTypeface(this.findViewById(android.R.id.content), FontUtils.getDefaultTypeface(this));

		// The launch intent is handled after the views and pager are set up, so any progress or
		// order dialog opens over a built screen.
		handlePushIntent(this.getIntent());
	}

	/**
	 * When the activity receives a new intent instead of being created again, the push payload
	 * goes through the same check.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handlePushIntent(intent);
	}

	/**
	 * Dials only when the first result is a grant and a fresh permission check agrees. A denial,
	 * an empty result or any other request code does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) 
	{
		switch (requestCode) 
		{
			case MY_PERMISSIONS_REQUEST_CALL_PHONE: 
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) 
				{
					dialSupport();
				}
			}
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.d("Push", "Onresume");
		if (this.getApplication() instanceof MarsApplication)
		{
			MarsApplication app = ((MarsApplication) this.getApplication());
			// The flag is reset before the check, so the notification warning appears at most once
			// each time the flag is found true; the OK button only closes the dialog.
			if (app.foreground) 
			{
				app.foreground = false;
				if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Figyelem")
						.setMessage("Kérjük, engedélyezze az értesítéseket az alkalmazás számára a beállításokban!")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{

							}
						});
					Dialog dialog = builder.create();
					dialog.show();
				}            
			}
		}
		// A value of -1 means no parking timestamp is stored. Otherwise the data expires at noon
		// on the day after it was saved, in the default time zone. For example, a timestamp of
		// 21:30 on one day gives a cutoff of 12:00:00 the next day. Once the current time is after
		// that cutoff, the "parkingdetails" store is emptied.
		SharedPreferences prefs = this.getSharedPreferences("parkingdetails", MODE_PRIVATE);
		long ts = prefs.getLong("parkingtimestamp", -1);
		if (ts != -1)
		{
			MutableDateTime parked = new MutableDateTime(ts);
			parked.addDays(1);
			parked.setHourOfDay(12);
			parked.setMinuteOfHour(0);
			parked.setSecondOfMinute(0);
			org.joda.time.DateTime now = new org.joda.time.DateTime();
			if (now.isAfter(parked))
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				editor.remove("parkingcity");
				editor.remove("parkingstreet");
				editor.remove("parkingimage");
				editor.remove("parkingtimestamp");
				editor.remove("parkingGPSCoordinateLongitude");
				editor.remove("parkingGPSCoordinateLatitude");
				// commit writes synchronously, so the stored values are already gone when onResume
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Closes the soft keyboard attached to the window of the given view.
	 */
	private void hideKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * An empty or null order id returns before any dialog appears. Otherwise a non-cancelable
	 * progress dialog is shown and the Order class is queried by objectId in the background. The
	 * callback receives the message and id so that a retry can repeat the same query.
	 */
	private void fetchOrderConfirmation(String message, String oid)
	{
		Log.d("Push", "Confirmorder meghívva");
		if(oid == null || oid.length() == 0)
			return;

		progressDialog = ProgressDialog.show(this, "", "Töltés...");
		progressDialog.setCancelable(false);

		com.parse.ParseQuery<com.parse.ParseObject> query = com.parse.ParseQuery.getQuery("Order");
		query.whereEqualTo("objectId", oid);
		query.findInBackground(new OrderQueryCallback(message, oid));

	}

	/**
	 * Receives the order query result on completion and either presents the order for an answer or
	 * offers recovery options.
	 */
	class OrderQueryCallback implements com.parse.FindCallback<com.parse.ParseObject>
	{
		final String orderMessage;
		final String orderId;

		OrderQueryCallback(String orderMessage, String oid)
		{
			this.orderMessage = orderMessage;
			this.orderId = oid;
		}

		@Override
		public void done(List<ParseObject> orders, ParseException e) 
		{
			// The progress dialog is dismissed first because both branches replace it with another
			// dialog.
			progressDialog.dismiss();
			// Only the first match is used, since objectId identifies a single object. A query
			// error and an empty result both lead to the same failure dialog.
			if (e == null && orders.size() > 0)
			{
				final ParseObject order = orders.get(0);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

				alertDialogBuilder.setMessage(this.orderMessage);
				alertDialogBuilder.setCancelable(false);

				// Each answer button carries the fetched object, so the answer is written to that
				// same order.
				alertDialogBuilder.setPositiveButton("Elfogadom",new AcceptOrderClickListener(order));

				alertDialogBuilder.setNegativeButton("Lemondom",new CancelOrderClickListener(order));

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
			else
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

				alertDialogBuilder.setMessage("Nem sikerült lekérdezni a megrendelést");
				alertDialogBuilder.setCancelable(false);

				// Retry runs fetchOrderConfirmation again with the stored message and id. The
				// neutral button tries a support call through the permission check.
				alertDialogBuilder.setPositiveButton("Újra", new RetryOrderQueryClickListener());
				alertDialogBuilder.setNeutralButton("Ügyfélszolgálat hívás", new OrderSupportCallClickListener());

				alertDialogBuilder.setNegativeButton("Mégsem",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
		}   

		/**
		 * Sends the accept answer for the order it was built with.
		 */
		class AcceptOrderClickListener implements DialogInterface.OnClickListener
		{
			final ParseObject order;
			AcceptOrderClickListener(ParseObject order)
			{
				this.order = order;
			}
			
			@Override
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
				sendConfirmation("Elfogadva", order);
			}
		}

		/**
		 * Sends the cancel answer for the order it was built with.
		 */
		class CancelOrderClickListener implements DialogInterface.OnClickListener
		{
			final ParseObject order;
			CancelOrderClickListener(ParseObject order)
			{
				this.order = order;
			}

			@Override
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
				sendConfirmation("Lemondva", order);
			}
		}

		/**
		 * Starts a fresh query with the message and id kept by the enclosing callback.
		 */
		class RetryOrderQueryClickListener implements DialogInterface.OnClickListener
		{
			@Override
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
				fetchOrderConfirmation(orderMessage, orderId);
			}
		}

		/**
		 * Calls support immediately if the permission is held; otherwise the permission request
		 * decides whether the call happens later.
		 */
		class OrderSupportCallClickListener implements DialogInterface.OnClickListener
		{
			@Override
			public void onClick(DialogInterface dialog,int id) 
			{
				if (MainActivity.this.ensureCallPermission())
				{
					dialSupport();
				}
			}
		}
	}

	/**
	 * Puts the answer into the order's userConfirmation field locally, then saves it in the
	 * background behind a non-cancelable progress dialog. The callback keeps the answer and the
	 * order so that a retry can put and save the same value again.
	 */
	private void sendConfirmation(String confirmation, ParseObject order)
	{
		Log.d("PUSH", "Visszaigazolás küldése");
		progressDialog = ProgressDialog.show(this, "", "Válasz küldése...");
		progressDialog.setCancelable(false);
		order.put("userConfirmation", com.sylera.mars.helpers.CommonUtils.emptyIfNull(confirmation));
		order.saveInBackground(new ConfirmationSaveCallback(confirmation, order));
	}

	/**
	 * Reports the outcome of the confirmation save and offers a retry or a support call on
	 * failure.
	 */
	class ConfirmationSaveCallback implements com.parse.SaveCallback
	{
		final String confirmationMessage;
		final ParseObject order;
		
		ConfirmationSaveCallback (String confirmationMessage, ParseObject order)
		{
			this.confirmationMessage = confirmationMessage;
			this.order = order;
		}

		@Override
		public void done(ParseException e) 
		{
			// As with the query, the progress dialog is closed before either the thank-you dialog
			// or the failure dialog appears.
			progressDialog.dismiss();
			if (e == null)
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				alertDialogBuilder.setTitle("Visszaigazolás elküldve");
				alertDialogBuilder.setMessage("Köszönjük, válaszát rögzítettük!");

				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						dialog.dismiss();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
			else
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

				alertDialogBuilder.setMessage("Nem sikerült elküldeni a választ");
				alertDialogBuilder.setCancelable(false);

				alertDialogBuilder.setPositiveButton("Újra", new RetryConfirmationClickListener());
				alertDialogBuilder.setNeutralButton("Ügyfélszolgálat hívás", new ConfirmationSupportCallClickListener());

				alertDialogBuilder.setNegativeButton("Mégsem",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
		}

		/**
		 * Calls sendConfirmation again, which puts the field again on the same object before
		 * saving.
		 */
		class RetryConfirmationClickListener implements DialogInterface.OnClickListener
		{
			@Override
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
				sendConfirmation(confirmationMessage, order);
			}
		}

		/**
		 * Same permission-gated support call as the one offered after a failed order query.
		 */
		class ConfirmationSupportCallClickListener implements DialogInterface.OnClickListener
		{
			@Override
			public void onClick(DialogInterface dialog,int id) 
			{
				if (MainActivity.this.ensureCallPermission())
				{
					dialSupport();
				}
			}
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter 
	{
		public SectionsPagerAdapter(androidx.fragment.app.FragmentManager fm) 
		{
			super(fm);
		}

		@Override
		public androidx.fragment.app.Fragment getItem(int position) 
		{
			// getItem is called to instantiate the fragment for the given page.
			// Unknown positions get a PlaceholderFragment (defined as a static inner class below).
			switch(position)
			{
				case 0: return new HomeFragment();
				case 1: return new PersonalDataFragment();
				case 2: return new RatingFragment();
				case 3: return new PricesFragment();
				case 4: return new InfoFragment();
				default: return PlaceholderFragment.newInstance(1);
			}
			
		}

		/**
		 * Five pages, matching positions 0 to 4 in getItem and getPageTitle; onCreate creates one
		 * tab for each page counted here.
		 */
		@Override
		public int getCount() 
		{
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			switch (position) 
			{
				case 0: return "Főlap";
				case 1: return "Adataim";
				case 2: return "Értékelés";
				case 3: return "Árak";
				case 4: return "Info";
			}
			// Any position outside 0 to 4 has no title.
			return null;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends androidx.fragment.app.Fragment 
	{
		/**
		 * The fragment argument representing the section number for a
		 * fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section
		 * number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber)
		{
			// The section number is stored in the arguments bundle, which the fragment manager
			// keeps when it recreates the fragment.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Fragments need a public no-argument constructor so the framework can recreate them.
		 */
		public PlaceholderFragment() 
		{
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			return rootView;
		}
	}

}
