/*
 * A SurfaceView that shows a live preview from a Camera handed in by its creator. The view is its
 * own surface callback. surfaceCreated attaches the camera to the surface. surfaceChanged restarts
 * the preview rotated 90 degrees, installs the frame callback and triggers one autofocus pass.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private Camera camera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback) {

		super(context);

		this.camera = camera;

		this.previewCallback = previewCallback;

		this.autoFocusCallback = autoFocusCallback;

		// Install a SurfaceHolder.Callback so we get notified when the

		// underlying surface is created and destroyed.

		holder = getHolder();

		holder.addCallback(this);

		// The push-buffer surface type is needed for camera preview on old Android versions and is
		// ignored on newer ones.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		if (this.holder.getSurface() == null) {

			return;
		}

		try {

			// This fails when no preview is running yet, and the error is ignored.
			camera.stopPreview();

		} catch (Exception e) {
		}

		try {
			camera.setDisplayOrientation(90);

			camera.setPreviewDisplay(this.holder);

			camera.setPreviewCallback(previewCallback);

			camera.startPreview();

			camera.autoFocus(autoFocusCallback);

		} catch (Exception e) {

			Log.d("DBG", "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);

		} catch (IOException e) {

			Log.d("DBG", "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
