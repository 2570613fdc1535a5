/*
 * Shows the fixed order-done layout and has no logic of its own; the view is inflated without
 * being attached, because the fragment manager adds it.
 */
package com.sylera.mars.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.mars.R;

public class OrderDoneFragment extends androidx.fragment.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.orderdone_fragment, container, false);

        return view;
    }
}
