/*
 * Builds and reads the head of each service message. Request heads carry the API code plus a fresh
 * id, date, time, message attribute and safety flag, signed by an MD5 mac, while response heads
 * expose the return code and its description. createHead is the entry point for requests: it
 * constructs the head and then calls genEncryptMeta, which must run after every signed field is
 * final because the mac covers them. Timestamps and the mac input go through static Date,
 * SimpleDateFormat, MessageDigest and StringBuilder objects shared by all instances.
 */
package com.solvitor.smartzone.network;

import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.Marker;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RemoteHead implements Marker {
    /**
     * These separators and key names are used both in the mac input and in toString.
     */
    static final String JOIN_FLAG = "&";
    static final String EQUAL_FLAG = "=";
    static final String KEY = "key";

    static final String VER = "ver";
    static final String MCODE = "mcode";
    /**
     * The protocol version is part of the mac input, so any change must happen before
     * genEncryptMeta.
     */
    public String ver = "0001";
    public String mcode; // api functional code
    /**
     * request id, format yyMMddHHmmssSSSS
     */
    static final String MID = "mid";
    public String mid;
    /**
     * 20 - mobile client
     */
    static final String MSG_ATR = "msgatr";
    static final String MSG_ATR_FROM_MOBLIE = "20";
    public String msgatr;
    /**
     * 11 - MD5
     */
    static final String ENCRYPT_BY_MD5 = "11";
    static final String SAFE_FLAG = "safeflg";
    public String safeflg;
    static final String DATE = "date";
    public String date; // YYYYMMDD
    static final String TIME = "time";
    public String time; // HHMMSS

    /**
     * 0000 - success
     * other - failed
     */
    static final String RET_CODE = "rcode";
    public String rcode; // return code
    static final String DESC = "desc";
    public String desc; // description of the return code

    static final String MAC = "mac";
    public String mac;

    /* for internal use */
    private static Date sDate = new Date();
    /**
     * SSSS pads the milliseconds to four digits, so 567 ms becomes 0567 and the id is always 16
     * characters.
     */
    private static SimpleDateFormat sMidFormat = new SimpleDateFormat("yyMMddHHmmssSSSS");
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat sTimeFormat = new SimpleDateFormat("HHmmss");
    /**
     * Stays null when MD5 is unavailable, and genEncryptMeta then sends an empty mac.
     */
    private static MessageDigest sMD5Encrypt;
    private static StringBuilder sStringBuilder;

    static {
        try {
            sMD5Encrypt = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            sMD5Encrypt = null;
        }

        sStringBuilder = new StringBuilder();
    }

    /********** static methods ***********/
    public static RemoteHead createHead(String _code) {
        // The constructor alone leaves mid, date, time, msgatr, safeflg and mac null;
        // genEncryptMeta fills them.
        RemoteHead _head = new RemoteHead(_code);
        _head.genEncryptMeta();

        return _head;
    }

    /**
     * @return [yyyyMMdd] string of the current time
     */
    public static String convertCurrentDate(long _ts) {
        // update the date first
        sDate.setTime(System.currentTimeMillis());
        return sDateFormat.format(sDate);
    }

    /**
     * @return [HHmmss] string of the current time
     */
    public static String convertCurrentTime(long _ts) {
        // update the time first
        sDate.setTime(System.currentTimeMillis());
        return sTimeFormat.format(sDate);
    }

    /**
     * @param _code API MCODE
     */
    RemoteHead(String _code) {
        this(_code, null, null);
    }

    /**
     * Sets only the code, return code and description; the id, time and mac fields stay null until
     * genEncryptMeta runs.
     */
    RemoteHead(String _code, String _ret, String _desc) {
        this.mcode = _code;
        this.rcode = _ret;
        this.desc = _desc;
    }

    // auto generate the encrypt meta data
    public void genEncryptMeta() {
        this.msgatr = MSG_ATR_FROM_MOBLIE;
        this.safeflg = ENCRYPT_BY_MD5;

        // generate new head meta data
        // update the ts
        sDate.setTime(System.currentTimeMillis());
        // mid, date and time are all formatted from the one sDate value, so they describe the same
        // instant.
        this.mid = sMidFormat.format(sDate);
        this.date = sDateFormat.format(sDate);
        this.time = sTimeFormat.format(sDate);

        // calculate the mac
        sStringBuilder.delete(0, sStringBuilder.length());
        // The shared builder is emptied first so no earlier text leaks in. The input is the pairs
        // mcode, mid, date, time, ver, msgatr, safeflg and key, joined as
        // "mcode=...&mid=...&key=..." in that fixed order, so any change in order or value changes
        // the hash.
        String _str = sStringBuilder.append(MCODE)
                .append(EQUAL_FLAG).append(this.mcode)
                .append(JOIN_FLAG).append(MID)
                .append(EQUAL_FLAG).append(this.mid)
                .append(JOIN_FLAG).append(DATE)
                .append(EQUAL_FLAG).append(this.date)
                .append(JOIN_FLAG).append(TIME)
                .append(EQUAL_FLAG).append(this.time)
                .append(JOIN_FLAG).append(VER)
                .append(EQUAL_FLAG).append(this.ver)
                .append(JOIN_FLAG).append(MSG_ATR)
                .append(EQUAL_FLAG).append(this.msgatr)
                .append(JOIN_FLAG).append(SAFE_FLAG)
                .append(EQUAL_FLAG).append(this.safeflg)
                .append(JOIN_FLAG).append(KEY)
                .append(EQUAL_FLAG).append(RemoteApi.SIGN_KEY)
                .toString();
        if (null != sMD5Encrypt) {
            // getBytes uses the platform default charset, and digest() resets the MessageDigest,
            // so the next head starts from an empty state.
            sMD5Encrypt.update(_str.getBytes());
            // CommonUtils.bytesToHex turns the 16 digest bytes into the mac text.
            this.mac = CommonUtils.bytesToHex(sMD5Encrypt.digest());
        } else {
            this.mac = "";
        }
    }

    public boolean isRetOK() {
        // The constant comes first, so a null rcode, as on a fresh request head, gives false
        // instead of throwing.
        return RemoteApi.RESULT_OK.equals(rcode);
    }

    public boolean isNeedActive() {
        return RemoteApi.RESULT_0030.equals(rcode) || RemoteApi.RESULT_0031.equals(rcode);
    }

    @Override
    public String toString() {
        // The labels "code" and "ret" differ from the field names mcode and rcode under which Gson
        // writes them.
        return VER + EQUAL_FLAG + this.ver + ", "
                + "code" + EQUAL_FLAG + this.mcode + ", "
                + MID + EQUAL_FLAG + this.mid + ", "
                + MSG_ATR + EQUAL_FLAG + this.msgatr + ", "
                + SAFE_FLAG + EQUAL_FLAG + this.safeflg + ", "
                + MAC + EQUAL_FLAG + this.mac + ", "
                + DATE + EQUAL_FLAG + this.date + ", "
                + TIME + EQUAL_FLAG + this.time + ", "
                + "ret" + EQUAL_FLAG + this.rcode + ", "
                + DESC + EQUAL_FLAG + this.desc;
    }
}
