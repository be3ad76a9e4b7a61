package net.wellenix.android.pdf417scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PDF417ScanActivityTest {

    @Test
    public void scanWithoutValidLicenceKeyEndsWithInvalidLicenceBeforeTheCameraOpens() {
        Intent intent = new Intent().putExtra(PDF417ScanActivity.EXTRA_LICENSE_KEY, "bm90IGEga2V5");
        PDF417ScanActivity activity = Robolectric.buildActivity(PDF417ScanActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(PDF417ScanActivity.ERROR_INVALID_LICENSE_KEY, shadowOf(activity).getResultCode());
    }
}
