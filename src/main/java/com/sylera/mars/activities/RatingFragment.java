/*
 * Collects a star rating and optional text, confirms them with the user, then saves them with the
 * stored name and phone as a Parse "Review" object. A submit click passes a one-second debounce,
 * and confirmSubmit hides the keyboard. It then either warns that the form is empty or asks for
 * confirmation, and a "yes" calls saveReview. saveReview shows a blocking progress dialog and
 * saves in the background. Its callback removes the dialog and, if the fragment is still attached,
 * reports the result. progressDialog is shared by saveReview, the save callback and onDestroy(),
 * and onSaveInstanceState and onCreateView pass the rating and text across recreation.
 */
package com.sylera.mars.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.sylera.mars.helpers.CommonUtils;
import com.sylera.mars.helpers.FontUtils;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Collects a star rating and free text and saves them as a Parse "Review" object. The field
 * activity is set in onAttach(Context) and cleared in onDetach(). Every dialog, preference read and font call
 * goes through it.
 */
public class RatingFragment extends androidx.fragment.app.Fragment {

    /**
     * Null until the first save; the save callback and onDestroy() both check it before
     * cancelling, so whichever runs second finds it already gone.
     */
    private Dialog progressDialog;

    Activity activity;
    EditText ratingEditText;
    RatingBar ratingBar;
    Button sendButton;

    /**
     * Time of the last accepted click in SystemClock.elapsedRealtime() milliseconds; starting at 0
     * lets the first click through once more than a second has passed since boot.
     */
    private long lastClickTime = 0;

    private void confirmSubmit() {
        // The input type is saved and set to TYPE_NULL while the keyboard is hidden, then restored
        // so the field stays editable afterwards.
        int textInputType = ratingEditText.getInputType();
        ratingEditText.setInputType(InputType.TYPE_NULL);
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ratingEditText.getWindowToken(),
                0);
        ratingEditText.setInputType(textInputType);
        // The warning appears only when both the text is empty and the rating is 0; either one
        // alone is enough, so rating 0 with text "ok" goes on to confirmation and saves
        // reviewRating 0.
        if (ratingEditText.getText().toString().length() == 0
                && ratingBar.getRating() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Kérem adjon meg egy pontszámot a beküldéshez!");
            builder.setCancelable(true);
            builder.setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setMessage("Biztosan elküldi az értékelést?");
            builder.setPositiveButton("Igen",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int id) {
                            // The confirmation dialog is dismissed before saveReview opens its
                            // progress dialog.
                            dialog.dismiss();
                            saveReview();
                        }
                    });
            builder.setNegativeButton("Nem", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private void saveReview() {
        // The non-cancelable progress dialog stays up until the save callback or onDestroy() removes it.
        // This blocks another submit meanwhile.
        progressDialog = ProgressDialog.show(activity, "","Értékelés mentése");
        progressDialog.setCancelable(false);

        SharedPreferences prefs = activity.getSharedPreferences("userdetails", Context.MODE_PRIVATE);

        // The defaults apply when the key is absent; emptyIfNull below turns any null into "".
        String name = prefs.getString("name", "Névtelen");
        String phone = prefs.getString("phone", "Nincs telefonszám");

        // Create the Parse object

        ParseObject review = new ParseObject("Review");
        review.put("reviewName", CommonUtils.emptyIfNull(name));
        review.put("reviewPhone", CommonUtils.emptyIfNull(phone));
        // The cast drops the fraction, so a rating of 3.5 is saved as 3.
        review.put("reviewRating", (int) ratingBar.getRating());
        review.put("reviewText", CommonUtils.emptyIfNull(ratingEditText.getText().toString()));

        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        review.put("installationId", CommonUtils.emptyIfNull(installationId));

        review.put("app", "Mars");

        // No public access; only the current user and the "Administrator" role may read and write
        // the review.
        ParseACL defaultACL = new ParseACL();
        defaultACL.setPublicReadAccess(false);
        defaultACL.setPublicWriteAccess(false);
        defaultACL.setReadAccess(ParseUser.getCurrentUser(), true);
        defaultACL.setWriteAccess(ParseUser.getCurrentUser(), true);
        defaultACL.setRoleReadAccess("Administrator", true);
        defaultACL.setRoleWriteAccess("Administrator", true);
        review.setACL(defaultACL);

        // The callback runs later, after the fragment may have been destroyed or detached, hence
        // the null checks inside it.
        review.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                // onDestroy() may already have cancelled the dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                // The fragment was detached meanwhile (the user left or rotated the screen), so
                // there is no activity to show a result on.
                if (activity == null) {
                    return;
                }

                // On failure the form is left filled so the user can send again.
                if (e != null) {
                    Log.e("PARSE", "exception", e);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Hiba");
                    builder.setMessage("Nem sikerült elküldeni az értékelést! Kérem ellenőrizze az internet kapcsolatát, vagy próbálja meg később!");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                } else {
                    // On success the form is reset to rating 0 and empty text.
                    ratingBar.setRating(0);
                    ratingEditText.setText("");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Köszönjük az értékelést!");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a dialog still showing from an unfinished save, so it does not outlive the
        // fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The save callback checks for this null before showing any result dialog.
        this.activity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys "rating" and "ratingText" must match the reads in onCreateView(LayoutInflater, ViewGroup,
        // Bundle).
        outState.putFloat("rating", ratingBar.getRating());
        outState.putString("ratingText", ratingEditText.getText().toString());

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The typeface is applied to the whole activity content view, not only this fragment's
        // views, and only to TextViews present at this point.
        FontUtils.applyTypeface(activity.findViewById(android.R.id.content), FontUtils.getDefaultTypeface(activity));

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(com.sylera.mars.R.layout.rating_fragment, container,false);

        ratingEditText = view.findViewById(com.sylera.mars.R.id.ratingEditText);
        ratingBar = view.findViewById(com.sylera.mars.R.id.ratingBar);

        sendButton = view.findViewById(com.sylera.mars.R.id.sendRatingButton);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                // Updated only on accepted clicks: clicks at 5000 and 5600 ms give one submit, and
                // a click at 6100 ms passes because 6100 − 5000 ≥ 1000.
                lastClickTime = SystemClock.elapsedRealtime();

                confirmSubmit();
            }
        });

        // Restores the input stored by onSaveInstanceState(Bundle) after recreation.
        if (savedInstanceState != null) {
            // getFloat returns 0 when the key is missing.
            ratingBar.setRating(savedInstanceState.getFloat("rating"));
            ratingEditText.setText(savedInstanceState.getString("ratingText"));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves activity null, and confirmSubmit, saveReview and
        // onActivityCreated dereference it.
        if (context instanceof Activity){
            this.activity =(Activity) context;
        }
    }
}
