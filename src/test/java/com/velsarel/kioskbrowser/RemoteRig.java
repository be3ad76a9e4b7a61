/*
 * Test helper for the remote-management tests: the KR stand-in (stubs/server KioskServer) on port
 * 8086 with a data folder of its own, a wait that keeps the main looper turning while the app's
 * calls run on their own threads, registration through the app's own KRCommunication, pushes as
 * Firebase and Pushy hand them over, and the Firebase token that a device with Play services
 * holds (Robolectric has none, so getToken fails with MISSING_INSTANCEID_SERVICE unless Firebase
 * finds the token in its cache). Each test starts as a new process would: Robolectric keeps the
 * app's static singletons (PreferencesHelper, the default EventBus, FirebaseApp, WorkManager)
 * from one test to the next.
 */
package com.velsarel.kioskbrowser;


import android.content.Context;
import android.content.Intent;

import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.velsarel.kioskbrowser.azure.KRCommunication;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.fcm.MyFcmListenerService;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.receiver.PushReceiver;

import kioskserver.KioskServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public class RemoteRig extends ExternalResource {
    public static final String KEY = "6f1c2e5a-0b7d-4c1e-9a3f-2d8b4e6c1a90";
    public final TemporaryFolder data = new TemporaryFolder();
    public KioskServer server;
    /** The InternalEvent types the app posted, in order. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<KioskActivity> kiosk;

    @Override
    protected void before() throws Throwable {
        newProcess();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        if (prefs.getDeviceUID().equals("undefined")) prefs.generateDeviceUID();
        EventBus.getDefault().register(this);
        data.create();
        write("registration-keys.txt", KEY.getBytes(StandardCharsets.UTF_8));
        server = TestSupport.startServer(data.getRoot().toPath());
    }

    @Override
    protected void after() {
        if (kiosk != null) kiosk.pause().stop().destroy();
        // heartbeats run on the common pool
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        try {
            // lets the stand-in finish answering a call the test has just seen arrive
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        server.stop();
        data.delete();
        newProcess();
    }

    private static void newProcess() {
        TestSupport.freshProcess();
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        WorkManagerImpl.setDelegate(null);
        PushReceiver.lastUniqueReferenceHandled = "";
        KioskBrowser.heartbeatFail = false;
    }

    @Subscribe
    public void onInternalEvent(InternalEvent event) {
        events.add(event.Type);
    }

    public KioskActivity startKiosk() {
        kiosk = Robolectric.buildActivity(KioskActivity.class).setup();
        return kiosk.get();
    }

    public Path write(String name, byte[] content) throws Exception {
        Path file = data.getRoot().toPath().resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    /** Registers with the stand-in through the app's own call and waits until it is done. */
    public void register() {
        KRCommunication.registerWithKey(KEY, false);
        TestSupport.waitFor("registration", () -> events.contains(InternalEvent.TYPE_REMOTE_REGISTRATION_SUCCESS));
    }

    /** The heartbeats the stand-in received that carry a device status message of that status. */
    public long statusMessages(String status) {
        return server.received("/klr/Heartbeat").stream().filter(body -> {
            try {
                JSONObject message = new JSONObject(body).optJSONObject("devicestatusmessage");
                return message != null && status.equals(message.optString("status"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).count();
    }

    /** A push from Firebase, as the platform hands it to the app's messaging service. */
    public static void fcmPush(String reference, int type) {
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage.Builder("kiosk")
                .addData("reference", reference).addData("type", String.valueOf(type)).build());
    }

    /** A push from Pushy, as its SDK broadcasts it to the app's receiver. */
    public static void pushyPush(String reference, int type) {
        new PushReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("pushy.me").putExtra("reference", reference).putExtra("type", type));
    }

    /** Puts a token in Firebase's instance-ID cache, where getToken looks first. */
    public static void seedFcmToken(String token) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        String entry = new JSONObject().put("token", token).put("appVersion", version)
                .put("timestamp", System.currentTimeMillis()).toString();
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", entry).commit();
    }
}
