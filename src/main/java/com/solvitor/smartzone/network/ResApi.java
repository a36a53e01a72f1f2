/*
 * A deprecated Retrofit interface that uploads one image as a multipart POST to an upload script
 * on a separate base URL, and returns the raw reply text as an RxJava Observable.
 */
package com.solvitor.smartzone.network;

import okhttp3.RequestBody;

import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import rx.Observable;

@Deprecated
public interface ResApi {
    String BASE_URL = "http://203.0.113.10:9884";
    long CONNECT_TIMEOUT = 30L;
    long READ_TIMEOUT = 60L;
    long WRITE_TIMEOUT = 90L;
    int RETRY_COUNT = 2;

    /**
     * The part name embeds a quoted filename, so the image is sent as field "picture" with
     * filename holder.jpg whatever the real file name was.
     */
    @Multipart
    @Headers({
            "User-Agent: demo.client",
            "Image-Type: normal"
    })
    @POST("/pic_upload.php")
    Observable<String> uploadImage(@Part("picture\"; filename=\"holder.jpg\" ") RequestBody _img);
}
