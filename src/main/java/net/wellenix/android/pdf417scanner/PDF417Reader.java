/*
 * Adapts a BarcodeReader to the camera Reader base class. decode receives one camera frame with
 * its size and format and hands NV21 frames to the barcode reader, wrapping any hit as a result
 * that carries the decoded bytes and location floats. onStop closes the barcode reader.
 */
package net.wellenix.android.pdf417scanner;

import android.graphics.ImageFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.wellenix.android.barcodereader.BarcodeReader;
import net.wellenix.android.barcodereader.BarcodeResult;
import net.wellenix.android.components.camerareader.Reader;

class PDF417Reader extends Reader<PDF417Result, float[]> {
    PDF417Reader(@NonNull BarcodeReader reader, @NonNull IResultHandler<PDF417Result, float[]> cb) {
        super(cb);
        _reader = reader;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        _reader.close();
    }

    @Override
    @Nullable
    protected Reader.Result<PDF417Result, float[]> decode(@NonNull byte[] data, int w, int h, int format) {

        // Frames in any other format are skipped and yield null.
        if (format == ImageFormat.NV21) {

            final BarcodeResult r = _reader.decode(data, w, h, format);

            if (r != null) {

                // A hit without data still returns a result, with a null payload but its location.
                return new Reader.Result<>(r.data != null ? new PDF417Result(r.data) : null, r.location);
            }
        }

        return null;
    }

    //region [Fields]
    @NonNull
    private final BarcodeReader _reader;
    //endregion
}
