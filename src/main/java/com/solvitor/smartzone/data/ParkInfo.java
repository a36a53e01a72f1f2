/*
 * Public string fields filled from JSON, with no parsing or checking done here.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;

/**
 * One parking space of a house as read from JSON; validmonth is "yyyyMM".
 */
public class ParkInfo implements Marker {
    public String parkno;
    public String vehicleno;
    public String validmonth;
}
