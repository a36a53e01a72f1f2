/*
 * Holds the table and column names shared by the data classes. Each nested interface extends
 * BaseColumns, so its table also gets the standard _id name, and implementing classes such as
 * UserInfo use the names unqualified.
 */
package com.solvitor.smartzone.data;

import android.provider.BaseColumns;

import com.solvitor.smartzone.util.AppInfo;

/**
 * Defines the SQLite tables and columns
 */
public final class DbContract {
    /**
     * Returns the app package name from AppInfo, which is separate from the per-account file name
     * that AccountDbHelper builds from the account.
     */
    public static String getDbName() {
        return AppInfo.appPackage;
    }

    /**
     * Only the constants and the static method are meant to be used, so no instance can be made.
     */
    private DbContract() {
    }

    protected interface UserInfoColumns extends BaseColumns {
        String TABLE_NAME = "user_info";
        String PHONE = "phone"; //| TEXT | 手机号 |
        String NAME = "name"; // | TEXT | 用户姓名 |
        String AVATAR = "avatar";
        String SELECTED_HOUSE = "selected_house"; // Text households info
        String SELECTED_CAR = "selected_car";
    }

    protected interface HouseColumns extends BaseColumns {
        String TABLE_NAME = "house";
        String CITY = "city";
        String COMMUNITY = "community";
        String ROOM = "room";
        String HOUSE = "house";
        String NAME = "name";
        String PHONE_NUMBER = "phonenumber";
        String IDENTITY_CARD = "identitycard";
        String QR_CODE = "qrcode";
    }

    protected interface CarColumns extends BaseColumns {
        String TABLE_NAME = "car";
        String CAR_NO = "car_no"; //| TEXT | 车牌号 |
        String VALID_MONTH = "valid_month";
        String HOUSE = "house"; // | TEXT | 房号 |
    }
}
