/*
 * Summarizes one published item by display id, title, date, time and status code. It also maps the
 * status codes to string resources and tells whether an item has reached a final state.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class PublishInfo implements Marker {
    public String displayid;
    public String title;
    public String date;
    public String time;
    public int status;

    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Only status 2 (OWN_CANCEL) and status 7 (OWN_EXPIRED) count as ended; rejection (5) does
     * not.
     */
    public boolean isEnd() {
        return OWN_CANCEL == status || OWN_EXPIRED == status;
    }

    /**
     * Codes 1 to 7 cover the owner's own actions, the manager check steps, display and expiry.
     */
    static final int OWN_REQUEST = 1;
    static final int OWN_CANCEL = 2;

    static final int WAIT_MANAGER_CHECK = 3;
    static final int MANAGER_PASS = 4;
    static final int MANAGER_REJECT = 5;

    static final int SHOWN = 6;
    static final int OWN_EXPIRED = 7;

    /**
     * Returns a string resource id for codes 1 to 7 and 0 for any other code. Codes 3 to 5 reuse
     * the repair_status_ strings.
     */
    public static int getStatusString(int status) {
        int id = 0;
        switch (status) {
            case OWN_REQUEST:
                id = R.string.publish_status_own_request;
                break;
            case OWN_CANCEL:
                id = R.string.publish_status_own_cancel;
                break;
            case WAIT_MANAGER_CHECK:
                id = R.string.repair_status_wait_manager_check;
                break;
            case MANAGER_PASS:
                id = R.string.repair_status_manager_pass;
                break;
            case MANAGER_REJECT:
                id = R.string.repair_status_manager_reject;
                break;
            case SHOWN:
                id = R.string.publish_status_shown;
                break;
            case OWN_EXPIRED:
                id = R.string.publish_status_own_expired;
                break;
        }

        return id;
    }
}
