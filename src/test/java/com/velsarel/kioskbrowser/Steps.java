/*
 * Shared steps of the drawer, screensaver, upload and download tests: a fresh process (the app's
 * singletons as a new start of the app leaves them, not as the previous test left them), settings
 * as the settings screen stores them, and time passing on the main thread.
 */
package com.velsarel.kioskbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class Steps {

    /** A new start of the app on a device that has been up a while. */
    public static void freshProcess() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "sInstance", null);
        PreferencesHelper.init(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        DeviceOwner.lastProvisionedCheck = 0;
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    public static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The kiosk page's web view. */
    public static WebView page(KioskActivity kiosk) {
        return (WebView) ((ViewGroup) kiosk.findViewById(R.id.baseLayout)).getChildAt(0);
    }
}
