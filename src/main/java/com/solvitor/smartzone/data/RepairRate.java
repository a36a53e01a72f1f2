/*
 * A Gson model for a repair rating: an array of per-item scores, each with an optional remark.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class RepairRate implements Marker {
    public Item[] comment;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class Item implements Marker {
        public int item;
        /**
         * The JSON key is "socre", so this annotation must stay as written for score to be filled
         * on read and sent on write.
         */
        @SerializedName("socre")
        public int score;
        public String remark;
    }
}
