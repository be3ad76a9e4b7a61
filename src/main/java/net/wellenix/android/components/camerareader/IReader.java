/*
 * A reader that the Recognizer runs on its worker thread: onStart when the thread starts, one
 * decodeImage call per camera frame, onStop when the recognizer stops (it may come twice, from the
 * stopping thread and from the worker as it ends).
 */
package net.wellenix.android.components.camerareader;

import android.support.annotation.NonNull;

public interface IReader {
    void onStart();

    void onStop();

    /**
     * Looks for a code in one frame. True when one was decoded, which ends the attempt for this
     * frame; the frame's array must not be kept.
     */
    boolean decodeImage(@NonNull byte[] data, int width, int height, int format);
}
