/*
 * Shared test helper. Robolectric builds a new application for each test but keeps the static
 * state that app classes got in the tests before; freshProcess drops what a new process would not
 * have. On a device Retrofit hands its callbacks to the main thread (its Android platform, chosen
 * by the VM name "Dalvik"); on the JVM it calls them on OkHttp's threads, where the app's toasts
 * fail, so freshProcess gives the licence and KR clients the executor a device gives them. startServer runs
 * the server stand-in on the port the app's server addresses name, and waitFor lets answers that
 * arrive on other threads reach the main looper.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.EnqueuedWork;

import com.afollestad.inquiry.Inquiry;

import com.velsarel.kioskbrowser.azure.retrofit.KBRClient;
import com.velsarel.kioskbrowser.azure.retrofit.KRClient;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.ProModeHelper;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kioskserver.KioskServer;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class TestSupport {

    private TestSupport() {}

    public static Context freshProcess() {
        Context app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ProModeHelper.class, "sInstance", null);
        // the application's own reference too, which its crash handler reads
        ReflectionHelpers.setField(app, "preferencesHelper", PreferencesHelper.init(app));
        DeviceOwner.lastProvisionedCheck = 0;
        KioskBrowser.setUIActivityRunning(false);
        KioskBrowser.setActivityLaunched();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Inquiry.class, "INSTANCES").clear();
        EnqueuedWork.clear();
        KioskBrowser.kbrApiClient = onMainThread(KBRClient.class, app.getString(R.string.azure_webapi));
        KioskBrowser.krClient = onMainThread(KRClient.class, app.getString(R.string.azure_kr_management_webapi));
        return app;
    }

    private static <T> T onMainThread(Class<T> client, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build().create(client);
    }

    /** Waits a while for the port, which a server of another test run may hold. */
    public static KioskServer startServer() throws Exception {
        return startServer(Files.createTempDirectory("kioskserver"));
    }

    /** The stand-in serving the data folder on the port that the app's server addresses name. */
    public static KioskServer startServer(Path data) throws Exception {
        KioskServer server = new KioskServer(data);
        for (int attempt = 0; ; attempt++) {
            try {
                server.start(8086);
                return server;
            } catch (BindException e) {
                if (attempt == 600) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Turns the main looper until the condition holds, for at most 30 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
