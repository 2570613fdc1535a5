package com.sylera.mars.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.mars.R;

public class OrderDoneFragment extends b.i.a.d_2 {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.orderdone_fragment, container, false);

        return view;
    }
}
