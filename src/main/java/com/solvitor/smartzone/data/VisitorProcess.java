/*
 * A Gson model for one step in a visitor record's handling: who acted, what was done, and the date
 * and time. toString renders it as JSON.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class VisitorProcess implements Marker {
    public String operator;
    public String opdetail;
    public String opdate;
    public String optime;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
