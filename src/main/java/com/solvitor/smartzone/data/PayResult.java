/*
 * Holds the outcome of a payment: date, time, type, a reason string, the fee and an integer
 * result, printed as JSON through Gson.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class PayResult implements Marker {
    public String date;
    public String time;
    public int type;
    public String reason;
    public int payfee;
    public int payresult;

    public String toString() {
        return new Gson().toJson(this);
    }
}
