/*
 * Adapts FinanceInfo records to the platform two-line list row. The base ArrayAdapter inflates or
 * recycles the row, and getView then overwrites both lines. The second line is
 * finance_report_format filled with the three amounts, each passed through PayHelper.formatCents.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.FinanceInfo;
import com.solvitor.smartzone.util.PayHelper;

/**
 * Rows of the finance report: the item, then income, expense and other in yuan.
 */
public class FinanceAdapter extends ArrayAdapter<FinanceInfo> {

    public FinanceAdapter(Context context) {
        // text1 is only the view the base class fills with toString(); getView replaces that text.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    public void addItem(FinanceInfo item) {
        add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call reuses convertView when it is given and writes toString() into text1
        // first; the lines below overwrite it.
        View row = super.getView(position, convertView, parent);
        FinanceInfo item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.item);
        ((TextView) row.findViewById(android.R.id.text2)).setText(getContext().getString(
                R.string.finance_report_format, PayHelper.formatCents(item.income),
                PayHelper.formatCents(item.expense), PayHelper.formatCents(item.other)));
        return row;
    }
}
