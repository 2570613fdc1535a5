package com.sylera.mars;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

public class MarsApplication extends Application {

	/**
	 * Set on start; MainActivity.onResume consumes it to show the notification warning once.
	 */
	public boolean foreground;

	@Override
	public void onCreate() {
		super.onCreate();
		foreground = true;

		FirebaseApp.initializeApp(this);

		// The server settings are the manifest's com.parse meta-data.
		Parse.initialize(this);
		// Orders and reviews grant their ACL to the current user, so there always is one.
		ParseUser.enableAutomaticUser();
		// Orders and reviews carry this installation's id, so it is stored on the server.
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}
}
