/*
 * Adapts RegionItem lists to a Spinner by letting ArrayAdapter inflate or reuse the view, then
 * replacing the toString text it set with the region's name.
 */
package com.sylera.mars.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each region's name in the given single TextView layout, closed and dropped down.
 */
public class RegionSpinnerAdapter extends ArrayAdapter<RegionItem> {

    public RegionSpinnerAdapter(Context context, int layout, ArrayList<RegionItem> items) {
        super(context, layout, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * The cast needs the layout's root to be a TextView, which ArrayAdapter with only a layout id
     * already requires.
     */
    private View showName(int position, View view) {
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}
