/*
 * Describes one bill to pay: total fee, discount, the fee month, a request id and a list of
 * PayDetail lines. It moves between components as a Parcelable and is printed through Gson.
 * FeeMonthComparator sorts bills by their feemonth text.
 */
package com.solvitor.smartzone.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Comparator;

public class PayInfo implements Parcelable, Marker {
    public int payfee;
    public int discount;
    public String feemonth;
    public String requestid;
    public ArrayList<PayDetail> detail;

    /**
     * transient keeps mType out of Gson output and parsing, yet writeToParcel still carries it, so
     * it survives passing between components.
     */
    @Expose(serialize = false, deserialize = false)
    public transient int mType;

    public PayInfo() {}

    public PayInfo(Parcel in) {
        payfee = in.readInt();
        discount = in.readInt();
        feemonth = in.readString();
        requestid = in.readString();
        // A fresh list is created before readTypedList fills it, so detail is never null after
        // unparceling.
        detail = new ArrayList<>();
        in.readTypedList(detail, PayDetail.CREATOR);
        mType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(payfee);
        dest.writeInt(discount);
        dest.writeString(feemonth);
        dest.writeString(requestid);
        // The detail list is written between requestid and mType; the Parcel constructor reads it
        // back in the same place.
        dest.writeTypedList(detail);
        dest.writeInt(mType);
    }

    public static final Creator<PayInfo> CREATOR = new Creator<PayInfo>() {
        @Override
        public PayInfo createFromParcel(Parcel in) {
            return new PayInfo(in);
        }

        @Override
        public PayInfo[] newArray(int size) {
            return new PayInfo[size];
        }
    };

    /**
     * Takes untyped objects and casts both to PayInfo, so it must only be used on collections of
     * PayInfo.
     */
    public static class FeeMonthComparator implements Comparator {
        private boolean ascending = true;

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareFeeMonth((PayInfo) lhs, (PayInfo) rhs);
        }

        public FeeMonthComparator(boolean ascending) {
            this.ascending = ascending;
        }

        /**
         * Returns 0 when either feemonth is null or empty, so such bills count as equal to
         * everything. Otherwise it compares the texts ignoring case and flips the sign for
         * descending order. For example, "b" against "A" gives a positive result, so ascending
         * order puts "A" first.
         */
        public int compareFeeMonth(PayInfo lhs, PayInfo rhs) {
            int ret = 0;

            if (!TextUtils.isEmpty(lhs.feemonth) && !TextUtils.isEmpty(rhs.feemonth)) {
                int result = lhs.feemonth.compareToIgnoreCase(rhs.feemonth);
                ret = ascending ? result : -result;
            }

            return ret;
        }
    }

    public String toString() {
        return new Gson().toJson(this);
    }
}
