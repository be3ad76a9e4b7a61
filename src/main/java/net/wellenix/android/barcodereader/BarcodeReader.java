package net.wellenix.android.barcodereader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.util.concurrent.atomic.AtomicLong;

public class BarcodeReader {
    static {
        // Runs once at class load. If the library cannot be loaded, any use of this class fails
        // with an error from the loader.
        System.loadLibrary("idscan_barcode_reader");
    }

    // Special handle
    private static final long _INVALID_HANDLE = 0;

    // Bit flags from JNI
    private static final int _FLAG_BARCODE_DETECTED = 0x0002;
    private static final int _FLAG_BARCODE_DECODED = 0x0004;
    private static final int _FLAG_ERROR = 0x0008;

    // Statuses
    public static final int STATUS_OK = 0;
    public static final int STATUS_INVALID_LICENSE_KEY = 1;
    public static final int STATUS_EXPIRED_LICENSE_KEY = 2;
    public static final int STATUS_INVALID_PACKAGE = 3;

    /**
     * Holds the native instance, where 0 means none was created or it was closed. It is atomic so
     * close() and finalize() can race without destroying it twice.
     */
    private AtomicLong _handle = new AtomicLong(_INVALID_HANDLE);

    public BarcodeReader() {
        // A native failure is only logged. The handle then stays invalid, so decode() reports the
        // reader as closed and setupLicenseKey() returns STATUS_INVALID_LICENSE_KEY.
        try {
            _handle.set(nativeCreateInstance());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private native long nativeCreateInstance();

    private native void nativeDestroyInstance(long handle);

    private native String nativeGetError(long handle);

    private native int nativeDecode(long handle, byte[] data, int width, int height, int format);

    private native float[] nativeGetLocation(long handle);

    private native byte[] nativeGetData(long handle);

    private native int nativeSetupLicenseKey(long handle, Context context, byte[] license_key);

    /**
     * Release all resources used by the native implementation of the reader.
     */
    public void close() {
        // getAndSet clears the handle before destroying it, so repeated or concurrent calls
        // destroy the native instance at most once.
        long handle = _handle.getAndSet(_INVALID_HANDLE);
        if (handle != _INVALID_HANDLE) {
            try {
                nativeDestroyInstance(handle);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decode a barcode from a source data.
     *
     * @param data       A source image.
     * @param width      A source image width.
     * @param height     A source image height.
     * @param format     A source image format.
     * @return A code decoding result.
     */
    @Nullable
    public BarcodeResult decode(@NonNull byte[] data, int width, int height, int format) {
        // Stays null when the status has none of the three flags, meaning nothing was detected or
        // decoded.
        BarcodeResult result = null;
        try {
            final long handle = _handle.get();

            if (handle != _INVALID_HANDLE) {
                long status = nativeDecode(handle, data, width, height, format);

                // The error flag is checked first, so it wins even when detection flags are also
                // set.
                if ((status & _FLAG_ERROR) != 0) {
                    // error
                    result = new BarcodeResult(nativeGetError(handle));
                } else if ((status & _FLAG_BARCODE_DETECTED) != 0) {
                    // location is valid
                    if ((status & _FLAG_BARCODE_DECODED) != 0) {
                        // decoding is OK
                        result = new BarcodeResult(nativeGetLocation(handle), nativeGetData(handle));
                    } else {
                        // decoding is not OK
                        result = new BarcodeResult(nativeGetLocation(handle));
                    }
                } else if ((status & _FLAG_BARCODE_DECODED) != 0) {
                    // decoding is OK
                    result = new BarcodeResult(nativeGetData(handle));
                }
            } else {
                result = new BarcodeResult("Barcode reader is closed.");
            }
        } catch (Throwable e) {
            // Any throwable, including link errors from the native side, becomes an error result
            // instead of propagating.
            result = new BarcodeResult(e.getMessage());
        }
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Set up the license key code for decoding barcodes.
     *
     * @param context     The parameter must be valid for the method working.
     * @param license_key The Base64-encoded license key.
     */
    public int setupLicenseKey(@NonNull Context context, @NonNull String license_key) {
        final long handle = _handle.get();

        int status = STATUS_INVALID_LICENSE_KEY;
        if (handle != _INVALID_HANDLE) {
            byte[] data;

            try {
                // Flag 0 is Base64.DEFAULT. Invalid Base64 is passed on as an empty key so the
                // native side still decides the status.
                data = Base64.decode(license_key, 0);
            } catch (IllegalArgumentException e) {
                data = new byte[0];
                e.printStackTrace();
            }
            status = nativeSetupLicenseKey(handle, context, data);
            switch (status) {
                case STATUS_OK:
                case STATUS_INVALID_LICENSE_KEY:
                case STATUS_EXPIRED_LICENSE_KEY:
                case STATUS_INVALID_PACKAGE:
                    break;
                // Unknown native codes collapse to STATUS_INVALID_LICENSE_KEY, so callers only
                // ever see the four public constants.
                default:
                    status = STATUS_INVALID_LICENSE_KEY;
                    break;
            }
        }
        return status;
    }
}
