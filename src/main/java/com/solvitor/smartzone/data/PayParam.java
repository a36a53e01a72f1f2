/*
 * Holds the payment parameters the server returns for starting a payment: an inner id and a type,
 * fields for WeChat Pay, and an Alipay order id. toString prints them through Gson.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PayParam implements Marker {
    public String innerid;
    public int type;
    public String wxappid;
    public String wxtimestamp;
    public String wxnoncestr;
    /**
     * Gson accepts either spelling when parsing but always writes the value name.
     */
    @SerializedName(alternate = "wxpartner", value = "wxpartnerid")
    public String wxpartnerid;
    /**
     * Either "wxrepayid" or "wxprepayid" in the JSON fills this field; output uses "wxprepayid".
     */
    @SerializedName(alternate = "wxrepayid", value = "wxprepayid")
    public String wxprepayid;
    public String wxsign;
    public String aliorderid;

    public String toString() {
        return new Gson().toJson(this);
    }
}
