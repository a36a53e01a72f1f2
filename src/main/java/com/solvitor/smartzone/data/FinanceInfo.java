/*
 * Plain JSON holder: item names the entry and the three int amounts are cents, so 150 is 1.50.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;

/**
 * One finance entry of a month as read from JSON. Amounts are in cents.
 */
public class FinanceInfo implements Marker {
    public String item;
    public int income;
    public int expense;
    public int other;
}
