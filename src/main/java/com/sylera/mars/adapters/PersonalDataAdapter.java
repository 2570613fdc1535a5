package com.sylera.mars.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.sylera.mars.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row for each stored detail: its label ("name") above its value ("value").
 */
public class PersonalDataAdapter extends SimpleAdapter {

    public PersonalDataAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, data, R.layout.personaldata_row, new String[]{"name", "value"},
                new int[]{R.id.personalDataName, R.id.personalDataValue});
    }
}
