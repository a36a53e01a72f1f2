package com.solvitor.smartzone.data;

/**
 * Marker interfaces that sort the data classes by use.
 */
public class DataTypes {
    /**
     * Stored in the account database.
     */
    public interface DbEntity {
    }

    /**
     * Shown as an item of a list.
     */
    public interface Displayable {
    }
}
