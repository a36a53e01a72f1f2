/*
 * Uploads a local image file to an HTTP endpoint as a single-part multipart/form-data POST and
 * returns the server's reply body as a string. uploadImageAsync wraps the blocking uploadImage in
 * an Observable, so the work runs only when the Observable is subscribed. Failures never reach
 * onError; they appear as a null emission. The endpoint comes from the smartzone.upload_url system
 * property, falling back to UPLOAD_URL.
 */
package com.solvitor.smartzone.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.solvitor.smartzone.util.DebugLog;

import rx.Observable;
import rx.functions.Func1;

public class ImageUploader {
    public static final String BASE_URL = "http://images.upload.example:7981";
    private static final String UPLOAD_URL = BASE_URL + "/pic_upload.php";

    public static final String USER_TYPE = "user";
    public static final String NORMAL_TYPE = "normal";

    /**
     * The value 0 only starts the chain, and the upload runs inside map on each subscription. No
     * scheduler is set here, so it runs on the subscribing thread. It emits the reply text, or
     * null when the file is missing or the request fails.
     */
    public static Observable<String> uploadImageAsync(final String path, final String imageType) {
        return Observable.just(0).map(new Func1<Integer, String>() {
            @Override
            public String call(Integer integer) {
                return uploadImage(path, imageType);
            }
        });
    }

    private static String uploadImage(String path, String imageType) {
        File file = new File(path);
        // A missing file yields null before any connection is opened.
        if (!file.exists()) {
            return null;
        }

        HttpURLConnection httpURLConnection = null;
        OutputStream out = null;
        InputStream fileIn = null;
        InputStream in = null;
        String result = null;
        try {
            // 服务器的域名 upload.php门户地址
            URL url = new URL(System.getProperty("smartzone.upload_url", UPLOAD_URL));
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // Only the connect phase is bounded, to one second; reading the reply has no timeout
            // set here.
            httpURLConnection.setConnectTimeout(1000);
            httpURLConnection.setRequestMethod("POST");
            /* 设置请求头 */
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----123456789");
            httpURLConnection.setRequestProperty("User-Agent", "example.smarthome");
            // The image category, such as USER_TYPE or NORMAL_TYPE, is sent as a custom header
            // rather than as a form field.
            httpURLConnection.setRequestProperty("Image-Type", imageType);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            /* 获得输出流，写入编码数据 */
            byte[] bytes = null;
            out = new DataOutputStream(httpURLConnection.getOutputStream());
            StringBuilder sb = new StringBuilder();
            /* 把图像数据写入输出流 */
            sb.append("------").append("123456789").append("\r\n");
            // The part delimiter is two dashes plus the boundary declared in Content-Type. The
            // part is always labelled image/jpeg, whatever the file holds.
            sb.append("Content-Disposition: form-data; name='picture'; filename='"
                    + file.getName() + "'\r\n");
            sb.append("Content-Type: image/jpeg\r\n");
            sb.append("\r\n");
            String s = sb.toString();
            out.write(s.getBytes());
            fileIn = new FileInputStream(file);
            // File bytes are streamed in 6 KB chunks, so the whole image is never held in memory.
            bytes = new byte[6 * 1024];
            int len;
            while ((len = fileIn.read(bytes)) != -1) {
                out.write(bytes, 0, len);
            }
            /* 结尾标志 */
            String end = "\r\n------123456789--";
            // The closing delimiter is the boundary line followed by a trailing "--", which ends
            // the body.
            out.write(end.getBytes());
            /* 获得服务器回应 */
            in = httpURLConnection.getInputStream();
            // Fetching the input stream completes the request. An error status makes it throw,
            // which lands in the catch and yields null.
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            bytes = new byte[1024];
            while ((len = in.read(bytes)) != -1) {
                reply.write(bytes, 0, len);
            }
            // The reply bytes are decoded with the platform default charset.
            result = reply.toString();
        } catch (Exception e) {
            DebugLog.debug(DebugLog.TAG_NET, "uploadImage error: ", e);
            result = null;
        } finally {
            // Each close is guarded separately, so a failure closing one stream does not skip the
            // others or the disconnect.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return result;
    }
}
