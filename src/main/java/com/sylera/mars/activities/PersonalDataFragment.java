/*
 * Lists the user's saved personal and car details as name/value rows, read from the private
 * "userdetails" preferences, below a header that holds an edit button. onCreateView inflates the
 * header, and onActivityCreated adds it to the list, wires the button and fills the rows. The
 * button opens the editor for a result, and a RESULT_OK reply reloads the rows. The activity
 * captured in onAttach is the context for preferences, fonts and the adapter, and it is cleared on
 * detach.
 */
package com.sylera.mars.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.sylera.mars.R;
import com.sylera.mars.adapters.PersonalDataAdapter;
import com.sylera.mars.helpers.FontUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonalDataFragment extends ListFragment {

    /**
     * Non-null only between onAttach with an Activity and onDetach.
     */
    Activity activity = null;
    /**
     * Created in onCreateView and added to the list in onActivityCreated, before loadUserDetails
     * sets the adapter.
     */
    View headerView;
    private PersonalDataAdapter adapter;
    /**
     * Time of the last accepted edit tap, used for the one-second throttle.
     */
    private long lastClickTime = 0;

    private void openEditor()
    {
        // Request code 1 is the one onActivityResult checks, and calling the fragment's own
        // startActivityForResult sends the result back to this fragment.
        Intent intent = new Intent(activity,PersonalDataEditActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Builds eight rows in a fixed order: name, car type, license plate, car colour, phone, zip,
     * city, street. Each row maps "name" to a localized label and "value" to the stored
     * preference, or to "-" when the key was never saved, so an unsaved phone shows "-".
     */
    private void loadUserDetails()
    {
        SharedPreferences pref = activity.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        ArrayList<HashMap<String,String>> listData = new ArrayList<>();
        HashMap<String,String> item = new HashMap<>();
        item.put("name", getString(R.string.personaldata_name));
        item.put("value", pref.getString("name","-"));
        listData.add(item);

        item = new HashMap<>();
        item.put("name", getString(R.string.personaldata_cartype));
        item.put("value", pref.getString("cartype","-"));
        listData.add(item);

        item = new HashMap<>();
        item.put("name", getString(R.string.personaldata_licenseplate));
        item.put("value", pref.getString("licenseplate","-"));
        listData.add(item);

        item = new HashMap<>();
        item.put("name", getString(R.string.personaldata_carcolor));
        item.put("value", pref.getString("carcolor","-"));
        listData.add(item);

        item = new HashMap<>();
        item.put("name", getString(R.string.personaldata_phone));
        item.put("value", pref.getString("phone","-"));
        listData.add(item);

        item = new HashMap<>();
        item.put("name", getString(R.string.personaldata_address_zip));
        item.put("value", pref.getString("zip","-"));
        listData.add(item);

        item = new HashMap<>();
        item.put("name", getString(R.string.personaldata_address_city));
        item.put("value", pref.getString("city","-"));
        listData.add(item);

        item = new HashMap<>();
        item.put("name", getString(R.string.personaldata_address_street));
        item.put("value", pref.getString("street","-"));
        listData.add(item);

        // A new adapter is built on every load; clearing the list's adapter first and then setting
        // the new one rebuilds the rows from fresh data, including after the editor returns.
        adapter = new PersonalDataAdapter(activity, listData);
        getListView().setAdapter(null);
        getListView().setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {

        // Detaches the adapter before the view goes, so the list does not keep it beyond the
        // view's lifetime.
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        // adapter stays null until loadUserDetails has run; this only redraws the existing rows
        // and does not read the preferences again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Applies the default typeface to the activity's whole content view, not only to this
        // fragment's views.
        FontUtils.applyTypeface(activity.findViewById(android.R.id.content), FontUtils.getDefaultTypeface(activity));

        super.onActivityCreated(savedInstanceState);

        // headerView is set by onCreateView, which runs before this method.
        if (headerView != null) {
            getListView().addHeaderView(headerView);
            Button editButton = headerView.findViewById(R.id.editDataButton);
            Log.d("EDITButton", "EditButton: " + editButton.toString());
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    Log.d("TEMP","OnClick clicked");
                    openEditor();
                }
            });
        }

        // Runs after the header has been added, so the header stays above the rows.
        loadUserDetails();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.personaldata_fragment, container, false);

        // Inflated with no parent, so the inflater applies no layout params; the header is
        // attached to the list later, in onActivityCreated.
        headerView = inflater.inflate(R.layout.personaldata_header, null);

        TextView editHeader = headerView.findViewById(R.id.rateHeaderTextView);
        // Relies on activity having been set by onAttach, which runs before onCreateView.
        editHeader.setTypeface(FontUtils.getDefaultTypeface(activity));

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity){
            this.activity = (Activity)activity;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled edits leave the list as it is.
        if (requestCode == 1){
            if (resultCode == Activity.RESULT_OK){
                loadUserDetails();
            }
        }
    }
}
