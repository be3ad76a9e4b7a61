/*
 * Registers the device with a remote configuration service using a registration key, and sends the
 * Firebase messaging token to that service. registerWithKey checks and stores the key.
 * registerDevice posts start, success and fail InternalEvents on the EventBus, adding a
 * _PROVISIONING suffix for provisioning keys. On success it stores the subscription key and
 * registration state, starts the polling services, clears the provisioning key, sends the FCM
 * token if it has not been sent yet, and ends any Azure pairing through unpairFromKBR. Every
 * network call is an asynchronous Retrofit enqueue, so results arrive later in callbacks and
 * shared state lives in PreferencesHelper and static KioskBrowser fields.
 */
package com.velsarel.kioskbrowser.azure;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.azure.retrofit.DeviceStatusBody;
import com.velsarel.kioskbrowser.azure.retrofit.DeviceStatusResult;
import com.velsarel.kioskbrowser.azure.retrofit.KRRegisterDeviceBody;
import com.velsarel.kioskbrowser.azure.retrofit.KRRegisterFCMTokenBody;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.service.AutomaticConfigPollingIntentService;
import com.velsarel.kioskbrowser.service.KRPollingJobIntentService;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.Misc;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class KRCommunication {
    public static void registerWithKey(String key, Boolean isProvisioningKey) {
        // Does nothing when the device is already paired or registered, or when
        // Misc.isKRRegistrationKey rejects the key.
        if(PreferencesHelper.getInstance().isRemotelyPairedOrRegistered() || !Misc.isKRRegistrationKey(key))
            return;
        else {
            if(isProvisioningKey) {
                // Store the provisioning registration key; cleared once registration succeeds
                PreferencesHelper.getInstance().setProvisioningRegistrationKey(key);
            }

            // registerDevice only enqueues the request, so the next line saves the raw key before
            // any response arrives, whether or not registration then succeeds. A successful
            // response later overwrites it with the value extracted by
            // Misc.getKRRegistrationKeyFromString.
            registerDevice(key, isProvisioningKey);

            PreferencesHelper.getInstance().setRegistrationKey(key);
        }
    }
    /**
     * Posts the start event, then enqueues a registration request carrying the device UID and the
     * extracted key. isProvisioningKey chooses which event family is posted throughout.
     */
    public static void registerDevice(String key, Boolean isProvisioningKey) {
        try {
            // Exceptions thrown from here up to the enqueue are caught by the catch at the end of
            // this method and only logged.
            final String registrationKey = Misc.getKRRegistrationKeyFromString(key);

            if(!isProvisioningKey) {
                // We aren't provisioning, post local event that we have started remote config registration
                EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_START));
            }
            else {
                // We ARE provisioning, post local event that we have started remote config registration for provisioning
                EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_START_PROVISIONING));
            }

            KioskBrowser.krClient.registerDevice(new KRRegisterDeviceBody(PreferencesHelper.getInstance().getDeviceUID(), registrationKey)).
                    enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                            // Only a 2xx response counts as success. The body is expected to be a
                            // JSON object with a string member "subscriptionkey".
                            if (response.isSuccessful()) {
                                Timber.d("Registered device successfully");
                                JsonObject body = response.body().getAsJsonObject();
                                // The stored subscription key is what sendFCMToken later sends
                                // with the token registration.
                                PreferencesHelper.getInstance().setSubscriptionKey(body.get("subscriptionkey").getAsString());
                                PreferencesHelper.getInstance().setRegistrationKey(registrationKey);
                                PreferencesHelper.getInstance().setRegisteredWithKR(true);

                                // Both polling services start at once, and then the recurring
                                // automatic config polling is set up. All of them use the
                                // application context, because this callback can run after any
                                // activity is gone.
                                AutomaticConfigPollingIntentService.startPoll(KioskBrowser.getInstance().getApplicationContext(), new Intent(KioskBrowser.getInstance().getApplicationContext(), AutomaticConfigPollingIntentService.class), false);
                                KRPollingJobIntentService.startPoll(KioskBrowser.getInstance().getApplicationContext(), new Intent(KioskBrowser.getInstance().getApplicationContext(), KRPollingJobIntentService.class));
                                AppState.setupAutomaticConfigPolling(KioskBrowser.getInstance().getApplicationContext());

                                // The provisioning key is cleared only here, after a successful
                                // registration, so a failed attempt leaves it stored.
                                PreferencesHelper.getInstance().setProvisioningRegistrationKey("");

                                // Passing null makes sendFCMToken send whatever token Firebase
                                // currently returns.
                                if(!PreferencesHelper.getInstance().sentFCMTokenToServer())
                                    KRCommunication.sendFCMToken(null);

                                if(!isProvisioningKey) {
                                    // We aren't provisioning, post local event that we have finished remote config registration
                                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_SUCCESS));
                                }
                                else {
                                    // We ARE provisioning, post local event that we have finished remote config registration for provisioning
                                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_SUCCESS_PROVISIONING));
                                }

                                // After this registration succeeds, an existing Azure pairing is
                                // ended through unpairFromKBR. That call reads the registration
                                // key just stored above.
                                if (PreferencesHelper.getInstance().isRemotelyPairedAzure()) {
                                    unpairFromKBR();
                                }
                            } else {
                                // On a non-2xx response no preference is changed here; only the
                                // fail event is posted.
                                Timber.d("Failed to register device, response code %s", response.code());
                                if(!isProvisioningKey) {
                                    // We aren't provisioning, post local event that we have failed remote config registration
                                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_FAIL));
                                }
                                else {
                                    // We ARE provisioning, post local event that we have failed remote config registration for provisioning
                                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING));
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonElement> call, Throwable t) {
                            // Covers network or conversion failures, which post the same fail
                            // events as a non-2xx response.
                            Timber.d(t);
                            if(!isProvisioningKey) {
                                // We aren't provisioning, post local event that we have failed remote config registration
                                EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_FAIL));
                            }
                            else {
                                // We ARE provisioning, post local event that we have failed remote config registration for provisioning
                                EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING));
                            }
                        }
                    });
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Reports DEVICE_STATUS_DELETED for this device UID, using the stored company key and
     * registration key. It then clears local pairing with unpairDevice(false) in every outcome: a
     * body, no body, or a failed call.
     */
    private static void unpairFromKBR() {
        DeviceStatusBody deviceStatusBody = new DeviceStatusBody(PreferencesHelper.getInstance().getDeviceUID(), RemoteCommunication.DEVICE_STATUS_DELETED);

        KioskBrowser.kbrApiClient.changeDeviceStatus(PreferencesHelper.getInstance().getCompanyKey(), PreferencesHelper.getInstance().getRegistrationKey(), deviceStatusBody).
                enqueue(new Callback<DeviceStatusResult>() {
                    @Override
                    public void onResponse(Call<DeviceStatusResult> call, Response<DeviceStatusResult> response) {
                        // The response body is only logged; its unpairDevice or hasUpdated values
                        // do not change what happens locally.
                        if (response.body() != null) {
                            Timber.d(response.body().toString());
                            Timber.d("Unpair %s", String.valueOf(response.body().unpairDevice()));
                            Timber.d("Updated %s", String.valueOf(response.body().hasUpdated()));
                            Timber.d("Message %s", String.valueOf(response.body().message));
                        } else {
                            Timber.d(response.toString());
                        }
                        PreferencesHelper.getInstance().unpairDevice(false);
                    }

                    @Override
                    public void onFailure(Call<DeviceStatusResult> call, Throwable t) {
                        Timber.d(t);
                        PreferencesHelper.getInstance().unpairDevice(false);
                    }
                });
    }

    /**
     * Fetches the current Firebase token asynchronously, then posts either refreshedToken or the
     * fetched token, together with the stored subscription key and device UID. The result is
     * recorded in sentFCMTokenToServer and KioskBrowser.pushFailMessage. Only a success listener
     * is attached, so if the token fetch fails, neither value changes.
     */
    public static void sendFCMToken(String refreshedToken) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> {
                        // getToken runs even when a token is supplied, and the supplied one wins.
                        // For example, sendFCMToken(null) sends Firebase's token, while
                        // sendFCMToken("x") sends "x".
                        String tokenToSend = refreshedToken == null ? token : refreshedToken;
                        KioskBrowser.krClient.registerFCMToken(PreferencesHelper.getInstance().getSubscriptionKey(),
                                new KRRegisterFCMTokenBody(PreferencesHelper.getInstance().getDeviceUID(), tokenToSend)).
                                enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if(response.isSuccessful()) {
                                            // Setting this flag true stops later successful
                                            // registrations from sending the token again.
                                            PreferencesHelper.getInstance().setSentFCMTokenToServer(true);
                                            KioskBrowser.pushFailMessage = null;
                                        } else {
                                            Timber.d(response.toString());
                                            PreferencesHelper.getInstance().setSentFCMTokenToServer(false);
                                            // A non-2xx response gets the fixed message "Unknown
                                            // error", because the error body is not read.
                                            KioskBrowser.pushFailMessage = "Unknown error";
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        Timber.d(t);
                                        PreferencesHelper.getInstance().setSentFCMTokenToServer(false);
                                        KioskBrowser.pushFailMessage = t.getMessage();
                                    }
                                });
                    });


        } catch (Exception e) {
            // Only exceptions thrown while starting the token request reach here; errors inside
            // the callbacks are handled there.
            Timber.d(e);
        }
    }
}
