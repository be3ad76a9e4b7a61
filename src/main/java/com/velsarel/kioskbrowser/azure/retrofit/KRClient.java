/*
 * Retrofit service for device registration, push-token upload, configuration fetches, file
 * downloads and heartbeats. Fixed paths resolve against the base URL. The dynamic-URL methods take
 * a full address instead.
 */
package com.velsarel.kioskbrowser.azure.retrofit;

import com.google.gson.JsonElement;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface KRClient {

    /**
     * Unlike the other fixed-path calls, this one sends no subscription-key header, so the device
     * can call it before it has a key.
     */
    @POST("/klr/RegisterDevice")
    Call<JsonElement> registerDevice(@Body KRRegisterDeviceBody body);

    @POST("/klr/DeregisterDevice")
    Call<ResponseBody> deregisterDevice(@Header("subscription-key") String subKey, @Body KRDeregisterDeviceBody body);

    @POST("/klr/RegisterFCMToken")
    Call<ResponseBody> registerFCMToken(@Header("subscription-key") String subKey, @Body KRRegisterFCMTokenBody body);

    /**
     * The identifier and the force flag are added to the URL as query parameters.
     */
    @GET("/klr/GetKBConfiguration")
    Call<JsonElement> getConfig(@Header("subscription-key") String subKey, @Query("identifier") String identifier, @Query("force") boolean force);

    /**
     * No header is added here, so any key must already be in the URL.
     */
    @GET
    Call<JsonElement> getConfigWithDynamicUrlRaw(@Url String url);

    @GET
    @Streaming
    Call<ResponseBody> downloadFileWithDynamicUrl(@Url String fileUrl);

    /**
     * Posts a caller-built raw body as-is to the full URL passed in.
     */
    @POST
    Call<ResponseBody> heartbeat(@Url String signalrUrl, @Body RequestBody json);
}
