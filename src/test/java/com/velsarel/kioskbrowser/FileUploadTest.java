/*
 * Checks the path of a page's file input: the kiosk's chrome client starts CameraActivity, which
 * opens a picker or a camera app and hands the chosen URIs to the page's callback before returning
 * to the kiosk. chooseFiles calls onShowFileChooser with stub parameters and a callback that
 * records into the chosen and answered fields. It then stops the kiosk and builds CameraActivity
 * from the intent the kiosk started. Answers are fed back through receiveResult, as the picker or
 * camera would return them.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    private ActivityController<KioskActivity> kiosk;
    /**
     * The URIs the callback last received; null both before an answer and when the answer itself
     * is null.
     */
    private Uri[] chosen;
    /**
     * Set when the callback runs, which tells a null answer apart from no answer.
     */
    private boolean answered;
    /**
     * True once an earlier chooseFiles has stopped the kiosk, so the next call brings it back to
     * the foreground first.
     */
    private boolean inBackground;

    @Before
    public void setUp() {
        Kiosk.freshProcess();
        kiosk = Robolectric.buildActivity(KioskActivity.class).setup();
    }

    /**
     * Multiple selection makes the chooser wrap a GET_CONTENT intent with EXTRA_ALLOW_MULTIPLE;
     * the picked items come back as ClipData and reach the page in order, then the camera screen
     * finishes and starts the kiosk.
     */
    @Test
    public void picturesPickedForThePageReachItsFileInput() {
        CameraActivity camera = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false);
        Intent chooser = shadowOf(camera).getNextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri first = Uri.parse("content://media/external/images/media/1");
        Uri second = Uri.parse("content://media/external/images/media/2");
        Intent picked = new Intent();
        // The first item goes in through newRawUri with an empty label and the second is appended,
        // so the result carries two URIs.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        picked.setClipData(clip);
        shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, picked);

        assertArrayEquals(new Uri[]{first, second}, chosen);
        assertTrue(camera.isFinishing());
        assertEquals(KioskActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With a camera app installed, capture starts ACTION_IMAGE_CAPTURE and the photo is handed on
     * even though the result intent is null; a cancelled pick afterwards answers the page with
     * null.
     */
    @Test
    public void aPhotoTakenIsHandedOnAndACancelledPickHandsOnNothing() {
        // a camera app, and storage laid out as on a device: the public Pictures folder, where the
        // photo goes, inside the external storage
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Pointing external storage at the parent of Pictures puts the Pictures folder inside it,
        // as on a device.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cameraApp, captures);
        CameraActivity camera = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN, true);
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera returns no data; the URI handed on is a file in Pictures chosen by
        // CameraActivity, while the camera app got a content URI as EXTRA_OUTPUT.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(1, chosen.length);
        assertEquals(pictures, new File(chosen[0].getPath()).getParentFile());
        assertEquals(ContentResolver.SCHEME_CONTENT, ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        camera = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN, false);
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // answered being true while chosen is null shows the callback ran with null rather than
        // not at all.
        assertTrue(answered);
        assertNull(chosen);
    }

    /**
     * With no app answering ACTION_IMAGE_CAPTURE, a capture request falls back to the chooser.
     */
    @Test
    public void aPhotoAskedForWithNoCameraAppOpensThePicker() {
        CameraActivity camera = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN, true);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(camera).getNextStartedActivity().getAction());
    }

    /**
     * The page's file input opens the chooser; the kiosk goes to the background behind it.
     */
    private CameraActivity chooseFiles(int mode, boolean capture) {
        // Both fields are reset so an earlier call's answer cannot pass for this one.
        chosen = null;
        answered = false;
        // A kiosk stopped by an earlier call is restarted and resumed, as after coming back from
        // CameraActivity.
        if (inBackground) kiosk.restart().resume();
        WebView page = Kiosk.webView(kiosk.get());
        ValueCallback<Uri[]> callback = uris -> {
            answered = true;
            chosen = uris;
        };
        // The chrome client must return true, taking over the callback; the mode and capture flag
        // come from the arguments and only images are accepted.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        Intent intent = shadowOf(kiosk.get()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // The page gets no answer until CameraActivity returns.
        assertFalse(answered);
        // The kiosk is paused and stopped before CameraActivity is built, the order a real start
        // would give.
        kiosk.pause().stop();
        inBackground = true;
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }
}
