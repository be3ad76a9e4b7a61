/*
 * Base of a typed reader: decode() turns one frame into a Result, which holds the decoded value,
 * side information (such as where the code lies in the frame), or both. Both are handed to the
 * IResultHandler on the thread that created the reader, so the handler may act on its activity.
 */
package net.wellenix.android.components.camerareader;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class Reader<T, I> implements IReader {

    public interface IResultHandler<T, I> {
        void onResult(@NonNull T result);

        void onInfo(@NonNull I info);
    }

    public static class Result<T, I> {
        @Nullable
        public final T result;
        @Nullable
        public final I info;

        public Result(@Nullable T result, @Nullable I info) {
            this.result = result;
            this.info = info;
        }
    }

    /**
     * Bound to the constructing thread's Looper, like the Recognizer's, which the reader's owner
     * also creates.
     */
    private final Handler _dispatcher = new Handler();

    @NonNull
    private final IResultHandler<T, I> _handler;

    protected Reader(@NonNull IResultHandler<T, I> handler) {
        _handler = handler;
    }

    /**
     * Runs on the recognizer's worker thread. Null when nothing was found in the frame.
     */
    @Nullable
    protected abstract Result<T, I> decode(@NonNull byte[] data, int w, int h, int format);

    @Override
    public boolean decodeImage(@NonNull byte[] data, int width, int height, int format) {
        final Result<T, I> r = decode(data, width, height, format);
        if (r == null) {
            return false;
        }
        final I info = r.info;
        if (info != null) {
            _dispatcher.post(new Runnable() {
                @Override
                public void run() {
                    _handler.onInfo(info);
                }
            });
        }
        final T result = r.result;
        if (result == null) {
            return false;
        }
        _dispatcher.post(new Runnable() {
            @Override
            public void run() {
                _handler.onResult(result);
            }
        });
        return true;
    }
}
