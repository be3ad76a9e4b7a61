/*
 * Base of a camera scanning screen. It shows the camera preview under the view finder that the
 * subclass gives (getViewFinder), lets the subclass add its readers to a fresh Recognizer
 * (setupRecognizer) and hands each preview frame to it; after each frame is worked on, the frame's
 * buffer goes back to the camera and onRecognitionComplete is called. The readers hand what they
 * decode to their handlers, which end the activity with a result.
 *
 * The camera and the recognizer live from onResume to onPause. A subclass that calls finish() in
 * setupRecognizer (for example on a rejected licence key) stops the scan before the camera opens.
 * Without a camera the activity ends with RESULT_CANCELED.
 */
package net.wellenix.android.components.camerareader;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

public abstract class ScanActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout root = new FrameLayout(this);
        final SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(_surface_callback);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(getViewFinder(getLayoutInflater()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /**
     * The view drawn over the camera preview.
     */
    protected abstract View getViewFinder(LayoutInflater inflater);

    /**
     * Adds the readers; runs on each resume with a new recognizer, which is started afterwards.
     */
    protected void setupRecognizer(@NonNull Recognizer recognizer) {
    }

    /**
     * Called on the main thread after each frame has been worked on.
     */
    protected void onRecognitionComplete() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        _recognizer = new Recognizer(_complete_callback);
        setupRecognizer(_recognizer);
        if (isFinishing()) {
            _recognizer = null;
            return;
        }
        _recognizer.start();
        try {
            _camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (_camera == null) {
            _recognizer.stop();
            _recognizer = null;
            finish();
            return;
        }
        final Camera.Parameters parameters = _camera.getParameters();
        final Camera.Size size = parameters.getPreviewSize();
        _width = size.width;
        _height = size.height;
        _format = parameters.getPreviewFormat();
        if (_holder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (_recognizer != null) {
            _recognizer.stop();
            _recognizer = null;
        }
        if (_camera != null) {
            _camera.setPreviewCallbackWithBuffer(null);
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
        super.onPause();
    }

    /**
     * Starts an auto focus pass of the camera, if it is open.
     */
    protected void makeFocus() {
        if (_camera != null) {
            try {
                _camera.cancelAutoFocus();
                _camera.autoFocus(null);
            } catch (RuntimeException e) {
                // the preview is not running
                e.printStackTrace();
            }
        }
    }

    private void startPreview() {
        try {
            _camera.setPreviewDisplay(_holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // One buffer: the recognizer takes one frame at a time, and frames that come while it
        // works are dropped by the camera.
        _camera.addCallbackBuffer(new byte[_width * _height * ImageFormat.getBitsPerPixel(_format) / 8]);
        _camera.setPreviewCallbackWithBuffer(_preview_callback);
        _camera.startPreview();
        makeFocus();
    }

    private final Camera.PreviewCallback _preview_callback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A frame the recognizer does not take goes straight back to the camera.
            if (_recognizer == null || !_recognizer.decode(data, _width, _height, _format)) {
                camera.addCallbackBuffer(data);
            }
        }
    };

    private final Recognizer.CompleteCallback _complete_callback = new Recognizer.CompleteCallback() {
        @Override
        public void onComplete(byte[] data) {
            if (_camera != null) {
                _camera.addCallbackBuffer(data);
            }
            onRecognitionComplete();
        }
    };

    private final SurfaceHolder.Callback _surface_callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            _holder = holder;
            if (_camera != null) {
                startPreview();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            _holder = null;
            if (_camera != null) {
                _camera.stopPreview();
            }
        }
    };

    //region [Fields]
    private Camera _camera;
    private Recognizer _recognizer;
    /**
     * Set while the preview surface exists.
     */
    private SurfaceHolder _holder;
    private int _width;
    private int _height;
    private int _format;
    //endregion
}
