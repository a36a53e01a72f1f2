/*
 * Holds one door's name, local, type and devid fields, and toString renders the object as JSON
 * through Gson.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class Door implements Marker {

    public String name;
    public String local;
    public int type;
    public String devid;


    public String toString() {
        return new Gson().toJson(this);
    }

}
