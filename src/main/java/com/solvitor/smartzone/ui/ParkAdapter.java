/*
 * Adapts ParkInfo records to the platform two-line list row. The base ArrayAdapter supplies or
 * recycles the row. getView then writes item.parkno into text1 and fills text2 with
 * park_state_format from item.vehicleno and item.validmonth.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.ParkInfo;

/**
 * Rows of the parking state: the space, then the plate and the month it is paid up to.
 */
public class ParkAdapter extends ArrayAdapter<ParkInfo> {

    public ParkAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    public void addItem(ParkInfo item) {
        add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView reuses convertView when it is given and first writes toString() into
        // text1, which is then replaced.
        View row = super.getView(position, convertView, parent);
        ParkInfo item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.parkno);
        ((TextView) row.findViewById(android.R.id.text2)).setText(getContext().getString(
                R.string.park_state_format, item.vehicleno, item.validmonth));
        return row;
    }
}
