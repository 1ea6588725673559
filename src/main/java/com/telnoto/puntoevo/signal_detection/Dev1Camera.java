package com.telnoto.puntoevo.signal_detection;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * CameraIF on android.hardware.Camera: the preview runs on the activity's surface and a shot is
 * the next preview frame compressed to JPEG.
 */
public class Dev1Camera implements CameraIF {

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCallback;

	public Dev1Camera(SignalDetectionActivity activity, SurfaceView surfaceView) {
		mHolder = surfaceView.getHolder();
		mHolder.addCallback(activity);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setPreviewCallback(Camera.PreviewCallback callback) {
		mPreviewCallback = callback;
	}

	public void onStart() {
		if (mCamera == null) {
			mCamera = Camera.open();
		}
	}

	public void onResume() {
		onStart();
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			Log.e("Dev1Camera", "setPreviewDisplay", e);
		}
		mCamera.startPreview();
	}

	public void onPause() {
		stopPreview();
	}

	public void onStop() {
		stopPreview();
	}

	public void onDestroy() {
		stopPreview();
	}

	public void takePicture() {
		mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();
				YuvImage frame = new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				frame.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
				mPreviewCallback.onPreviewFrame(jpeg.toByteArray(), camera);
			}
		});
	}

	/** The camera is released with the preview, so that a new hunting screen can open it. */
	public void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/** The preview starts once the surface has its size, in surfaceChanged. */
	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera != null) {
			onResume();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
	}

	/** The camera sends no messages of its own, so there is nothing to handle. */
	public void handleMessage(Message msg) {
	}
}
