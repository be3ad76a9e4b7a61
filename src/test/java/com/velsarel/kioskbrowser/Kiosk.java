/*
 * Shared steps of the kiosk screen tests: a new start of the app on a device that has been up a
 * while, settings as the settings screen stores them, the launcher with its permissions prompt
 * closed, the kiosk screen started as the launcher starts it, time passing on the main thread,
 * and the page's web view in it.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.velsarel.kioskbrowser.fragment.WebViewFragment;
import com.velsarel.kioskbrowser.ui.Launcher;
import com.velsarel.kioskbrowser.util.PermissionsDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

public class Kiosk {

    /** A new start of the app (TestSupport.freshProcess) on a device that has been up a while. */
    public static void freshProcess() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        TestSupport.freshProcess();
    }

    public static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /**
     * The kiosk screen after the device has been up a while (the page loads at most once a second
     * of uptime).
     */
    public static KioskActivity start() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KioskActivity.class);
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, intent).setup().get();
        idle(Duration.ofSeconds(2));
        return kiosk;
    }

    /**
     * The launcher, its permissions prompt closed, returns what it hands on to.
     */
    public static Intent launch() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        PermissionsDialog prompt = (PermissionsDialog) launcher.getSupportFragmentManager().findFragmentByTag("permissionsDialog");
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(Duration.ofMillis(10));
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static WebView webView(KioskActivity kiosk) {
        return (WebView) ((ViewGroup) kiosk.findViewById(R.id.baseLayout)).getChildAt(0);
    }

    public static ShadowWebView page(KioskActivity kiosk) {
        return shadowOf(webView(kiosk));
    }

    /** The JavaScript interface that the page calls as Android. */
    public static WebViewFragment.WebAppInterface javascript(KioskActivity kiosk) {
        return (WebViewFragment.WebAppInterface) page(kiosk).getJavascriptInterface("Android");
    }
}
