package com.telnoto.puntoevo.signal_detection;

import android.hardware.Camera;
import android.os.Message;
import android.view.SurfaceHolder;

/**
 * The camera as SignalDetectionActivity drives it: its lifecycle, its preview surface and the shot.
 */
public interface CameraIF {

	void setPreviewCallback(Camera.PreviewCallback callback);

	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	/** Hands the next preview frame, as JPEG bytes, to the preview callback. */
	void takePicture();

	void stopPreview();

	void surfaceCreated(SurfaceHolder holder);

	void surfaceChanged(SurfaceHolder holder, int format, int w, int h);

	void surfaceDestroyed(SurfaceHolder holder);

	void handleMessage(Message msg);
}
