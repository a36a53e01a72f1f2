/*
 * Opens one SQLite database file per account, named after the account, and on first creation
 * builds the house, car and user_info tables from the SQL held by House, Car and UserInfo.
 * SQLiteOpenHelper calls onCreate only when the file does not exist yet, so these statements run
 * once per account file.
 */
package com.solvitor.smartzone.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvitor.smartzone.util.DebugLog;

class AccountDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "sz.db";
    private static final int DB_VERSION = 1;
    private final String accountName;

    public AccountDbHelper(Context _context, final String _accountName) {
        // Each account gets its own file; for example, account "demo" opens "demo.db". DB_VERSION
        // 1 is passed so that onUpgrade runs only when this number is raised.
        super(_context, _accountName + ".db", null, DB_VERSION);
        accountName = _accountName;
        DebugLog.debug(TAG, "swap to new account db: " + _accountName);
    }

    @Override
    public void onCreate(SQLiteDatabase _db) {
        // Tables come first because any index or trigger would refer to them.
        createTables(_db);
        createIndexes(_db);
        createTriggers(_db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currVersion) {
        DebugLog.debug(TAG, "db update: oldVer=" + oldVersion + ", currVer=" + currVersion);
    }

    private void createTables(SQLiteDatabase _db) {
        _db.execSQL(House.CREATE_TABLE_SQL);
        DebugLog.debug(TAG, DbContract.HouseColumns.TABLE_NAME + " table created");

        _db.execSQL(Car.CREATE_TABLE_SQL);
        DebugLog.debug(TAG, DbContract.CarColumns.TABLE_NAME + " table created");

        _db.execSQL(UserInfo.CREATE_SQL);
        DebugLog.debug(TAG, UserInfo.TABLE_NAME + " table created");
    }

    private void createIndexes(SQLiteDatabase _db) {

    }

    private void createTriggers(SQLiteDatabase _db) {

    }

    /**
     * Lets callers tell which account's database this helper serves.
     */
    public String getAccountName() {
        return accountName;
    }
}
