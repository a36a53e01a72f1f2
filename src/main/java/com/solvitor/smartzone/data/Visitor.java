/*
 * A visitor record that Gson binds from JSON and that Parcelable lets pass between Android
 * components. The Parcel constructor and writeToParcel read and write the fields in one fixed
 * order. CREATOR rebuilds instances through that constructor.
 */
package com.solvitor.smartzone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class Visitor implements Parcelable, Marker {
	public String orderid = null;
	public String name = null;
	public String phonenumber = null;
	public String visitdate = null;
	public String visittime = null;
	public String visitremark = null;

	public int visitmode = 0;

	public int papertype = 0;

	public String papercode = null;

	public String company = null;

	public String vehicleno = null;

	public String img = null;

	public String paperimg = null;

	/**
	 * Stays -1 until JSON or a parcel sets it.
	 */
	public int result = -1;

	public String remark = null;

	/**
	 * The no-argument form Gson can use when building instances; all fields keep the defaults
	 * above.
	 */
	public Visitor(){}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

	public Visitor(Parcel parcel){
		// Reads must follow exactly the order writeToParcel writes: six strings, two ints, five
		// strings, an int, then a string. Moving or adding a field on one side only shifts every
		// later value.
		orderid = parcel.readString();
		name = parcel.readString();
		phonenumber = parcel.readString();
		visitdate = parcel.readString();
		visittime = parcel.readString();
		visitremark = parcel.readString();

		visitmode = parcel.readInt();
		papertype = parcel.readInt();
		papercode = parcel.readString();
		company = parcel.readString();
		vehicleno = parcel.readString();

		img = parcel.readString();
		paperimg = parcel.readString();

		result = parcel.readInt();
		remark = parcel.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the flag is 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(orderid);
		parcel.writeString(name);
		parcel.writeString(phonenumber);
		parcel.writeString(visitdate);
		parcel.writeString(visittime);
		parcel.writeString(visitremark);

		parcel.writeInt(visitmode);
		parcel.writeInt(papertype);
		parcel.writeString(papercode);
		parcel.writeString(company);
		parcel.writeString(vehicleno);

		parcel.writeString(img);
		parcel.writeString(paperimg);

		parcel.writeInt(result);
		parcel.writeString(remark);
	}

	public static final Parcelable.Creator<Visitor> CREATOR
			= new Parcelable.Creator<Visitor>() {
		public Visitor createFromParcel(Parcel in) {
			return new Visitor(in);
		}

		public Visitor[] newArray(int size) {
			// Used by the platform to size arrays of parcelled visitors; every slot starts null.
			return new Visitor[size];
		}
	};

}
