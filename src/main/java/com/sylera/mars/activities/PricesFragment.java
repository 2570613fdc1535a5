/*
 * Lets the user pick a start and end location from two spinners, asks the server for the price of
 * the trip between them and shows the result or the error in alert dialogs; a footer lists fixed
 * fare notes. LocationLoadTask downloads the location list on resume at most once per calendar
 * day, tracked by locationCache, and binds it to both spinners through one shared adapter. Both
 * AsyncTasks share the single progressDialog field: each shows it in onPreExecute and dismisses it
 * from the background thread through runOnUiThread. The activity captured in onAttach is the
 * context for dialogs and adapters, and the background code checks it for null before touching the
 * UI.
 */
package com.sylera.mars.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylera.mars.R;
import com.sylera.mars.adapters.RegionItem;
import com.sylera.mars.adapters.RegionSpinnerAdapter;
import com.sylera.mars.helpers.CommonUtils;
import com.sylera.mars.helpers.FontUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PricesFragment extends androidx.fragment.app.Fragment {

    /**
     * Replaced as a whole by a successful download; it starts empty, so the spinners show nothing
     * until the first load finishes.
     */
    ArrayList<RegionItem> locations = new ArrayList<>();
    /**
     * Shared by both tasks; the task started last owns it.
     */
    Dialog progressDialog;
    Boolean isCancelled =false;
    private LocationLoadTask locationTask;
    /**
     * Time of the last successful location download, null until then.
     */
    private org.joda.time.DateTime locationCache;
    TextView priceFooter;
    Spinner fromSpinner;
    Spinner toSpinner;
    Button calculateButton;

    /**
     * Built in onCreateView with US grouping and a space as the separator, so 12500 formats as "12
     * 500".
     */
    DecimalFormat priceFormat = null;

    Activity activity;
    private long lastClickTime = 0;


    private void calculatePrice() {
        // The message branch runs only when neither spinner has a selected item, for example while
        // the location list is still empty.
        if (fromSpinner.getSelectedItem() == null && toSpinner.getSelectedItem() == null)
        {
            showMessage("Kérem, válassza ki az utazás kiinduló és végpontját!");
        } else {
            // A new task is created per call, because an AsyncTask can execute only once; the
            // button's one-second throttle limits how often this runs.
            PriceCalculationTask pct = new PriceCalculationTask();
            pct.execute();
        }
    }

    private void loadLocations()
    {
        // A download that is still running is not restarted, so repeated resumes or retries during
        // a slow request start at most one task.
        if (locationTask != null && locationTask.getStatus() == AsyncTask.Status.RUNNING)
            return;

        locationTask = new LocationLoadTask();
        locationTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume; the daily check in refreshLocations keeps this from downloading
        // each time.
        refreshLocations();
    }

    public void refreshLocations()
    {
        // Does nothing unless the fragment is attached to an activity.
        if (isAdded()) {
            org.joda.time.DateTime now = new org.joda.time.DateTime();
            // A cached list is reused while CommonUtils.isSameDay reports the cache time and now
            // as the same day; otherwise the list is downloaded again.
            if (locationCache != null && CommonUtils.isSameDay(locationCache, now))
                return;

            loadLocations();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        FontUtils.applyTypeface(activity.findViewById(android.R.id.content), FontUtils.getDefaultTypeface(activity));

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Downloads the locations as a JSON array of objects with string id and name fields and turns
     * them into RegionItems in server order. Dialog handling happens in doInBackground, and the
     * spinners are bound in onPostExecute.
     */
    private class LocationLoadTask extends AsyncTask<Void, Void, Void>
    {
        // stays true until the whole location list has been downloaded and read
        Boolean failed = true;

        @Override
        protected Void doInBackground(Void... params) {
            // Filled locally and copied to locations only on success, so a failure partway through
            // keeps the previous list.
            ArrayList<RegionItem> data = new ArrayList<>();

            try {
                HttpURLConnection urlConnection;
                URL url;

                url = new URL("http://ride-booking.example/api/location");

                urlConnection = (HttpURLConnection) url.openConnection();
                // With caching off, each download reaches the server.
                urlConnection.setUseCaches(false);

                // Any status other than 200 leaves failed true, the same as a network or JSON
                // exception.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader response = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    StringBuilder sb = new StringBuilder();

                    while ((line = response.readLine()) != null) {
                        // Lines are joined again with newlines, which the JSON parser ignores.
                        sb.append(line).append("\n");
                    }
                    response.close();

                    JSONArray contentArray = new JSONArray(sb.toString());

                    for (int i = 0; i < contentArray.length(); i++) {
                        JSONObject resultObject = contentArray.getJSONObject(i);

                        // getString throws when id or name is missing, and the catch then drops
                        // the whole list rather than skipping just that entry.
                        String responseId = resultObject.getString("id");
                        String responseName = resultObject.getString("name");

                        data.add(new RegionItem(responseName, responseId));
                    }

                    failed = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The fragment may have been detached meanwhile (the user left the screen): then
            // there is no activity to show anything on.
            final Activity activity = PricesFragment.this.activity;
            if (activity == null)
                return null;

            // This code runs on the background thread, so the dialog is dismissed through
            // runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            if (failed) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("Nem sikerült letölteni a városok listáját. Kérem, ellenőrizze az internet kapcsolatát, vagy próbálja meg később!");
                        builder.setCancelable(true);
                        builder.setNegativeButton(
                                "Mégsem",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        builder.setPositiveButton(
                                "Újra próbál",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // The retry goes through refreshLocations, so it is
                                        // ignored once the fragment is detached; a failed attempt
                                        // does not update locationCache, so the day check lets a
                                        // new download start.
                                        refreshLocations();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

            } else {
                // Both fields are written on the background thread; onPostExecute reads locations
                // on the UI thread after doInBackground returns.
                locations = data;

                locationCache = org.joda.time.DateTime.now();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground and uses the activity set
            // in onAttach.
            progressDialog = ProgressDialog.show(activity, "", "Városok listájának letöltése");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            // A fresh adapter over the new list replaces the one from onCreateView on both
            // spinners.
            if (!failed && activity != null) {
                RegionSpinnerAdapter adapter = new RegionSpinnerAdapter(activity, R.layout.price_spinner, locations);
                fromSpinner.setAdapter(adapter);
                toSpinner.setAdapter(adapter);
            }
        }
    }

    /**
     * Posts the ids of the two selected locations to the price endpoint and shows either the
     * formatted price or an error or server message. The selection is captured in onPreExecute on
     * the UI thread, so the background work never reads the spinners.
     */
    private class PriceCalculationTask extends AsyncTask<Void, Void, Void>
    {
        // true: show message in a dialog; false: price holds the calculated price
        Boolean failed = true;

        RegionItem fromLocation = null;
        RegionItem toLocation = null;
        /**
         * Raw "value" string, parsed with Integer.parseInt when shown, so "12500" appears as "12
         * 500".
         */
        String price = null;

        /**
         * Default error text; the server's value replaces it when the server reports status 100.
         */
        String message = "Nem sikerült letölteni a kalkuláció eredményét. Kérem, ellenőrizze az internet kapcsolatát, vagy próbálja meg később!";

        @Override
        protected Void doInBackground(Void... params) {

            try {
                HttpURLConnection urlConnection;
                URL url;

                url = new URL("http://ride-booking.example/api/getprice");

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                // DoOutput together with POST sends the ids as a form-encoded request body instead
                // of in the URL.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                // Builds id1=<from id>&id2=<to id> with each value URL-encoded; getEncodedQuery
                // returns that string without a leading "?".
                Uri.Builder uriBuilder = new Uri.Builder()
                        .appendQueryParameter("id1", fromLocation.getId())
                        .appendQueryParameter("id2", toLocation.getId());
                String query = uriBuilder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                if (query != null) {
                    writer.write(query);
                }
                writer.flush();
                writer.close();
                os.close();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader response = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    StringBuilder sb = new StringBuilder();

                    while ((line = response.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    response.close();

                    JSONObject contentObject = new JSONObject(sb.toString());
                    // -10000 stands for a missing or non-integer status; failed then stays true
                    // and the default message is shown. Status 100 carries a server message to
                    // show, and any other status, for example 0, counts as success with value as
                    // the price.
                    if (contentObject.optInt("status", -10000) != -10000) {
                        int status = contentObject.getInt("status");
                        if (status == 100) {
                            message = contentObject.getString("value");
                        } else {
                            failed = false;
                            price = contentObject.getString("value");
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // as in LocationLoadTask: nothing is shown once the fragment has been detached
            final Activity activity = PricesFragment.this.activity;
            if (activity == null)
                return null;

            // Same as in LocationLoadTask, the dismiss is moved to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            if (failed) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(message);
                        builder.setCancelable(true);
                        builder.setNegativeButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: with value "12500", priceFormat turns the number into "12 500"
                        // before it is put into the sentence.
                        showMessage("Az út "+fromLocation.getName()+" és "+toLocation.getName()+" között "+priceFormat.format(Integer.parseInt(price))+" Ft-ba kerül");
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Read here on the UI thread; either item is null if its spinner has no selection.
            fromLocation = (RegionItem)fromSpinner.getSelectedItem();
            toLocation = (RegionItem)toSpinner.getSelectedItem();

            progressDialog = ProgressDialog.show(activity, "", "Kalkuláció");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Builds an alert with only an OK button on the activity; callers reach it on the UI thread,
     * either from the button handler or through runOnUiThread.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNegativeButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.prices_fragment, container, false);

        priceFooter = view.findViewById(R.id.priceFooterTextView);
        // The notes are rendered from HTML, so <b> becomes bold text and <br /> becomes a line
        // break.
        priceFooter.setText(Html.fromHtml(
                "<b>Az első 5 perc várakozás díjmentes.</b>"+
                        "<br /><br />"+
                        "<b>Várakozási díj 5 perc után:</b> 100 Ft/perc."+
                        "<br /><br />"+
                        "Kitérőkért külön díjat számolunk fel."+
                        "<br /><br />"+
                        "<b>December 24-25-26-án:</b> + 2000 Ft kerül felszámolásra a tarifához."+
                        "<br /><br />"+
                        "<b>December 31-én (Szilveszter éjjel):</b> + 2000 Ft kerül felszámolásra a tarifához."+
                        "<br /><br />"+
                        "<b>Törzsutas kedvezmények:</b> minden ügyfelünk az első alkalommal kap egy "+
                        "törzsutas kártyát,amit sofőrünk minden alkalommal aláír. A tizedik út után egy "+
                        "állandó 10% os kedvezményre jogosító VIP kártyát adunk át. A kártya "+
                        "nem névre szól, így bármely családtagnak illetve barátnak kölcsön adható.<br/>"));

        fromSpinner = view.findViewById(R.id.fromSpinner);
        toSpinner = view.findViewById(R.id.toSpinner);

        // Initial adapter over the current list, which is empty before the first download;
        // LocationLoadTask later puts in a new adapter over the downloaded list.
        RegionSpinnerAdapter adapter = new RegionSpinnerAdapter(activity, R.layout.price_spinner, locations);
        fromSpinner.setAdapter(adapter);
        toSpinner.setAdapter(adapter);

        calculateButton = view.findViewById(R.id.calculatePriceButton);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                calculatePrice();
            }
        });

        // The cast relies on NumberFormat.getInstance returning a DecimalFormat for the US locale.
        // getDecimalFormatSymbols returns a copy, so the edited symbols have to be set back for
        // the space separator to take effect.
        priceFormat = (DecimalFormat) NumberFormat
                .getInstance(Locale.US);
        DecimalFormatSymbols symbols = priceFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        priceFormat.setDecimalFormatSymbols(symbols);

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only an Activity context is kept; the fragment then uses it for dialogs, adapters and
        // the typeface.
        if (activity instanceof Activity){
            this.activity = (Activity)activity;
        }
    }
}
