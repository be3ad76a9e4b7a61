/*
 * Runs a camera scan screen for PDF417 codes and returns what it decodes to the caller. onCreate
 * reads an optional license key from the Intent. setupRecognizer checks that key with a new
 * BarcodeReader and registers a PDF417Reader whose result callback ends the activity through
 * finish(PDF417Result). Between results, onRecognitionComplete counts passes that found nothing
 * and asks for a refocus once enough passes and time have gone by. The counter, first-run flag and
 * last-focus time are shared by these callbacks.
 */
package net.wellenix.android.pdf417scanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import java.nio.charset.Charset;

import net.wellenix.android.barcodereader.BarcodeReader;
import net.wellenix.android.components.camerareader.Reader;
import net.wellenix.android.components.camerareader.Recognizer;
import net.wellenix.android.components.camerareader.ScanActivity;

public class PDF417ScanActivity extends ScanActivity {

    public static final String EXTRA_LICENSE_KEY = "license_key";

    public static final String BARCODE_RAW_DATA = "raw_data";
    public static final String BARCODE_DATA = "data";

    /**
     * Result code sent back when the license check fails, in place of RESULT_OK.
     */
    public static final int ERROR_INVALID_LICENSE_KEY = 6;

    //region [Private Overrides]
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        if (intent != null) {

            final String license_key = intent.getStringExtra(EXTRA_LICENSE_KEY);

            // Without the extra, the field keeps its initial value.
            if (license_key != null)
                _license_key = license_key;
        }
    }

    @Override
    protected View getViewFinder(final LayoutInflater inflater) {

        return inflater.inflate(R.layout.net_wellenix_android_components_camerareader_viewfinder, null);
    }

    @Override
    protected void setupRecognizer(@NonNull final Recognizer recognizer) {

        super.setupRecognizer(recognizer);

        final BarcodeReader barcode_reader = new BarcodeReader();

        // A non-zero status means the license key was rejected.
        if (barcode_reader.setupLicenseKey(this, _license_key) != 0) {

            // The activity ends here and no reader is added to the recognizer.
            setResult(ERROR_INVALID_LICENSE_KEY);

            finish();

            return;
        }

        final PDF417Reader reader = new PDF417Reader(barcode_reader, new Reader.IResultHandler<PDF417Result, float[]>() {

            @Override
            public void onResult(@NonNull final PDF417Result result) {

                // A decoded code clears the empty-pass count that drives refocusing.
                _empty_recognitions = 0;

                onData(result);
            }

            @Override
            public void onInfo(@NonNull final float[] edge) {
            }

        });

        recognizer.addReader(reader);
    }

    @Override
    protected void onRecognitionComplete() {
        super.onRecognitionComplete();

        // The count rises on every pass and drops back to zero only after a result or a refocus.
        _empty_recognitions++;

        final long now = System.currentTimeMillis();

        final long dmsec = now - _last_focus;

        // For example, 6 empty passes 2.5 s after the last focus meet the first clause, and 3
        // passes meet the second only after more than 3 s. Before the first refocus, 1.5 s is
        // enough whatever the count.
        if ((_empty_recognitions > 5 && dmsec > 2000)
                || (_empty_recognitions > 2 && dmsec > 3000)
                || (_is_first && dmsec > 1500)) {

            _empty_recognitions = 0;
            _is_first = false;
            // Restarting the clock means the next refocus needs fresh elapsed time as well as new
            // empty passes.
            _last_focus = now;

            makeFocus();
        }
    }
    //endregion

    //region [Private Methods]

    /**
     * Callback on reading barcode complete
     */
    protected void onData(@NonNull final PDF417Result data) {

        finish(data);
    }

    protected void finish(@Nullable final PDF417Result data) {

        if (data != null) {

            final Intent intent = new Intent();

            try {
                // ISO-8859-1 maps each byte to one char, so the string has as many chars as there
                // are bytes.
                intent.putExtra(BARCODE_DATA, new String(data.data, Charset.forName("ISO-8859-1")));
            } catch (final Exception e) {
                // If the conversion fails, the caller still gets the raw extra.
                e.printStackTrace();
            }

            // The Parcelable result lets the caller recover the exact bytes.
            intent.putExtra(BARCODE_RAW_DATA, data);

            setResult(RESULT_OK, intent);

        } else {

            // A null result still reports success, but with no extras.
            setResult(RESULT_OK);
        }

        finish();
    }
    //endregion

    //region [Fields]
    private String _license_key = "";
    //endregion

    private boolean _is_first = true;
    /**
     * The focus clock starts when the activity object is created, so the first refocus comes about
     * 1.5 s after that.
     */
    private long _last_focus = System.currentTimeMillis();
    private int _empty_recognitions = 0;


}
