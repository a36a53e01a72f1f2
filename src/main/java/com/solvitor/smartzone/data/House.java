/*
 * Keeps residence records in the SQLite table "house" and maps rows to and from House objects
 * through DataManager's shared database. The house field acts as the lookup key: existence checks,
 * fetches, updates and deletes all match on it with a "house=?" clause. saveToDB decides between
 * update and insert by first asking isExisted, so a record is upserted by its house value. The
 * read methods copy each row into a House through the Cursor constructor, which relies on the
 * column order in QUERY_COLUMNS. Every database call first checks DataManager.isOpen, and failures
 * are printed and turned into false, -1, 0, null or an empty list.
 */
package com.solvitor.smartzone.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class House implements Marker, DataTypes.DbEntity {
    private static final String TAG = "sz.db";

    /**
     * These indexes are positions in QUERY_COLUMNS, so the two must be reordered together or the
     * Cursor constructor reads the wrong columns.
     */
    private static final int _ID_INDEX = 0;
    private static final int CITY_INDEX = 1;
    private static final int COMMUNITY_INDEX = 2;
    private static final int ROOM_INDEX = 3;
    private static final int HOUSE_INDEX = 4;
    private static final int NAME_INDEX = 5;
    private static final int PHONE_INDEX = 6;
    private static final int IDCARD_INDEX = 7;
    private static final int QRCODE_INDEX = 8;
    /**
     * Orders by _id from highest to lowest, so the most recently inserted row comes first.
     */
    private static final String SORT_ORDER = "_id desc";
    private static final String ARGS_WITH_HOUSE = String.format("%s=?", "house");
    private static final String[] QUERY_COLUMNS = {
            "_id",
            "city",
            "community",
            "room",
            "house",
            "name",
            "phonenumber",
            "identitycard",
            "qrcode"
    };

    /**
     * Only an initial capacity hint for ContentValues; toContentValues puts eight values, as _id
     * is left to the database.
     */
    private static final int COLUMN_COUNT = 9;
    /**
     * An existence check only needs one column, so this keeps the probe query small.
     */
    private static final String[] CHECK_COLUMNS = { "_id" };

    @SerializedName("city")
    public String mCity;
    /**
     * Gson reads either "community" or "communtity" into this field and always writes "community".
     */
    @SerializedName(alternate = "communtity", value = "community")
    public String mCommunity;
    @SerializedName("room")
    public String mRoom;
    @SerializedName("house")
    public String mHouse;
    @SerializedName("name")
    public String mName;
    @SerializedName("phonenumber")
    public String mPhone;
    /**
     * The JSON name here starts with a capital I, while the database column is "identitycard"; the
     * two names are separate.
     */
    @SerializedName("Identitycard")
    public String mIdCard;

    /**
     * transient makes Gson skip the row id and QR code in both directions, so they exist only
     * locally and in the database.
     */
    @Expose(serialize = false, deserialize = false)
    public transient int mId;
    @Expose(serialize = false, deserialize = false)
    public transient String mQRCode;


    /**
     * Delegates with a null cursor, so a fresh House gets mId -1 and no house or QR code.
     */
    public House() {
        this(null);
    }

    /**
     * Reads only the row the cursor is already on and never moves it; callers must position it
     * first. The do/while(false) body runs exactly once. If a getter throws, the exception is
     * printed and the fields set before it keep their values.
     */
    public House(Cursor cursor) {
        if (cursor != null) {
            do {
                try {
                    mId = cursor.getInt(_ID_INDEX);
                    mCity = cursor.getString(CITY_INDEX);
                    mCommunity = cursor.getString(COMMUNITY_INDEX);
                    mRoom = cursor.getString(ROOM_INDEX);
                    mHouse = cursor.getString(HOUSE_INDEX);
                    mName = cursor.getString(NAME_INDEX);
                    mPhone = cursor.getString(PHONE_INDEX);
                    mIdCard = cursor.getString(IDCARD_INDEX);
                    mQRCode = cursor.getString(QRCODE_INDEX);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } while (false);
        } else {
            mId = -1;
            mHouse = null;
            mQRCode = null;
        }
    }

    /**
     * Leaves out _id so that an insert lets the autoincrement key pick it, and an update never
     * changes it.
     */
    private ContentValues toContentValues() {
        ContentValues cv = new ContentValues(COLUMN_COUNT);
        cv.put("city", mCity);
        cv.put("community", mCommunity);
        cv.put("room", mRoom);
        cv.put("house", mHouse);
        cv.put("name", mName);
        cv.put("phonenumber", mPhone);
        cv.put("identitycard", mIdCard);
        cv.put("qrcode", mQRCode);
        return cv;
    }


    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Two records count as the same when their house values are equal, including both null; other
     * itself must not be null.
     */
    public boolean isSame(House other) {
        return isSame(other.mHouse);
    }

    public boolean isSame(String house) {
        return TextUtils.equals(house, mHouse);
    }

    public boolean hasQRCode() {
        return !TextUtils.isEmpty(mQRCode);
    }

    /**
     * Upserts by house value and returns false when the database is closed. For example, with
     * mHouse null, isExisted returns false, so insertToDB runs. The NOT NULL rule on house in
     * CREATE_TABLE_SQL then makes the insert fail and give -1, and the method returns false.
     */
    public boolean saveToDB() {
        boolean ret = false;
        DataManager dataManager = DataManager.getInstance();
        if (dataManager.isOpen()) {
            if (isExisted(mHouse)) {
                // the update gives a row count, not an id: mId stays as it is
                ret = updateToDB() > 0;
            } else {
                // The new row id replaces mId only on this branch.
                mId = insertToDB();
                ret = mId > 0;
            }
        }

        return ret;
    }

    /**
     * Deletes every row whose house equals mHouse, not just the row with mId; it returns true when
     * at least one row went.
     */
    public boolean deleteFromDB() {
        boolean ret = false;
        DataManager dataManager = DataManager.getInstance();
        if (dataManager.isOpen()) {
            String[] whereArgs = { mHouse };
            SQLiteDatabase db = dataManager.getWritableDb();
            try {
                ret = db.delete("house", ARGS_WITH_HOUSE, whereArgs) > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns the new row id narrowed from long to int, or -1 when SQLiteDatabase.insert reports
     * failure or an exception is caught.
     */
    private int insertToDB() {
        int ret = -1;
        DataManager dataManager = DataManager.getInstance();
        SQLiteDatabase db = dataManager.getWritableDb();
        try {
            ret = (int) db.insert("house", null, toContentValues());
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the number of rows changed, which is 0 when nothing matched or an exception was
     * caught.
     */
    private int updateToDB() {
        int ret = 0;
        DataManager dataManager = DataManager.getInstance();
        String[] whereArgs = {mHouse};
        SQLiteDatabase db = dataManager.getWritableDb();
        try {
            ret = db.update("house", toContentValues(), ARGS_WITH_HOUSE, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * A null house or a closed database gives false without querying.
     */
    public static boolean isExisted(String house) {
        boolean existed = false;
        if (house != null && DataManager.getInstance().isOpen()) {
            String[] whereArgs = { house };
            Cursor cursor = null;

            SQLiteDatabase db = DataManager.getInstance().getReadableDb();
            try {
                cursor = db.query("house", CHECK_COLUMNS, ARGS_WITH_HOUSE, whereArgs, null, null, null, null);

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        existed = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return existed;
    }

    /**
     * When several rows share the same house value, SORT_ORDER makes this return the newest one;
     * it returns null when no row matches or the database is closed.
     */
    public static House getHouse(String house) {
        House ret = null;
        if (house != null && DataManager.getInstance().isOpen()) {
            String[] whereArgs = { house };
            Cursor cursor = null;

            SQLiteDatabase db = DataManager.getInstance().getReadableDb();
            try {

                cursor = db.query("house", QUERY_COLUMNS, ARGS_WITH_HOUSE, whereArgs, null, null, SORT_ORDER, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        ret = new House(cursor);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return ret;
    }

    /**
     * Returns the rows newest first, and an empty list rather than null when the database is
     * closed or the query fails.
     */
    public static ArrayList<House> getHouseList() {
        ArrayList<House> ret = new ArrayList<>();
        if (DataManager.getInstance().isOpen()) {
            Cursor cursor = null;
            SQLiteDatabase db = DataManager.getInstance().getReadableDb();
            try {
                cursor = db.query("house", QUERY_COLUMNS, null, null, null, null, SORT_ORDER, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // The constructor reads the current row, so advancing here with moveToNext
                        // is what steps through the result.
                        do {
                            ret.add(new House(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return ret;
    }


    /**
     * Counts the records whose saveToDB returned true; a null list gives 0. A null element would
     * throw on house.saveToDB().
     */
    public static int saveListToDB(List<House> list) {
        int ret = 0;
        if (list != null) {
            for (House house : list) {
                if (house.saveToDB()) {
                    ++ret;
                }
            }
        }

        return ret;
    }

    /**
     * house and identitycard are NOT NULL, so a record missing either cannot be inserted.
     */
    public static final String CREATE_TABLE_SQL = "create table house (_id integer primary key autoincrement,"
            + "city text, community text, room text, house text not null, name text, phonenumber text, "
            + "identitycard text not null, qrcode text );";
}
