/*
 * Declares the single Retrofit endpoint of the JSON service, together with the field keys, result
 * codes and numeric constants used to build and read its messages. Every call is a POST of a
 * Params envelope to the root path, answered as an RxJava Observable of Response. Both envelopes
 * hold one head and one body, each wrapped in a list under the keys "head" and "body".
 * CacheInterceptor reads the two cache constants, and RemoteHead reads RESULT_OK, the two
 * activation codes and SIGN_KEY.
 */
package com.solvitor.smartzone.network;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface RemoteApi {
    /**
     * These codes are strings, so leading digits and zeros matter and they must be matched with
     * equals, not by numeric value.
     */
    String CODE_500205 = "500205";
    String CODE_500207 = "500207";
    String CODE_500208 = "500208";
    String CODE_500209 = "500209";
    String CODE_500210 = "500210";
    String CODE_500301 = "500301";
    String CODE_500311 = "500311";
    String CODE_500312 = "500312";
    String CODE_500313 = "500313";
    String CODE_500314 = "500314";
    String CODE_500315 = "500315";
    String CODE_500401 = "500401";
    String CODE_500403 = "500403";
    String CODE_500404 = "500404";
    String CODE_500406 = "500406";
    String CODE_500407 = "500407";
    String CODE_500408 = "500408";
    String CODE_500410 = "500410";
    String CODE_500501 = "500501";
    String CODE_500502 = "500502";
    String CODE_500503 = "500503";
    String CODE_500504 = "500504";
    String CODE_500505 = "500505";
    String CODE_500506 = "500506";
    String CODE_500601 = "500601";
    String CODE_500602 = "500602";
    //远程接口常量
    String BASE_URL = "https://api.example:9885";
    /**
     * These are key strings for JSON message fields, in lower case without separators; a change
     * here changes the field name sent or looked up.
     */
    String VISIT_NAME = "visitname";
    String VISIT_PHONE_NUMBER = "visitphonenumber";
    String VISIT_DATE = "visitdate";
    String VISIT_TIME = "visittime";
    String QR_CODE = "qrcode";
    String BARCODE = "barcode";
    String QR_CODE_STOP_DATE = "qrcodestopdate";
    String QR_CODE_STOP_TIME = "qrcodestoptime";
    String QR_CODE_INOUT_NUM = "qrcodeinoutnum";
    String RESULT = "result";
    String ORDER_ID = "orderid";
    String REMARK = "remark";
    String BEGIN_MONTH = "beginmonth";
    String END_MONTH = "endmonth";
    String BEGIN_DATE = "begindate";
    String END_DATE = "enddate";
    String OLD_PASSWORD = "oldpassword";
    String NEW_PASSWORD = "newpassword";
    String TYPE = "type";
    String PAY_FEE = "payfee";
    String PAY_ITEM = "payitem";
    String REQUEST_ID = "requestid";
    String NUMBER = "number";
    String COMPLAIN_ID = "complainid";
    String TITLE = "title";
    String INNER_ID = "innerid";
    String CODE_500603 = "500603";
    String CODE_500701 = "500701";
    //返回结果代码
    String RESULT_OK = "0000"; //正常返回结果
    String RESULT_0001 = "0001";
    String RESULT_0002 = "0002";
    String RESULT_0003 = "0003";
    String RESULT_0004 = "0004";
    String RESULT_0005 = "0005";
    String RESULT_0006 = "0006";
    String RESULT_0007 = "0007";
    String RESULT_0030 = "0030"; //需要激活
    String RESULT_0031 = "0031"; //需要激活
    String SESSION_ID = "sessid";
    String PHONE_NUMBER = "phonenumber";
    String PASSWORD = "password";
    String VERIFY = "verify";
    String APP_NAME = "appname";
    String VERSION = "version";
    String APP_TYPE = "apptype";
    String CITY = "city";
    String COMMUNITY = "community";
    String ROOM = "room";
    String HOUSE = "house";
    String NAME = "name";
    String PHOTO = "photo";
    String VEHICLE_NO = "vehicleno";
    /**
     * RemoteHead appends this value as the last pair of its mac input, so changing it changes
     * every mac that is sent.
     */
    String SIGN_KEY = "YOUR_SIGN_KEY";
    int VEHICLE_STATUS_2 = 2;
    int IMEI_0 = 0;
    int IMEI_1 = 1;
    int ITEM_TYPE_ID_1 = 1;
    int ITEM_TYPE_ID_2 = 2;
    int ITEM_TYPE_ID_3 = 3;
    String ITEM_TYPE_1 = "水电";
    String ITEM_TYPE_2 = "外墙";
    String ITEM_TYPE_3 = "天花";
    int ITEM_1 = 1;
    int ITEM_2 = 2;
    int ITEM_3 = 3;
    int ITEM_4 = 4;
    int ITEM_5 = 5;
    int ITEM_6 = 6;
    int ITEM_7 = 7;
    int ITEM_8 = 8;
    int ITEM_9 = 9;
    int ITEM_10 = 10;
    int ITEM_11 = 11;
    int ITEM_12 = 12;
    int ITEM_13 = 13;
    int ITEM_14 = 14;
    int GRADE_1 = 1;
    int GRADE_2 = 2;
    int GRADE_3 = 3;
    String DETAIL = "detail";
    String REPAIR_ID = "repairid";
    String LATEST_STATUS = "lateststatus";
    String APPRAISE = "appraise";
    String COMMENT = "comment";
    String CONTACT_NAME = "contactname";
    String CONTACT_PHONE = "contactphone";
    String WORD = "word";
    String PICTURE = "picture";
    String PLACE = "place";
    String DATE = "date";
    String TIME = "time";
    String ITEM_PAGE = "itempage";
    String DISPLAY_ID = "displayid";
    String PHONE_TYPE = "phonetype";
    String JPUSH_ID = "jpushid";
    int VALUE_99 = 99;
    int VALUE_MINUS_1 = -1;
    int COMMUNITY_COUNT_0 = 0;
    int COMMUNITY_COUNT_1 = 1;
    int PARKING_CHECK_0 = 0;
    int PARKING_CHECK_1 = 1;
    int PARKING_CHECK_2 = 2;
    int PARKING_CHECK_3 = 3;
    int VEHICLE_STATUS_0 = 0;
    int VEHICLE_STATUS_1 = 1;
    int VALUE_0 = 0;
    int VIOLATION_STATUS_1 = 1;
    int VIOLATION_STATUS_2 = 2;
    int VIOLATION_STATUS_3 = 3;
    int VIOLATION_STATUS_4 = 4;
    int VIOLATION_STATUS_5 = 5;
    int VIOLATION_STATUS_6 = 6;
    int VIOLATION_STATUS_7 = 7;
    int MODE_1 = 1;
    int MODE_2 = 2;
    int MODE_3 = 3;
    long CONNECT_TIMEOUT = 30L;
    long READ_TIMEOUT = 30L;
    long WRITE_TIMEOUT = 30L;
    int RETRY_COUNT = 2;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; the L suffix makes the product a long.
     */
    long MAX_FILE_SIZE = 10 * 1024 * 1024L; // up to 10Mb
    /**
     * CacheInterceptor writes this as max-age on online responses, and Cache-Control counts it in
     * seconds.
     */
    int CACHE_MAX_AGE = 30;
    /**
     * 7 * 24 * 3600 = 604,800 seconds, which CacheInterceptor writes as max-stale on offline
     * responses.
     */
    int CACHE_MAX_STALE = 7 * 24 * 3600; // 7 days
    String CODE_0001 = "0001";
    String CODE_100102 = "100102";
    String CODE_100103 = "100103";
    String CODE_100104 = "100104";
    String CODE_100105 = "100105";
    String CODE_100106 = "100106";
    String CODE_100107 = "100107";
    String CODE_100108 = "100108";
    String CODE_100110 = "100110";
    String CODE_100111 = "100111";
    String CODE_500101 = "500101";
    String CODE_500102 = "500102";
    String CODE_500201 = "500201";
    String CODE_500202 = "500202";
    String CODE_500203 = "500203";
    String CODE_500204 = "500204";

    /**
     * Every call goes to the same root path, so what is requested is carried inside the Params
     * envelope, such as the head's mcode.
     */
    @Headers({"Content-Type: application/json;charset=utf-8"})
    @POST("/")
    Observable<Response> postRequest(@Body Params params);

    /**
     * Serialized as {"head":[...],"body":[...]}. The constructor adds exactly one head and one
     * body, and a null argument is stored as a null element.
     */
    class Params implements Marker {
        @SerializedName("head")
        public List<RemoteHead> heads = new ArrayList<>();
        @SerializedName("body")
        public List<JsonObject> bodys = new ArrayList<>();

        public Params(RemoteHead _head, JsonObject _body) {
            heads.add(_head);
            bodys.add(_body);
        }

        public RemoteHead head() {
            // Returns the first element, or null when the list is missing or empty, so callers
            // never index an empty list.
            return null != heads && !heads.isEmpty() ? heads.get(0) : null;
        }

        public JsonObject body() {
            return null != bodys && !bodys.isEmpty() ? bodys.get(0) : null;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (null != heads) {
                heads.clear();
            }
            if (null != bodys) {
                bodys.clear();
            }
        }
    }

    /**
     * Filled by the JSON converter. The fields have no initializer, so a reply without "head" or
     * "body" leaves them null, and the accessors pass that null on.
     */
    class Response implements Marker {
        @SerializedName("head")
        private List<RemoteHead> heads;
        @SerializedName("body")
        private List<JsonObject> bodys;

        public RemoteHead head() {
            return null != heads && !heads.isEmpty() ? heads.get(0) : null;
        }

        public JsonObject body() {
            return null != bodys && !bodys.isEmpty() ? bodys.get(0) : null;
        }

        /**
         * Returns the whole list, for replies carrying several body objects; it may be null.
         */
        public List<JsonObject> bodys() {
            return bodys;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (null != heads) {
                heads.clear();
            }
            if (null != bodys) {
                bodys.clear();
            }
        }
    }

}
