/*
 * Carries one complaint summary with title, text, time, id and status as public fields; toString
 * renders JSON through Gson.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class ComplainInfo implements Marker {

    public String title;
    public String detail;
    public String date;
    public String time;
    public String complainid;
    public int status;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
