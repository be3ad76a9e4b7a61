/*
 * Runs a chain of IReader decoders over image frames on one background thread, one frame at a
 * time. decode hands a frame over under the _sync lock and wakes the worker. The worker tries each
 * reader in order, then marks itself ready again and posts _notify_complete to the Handler. That
 * runnable gives the same array back through CompleteCallback on the Handler's looper thread, the
 * thread that constructed this object. Readers must be added before start, and stop ends the
 * worker and waits for it.
 */
package net.wellenix.android.components.camerareader;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Recognizer {
    interface CompleteCallback {
        void onComplete(byte[] data);
    }

    private final Handler _dispatcher = new Handler();

    private final CompleteCallback _complete_callback;
    private Thread _thread;
    /**
     * Set by decode when a frame is accepted and cleared by _notify_complete; while set, decode
     * refuses new frames, so at most one frame is in flight.
     */
    private boolean _is_wait = false;

    private final Object _sync = new Object();
    private boolean _is_exit = false;
    /**
     * True when the worker has no frame to process; decode sets it false, and the worker sets it
     * back after decoding.
     */
    private boolean _is_ready = true;
    /**
     * Holds the frame while it is handed over in either direction; it is null while the worker
     * owns the array.
     */
    private byte[] _buffer = null;
    private int _width = 0;
    private int _height = 0;
    private int _format = 0;

    private final List<IReader> _readers = new ArrayList<>();

    Recognizer(CompleteCallback complete_callback) {
        _complete_callback = complete_callback;
    }

    public Recognizer addReader(@NonNull IReader reader) {
        if (_thread == null) {
            _readers.add(reader);
        } else {	// the reader is not added because the recognizer thread is started
            throw new IllegalStateException("Readers can't be added after the start() method call.");
        }
        return this;
    }

    /**
     * Returns true only when the frame was accepted. It returns false before start, while a
     * previous frame has not completed, or once stopping. For example, two calls before the
     * completion callback runs give true, then false.
     */
    boolean decode(@NonNull byte[] data, int width, int height, int format) {
        boolean result = false;
        if (_thread != null && !_is_wait) {
            synchronized (_sync) {
                if (!_is_exit && _is_ready) {
                    _buffer = data;
                    _width = width;
                    _height = height;
                    _format = format;
                    _is_ready = false;
                    // Wakes the worker blocked in _sync.wait() in _thread_exec.
                    _sync.notify();
                } else {    // buffer is not exists
                    return false;
                }
            }
            _is_wait = true;
            result = true;
        }
        return result;
    }

    public void start() {
        if (_thread == null) {
            _is_exit = false;
            _thread = new Thread(_thread_exec, "recognizer");
            _thread.start();
        }
    }

    void stop() {
        if (_thread != null) {
            synchronized (_sync) {
                _is_exit = true;
                _sync.notify();
            }
            // the worker may still be decoding a frame: readers stop only once it has ended
            try {
                _thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            for (IReader reader : _readers) {
                reader.onStop();
            }
        }
    }

    private final Runnable _thread_exec = new Runnable() {
        @Override
        public void run() {
            byte[] buffer;
            int width;
            int height;
            int format;
            // onStart runs on the worker thread before the first frame is taken.
            for (IReader reader : _readers) {
                reader.onStart();
            }
            while (true) {
                synchronized (_sync) {
                    // The loop re-checks the flags after each wake-up, so a spurious wake-up does
                    // not process a stale frame.
                    while (_is_ready && !_is_exit) {
                        try {
                            _sync.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // stop waiting and go on with the current state
                            break;
                        }
                    }
                    if (_is_exit) {
                        break;
                    }
                    buffer = _buffer;
                    width = _width;
                    height = _height;
                    format = _format;
                    // The worker now owns the array, so _notify_complete cannot hand it out
                    // mid-decode.
                    _buffer = null;
                }
                try {
                    for (IReader reader : _readers) {
                        // The first reader that reports success ends the chain for this frame.
                        if (reader.decodeImage(buffer, width, height, format)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                synchronized (_sync) {
                    // The array is put back and the ready flag set under the lock before posting,
                    // so the completion runnable finds the finished frame.
                    _buffer = buffer;
                    _is_ready = true;
                }
                _dispatcher.post(_notify_complete);
            }
            for (IReader reader : _readers) {
                reader.onStop();
            }
        }
    };

    private final Runnable _notify_complete = new Runnable() {
        @Override
        public void run() {
            _is_wait = false;
            byte[] buffer;
            synchronized (_sync) {
                // No callback is made after stop, or when a newer frame has already been handed to
                // the worker.
                if (_is_exit || !_is_ready) {
                    return;
                }
                buffer = _buffer;
                _buffer = null;
            }
            if (_complete_callback != null) {
                _complete_callback.onComplete(buffer);
            }
        }
    };
}
