/*
 * Maps one row of user_info to a plain object keyed by phone number, and carries its own SQL for
 * creating, saving, deleting and finding rows. Every database method first checks that DataManager
 * reports an open database, then uses the readable or writable handle it supplies. SQLite errors
 * are printed and turned into false, -1, 0 or a fresh object rather than thrown. save chooses
 * update or insert by calling exists on the current phone, and findByPhone fills the object
 * through the cursor constructor using the column order fixed by PROJECTION.
 */
package com.solvitor.smartzone.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;

public class UserInfo implements DbContract.UserInfoColumns {
    /**
     * The phone column has no UNIQUE constraint, so there is one row per phone only because save
     * updates whenever exists finds that phone.
     */
    public static final String CREATE_SQL =
            "create table " + TABLE_NAME + " ("
                    + _ID + " integer primary key autoincrement,"
                    + PHONE + " text, "
                    + NAME + " text, "
                    + AVATAR + " text, "
                    + SELECTED_HOUSE + " text, "
                    + SELECTED_CAR + " text );";
    /**
     * These indexes are valid only for cursors queried with PROJECTION; a cursor with another
     * column order would fill the fields from the wrong columns.
     */
    private static final int COL_ID = 0;
    private static final int COL_PHONE = 1;
    private static final int COL_NAME = 2;
    private static final int COL_AVATAR = 3;
    private static final int COL_SELECTED_HOUSE = 4;
    private static final int COL_SELECTED_CAR = 5;

    /**
     * This is a capacity hint: toContentValues puts five values and leaves _id to autoincrement.
     */
    private static final int COL_COUNT = 6;
    private static final String TAG = UserInfo.class.getSimpleName();
    /**
     * Evaluates to "phone=?", with the phone bound as a whereArgs value instead of being spliced
     * into the SQL.
     */
    private static final String WHERE_PHONE = String.format("%s=?", PHONE);
    private static final String[] PROJECTION = {
            _ID, // 0
            PHONE, // 1
            NAME, // 2
            AVATAR, // 3
            SELECTED_HOUSE, // 4
            SELECTED_CAR // 5
    };
    /**
     * exists only needs to know that a row is there, so it fetches just _id.
     */
    private static final String[] ID_PROJECTION = {
            _ID // 0
    };

    public String phone;
    public String name;
    public String avatar;
    public String selectedHouse;
    public String selectedCar;

    public UserInfo() {
        this(null);
    }

    /**
     * A non-null cursor must already be positioned on a row. If a read fails part-way, the fields
     * read so far keep their values and the rest stay null.
     */
    public UserInfo(Cursor _cursor) {
        if (null != _cursor) {
            try {
                phone = _cursor.getString(COL_PHONE);
                name = _cursor.getString(COL_NAME);
                avatar = _cursor.getString(COL_AVATAR);
                selectedHouse = _cursor.getString(COL_SELECTED_HOUSE);
                selectedCar = _cursor.getString(COL_SELECTED_CAR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a cursor, the object starts with only the current account's phone from
            // AccountPrefs, so saving it later targets that account's row.
            phone = AccountPrefs.getAccount();
            name = null;
            avatar = null;
            selectedHouse = null;
            selectedCar = null;
        }
    }

    private ContentValues toContentValues() {
        ContentValues _cv = new ContentValues(COL_COUNT);
        _cv.put(PHONE, this.phone);
        _cv.put(NAME, this.name);
        _cv.put(AVATAR, this.avatar);
        _cv.put(SELECTED_HOUSE, this.selectedHouse);
        _cv.put(SELECTED_CAR, this.selectedCar);
        return _cv;
    }

    @Override
    public String toString() {
        // Gson writes the five instance fields, giving the JSON of phone, name, avatar,
        // selectedHouse and selectedCar.
        return new Gson().toJson(this);
    }

    public boolean hasAvatar() {
        // True only for a non-null, non-empty avatar string.
        return !TextUtils.isEmpty(avatar);
    }

    public boolean save() {
        if (!DataManager.getInstance().isOpen()) {
            return false;
        }

        // insert returns the new row id, or -1 on failure, and update returns the number of rows
        // changed, so both count as success only above zero. A null phone makes exists false, so
        // the row is always inserted.
        int ret = exists(phone)
                ? this.updateRow()
                : this.insertRow();

        return ret > 0;
    }

    public boolean deleteAll() {
        boolean isOK = false;
        if (!DataManager.getInstance().isOpen()) {
            return false;
        }

        SQLiteDatabase _db = DataManager.getInstance().getWritableDb();
        try {
            // A null where clause deletes every row, so false means either a failure or a table
            // that was already empty.
            int ret = _db.delete(TABLE_NAME, null, null);
            isOK = ret > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOK;
    }

    private int insertRow() {
        SQLiteDatabase _db = DataManager.getInstance().getWritableDb();
        int newId = -1;
        try {
            // SQLiteDatabase.insert returns a long row id; the cast keeps the -1 failure value.
            newId = (int) _db.insert(TABLE_NAME, null, this.toContentValues());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newId;
    }

    private int updateRow() {
        int updated = 0;
        String[] whereArgs = {phone};
        SQLiteDatabase _db = DataManager.getInstance().getWritableDb();

        try {
            // Every row whose phone matches is updated, so duplicate rows would all receive the
            // same values.
            updated = _db.update(TABLE_NAME, this.toContentValues(), WHERE_PHONE, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updated;
    }

    public static boolean exists(String _phone) {
        if (null == _phone || !DataManager.getInstance().isOpen()) {
            return false;
        }

        boolean isExist = false;
        String[] _args = {_phone};
        Cursor _cur = null;
        SQLiteDatabase _db = DataManager.getInstance().getReadableDb();

        try {
            _cur = _db.query(TABLE_NAME,
                    ID_PROJECTION, // columns
                    WHERE_PHONE, // where
                    _args, // args
                    null, null, null, null);
            // Any matching row counts as existing; a query failure leaves the result false, and
            // the cursor is closed in finally either way.
            isExist = _cur.getCount() > 0 && _cur.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != _cur) {
                _cur.close();
            }
        }

        return isExist;
    }

    public static UserInfo findByPhone(String _phone) {
        if (null == _phone || !DataManager.getInstance().isOpen()) {
            return null;
        }

        UserInfo user = null;
        String[] _args = {_phone};
        Cursor _cur = null;
        SQLiteDatabase _db = DataManager.getInstance().getReadableDb();

        try {
            _cur = _db.query(TABLE_NAME,
                    PROJECTION, // columns
                    WHERE_PHONE, // where
                    _args, // args
                    null, null, null, null);
            // A missing row or a query error yields a fresh UserInfo holding the current account's
            // phone. Null comes back only for a null phone or a closed database.
            if (_cur.getCount() > 0 && _cur.moveToFirst()) {
                user = new UserInfo(_cur);
            } else {
                user = new UserInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            user = new UserInfo();
        } finally {
            if (null != _cur) {
                _cur.close();
            }
        }

        return user;
    }
}
