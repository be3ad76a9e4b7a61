/*
 * What BarcodeReader.decode found in one image: an error text, or the location of a detected
 * barcode, its decoded data, or both. What a result does not carry stays null.
 */
package net.wellenix.android.barcodereader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BarcodeResult {
    @Nullable
    public final String error;
    /**
     * The barcode's corner points as x, y pairs, as the native reader gives them.
     */
    @Nullable
    public final float[] location;
    @Nullable
    public final byte[] data;

    BarcodeResult(@Nullable String error) {
        this(error, null, null);
    }

    BarcodeResult(@NonNull float[] location) {
        this(null, location, null);
    }

    BarcodeResult(@NonNull byte[] data) {
        this(null, null, data);
    }

    BarcodeResult(@NonNull float[] location, @NonNull byte[] data) {
        this(null, location, data);
    }

    private BarcodeResult(@Nullable String error, @Nullable float[] location, @Nullable byte[] data) {
        this.error = error;
        this.location = location;
        this.data = data;
    }
}
