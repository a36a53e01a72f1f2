/*
 * Describes one completed payment: fee, discount, an inner id, date and time, the month it applies
 * to, the pay type and its PayDetail lines. It moves as a Parcelable and is printed through Gson.
 * EffectMonthComparator orders records by their effectmonth text.
 */
package com.solvitor.smartzone.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;

public class PayRecord implements Parcelable, Marker{
    public int payfee;
    public int discount;
    public String innerid;
    public String effectmonth;
    public String date;
    public String time;
    public int paytype;
    public ArrayList<PayDetail> detail;

    public PayRecord() {}



    /**
     * The read order here differs from the field declaration order: date and time come before
     * effectmonth. It matches writeToParcel, and both must change together.
     */
    public PayRecord(Parcel in) {
        payfee = in.readInt();
        discount = in.readInt();
        innerid = in.readString();
        date = in.readString();
        time = in.readString();
        effectmonth = in.readString();
        paytype = in.readInt();
        // A fresh list is made so readTypedList has a non-null target, and detail is never null
        // after unparceling.
        detail = new ArrayList<>();
        in.readTypedList(detail, PayDetail.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(payfee);
        dest.writeInt(discount);
        dest.writeString(innerid);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(effectmonth);
        dest.writeInt(paytype);
        // The detail list is written last, matching the final read in the Parcel constructor.
        dest.writeTypedList(detail);
    }



    public static final Creator<PayRecord> CREATOR = new Creator<PayRecord>() {
        @Override
        public PayRecord createFromParcel(Parcel in) {
            return new PayRecord(in);
        }

        @Override
        public PayRecord[] newArray(int size) {
            return new PayRecord[size];
        }
    };

    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Untyped comparator that casts both arguments to PayRecord, so it only works on PayRecord
     * collections.
     */
    public static class EffectMonthComparator implements Comparator{
        private boolean ascending = true;

        public EffectMonthComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEffectMonth((PayRecord)lhs, (PayRecord) rhs);
        }

        /**
         * Returns 0 when either effectmonth is null or empty. Otherwise it gives the
         * case-insensitive text order, negated when descending. For example, "a" against "B" is
         * negative, so ascending puts "a" first and descending puts "B" first.
         */
        public int compareEffectMonth(PayRecord lhs, PayRecord rhs) {
            int ret = 0;

            if (!TextUtils.isEmpty(lhs.effectmonth) && !TextUtils.isEmpty(rhs.effectmonth)) {
                int result = lhs.effectmonth.compareToIgnoreCase(rhs.effectmonth);
                ret = ascending ? result : -result;
            }

            return ret;
        }
    }

}
