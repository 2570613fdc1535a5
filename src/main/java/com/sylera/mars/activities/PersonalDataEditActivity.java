/*
 * Lets the user edit personal and car details and stores them in the private "userdetails"
 * preferences. OrderDriverActivity.loadSavedDetails reads the same keys to prefill its order form.
 * Fields are loaded from preferences only on first creation. The save button hides the keyboard,
 * writes all eight trimmed values, returns RESULT_OK to the caller and finishes.
 */
package com.sylera.mars.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.sylera.mars.R;
import com.sylera.mars.helpers.FontUtils;

public class PersonalDataEditActivity extends Activity {
	
	EditText nameEditText;
	EditText carTypeEditText;
	EditText carColorEditText;
	EditText licensePlateEditText;
	EditText phoneEditText;
	EditText zipEditText;
	EditText cityEditText;
	EditText streetEditText;
	Button saveButton;
	/**
	 * Timestamp of the last accepted save click, used to ignore presses within one second.
	 */
	private long lastClickTime = 0;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// ez kell az ActionBar elrejtéséhez
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
       // ez kell a kepernyo orientaciojahoz
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Must follow requestWindowFeature, since asking for a window feature after content is set
        // throws.
        setContentView(R.layout.personaldataedit_activity);
        
        this.nameEditText = findViewById(R.id.nameEditText);
        this.carTypeEditText = findViewById(R.id.carTypeEditText);
        this.carColorEditText = findViewById(R.id.carColorEditText);
        this.licensePlateEditText = findViewById(R.id.licensePlateEditText);
        this.phoneEditText = findViewById(R.id.phoneEditText);
        this.zipEditText = findViewById(R.id.zipEditText);
        this.cityEditText = findViewById(R.id.cityEditText);
        this.streetEditText = findViewById(R.id.streetEditText);
        this.saveButton = findViewById(R.id.saveButton);
        
        saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Blocks a second save and finish within one second of the first accepted click.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
			        return;
			    }
			    lastClickTime = SystemClock.elapsedRealtime();
				
				// TYPE_NULL keeps the name field from reopening the keyboard while it is hidden;
				// the activity finishes right after, so the field is not restored.
				nameEditText.setInputType(InputType.TYPE_NULL);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
				
				// mentjuk
				saveUserDetails();
				// No data Intent is returned; the caller receives only the result code.
				setResult(RESULT_OK, null);
		    	finish();
			}
        });
        
        FontUtils.applyTypeface(findViewById(android.R.id.content), FontUtils.getDefaultTypeface(this));
       
        // On recreation the EditTexts restore their own text, so reading preferences again would
        // overwrite unsaved edits.
        if (savedInstanceState == null) {
        	// eloszor indult az activity
        	loadUserDetails();
        }
	
	}
	
	private void saveUserDetails(){
	
		Editor editor = getSharedPreferences("userdetails", android.content.Context.MODE_PRIVATE).edit();
		// clear() removes every key in "userdetails" first, so afterwards the file holds exactly
		// these eight keys.
		editor.clear();
		editor.putString("name", this.nameEditText.getText().toString().trim());
		editor.putString("cartype", this.carTypeEditText.getText().toString().trim());
		editor.putString("carcolor", this.carColorEditText.getText().toString().trim());
		editor.putString("licenseplate", this.licensePlateEditText.getText().toString().trim());
		editor.putString("phone", this.phoneEditText.getText().toString().trim());
		editor.putString("zip", this.zipEditText.getText().toString().trim());
		editor.putString("city", this.cityEditText.getText().toString().trim());
		editor.putString("street", this.streetEditText.getText().toString().trim());
		// commit writes synchronously, so the values are stored before finish() closes the screen.
		editor.commit();
	
	}
	
	/**
	 * A missing key loads as an empty field; unlike the order form, a blank city gets no default
	 * here.
	 */
	private void loadUserDetails(){
		
		SharedPreferences prefs = getSharedPreferences("userdetails", android.content.Context.MODE_PRIVATE);
		this.nameEditText.setText(prefs.getString("name", ""));
		this.carTypeEditText.setText(prefs.getString("cartype", ""));
		this.carColorEditText.setText(prefs.getString("carcolor", ""));
		this.licensePlateEditText.setText(prefs.getString("licenseplate", ""));
		this.phoneEditText.setText(prefs.getString("phone", ""));
		this.zipEditText.setText(prefs.getString("zip", ""));
		this.cityEditText.setText(prefs.getString("city", ""));
		this.streetEditText.setText(prefs.getString("street", ""));
	}
}
