/*
 * Carries one visitor invitation, including the visitor's name and phone, visit date and time,
 * vehicle number, QR code, status and two image strings. It can be passed between Android
 * components as a Parcelable and printed as JSON by toString.
 */
package com.solvitor.smartzone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class Invite implements Parcelable, Marker {
    public String visitname;
    public String visitphonenumber;
    public String visitdate;
    public String visittime;
    public String vehicleno;
    public String qrcode;
    public int status;
    public String img;
    public String paperimg;

    public Invite() {}

    /**
     * Fields must be read in exactly the order writeToParcel writes them, because a Parcel is a
     * plain sequence without field names.
     */
    public Invite(Parcel in) {
        visitname = in.readString();
        visitphonenumber = in.readString();
        visitdate = in.readString();
        visittime = in.readString();
        vehicleno = in.readString();
        qrcode = in.readString();
        status = in.readInt();
        img = in.readString();
        paperimg = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(visitname);
        dest.writeString(visitphonenumber);
        dest.writeString(visitdate);
        dest.writeString(visittime);
        dest.writeString(vehicleno);
        dest.writeString(qrcode);
        dest.writeInt(status);
        dest.writeString(img);
        dest.writeString(paperimg);
    }

    public String toString() {
        return new Gson().toJson(this);
    }
    /**
     * Android uses this creator to rebuild Invite objects and arrays from a Parcel.
     */
    public static final Creator<Invite> CREATOR = new Creator<Invite>() {
        @Override
        public Invite createFromParcel(Parcel in) {
            return new Invite(in);
        }

        @Override
        public Invite[] newArray(int size) {
            return new Invite[size];
        }
    };
}
