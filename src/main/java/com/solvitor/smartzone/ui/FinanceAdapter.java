package com.solvitor.smartzone.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.FinanceInfo;
import com.solvitor.smartzone.util.PayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the finance report: the item, then income, expense and other in yuan.
 */
public class FinanceAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<FinanceInfo> items = new ArrayList<FinanceInfo>();

    public FinanceAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void addItem(FinanceInfo item) {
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
        FinanceInfo item = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.item);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(context.getString(
                R.string.finance_report_format, PayHelper.formatCents(item.income),
                PayHelper.formatCents(item.expense), PayHelper.formatCents(item.other)));
        return convertView;
    }
}
