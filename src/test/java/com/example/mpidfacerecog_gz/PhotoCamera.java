package com.example.mpidfacerecog_gz;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, but takePicture hands over {@link #photo} (its own hands an empty
 * picture), and the camera whose preview is running is kept in {@link #last}.
 */
@Implements(Camera.class)
public class PhotoCamera extends ShadowCamera {
	public static byte[] photo = new byte[0];
	public static Camera last;

	@RealObject private Camera camera;

	@Implementation
	protected void setPreviewCallback(Camera.PreviewCallback callback) {
		super.setPreviewCallback(callback);
		if (callback != null) {
			last = camera;
		}
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		jpeg.onPictureTaken(photo, camera);
	}
}
