/*
 * Turns a RemoteApi.Response into the values the screens use. Single values come from the body()
 * object, either as one member or mapped whole onto a data class with Gson. Lists come from
 * bodys(), with each element mapped to the same class. A null body makes the single-value readers
 * return null, or -1 from getResult, while the list readers return an empty list. The private
 * helpers at the end split "key=value" strings at the first equals sign.
 */
package com.solvitor.smartzone.network;

import android.text.TextUtils;

import com.solvitor.smartzone.data.AccessRecord;
import com.solvitor.smartzone.data.AllPayRecord;
import com.solvitor.smartzone.data.Car;
import com.solvitor.smartzone.data.CarPayInfo;
import com.solvitor.smartzone.data.ComplainDetail;
import com.solvitor.smartzone.data.ComplainInfo;
import com.solvitor.smartzone.data.Door;
import com.solvitor.smartzone.data.FinanceInfo;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.Invite;
import com.solvitor.smartzone.data.NotificationItem;
import com.solvitor.smartzone.data.ParkInfo;
import com.solvitor.smartzone.data.PayInfo;
import com.solvitor.smartzone.data.PayParam;
import com.solvitor.smartzone.data.PayRecord;
import com.solvitor.smartzone.data.PayResult;
import com.solvitor.smartzone.data.PublishDetail;
import com.solvitor.smartzone.data.PublishInfo;
import com.solvitor.smartzone.data.PublishType;
import com.solvitor.smartzone.data.RepairDetail;
import com.solvitor.smartzone.data.RepairInfo;
import com.solvitor.smartzone.data.RepairType;
import com.solvitor.smartzone.data.Visitor;
import com.solvitor.smartzone.data.VisitorProcess;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ResponseParser {
    /**
     * Only a null body is handled. A missing "sessid" member makes get return null and getAsString
     * throw a NullPointerException, and the other three string readers behave the same way.
     */
    public static String getSessionId(RemoteApi.Response response) {
        return response.body() == null ? null : response.body().get("sessid").getAsString();
    }

    public static String getQrCode(RemoteApi.Response response) {
        return response.body() == null ? null : response.body().get("qrcode").getAsString();
    }

    public static String getPhoto(RemoteApi.Response response) {
        return response.body() == null ? null : response.body().get("photo").getAsString();
    }

    public static String getName(RemoteApi.Response response) {
        return response.body() == null ? null : response.body().get("name").getAsString();
    }

    /**
     * -1 means there was no body. getAsInt also accepts a numeric string such as "0", but a
     * missing member throws.
     */
    public static int getResult(RemoteApi.Response response) {
        return response.body() == null ? -1 : response.body().get("result").getAsInt();
    }

    /**
     * Creates a new Gson per call and maps members to fields by name. Members the class lacks are
     * ignored, and fields the body lacks keep their Java defaults.
     */
    private static <T> T parseBody(RemoteApi.Response response, Class<T> clazz) {
        return response.body() == null ? null : new Gson().fromJson(response.body(), clazz);
    }

    public static PayParam parsePayParam(RemoteApi.Response response) {
        return parseBody(response, PayParam.class);
    }

    public static PayResult parsePayResult(RemoteApi.Response response) {
        return parseBody(response, PayResult.class);
    }

    public static CarPayInfo parseCarPayInfo(RemoteApi.Response response) {
        return parseBody(response, CarPayInfo.class);
    }

    public static ComplainDetail parseComplainDetail(RemoteApi.Response response) {
        return parseBody(response, ComplainDetail.class);
    }

    public static RepairDetail parseRepairDetail(RemoteApi.Response response) {
        return parseBody(response, RepairDetail.class);
    }

    public static PublishDetail parsePublishDetail(RemoteApi.Response response) {
        return parseBody(response, PublishDetail.class);
    }

    /**
     * These two read one item of bodys(), as the screens hand it over.
     */
    public static FinanceInfo parseFinanceInfo(JsonObject json) {
        return new Gson().fromJson(json, FinanceInfo.class);
    }

    public static ParkInfo parseParkInfo(JsonObject json) {
        return new Gson().fromJson(json, ParkInfo.class);
    }


    /**
     * Returns a new list for each call and never null. A null or empty bodys() gives an empty
     * list, and items keep the server's order.
     */
    private static <T> ArrayList<T> parseList(RemoteApi.Response response, Class<T> clazz) {
        ArrayList<T> items = new ArrayList<T>();
        final List<JsonObject> bodys = response.bodys();
        if (bodys != null && bodys.size() != 0) {
            final Gson gson = new Gson();
            for (final JsonObject json : bodys) {
                final T item = gson.fromJson(json, clazz);
                items.add(item);
            }
        }
        return items;
    }

    public static ArrayList<House> parseHouses(RemoteApi.Response response) {
        return parseList(response, House.class);
    }

    public static ArrayList<Visitor> parseVisitors(RemoteApi.Response response) {
        return parseList(response, Visitor.class);
    }

    public static ArrayList<Invite> parseInvites(RemoteApi.Response response) {
        return parseList(response, Invite.class);
    }

    public static ArrayList<Door> parseDoors(RemoteApi.Response response) {
        return parseList(response, Door.class);
    }

    public static ArrayList<AccessRecord> parseAccessRecords(RemoteApi.Response response) {
        return parseList(response, AccessRecord.class);
    }

    public static ArrayList<VisitorProcess> parseVisitorProcesses(RemoteApi.Response response) {
        return parseList(response, VisitorProcess.class);
    }

    public static ArrayList<PayInfo> parsePayInfos(RemoteApi.Response response) {
        return parseList(response, PayInfo.class);
    }

    public static ArrayList<PayRecord> parsePayRecords(RemoteApi.Response response) {
        return parseList(response, PayRecord.class);
    }

    public static ArrayList<Car> parseCars(RemoteApi.Response response) {
        return parseList(response, Car.class);
    }

    public static ArrayList<ComplainInfo> parseComplainInfos(RemoteApi.Response response) {
        return parseList(response, ComplainInfo.class);
    }

    public static ArrayList<RepairInfo> parseRepairInfos(RemoteApi.Response response) {
        return parseList(response, RepairInfo.class);
    }

    public static ArrayList<RepairType> parseRepairTypes(RemoteApi.Response response) {
        return parseList(response, RepairType.class);
    }

    public static ArrayList<NotificationItem> parseNotificationItems(RemoteApi.Response response) {
        return parseList(response, NotificationItem.class);
    }

    public static ArrayList<PublishInfo> parsePublishInfos(RemoteApi.Response response) {
        return parseList(response, PublishInfo.class);
    }

    public static ArrayList<PublishType> parsePublishTypes(RemoteApi.Response response) {
        return parseList(response, PublishType.class);
    }

    /**
     * Same contract as parseList (an empty list, never null), except that fillDateInfo() is called
     * on each record before it is added.
     */
    public static ArrayList<AllPayRecord> parseAllPayRecords(RemoteApi.Response response) {
        ArrayList<AllPayRecord> items = new ArrayList<AllPayRecord>();
        final List<JsonObject> bodys = response.bodys();
        if (bodys != null) {
            final Gson gson = new Gson();
            for (final JsonObject json : bodys) {
                AllPayRecord item = gson.fromJson(json, AllPayRecord.class);
                // fillDateInfo runs before the record is added, so every record in the returned
                // list has been filled.
                item.fillDateInfo();
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Scans the terms in order and returns the value of the first term whose key equals key, or
     * null if none does. For {"a=1", "b=2=3"} and key "b" the result is "2=3", because splitting
     * stops at the first "=". A null array throws in the loop.
     */
    private static String findValueByKey(String key, String[] array) {
        for (String term : array) {
            String k = extractKey(term);
            String v = extractValue(term);
            if (TextUtils.equals(key, k)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Takes the text before the first "=": "=x" gives an empty key, while null, an empty string or
     * a term with no "=" gives null.
     */
    private static String extractKey(String pair) {
        String key = null;
        if (!TextUtils.isEmpty(pair)) {
            int index = pair.indexOf("=");
            if (index > -1) {
                key = pair.substring(0, index);
            }
        }
        return key;
    }

    /**
     * Takes the text after the first "=": "k=" gives an empty value and "k=v" gives "v", while
     * null, empty or no "=" gives null.
     */
    private static String extractValue(String pair) {
        String value = null;
        if (!TextUtils.isEmpty(pair)) {
            int index = pair.indexOf("=");
            if (index > -1) {
                value = pair.substring(index + 1, pair.length());
            }
        }
        return value;
    }
}
