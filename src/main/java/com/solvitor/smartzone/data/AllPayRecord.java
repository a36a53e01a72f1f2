/*
 * Models one payment record with fee, date, time, item and type as public fields, plus month
 * fields derived locally for grouping and sorting. fillDateInfo must run on each record before its
 * category title is shown or it is sorted by MonthComparator, since both read only the derived
 * fields.
 */
package com.solvitor.smartzone.data;

import android.text.TextUtils;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.ui.CategoryTitleProvider;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.Comparator;

public class AllPayRecord implements Marker, CategoryTitleProvider {

    public int fee;
    public String date;
    public String time;
    public String item;
    public int type;

    /**
     * transient keeps Gson from writing these derived fields; only fillDateInfo sets them.
     */
    @Expose(deserialize = false, serialize = false)
    public transient String compareMonth;
    @Expose(deserialize = false, serialize = false)
    public transient int month;
    @Expose(deserialize = false, serialize = false)
    public transient String week;
    @Expose(deserialize = false, serialize = false)
    public transient String titleMonth;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String getCategoryTitle() {
        return titleMonth;
    }

    /**
     * Strips dashes from date, so yyyy-MM-dd becomes yyyyMMdd, then derives the month number, the
     * weekday name and the localized month title from that string; a null date throws
     * NullPointerException.
     */
    public void fillDateInfo() {
        compareMonth = date.replace("-", "");
        month = DateUtil.getMonthFromString(compareMonth);
        week = DateUtil.getWeekdayName(compareMonth);
        titleMonth = String.format(
                ZoneApp.getInstance().getApplicationContext().getString(R.string.title_month), month);
    }

    public static class MonthComparator implements Comparator<AllPayRecord> {

        private boolean ascending = true;

        @Override
        public int compare(AllPayRecord lhs, AllPayRecord rhs) {
            return compareMonth(lhs, rhs);
        }

        public MonthComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareMonth(AllPayRecord lhs, AllPayRecord rhs) {
            // A record whose fillDateInfo() has not run compares equal to every other record.
            if (TextUtils.isEmpty(lhs.compareMonth) || TextUtils.isEmpty(rhs.compareMonth)) {
                return 0;
            }
            int ret = lhs.compareMonth.compareToIgnoreCase(rhs.compareMonth);
            // On digit strings of equal length the string order matches numeric order; descending
            // mode negates it.
            return ascending ? ret : -ret;
        }
    }
}
