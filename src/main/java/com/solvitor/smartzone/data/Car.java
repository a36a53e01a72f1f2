/*
 * Maps a vehicle bound to a house between JSON, an Android Parcel and a local SQLite table. Gson
 * sees only the plate and valid month; the row id and house stay local. Row reads go through the
 * Cursor constructor, which relies on the fixed column order of QUERY_COLUMNS, and writes go
 * through toContentValues. Each public database method first checks that DataManager is open and
 * otherwise returns false, zero, null or an empty list; a stored car is identified by plate plus
 * house, not by its row id.
 */
package com.solvitor.smartzone.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Car implements Parcelable, Marker, DbContract.CarColumns {

    private static final String TAG = "sz.db";

    /**
     * Row id from the table, or -1 for a car built without a cursor; transient keeps it out of
     * JSON.
     */
    @Expose(serialize = false, deserialize = false)
    public transient int mId;

    @SerializedName("vehicleno")
    public String mCarNo;

    @SerializedName("validmonth")
    public String mValidMonth;

    /**
     * House the car belongs to; transient, so it is left out of JSON but still travels in Parcels
     * and the table.
     */
    @Expose(serialize = false, deserialize = false)
    public transient String mHouse;

    /**
     * House is declared not null, so a car with a null house cannot be inserted and saveToDB
     * reports false for it.
     */
    public static final String CREATE_TABLE_SQL = "create table "
            + TABLE_NAME + " ("
            + _ID + " integer primary key autoincrement,"
            + CAR_NO + " text not null, "
            + VALID_MONTH + " text, "
            + HOUSE + " text not null );";

    /**
     * Selections use ? placeholders; the values are bound from the separate args array passed with
     * each query.
     */
    private static final String ARGS_WITH_HOUSE = String.format("%s=?", HOUSE);
    private static final String ARGS_WITH_CAR_AND_HOUSE = String.format("%s=? and %s=?", CAR_NO, HOUSE);
    private static final String ARGS_WITH_CAR = String.format("%s=?", CAR_NO);
    private static final String ARGS_WITH_ID = String.format("%s=?", _ID);

    /**
     * Positions must match QUERY_COLUMNS, because the Cursor constructor reads columns by index.
     */
    private static final int COLUMN_COUNT = 4;
    private static final int _ID_INDEX = 0;
    private static final int CAR_NO_INDEX = 1;
    private static final int VALID_MONTH_INDEX = 2;
    private static final int HOUSE_INDEX = 3;

    private static final String[] QUERY_COLUMNS = new String[COLUMN_COUNT];
    static {
        QUERY_COLUMNS[_ID_INDEX] = _ID;
        QUERY_COLUMNS[CAR_NO_INDEX] = CAR_NO;
        QUERY_COLUMNS[VALID_MONTH_INDEX] = VALID_MONTH;
        QUERY_COLUMNS[HOUSE_INDEX] = HOUSE;
    }

    /**
     * Only the id is fetched when checking whether a row exists.
     */
    private static final String[] CHECK_COLUMNS = new String[1];
    static {
        CHECK_COLUMNS[0] = _ID;
    }

    public Car() {
        this((Cursor) null);
    }

    /**
     * Reads the current cursor row, so the cursor must come from a query on QUERY_COLUMNS; a read
     * failure is printed and leaves whatever fields were read before it.
     */
    public Car(Cursor cursor) {
        if (cursor != null) {
            try {
                mId = cursor.getInt(_ID_INDEX);
                mCarNo = cursor.getString(CAR_NO_INDEX);
                mValidMonth = cursor.getString(VALID_MONTH_INDEX);
                mHouse = cursor.getString(HOUSE_INDEX);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mId = -1;
            mCarNo = null;
            mValidMonth = null;
            mHouse = null;
        }
    }

    /**
     * Reads in the same order writeToParcel writes: id, plate, month, house.
     */
    public Car(Parcel in) {
        mId = in.readInt();
        mCarNo = in.readString();
        mValidMonth = in.readString();
        mHouse = in.readString();
    }

    /**
     * _ID is left out so SQLite assigns it on insert and an update never changes it.
     */
    private ContentValues toContentValues() {
        ContentValues cv = new ContentValues(COLUMN_COUNT);
        cv.put(CAR_NO, mCarNo);
        cv.put(VALID_MONTH, mValidMonth);
        cv.put(HOUSE, mHouse);
        return cv;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mCarNo);
        dest.writeString(mValidMonth);
        dest.writeString(mHouse);
    }

    public static final Parcelable.Creator<Car> CREATOR = new Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel source) {
            return new Car(source);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    /**
     * TextUtils.equals treats two nulls as equal.
     */
    public boolean isSame(String carNo, String house) {
        return TextUtils.equals(mCarNo, carNo) && TextUtils.equals(mHouse, house);
    }

    /**
     * Upsert keyed on plate and house: an existing row is updated, otherwise a new row is inserted
     * and its id stored. Returns false when the database is closed or nothing was written.
     */
    public boolean saveToDB() {
        if (!DataManager.getInstance().isOpen()) {
            return false;
        }

        if (isExisted(mCarNo, mHouse)) {
            // the update gives a row count, not an id: mId stays as it is
            return updateToDB() > 0;
        } else {
            // insert gives -1 on failure, which makes the result false.
            mId = insertToDB();
        }
        return mId > 0;
    }

    public boolean deleteFromDB() {
        boolean ret = false;
        if (!DataManager.getInstance().isOpen()) {
            return ret;
        }

        SQLiteDatabase db = DataManager.getInstance().getWritableDb();
        try {
            // Deletes by plate and house, so mId is not needed and every matching row is removed.
            ret = db.delete(TABLE_NAME, ARGS_WITH_CAR_AND_HOUSE, new String[] {mCarNo, mHouse}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private int insertToDB() {
        int ret = -1;
        SQLiteDatabase db = DataManager.getInstance().getWritableDb();
        try {
            // The long row id is narrowed to int; -1 means the insert failed.
            ret = (int) db.insert(TABLE_NAME, null, toContentValues());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private int updateToDB() {
        int ret = 0;
        SQLiteDatabase db = DataManager.getInstance().getWritableDb();
        try {
            ret = db.update(TABLE_NAME, toContentValues(), ARGS_WITH_CAR_AND_HOUSE, new String[] {mCarNo, mHouse});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * A null house yields false without querying; a match needs a row with both the same plate and
     * the same house.
     */
    public static boolean isExisted(String carno, String house) {
        boolean ret = false;
        if (house == null || !DataManager.getInstance().isOpen()) {
            return ret;
        }

        SQLiteDatabase db = DataManager.getInstance().getReadableDb();
        Cursor cr = null;
        try {
            cr = db.query(TABLE_NAME, CHECK_COLUMNS,ARGS_WITH_CAR_AND_HOUSE, new String[] {carno, house},
                    null, null, null, null);
            if (cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    ret = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return ret;
    }

    /**
     * Saves every car inside one transaction so the rows commit together, and returns how many
     * saves succeeded; a null list yields 0.
     */
    public static int saveListToDB(List<Car> list) {
        int count = 0;
        if (list == null || !DataManager.getInstance().isOpen()) {
            return count;
        }

        SQLiteDatabase db = DataManager.getInstance().getWritableDb();
        try {
            db.beginTransaction();
            for (Car car : list) {
                if (car.saveToDB()) {
                    count++;
                }
            }
            // Without setTransactionSuccessful, endTransaction rolls every save back.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            DebugLog.debug(TAG, "Car: saveListToDB error: ", e);
        }
        return count;
    }

    /**
     * Returns the first row matching plate and house, or null when none matches or the database is
     * closed.
     */
    public static Car getCar(String carno, String house) {
        Car car = null;
        if (!DataManager.getInstance().isOpen()) {
            return car;
        }

        SQLiteDatabase db = DataManager.getInstance().getReadableDb();
        Cursor cr = null;
        try {
            cr = db.query(TABLE_NAME, QUERY_COLUMNS, ARGS_WITH_CAR_AND_HOUSE, new String[] {carno, house},
                    null, null, null, null);
            if (cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    car = new Car(cr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return car;
    }

    /**
     * Collects every car of the house in the order the query returns them; the list is empty,
     * never null, when nothing matches.
     */
    public static ArrayList<Car> getCarList(String house) {
        ArrayList<Car> list = new ArrayList<>();
        if (!DataManager.getInstance().isOpen()) {
            return list;
        }

        SQLiteDatabase db = DataManager.getInstance().getReadableDb();
        Cursor cr = null;
        try {
            cr = db.query(TABLE_NAME, QUERY_COLUMNS, ARGS_WITH_HOUSE, new String[] {house},
                    null, null, null, null);
            if (cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    do {
                        list.add(new Car(cr));
                    } while (cr.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return list;
    }
}
