package com.solvitor.smartzone.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.ParkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the parking state: the space, then the plate and the month it is paid up to.
 */
public class ParkAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<ParkInfo> items = new ArrayList<ParkInfo>();

    public ParkAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void addItem(ParkInfo item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ParkInfo item = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.parkno);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(context.getString(
                R.string.park_state_format, item.vehicleno, item.validmonth));
        return convertView;
    }
}
