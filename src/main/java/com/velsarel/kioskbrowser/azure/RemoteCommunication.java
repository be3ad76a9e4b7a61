/*
 * Static helpers for the kbr API. They keep heartbeat status in static KioskBrowser fields and run
 * asynchronous licence activation and deactivation, reporting the outcome to an optional listener.
 * The class also holds device status codes, including the one KRCommunication.unpairFromKBR sends
 * when unpairing, sends that status for the old settings screen (ChangeDeviceStatus), and keeps
 * the time of the old remote service's last successful heartbeat.
 */
package com.velsarel.kioskbrowser.azure;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.azure.retrofit.ActivateLicenceBody;
import com.velsarel.kioskbrowser.azure.retrofit.DeactivateLicenceBody;
import com.velsarel.kioskbrowser.azure.retrofit.DeviceStatusBody;
import com.velsarel.kioskbrowser.azure.retrofit.DeviceStatusResult;
import com.velsarel.kioskbrowser.azure.retrofit.LicenceResult;
import com.velsarel.kioskbrowser.helper.LicenceActivationListener;
import com.velsarel.kioskbrowser.helper.LicenceDeactivationListener;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class RemoteCommunication {
    public static final int DEVICE_REGISTRATION_ACTION_NEW_UID = 1;
    /**
     * Sent in DeviceStatusBody by KRCommunication.unpairFromKBR to mark this device as deleted.
     */
    public static final int DEVICE_STATUS_DELETED = 2;
    /**
     * SystemClock.elapsedRealtime of the last heartbeat of the old remote service
     * (PollingService) that the server took; PollingAlarmReceiver skips a heartbeat within
     * ALARM_CONN_STATUS_WINDOW of it.
     */
    public static long LAST_SUCCESSFUL_CONNECTION_STATUS_UPDATE = 0;


    /**
     * Records one heartbeat attempt. Success clears the message and resets the consecutive failure
     * count; failure increments the count and stores the message. For example, three failures
     * followed by a success give counts 1, 2, 3, 0. heartbeatConnectionAttempted becomes true in
     * both cases.
     */
    public static void setHeartbeatStatus(Boolean failed, String failMessage) {
        KioskBrowser.heartbeatFail = failed;
        if (!failed) {
            KioskBrowser.heartbeatFailMessage = null;
            KioskBrowser.heartbeatFailCount = 0;
        } else {
            KioskBrowser.heartbeatFailCount++;
            KioskBrowser.heartbeatFailMessage = failMessage;
        }
        KioskBrowser.heartbeatConnectionAttempted = true;
    }

    /**
     * Sends the licence key and Android ID, and only a body whose status is "ok" counts as
     * success. With a listener, success passes licenceKey and deleteLicenceFile to
     * onActivationSuccess. Without a listener, LicenceHelper.activateLicence(null, licenceKey) is
     * called directly and any exception it throws is ignored, so deleteLicenceFile has no effect.
     */
    public static void activateLicence(final LicenceActivationListener licenceActivationListener, String licenceKey, String androidID, boolean deleteLicenceFile) {
        try {
            ActivateLicenceBody activateLicenceBody = new ActivateLicenceBody();
            activateLicenceBody.licenceKey = licenceKey;
            activateLicenceBody.androidID = androidID;

            KioskBrowser.kbrApiClient.activateLicence(activateLicenceBody).
                    enqueue(new Callback<LicenceResult>() {
                        @Override
                        public void onResponse(Call<LicenceResult> call, Response<LicenceResult> response) {
                            if (response.body() != null) {
                                Timber.d("Message %s", String.valueOf(response.body().message));
                                Timber.d("Status %s", String.valueOf(response.body().status));

                                // contentEquals is exact and case-sensitive, so a status of "OK"
                                // is treated as a failure and its message goes to
                                // onActivationFailure.
                                if (response.body().status.contentEquals("ok")) {
                                    Timber.d("Licence Activated!");
                                    if (licenceActivationListener != null) {
                                        licenceActivationListener.onActivationSuccess(licenceKey, deleteLicenceFile);
                                    }
                                    else {
                                        try {
                                            LicenceHelper.getInstance().activateLicence(null, licenceKey);
                                        } catch(Exception ignored){

                                        }
                                    }
                                } else {
                                    if (licenceActivationListener != null) {
                                        licenceActivationListener.onActivationFailure(response.body().message);
                                    }
                                }

                            } else {
                                Timber.d(response.toString());
                            }
                        }

                        @Override
                        public void onFailure(Call<LicenceResult> call, Throwable t) {
                            Timber.d(t);
                            if (licenceActivationListener != null) {
                                licenceActivationListener.onActivationFailure(t.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            // Exceptions while building or enqueueing the request are only logged, and the
            // listener is not called.
            Timber.d(e);
        }
    }

    /**
     * Works like activateLicence, but success only notifies the listener; with no listener,
     * nothing else happens.
     */
    public static void deactivateLicence(final LicenceDeactivationListener licenceDeactivationListener, String licenceKey, String androidID) {
        try {
            DeactivateLicenceBody deactivateLicenceBody = new DeactivateLicenceBody();
            deactivateLicenceBody.licenceKey = licenceKey;
            deactivateLicenceBody.androidID = androidID;

            KioskBrowser.kbrApiClient.deactivateLicence(deactivateLicenceBody).
                    enqueue(new Callback<LicenceResult>() {
                        @Override
                        public void onResponse(Call<LicenceResult> call, Response<LicenceResult> response) {
                            if (response.body() != null) {
                                Timber.d("Message %s", String.valueOf(response.body().message));
                                Timber.d("Status %s", String.valueOf(response.body().status));

                                if (response.body().status.contentEquals("ok")) {
                                    Timber.d("Licence Deactivated!");
                                    if (licenceDeactivationListener != null) {
                                        licenceDeactivationListener.onDeactivationSuccess();
                                    }
                                } else {
                                    if (licenceDeactivationListener != null) {
                                        licenceDeactivationListener.onDeactivationFailure(response.body().message);
                                    }
                                }

                            } else {
                                Timber.d(response.toString());
                            }
                        }

                        @Override
                        public void onFailure(Call<LicenceResult> call, Throwable t) {
                            Timber.d(t);
                            if (licenceDeactivationListener != null) {
                                licenceDeactivationListener.onDeactivationFailure(t.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Asks the device-status endpoint to mark this device deleted, which unpairs it; the company
     * key goes along only when hasValidCompanyKey. The future gets the server's answer, or the
     * failure. Null when the request could not be sent.
     */
    public static ListenableFuture<DeviceStatusResult> ChangeDeviceStatus(Context context, boolean hasValidCompanyKey) {
        try {
            PreferencesHelper preferencesHelper = PreferencesHelper.init(context);
            final SettableFuture<DeviceStatusResult> future = SettableFuture.create();
            KioskBrowser.kbrApiClient.changeDeviceStatus(hasValidCompanyKey ? preferencesHelper.getCompanyKey() : null,
                    preferencesHelper.getRegistrationKey(),
                    new DeviceStatusBody(preferencesHelper.getDeviceUID(), DEVICE_STATUS_DELETED)).
                    enqueue(new Callback<DeviceStatusResult>() {
                        @Override
                        public void onResponse(Call<DeviceStatusResult> call, Response<DeviceStatusResult> response) {
                            if (response.body() != null) {
                                future.set(response.body());
                            } else {
                                future.setException(new IOException(response.toString()));
                            }
                        }

                        @Override
                        public void onFailure(Call<DeviceStatusResult> call, Throwable t) {
                            future.setException(t);
                        }
                    });
            return future;
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }
}
