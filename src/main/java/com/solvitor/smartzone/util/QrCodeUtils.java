/*
 * Builds a signed order code from a scanned QR string and renders strings as QR bitmaps with
 * ZXing. buildOrderCode cuts fixed fields out of the scan, adds the current time, and appends part
 * of an MD5 hash over those fields plus SALT. The date, formatter and digest are static and reused
 * on every call.
 */
package com.solvitor.smartzone.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QrCodeUtils {

    private static final String SALT = "YOUR_QR_CODE_SALT";
    private static final String CODE_PREFIX_00 = "00";
    private static final String CODE_PREFIX_01 = "01";

    private static Date date = new Date();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
    private static MessageDigest md5Digest;

    private static StringBuilder stringBuilder;
    static {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            md5Digest = null;
        }
        stringBuilder = new StringBuilder();
    }

    /**
     * create a valid order code through qr code
     * 
     * @param qrCode
     *                  current qr code
     * @param isExit
     *                  flag of In/Out
     * @return
     *                  order code
     */
    public static String buildOrderCode(String qrCode, boolean isExit) {
        // A scan shorter than 96 characters yields null; characters 16 to 27 and from 80 on are
        // never copied into the result.
        if (qrCode.length() < 96) {
            return null;
        }
        String prefix = qrCode.substring(0, 6);
        String tokenSub = qrCode.substring(6, 16);
        String card = qrCode.substring(28, 80);
        date.setTime(System.currentTimeMillis());
        String datetime = dateFormat.format(date);
        // The hash covers the uppercased token, time, card and SALT, but not the prefix.
        String prevMD5 = (tokenSub + datetime + card + SALT).toUpperCase();
        md5Digest.update(prevMD5.getBytes());
        // digest() also resets md5Digest, so the next call starts from an empty state.
        byte[] bytes = md5Digest.digest();
        String md5Str = CommonUtils.bytesToHex(bytes);
        int md5Len = md5Str.length();
        // The result is 6 + 10 + 12 + 52 + 16 = 96 characters: prefix, token, yyMMddHHmmss time,
        // card, then the last 16 hex characters of the hash.
        return prefix + tokenSub + datetime + card + md5Str.substring(md5Len - 16, md5Len);
    }

    public static Bitmap createQrCode(String content, int dstWidth, int dstHeight) {
        Bitmap bitmap = null;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, dstWidth, dstHeight);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                int index = row * width;
                for (int col = 0; col < width; col++, index++) {
                    // Set modules become opaque black and all the others opaque white.
                    pixels[index] = matrix.get(col, row) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            // RGB_565 is enough because both colors are opaque.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // the matrix may be wider than asked: its rows are width long
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when encoding or bitmap creation threw.
        return bitmap;
    }

}
