/*
 * Defines the action strings for the app's broadcasts, each made by adding a name to one shared
 * prefix so they all live in a single namespace.
 */
package com.solvitor.smartzone.util;

public class BroadcastActions {
    /**
     * Every action below is this prefix plus a suffix, e.g. ACTION_LOGIN ends in login.
     */
    private static final String ACTION_PREFIX = "com.solvitor.smartzone.action.";
    public static final String ACTION_LOGIN = ACTION_PREFIX + "login";
    public static final String ACTION_LOGOFF = ACTION_PREFIX + "logoff";

    public static final String ACTION_NEED_ACTIVE = ACTION_PREFIX + "need_active";
    public static final String ACTION_UPDATE_HOUSE_LIST = ACTION_PREFIX + "update_house_list";
    public static final String ACTION_CHANGE_HOUSE = ACTION_PREFIX + "change_house";
    public static final String ACTION_CHANGE_CAR = ACTION_PREFIX + "change_car";

    public static final String ACTION_UPDATE_USER_INFO = ACTION_PREFIX + "update_user_info";
    public static final String ACTION_LOGOUT_CURRENT_USER = ACTION_PREFIX + "logout_current_user";
    public static final String ACTION_PAY_SUCCESS = ACTION_PREFIX + "pay_success";
}
