/*
 * Carries one complaint with its title, text, involved parties and submit time, plus the reply's
 * time, text and author, as public fields; toString renders JSON through Gson.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class ComplainDetail implements Marker {

    public String title;
    public String detail;
    public String involves;
    public String time;
    public String date;
    public String replytime;
    public String replydate;
    public String replydetail;
    public String replyperson;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
