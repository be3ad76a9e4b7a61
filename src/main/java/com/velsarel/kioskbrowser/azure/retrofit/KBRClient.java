/*
 * Retrofit service for the licence and device-status endpoints; each method returns a Call that
 * does nothing until it is executed or enqueued.
 */
package com.velsarel.kioskbrowser.azure.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface KBRClient {
    /**
     * The leading slash resolves the path from the host root of the base URL.
     */
    @POST("/api/DeviceStatus")
    Call<DeviceStatusResult> changeDeviceStatus(@Header("Company-Key") String companyKey, @Header("Registration-Key") String registrationKey, @Body DeviceStatusBody body);

    @POST("/Licence/Activate")
    Call<LicenceResult> activateLicence(@Body ActivateLicenceBody body);

    @POST("/Licence/Deactivate")
    Call<LicenceResult> deactivateLicence(@Body DeactivateLicenceBody body);

    /**
     * Streaming returns the body unbuffered, so callers must read it and then close it.
     */
    @Streaming
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrl(@Url String fileUrl);
}
