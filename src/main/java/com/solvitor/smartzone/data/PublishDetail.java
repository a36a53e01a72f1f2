/*
 * Holds one published item's title and detail text together with its list of Operation entries.
 * Each entry records a step's detail, date, time and status. Both classes print themselves as JSON
 * through Gson.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

import java.util.ArrayList;

public class PublishDetail implements Marker {
    /**
     * Each entry has its own status code, separate from any status on the item.
     */
    public static class Operation implements Marker {
        public String detail;
        public String date;
        public String time;
        public int status;

        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public String title;
    public String detail;
    public ArrayList<Operation> operation;

    public String toString() {
        return new Gson().toJson(this);
    }
}
