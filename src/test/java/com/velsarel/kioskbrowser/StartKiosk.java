/*
 * The start command (README "Start the app"), not a test: its name matches none of surefire's
 * test patterns, so it runs only when asked for by name:
 *
 *   mvn -q test -Dtest=StartKiosk -Dsurefire.failIfNoSpecifiedTests=false -Dkiosk.url=https://...
 *
 * It starts the app under Robolectric where a device starts it, at the launcher activity, with the
 * kiosk URL from the command line in the settings, closes the permissions prompt, follows the
 * launcher to the kiosk screen, prints what the screen shows and draws it into
 * target/kiosk-screen.png.
 */
package com.velsarel.kioskbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velsarel.kioskbrowser.ui.Launcher;
import com.velsarel.kioskbrowser.util.PermissionsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class StartKiosk {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("kiosk.url", "");
        if (!url.isEmpty()) Kiosk.settings().putString("kiosk_url", url).apply();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        System.out.println("Start: " + Launcher.class.getName());
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        PermissionsDialog prompt = (PermissionsDialog) launcher.getSupportFragmentManager().findFragmentByTag("permissionsDialog");
        if (prompt != null) {
            System.out.println("Permissions prompt shown, closed");
            ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        Kiosk.idle(Duration.ofSeconds(1));

        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(launcher).getNextStartedActivity()) != null; ) started.add(0, intent);
        Intent next = null;
        ComponentName kioskScreen = new ComponentName(app, KioskActivity.class);
        for (Intent intent : started) {
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            System.out.println("Started: " + intent + (target == null ? "" : " -> " + target.activityInfo.name));
            if (next == null && target != null && kioskScreen.getClassName().equals(target.activityInfo.name)) next = intent;
        }
        if (next == null) throw new AssertionError("The launcher did not lead to the kiosk screen");

        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, next.setComponent(kioskScreen)).setup().get();
        Kiosk.idle(Duration.ofSeconds(2));
        System.out.println("Screen: " + kiosk.getClass().getName());
        System.out.println("Title: " + kiosk.getTitle());
        System.out.println("Web page URL: " + Kiosk.page(kiosk).getLastLoadedUrl());

        View screen = kiosk.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "kiosk-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath()
                + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
