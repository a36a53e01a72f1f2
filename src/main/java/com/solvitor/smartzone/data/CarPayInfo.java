/*
 * Carries one vehicle payment as public fields: request id, plate, current and new valid date,
 * count and fee; toString renders them as JSON through Gson.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class CarPayInfo implements Marker {

    public String requestid;
    public String vehicleno;
    public String validdate;
    public String newvaliddate;
    public int number;
    public int payfee;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
