/*
 * Shows an info page in a transparent WebView. The asset html/info.html is read whole into memory,
 * and its {#APPLICATIONVERSION} placeholder is replaced with the installed versionName. The result
 * is loaded with the asset file as its base URL.
 */
package com.sylera.mars.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sylera.mars.R;

import java.io.InputStream;

public class InfoFragment extends androidx.fragment.app.Fragment {

	WebView infoWebView;
	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateView, so it is available
	 * when the page is built.
	 */
	Activity hostActivity;

	@Override
	public void onDetach() {
		super.onDetach();
		this.hostActivity = null;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.info_fragment, container, false);

		this.infoWebView = v.findViewById(R.id.infoWebView);
		this.infoWebView.setBackgroundColor(Color.TRANSPARENT);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			infoWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		try {

			// applikacio version
			String appVersionString = this.hostActivity.getPackageManager().getPackageInfo(hostActivity.getPackageName(), 0).versionName;

			InputStream stream = this.hostActivity.getAssets().open("html/info.html");
			// available() gives the buffer size, so the file is read in one read call.
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			// Decoded with the platform default charset, which is UTF-8 on Android.
			String htmlString = new String(buffer);

			// applikacio version cserek
			htmlString = htmlString.replace("{#APPLICATIONVERSION}", appVersionString);

			// With the asset path as the base URL, relative links and images in the HTML resolve
			// inside the asset html folder.
			this.infoWebView.loadDataWithBaseURL("file:///android_asset/html/info.html", htmlString, "text/html", "UTF-8", null);

		} catch (Exception ioe) {
			ioe.printStackTrace();
		}

		return v;

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			this.hostActivity = (Activity) context;
		}

	}

}
