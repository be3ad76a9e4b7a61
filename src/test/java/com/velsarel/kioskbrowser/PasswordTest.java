/*
 * Opens the kiosk screen's password prompt in the two ways a user can, five taps on the page or
 * the exit menu item, and checks where a right or wrong password leads. enter finds the shown
 * prompt by its tag, types and confirms; the started intent then tells settings from exit by its
 * "exit" extra.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.kioskbrowser.util.EnterPasswordDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    /**
     * Down and up at the same moment and point, (100, 300) in the web view, make one tap.
     */
    private static void tap(WebView web) {
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    private static void enter(KioskActivity kiosk, String password) {
        // The prompt is shown through a fragment transaction on the main looper, so it is looked
        // up only after a short idle.
        Kiosk.idle(Duration.ofMillis(10));
        EnterPasswordDialog dialog = (EnterPasswordDialog) kiosk.getSupportFragmentManager().findFragmentByTag("passwordDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.txt_password)).setText(password);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets what the button posts, a toast or a started screen, happen before the caller
        // checks.
        Kiosk.idle(Duration.ofMillis(10));
    }

    @Test
    public void tapSequenceAndPasswordOpenSettings() {
        KioskActivity kiosk = Kiosk.start();
        WebView web = Kiosk.webView(kiosk);
        for (int i = 0; i < 5; i++) tap(web);
        enter(kiosk, "1234");
        Intent next = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("exit"));
    }

    @Test
    public void exitNeedsTheRightPassword() {
        KioskActivity kiosk = Kiosk.start();
        while (shadowOf(kiosk).getNextStartedActivity() != null) ;
        // The loop above empties the queue of starts, since getNextStartedActivity removes what it
        // returns, so the null check below sees only starts made after this.
        shadowOf(kiosk).clickMenuItem(R.id.action_exit);
        enter(kiosk, "");
        shadowOf(kiosk).clickMenuItem(R.id.action_exit);
        enter(kiosk, "4321");
        assertNull(shadowOf(kiosk).getNextStartedActivity());
        assertEquals(kiosk.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());

        shadowOf(kiosk).clickMenuItem(R.id.action_exit);
        enter(kiosk, "1234");
        Intent next = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("exit", false));
    }
}
