/*
 * Holds one billing line, with its item name, integer fee and notice text, as a Parcelable so
 * PayInfo and PayRecord can carry lists of them.
 */
package com.solvitor.smartzone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class PayDetail implements Parcelable, Marker{
    public String item;
    public int fee;
    public String notice;

    public PayDetail() {}



    /**
     * Reads the fields in the same order writeToParcel writes them: item, fee, then notice.
     */
    public PayDetail(Parcel in) {
        item = in.readString();
        fee = in.readInt();
        notice = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(item);
        dest.writeInt(fee);
        dest.writeString(notice);
    }



    /**
     * Besides Parcel rebuilding, PayInfo and PayRecord pass this creator to readTypedList to
     * restore their detail lists.
     */
    public static final Creator<PayDetail> CREATOR = new Creator<PayDetail>() {
        @Override
        public PayDetail createFromParcel(Parcel in) {
            return new PayDetail(in);
        }

        @Override
        public PayDetail[] newArray(int size) {
            return new PayDetail[size];
        }
    };

    public String toString() {
        return new Gson().toJson(this);
    }

}
