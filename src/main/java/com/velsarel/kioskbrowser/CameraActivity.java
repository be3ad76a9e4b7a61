/*
 * Lets the kiosk page pick an image, either from a camera capture written to a new temp file or
 * from a content picker. The "capture" extra chooses capture-only mode over a chooser offering
 * both. The "multiple" extra allows several picks. The chosen Uris, or null, are posted as a
 * FileUploadEvent, and the activity then returns to KioskActivity. The capture target path is kept
 * in mImageFileLocation because the camera may return no data, and the path is then the only way
 * to find the photo.
 */
package com.velsarel.kioskbrowser;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.velsarel.kioskbrowser.bus.FileUploadEvent;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.Misc;
import com.velsarel.kioskbrowser.util.Theme;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

// Chooser activity for launching either existing file or camera
public class CameraActivity extends KBAppCompatActivity {

    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final String PROVIDER_AUTHORITY = "com.velsarel.kioskbrowser.provider";
    /**
     * Absolute path of the temp file given to the camera. It is read back in onActivityResult when
     * the result has no data.
     */
    private String mImageFileLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Theme.setTheme(this, this);

        Uri outputFileUri = null;
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture intent gets an output file only if some app can handle it.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            File imageFile = null;
            try {
                imageFile = createImageFile();
                outputFileUri = FileProvider.getUriForFile(this, PROVIDER_AUTHORITY, imageFile);
                mImageFileLocation = imageFile.getAbsolutePath();
            } catch (Exception e) {
                Timber.d(e);
            }

            // If the FileProvider Uri could not be built but the file exists, a plain file Uri is
            // used instead.
            if (outputFileUri == null && imageFile != null) {
                try {
                    outputFileUri = Uri.fromFile(imageFile);
                } catch (Exception e) {
                    Timber.d(e);
                }
            }

            if (outputFileUri != null) {
                try {
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    Timber.d(e);
                }
            } else {
                captureIntent = null;   // no output file, so the camera option is dropped
                Timber.d("Error getting image uri");
            }
        } else {
            captureIntent = null;   // no camera app, so the camera option is dropped
        }

        Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("image/*");

        // Camera intent
        Intent[] intentArray;
        if (captureIntent != null) {
            intentArray = new Intent[]{captureIntent};
        } else {
            intentArray = new Intent[0];
        }

        fileChooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra("multiple", false));

        // By default a chooser shows the content picker with the camera as an extra initial
        // option. With "capture" set, the camera intent is launched on its own, if there is one.
        if (!getIntent().getBooleanExtra("capture", false) || captureIntent == null) {
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, fileChooserIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            DeviceOwner.handleLockTaskPermitForIntent(this, fileChooserIntent);
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        } else {
            DeviceOwner.handleLockTaskPermitForIntent(this, captureIntent);
            startActivityForResult(captureIntent, INPUT_FILE_REQUEST_CODE);
        }

        // Posts KioskBrowser.setActivityLaunched to the main thread 500 ms after launch.
        new Handler(Looper.getMainLooper()).postDelayed(KioskBrowser::setActivityLaunched, 500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this activity's own request code is handled here. Any other code goes to the
        // superclass.
        if (requestCode != INPUT_FILE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            // An OK result with no data Uri and no clip data is taken to be a camera capture into
            // mImageFileLocation. results stays null if no path was recorded.
            if (data == null || (data.getData() == null && data.getClipData() == null)) {
                // If there is not data, then we may have taken a photo
                if (mImageFileLocation != null) {
                    results = new Uri[]{Uri.fromFile(new File(mImageFileLocation))};
                }
            } else if (data != null && data.getClipData() != null) {
                List<Uri> uris = new ArrayList<>();
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
                results = uris.toArray(new Uri[uris.size()]);
            } else if (data != null && data.getData() != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            } else if (mImageFileLocation != null) {
                results = new Uri[]{Uri.fromFile(new File(mImageFileLocation))};
            }
        }

        // Deliver the result
        if (resultCode == Activity.RESULT_OK) {
            try {
                EventBus.getDefault().post(new FileUploadEvent(resultCode, results));
            } catch (Exception e) {
                Timber.d(e);
                EventBus.getDefault().post(new FileUploadEvent(resultCode, null));
            }
        } else {
            EventBus.getDefault().post(new FileUploadEvent(resultCode, null));
        }

        handleExit();
    }

    @Override
    public void onBackPressed() {
        handleExit();
    }

    private void handleExit() {
        Intent i = new Intent(this, KioskActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        Misc.sleep(1000);
    }

    /**
     * Names look like "JPEG_yyyyMMdd_HHmmss_" plus a random suffix from createTempFile, with a
     * .jpg extension. If the public Pictures directory fails, it falls back to app data storage.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        try {
            // Try the public pictures directory first
            File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName, ".jpg", publicDirectory);
        } catch (IOException e) {
            Timber.d(e);
        }
        // we were unable to use the public directory, use internal
        return createImageFileInData();
    }

    private File createImageFileInData() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(StorageHelper.getDataStorageDirectory(this));
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
}
