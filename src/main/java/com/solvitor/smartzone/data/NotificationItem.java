/*
 * Holds one notification entry and maps a notification type number to the drawable shown for it.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class NotificationItem implements Marker, DataTypes.Displayable {
    public String id;
    public int type;
    public String title;
    public String date;
    public String time;
    public String detail;
    public String url;

    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Types 1, 2 and 3 each map to their own drawable; any other value returns 0, meaning no icon.
     */
    public static int getTypeIcon(int type) {
        int icon = 0;
        switch (type) {
            case 1:
                icon = R.drawable.ic_notification_manager;
                break;

            case 2:
                icon = R.drawable.ic_pay_record_l;
                break;

            case 3:
                icon = R.drawable.ic_suggest_l;
                break;
        }

        return icon;
    }
}
