/*
 * Lets an object supply a category title as a string.
 */
package com.solvitor.smartzone.ui;

public interface CategoryTitleProvider {
    public String getCategoryTitle();
}
