/*
 * Builds the request parameters for each remote call the app makes. Each builder but the last
 * pairs a RemoteHead, made from a fixed six-digit code string, with a new Gson JsonObject body and
 * wraps both in RemoteApi.Params. The builders keep no state and never call one another, so they
 * can be used in any order. Beyond their arguments they read only AppInfo's fields and DateUtil's
 * current date and time keys at build time. Most bodies start with "sessid" and "phonenumber",
 * then the siteguid under "house", then the call's own fields. buildPhotoBody returns an OkHttp
 * RequestBody for a file upload instead of Params.
 */
package com.solvitor.smartzone.network;

import com.solvitor.smartzone.util.AppInfo;
import com.solvitor.smartzone.data.RepairDetail;
import com.solvitor.smartzone.data.RepairRate;
import com.solvitor.smartzone.network.RemoteApi.Params;
import com.solvitor.smartzone.util.DateUtil;
import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestBuilder {
    /**
     * Sends the app name and version as AppInfo holds them when this runs, plus a fixed "apptype"
     * of 0. It needs no session id or phone number.
     */
    public static Params buildAppInfoParams() {
        // The head code is the only part of each request that tells the operations apart. Every
        // builder here passes a different literal, so copying a builder means changing its code
        // too.
        final RemoteHead head = RemoteHead.createHead("100105");
        final JsonObject body = new JsonObject();
        body.addProperty("appname", AppInfo.appName);
        body.addProperty("version", AppInfo.versionName);
        body.addProperty("apptype", 0);
        // A new head and body are made on every call, so Params from separate calls never share a
        // JsonObject.
        return new Params(head, body);
    }

    /**
     * This request and the activation request carry no session id. Every other builder in this class
     * except buildAppInfoParams sends "sessid" alongside "phonenumber".
     */
    public static Params buildVerifyCodeParams(String phoneNumber) {
        final RemoteHead head = RemoteHead.createHead("100106");
        final JsonObject body = new JsonObject();
        // A null phoneNumber is not rejected. Gson's addProperty stores a null string as a JSON
        // null member, so the key is still present in the body, and the same holds for every
        // string argument in this class.
        body.addProperty("phonenumber", phoneNumber);
        return new Params(head, body);
    }

    /**
     * password and verifyCode go into the body exactly as passed, the code under the key "verify".
     * Nothing here checks their length or content.
     */
    public static Params buildActivateParams(String phoneNumber, String password, String verifyCode) {
        final RemoteHead head = RemoteHead.createHead("100102");
        final JsonObject body = new JsonObject();
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("password", password);
        body.addProperty("verify", verifyCode);
        return new Params(head, body);
    }

    /**
     * Although login comes before most other calls, this body already carries a "sessid", so the
     * caller supplies a session id string here. Whatever is passed, null included, is sent.
     */
    public static Params buildLoginParams(String sessionId, String phoneNumber, String password) {
        final RemoteHead head = RemoteHead.createHead("100103");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("password", password);
        return new Params(head, body);
    }

    /**
     * Both passwords are sent side by side under "oldpassword" and "newpassword". Nothing here
     * compares them or checks that they differ or are non-empty.
     */
    public static Params buildChangePasswordParams(String sessionId, String phoneNumber, String oldPassword,
                                                   String newPassword) {
        final RemoteHead head = RemoteHead.createHead("100104");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("oldpassword", oldPassword);
        body.addProperty("newpassword", newPassword);
        return new Params(head, body);
    }

    /**
     * Asks the server to send a new password to the phone by SMS. Like buildVerifyCodeParams it
     * carries no session id.
     */
    public static Params buildForgetPasswordParams(String phoneNumber) {
        final RemoteHead head = RemoteHead.createHead("100111");
        final JsonObject body = new JsonObject();
        body.addProperty("phonenumber", phoneNumber);
        return new Params(head, body);
    }

    /**
     * Carries only the two identity members and no house.
     */
    public static Params buildSessionCheckParams(String sessionId, String phoneNumber) {
        final RemoteHead head = RemoteHead.createHead("100107");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        return new Params(head, body);
    }

    /**
     * pushId is sent under "jpushid". "phonetype" is always the constant 1 whatever the device.
     */
    public static Params buildPushRegisterParams(String sessionId, String phoneNumber, String pushId) {
        final RemoteHead head = RemoteHead.createHead("100108");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("jpushid", pushId);
        body.addProperty("phonetype", 1);
        return new Params(head, body);
    }

    /**
     * photo is placed in the JSON body as a string. This builder reads no file itself, unlike
     * buildPhotoBody, which wraps a file path in a separate RequestBody.
     */
    public static Params buildUploadAvatarParams(String sessionId, String phoneNumber, String photo) {
        final RemoteHead head = RemoteHead.createHead("100110");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("photo", photo);
        return new Params(head, body);
    }

    /**
     * Like buildHouseListParams below, this sends no "house" member, unlike the builders that
     * follow it.
     */
    public static Params buildUserInfoParams(String sessionId, String phoneNumber) {
        final RemoteHead head = RemoteHead.createHead("500102");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        return new Params(head, body);
    }

    public static Params buildHouseListParams(String sessionId, String phoneNumber) {
        final RemoteHead head = RemoteHead.createHead("500101");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        return new Params(head, body);
    }

    /**
     * siteguid is sent under the key "house", as in every builder below that takes one.
     */
    public static Params buildQrCodeParams(String sessionId, String phoneNumber, String siteguid) {
        final RemoteHead head = RemoteHead.createHead("500201");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        return new Params(head, body);
    }

    /**
     * carNumber comes before the date and time in the parameter list. All five visitor values are
     * Strings, so passing them in the wrong order still compiles and silently fills the wrong
     * keys.
     */
    public static Params buildVisitorInviteParams(String sessionId, String phoneNumber, String siteguid,
                                                  String visitName, String visitNumber,
                                                  String carNumber, String currentDate, String currentTime) {
        final RemoteHead head = RemoteHead.createHead("500203");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("visitname", visitName);
        body.addProperty("visitphonenumber", visitNumber);
        // Unlike buildNoticePostParams, the visit date and time come from the caller rather than
        // DateUtil, so they can be any moment the caller picks.
        body.addProperty("visitdate", currentDate);
        body.addProperty("visittime", currentTime);
        // "vehicleno" is added last even though carNumber is an earlier parameter. The key order
        // in the body does not follow the argument order.
        body.addProperty("vehicleno", carNumber);
        return new Params(head, body);
    }

    public static Params buildDoorListParams(String sessionId, String phoneNumber, String siteguid) {
        final RemoteHead head = RemoteHead.createHead("500202");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        return new Params(head, body);
    }

    /**
     * beginDate and endDate are passed through as strings in whatever format the caller built.
     * Nothing here parses them or checks that beginDate is not after endDate.
     */
    public static Params buildAccessRecordParams(String sessionId, String phoneNumber,
                                                 String siteguid, String beginDate, String endDate) {
        final RemoteHead head = RemoteHead.createHead("500207");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("begindate", beginDate);
        body.addProperty("enddate", endDate);
        return new Params(head, body);
    }

    /**
     * result is passed through without any check.
     */
    public static Params buildVisitorListParams(String sessionId, String phoneNumber, String siteguid,
                                                int result, String beginDate, String endDate) {
        final RemoteHead head = RemoteHead.createHead("500204");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("begindate", beginDate);
        body.addProperty("enddate", endDate);
        // result is added after the date range and is the only int member in this body.
        body.addProperty("result", result);
        return new Params(head, body);
    }

    /**
     * Builds the same body as buildAccessRecordParams under a different head code. Unlike
     * buildVisitorListParams, it sends no result filter.
     */
    public static Params buildInviteListParams(String sessionId, String phoneNumber, String siteguid,
                                                  String beginDate, String endDate) {
        final RemoteHead head = RemoteHead.createHead("500208");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("begindate", beginDate);
        body.addProperty("enddate", endDate);
        return new Params(head, body);
    }

    /**
     * description is sent as "remark" and result as an int, and neither is checked.
     */
    public static Params buildVisitorProcessParams(String sessionId, String phoneNumber, String siteguid,
                                                   String orderId, int result, String description) {
        final RemoteHead head = RemoteHead.createHead("500205");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("orderid", orderId);
        body.addProperty("result", result);
        body.addProperty("remark", description);
        return new Params(head, body);
    }

    /**
     * Looks up by orderId alone, under the same "orderid" key that buildVisitorProcessParams uses.
     */
    public static Params buildVisitorProcessListParams(String sessionId, String phoneNumber, String siteguid,
                                                  String orderId) {
        final RemoteHead head = RemoteHead.createHead("500210");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("orderid", orderId);
        return new Params(head, body);
    }

    /**
     * barcode, the invite's qrcode, is sent exactly as given.
     */
    public static Params buildInviteProcessListParams(String sessionId, String phoneNumber,
                                             String siteguid, String barcode) {
        final RemoteHead head = RemoteHead.createHead("500209");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("barcode", barcode);
        return new Params(head, body);
    }

    /**
     * Sends only the identity members and the house, with no date range or paging.
     */
    public static Params buildPayInfoListParams(String sessionId, String phoneNumber,
                                                String siteguid) {
        final RemoteHead head = RemoteHead.createHead("500301");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        return new Params(head, body);
    }

    /**
     * context is sent under "word". "date" and "time" come from DateUtil when this builder runs,
     * so Params built early and sent later carry the build time, not the send time.
     */
    public static Params buildNoticePostParams(String sessionId, String phoneNumber, String siteguid,
                                               String title, String context) {
        final RemoteHead head = RemoteHead.createHead("500311");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("title", title);
        body.addProperty("word", context);
        body.addProperty("date", DateUtil.currentDateKey());
        body.addProperty("time", DateUtil.currentTimeKey());
        return new Params(head, body);
    }

    /**
     * Sends no paging or date range, only identity and house.
     */
    public static Params buildNoticeListParams(String sessionId, String phoneNumber, String siteguid) {
        final RemoteHead head = RemoteHead.createHead("500312");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        return new Params(head, body);
    }

    /**
     * displayId is sent as "displayid". Detail and abort build identical bodies and differ only
     * in their head code.
     */
    public static Params buildDisplayDetailParams(String sessionId, String phoneNumber,
                                                  String siteguid, String displayId) {
        final RemoteHead head = RemoteHead.createHead("500313");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("displayid", displayId);
        return new Params(head, body);
    }

    public static Params buildDisplayAbortParams(String sessionId, String phoneNumber, String siteguid,
                                                  String displayId) {
        final RemoteHead head = RemoteHead.createHead("500314");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("displayid", displayId);
        return new Params(head, body);
    }

    /**
     * Takes the same three members as buildNoticeListParams, so only the head code distinguishes
     * the two requests.
     */
    public static Params buildDisplayTypeListParams(String sessionId, String phoneNumber,
                                                String siteguid) {
        final RemoteHead head = RemoteHead.createHead("500315");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        return new Params(head, body);
    }

    /**
     * Unlike the date-range builders, this one takes months under "beginmonth" and "endmonth".
     */
    public static Params buildBillListParams(String sessionId, String phoneNumber, String siteguid,
                                              String beginMonth, String endMonth) {
        final RemoteHead head = RemoteHead.createHead("500401");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("beginmonth", beginMonth);
        body.addProperty("endmonth", endMonth);
        return new Params(head, body);
    }

    public static Params buildCarListParams(String sessionId, String phoneNumber, String siteguid) {
        final RemoteHead head = RemoteHead.createHead("500403");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        return new Params(head, body);
    }

    /**
     * carNumber goes under "vehicleno", as in buildVisitorInviteParams, and month is sent as the
     * int member "number".
     */
    public static Params buildCarPriceParams(String sessionId, String phoneNumber, String siteguid,
                                           String carNumber, int month) {
        final RemoteHead head = RemoteHead.createHead("500404");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("vehicleno", carNumber);
        body.addProperty("number", month);
        return new Params(head, body);
    }

    /**
     * Has the same body as buildBillListParams, with months under "beginmonth" and "endmonth".
     * Only the head code differs.
     */
    public static Params buildPayRecordParams(String sessionId, String phoneNumber,
                                                 String siteguid, String beginMonth, String endMonth) {
        final RemoteHead head = RemoteHead.createHead("500407");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("beginmonth", beginMonth);
        body.addProperty("endmonth", endMonth);
        return new Params(head, body);
    }

    /**
     * payType goes to "type". Values are sent unchanged, and nothing here checks for zero or
     * negative amounts.
     */
    public static Params buildPayOrderParams(String sessionId, String phoneNumber, String siteguid,
                                             int payType, int payFee, int payItem, String requestId) {
        final RemoteHead head = RemoteHead.createHead("500406");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        // The three ints are added as JSON numbers, and requestId follows them as a string
        // supplied by the caller.
        body.addProperty("type", payType);
        body.addProperty("payfee", payFee);
        body.addProperty("payitem", payItem);
        body.addProperty("requestid", requestId);
        return new Params(head, body);
    }

    /**
     * statementId is sent under the key "innerid".
     */
    public static Params buildPayDetailParams(String sessionId, String phoneNumber, String siteguid,
                                              String statementId) {
        final RemoteHead head = RemoteHead.createHead("500408");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("innerid", statementId);
        return new Params(head, body);
    }

    /**
     * Unlike buildPayRecordParams, this sends no month range, only the identity members and the
     * house.
     */
    public static Params buildAllPayRecordParams(String sessionId, String phoneNumber, String siteguid) {
        final RemoteHead head = RemoteHead.createHead("500410");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        return new Params(head, body);
    }

    /**
     * Sends only identity and house. The type ids returned for this request are separate from the
     * "type" string that buildRepairSubmitParams sends.
     */
    public static Params buildRepairTypeListParams(String sessionId, String phoneNumber, String siteguid) {
        final RemoteHead head = RemoteHead.createHead("500501");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        return new Params(head, body);
    }

    /**
     * contactNumber goes to "contactphone", context to "detail" and typeId to "type" as a string.
     * Date and time are stamped from DateUtil when this runs.
     */
    public static Params buildRepairSubmitParams(String sessionId, String phoneNumber, String siteguid,
                                                 String contactName, String contactNumber,
                                                 String title, String context, String typeId,
                                                 RepairDetail.Pictures pictures) {
        final RemoteHead head = RemoteHead.createHead("500502");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("contactname", contactName);
        body.addProperty("contactphone", contactNumber);
        body.addProperty("title", title);
        body.addProperty("detail", context);
        body.addProperty("type", typeId);
        body.addProperty("date", DateUtil.currentDateKey());
        body.addProperty("time", DateUtil.currentTimeKey());
        // "picture" is added only when pictures is non-null and hasPicture() is true. Otherwise
        // the key is left out of the body rather than sent empty or null. When present, its value
        // is whatever Pictures.toString() produces.
        if (pictures != null && pictures.hasPicture()) {
            body.addProperty("picture", pictures.toString());
        }
        return new Params(head, body);
    }

    /**
     * Dates go under "begindate" and "enddate", the same keys buildAccessRecordParams and
     * buildComplainListParams use.
     */
    public static Params buildRepairHistoryParams(String sessionId, String phoneNumber, String siteguid,
                                                  String beginDate, String endDate) {
        final RemoteHead head = RemoteHead.createHead("500504");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("begindate", beginDate);
        body.addProperty("enddate", endDate);
        return new Params(head, body);
    }

    /**
     * orderId is sent as "repairid" and repairStatus as the int "lateststatus", unchanged.
     */
    public static Params buildRepairDetailParams(String sessionId, String phoneNumber, String siteguid,
                                                 String orderId, final int repairStatus) {
        final RemoteHead head = RemoteHead.createHead("500505");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("repairid", orderId);
        body.addProperty("lateststatus", repairStatus);
        return new Params(head, body);
    }

    public static Params buildRepairResultParams(String sessionId, String phoneNumber, String siteguid,
                                                 String orderId, boolean success, String desc) {
        final RemoteHead head = RemoteHead.createHead("500503");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("repairid", orderId);
        // Inverts the boolean into a number: true gives "result": 0 and false gives "result": 1.
        // The member is a JSON number, not a JSON boolean.
        body.addProperty("result", success ? 0 : 1);
        body.addProperty("appraise", desc);
        return new Params(head, body);
    }

    public static Params buildRepairRateParams(String sessionId, String phoneNumber, String siteguid,
                                               String orderId, RepairRate rate) {
        final RemoteHead head = RemoteHead.createHead("500506");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("repairid", orderId);
        // rate must be non-null because toString() is called on it. Its string form is exactly
        // what is sent under "comment", so changing RepairRate.toString changes this request.
        body.addProperty("comment", rate.toString());
        return new Params(head, body);
    }

    public static Params buildComplainListParams(String sessionId, String phoneNumber, String siteguid,
                                                String beginDate, String endDate) {
        // Builds the same body as buildRepairHistoryParams; only the head code differs.
        final RemoteHead head = RemoteHead.createHead("500603");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("begindate", beginDate);
        body.addProperty("enddate", endDate);
        return new Params(head, body);
    }

    /**
     * orderId is sent under "complainid".
     */
    public static Params buildComplainDetailParams(String sessionId, String phoneNumber, String siteguid,
                                                   String orderId) {
        final RemoteHead head = RemoteHead.createHead("500602");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("complainid", orderId);
        return new Params(head, body);
    }

    /**
     * Unlike buildRepairSubmitParams, this adds no date, time, contact or picture. Only title and
     * detail follow the house.
     */
    public static Params buildComplainSubmitParams(String sessionId, String phoneNumber, String siteguid,
                                                   String title, String detail) {
        final RemoteHead head = RemoteHead.createHead("500601");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("title", title);
        body.addProperty("detail", detail);
        return new Params(head, body);
    }

    /**
     * itempage is sent as an int with no bounds check, so a zero or negative page goes out as
     * given.
     */
    public static Params buildItemPageParams(String sessionid, String phonenumber, String siteguid, int itempage) {
        final RemoteHead head = RemoteHead.createHead("500701");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionid);
        body.addProperty("phonenumber", phonenumber);
        body.addProperty("house", siteguid);
        body.addProperty("itempage", itempage);
        return new Params(head, body);
    }

    /**
     * month is the report month as "yyyyMM".
     */
    public static Params buildFinanceReportParams(String sessionId, String phoneNumber, String siteguid,
                                                  String month) {
        // month is sent as the string member "month", unchanged.
        final RemoteHead head = RemoteHead.createHead("500801");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        body.addProperty("month", month);
        return new Params(head, body);
    }

    /**
     * Sends only the identity members and the house.
     */
    public static Params buildParkStateParams(String sessionId, String phoneNumber, String siteguid) {
        final RemoteHead head = RemoteHead.createHead("500802");
        final JsonObject body = new JsonObject();
        body.addProperty("sessid", sessionId);
        body.addProperty("phonenumber", phoneNumber);
        body.addProperty("house", siteguid);
        return new Params(head, body);
    }

    public static RequestBody buildPhotoBody(String path) {
        File file = new File(path);
        return RequestBody.create(MediaType.parse("image/*"), file);
    }
}
