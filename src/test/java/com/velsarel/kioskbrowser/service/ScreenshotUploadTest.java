/*
 * A screenshot asked for by push: the kiosk screen is captured and uploaded to the Azure Storage
 * emulator (Azurite) through the screenshot SAS that the configuration gives.
 */
package com.velsarel.kioskbrowser.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.core.app.EnqueuedWork;

import com.velsarel.kioskbrowser.RemoteRig;
import com.velsarel.kioskbrowser.azure.KRPushTypes;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class ScreenshotUploadTest {
    @Rule
    public RemoteRig rig = new RemoteRig();

    @Test
    public void screenshotPushUploadsTheScreen() throws Exception {
        // The kiosk runs so there is a screen to capture, and the device is registered before the
        // configuration poll.
        rig.startKiosk();
        rig.register();
        // The configuration poll stores the screenshot SAS that is read after the upload.
        EnqueuedWork.run(AutomaticConfigPollingIntentService.class);

        RemoteRig.fcmPush("r1", KRPushTypes.PUSH_TAKE_SCREENSHOT);
        // The push must queue exactly one upload job; run returns how many it executed.
        assertEquals(1, EnqueuedWork.run(UploadReportDataJobIntentService.class));

        String sas = PreferencesHelper.getInstance().getScreenshotSAS();
        // The blob URL is made by inserting /<device UID>.jpg before the SAS query, so
        // …/container?sv=… becomes …/container/<uid>.jpg?sv=….
        HttpURLConnection blob = (HttpURLConnection) new URL(sas.replace("?",
                "/" + PreferencesHelper.getInstance().getDeviceUID() + ".jpg?")).openConnection();
        assertEquals(200, blob.getResponseCode());
        assertEquals("image/jpg", blob.getContentType());
        try (InputStream in = blob.getInputStream()) {
            // Only the first two bytes of the body are compared, so the rest of the image is not
            // checked.
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(in.readAllBytes(), 2));
        }
        // The local capture must be gone after the upload.
        assertFalse(new File(StorageHelper.getKioskStorageDirectory(RuntimeEnvironment.getApplication(),
                StorageHelper.SCREENSHOTS), "screenshot.jpg").exists());
    }
}
