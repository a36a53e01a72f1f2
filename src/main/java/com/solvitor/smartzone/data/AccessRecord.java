/*
 * Models one access event as public fields and renders itself as JSON through Gson in toString.
 * Two nested comparators order records newest first, one by the time string and one by the date
 * string, each parsed as a decimal int, so a null or non-numeric value makes sorting throw
 * NumberFormatException.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

import java.util.Comparator;

public class AccessRecord implements Marker {

    public String time;
    public String date;
    public int devtype;
    public String local;
    public String devid;
    public String devname;
    public int result;
    public int usertype;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static class TimeComparator implements Comparator<AccessRecord> {

        @Override
        public int compare(AccessRecord lhs, AccessRecord rhs) {
            return compareByTime(lhs, rhs);
        }

        /**
         * Returns -1 when lhs is larger, so sorting is descending: "1530" sorts before "0905"
         * because 1530 > 905.
         */
        public int compareByTime(AccessRecord lhs, AccessRecord rhs) {
            int lTime = Integer.parseInt(lhs.time);
            int rTime = Integer.parseInt(rhs.time);
            if (lTime > rTime) {
                return -1;
            } else if (lTime < rTime) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public static class DateComparator implements Comparator<AccessRecord> {

        @Override
        public int compare(AccessRecord lhs, AccessRecord rhs) {
            return compareByDate(lhs, rhs);
        }

        /**
         * Same descending rule as the time comparator, applied to the date string.
         */
        public int compareByDate(AccessRecord lhs, AccessRecord rhs) {
            int lDate = Integer.parseInt(lhs.date);
            int rDate = Integer.parseInt(rhs.date);
            if (lDate > rDate) {
                return -1;
            } else if (lDate < rDate) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
