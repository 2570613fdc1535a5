/*
 * Shows the home screen, where two buttons start HereParkActivity or OrderDriverActivity from the
 * host activity. onAttach saves the host activity and onDetach clears it, and the click handlers
 * and onActivityCreated use it in between. Both click handlers share one lastClickTime, so a click
 * on either button is dropped if it comes within a second of the last accepted click.
 */
package com.sylera.mars.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.sylera.mars.R;
import com.sylera.mars.helpers.FontUtils;

public class HomeFragment extends androidx.fragment.app.Fragment {

	/**
	 * Button views come from the inflated home_fragment layout in onCreateView.
	 */
	Button hereParkButton;
	Button orderDriverButton;
	/**
	 * Set in onAttach only when the context is an Activity; used as the Intent context by both
	 * click handlers.
	 */
	Activity hostActivity;

	/**
	 * Shared by both buttons. For example, a press on one button at 5000 ms and a press on the
	 * other at 5600 ms give 600 < 1000, so the second press is ignored.
	 */
	private long lastClickTime = 0;

	@Override
	public void onDetach() {
		super.onDetach();
		this.hostActivity = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// This uses hostActivity, which is set only when the attached context is an Activity and
		// is cleared to null in onDetach().
		FontUtils.applyTypeface(this.hostActivity.findViewById(android.R.id.content), FontUtils.getDefaultTypeface(this.hostActivity));

		// By this point the typeface has already been applied to every view under the host's
		// content root.
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			this.hostActivity = (Activity) context;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.home_fragment, container, false);

		this.hereParkButton = v.findViewById(R.id.btnHerePark);
		this.hereParkButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Only the time of an accepted click is stored, so repeated rapid taps do not
				// extend the one-second window.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}

				lastClickTime = SystemClock.elapsedRealtime();

				Intent intent = new Intent(hostActivity, HereParkActivity.class);
				startActivity(intent);

			}

		});

		this.orderDriverButton = v.findViewById(R.id.btnOrderDriver);
		this.orderDriverButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}

				lastClickTime = SystemClock.elapsedRealtime();

				Intent intent = new Intent(hostActivity, OrderDriverActivity.class);
				startActivity(intent);

			}

		});

		return v;

	}

}
