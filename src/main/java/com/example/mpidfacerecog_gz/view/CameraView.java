/*
 * Preview surface that opens a camera when its surface is created and closes it when the surface
 * is destroyed. Every preview frame goes to the single MPPreviewCallback built with the view.
 * getCamera returns null before the surface exists, after a failed open and after closeCamera.
 */
package com.example.mpidfacerecog_gz.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.mpidfacerecog_gz.callback.MPPreviewCallback;
import com.example.mpidfacerecog_gz.util.ControlUtil;
import com.example.mpidfacerecog_gz.util.LogUtil;

/**
 * 相机预览：人脸模式用前置摄像头，其它模式用后置摄像头，每一帧交给MPPreviewCallback检测
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraView";
	private Camera mCamera = null;
	private final MPPreviewCallback mPreviewCallback;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// One callback instance per view, reused across camera reopenings.
		mPreviewCallback = new MPPreviewCallback(context);
		getHolder().addCallback(this);
	}

	public Camera getCamera() {
		return mCamera;
	}

	public MPPreviewCallback getMPPreviewCallback() {
		return mPreviewCallback;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Mode 0 of ControlUtil.detectWhat passes CAMERA_FACING_FRONT to Camera.open, and every
		// other mode passes CAMERA_FACING_BACK.
		int facing = ControlUtil.detectWhat == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		try {
			mCamera = Camera.open(facing);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
		} catch (Exception e) {
			LogUtil.e(TAG, "打开摄像头失败: " + e.getMessage());
			// Any failure during open or start releases what was acquired, so mCamera ends as
			// null.
			closeCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// 预览尺寸用相机默认值，界面尺寸变化不影响检测
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	public void closeCamera() {
		if (mCamera != null) {
			// The callback is detached before stopping and releasing, so no frame reaches the
			// callback afterwards.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			// Nulling the field makes a second close, from a later surfaceDestroyed, do nothing.
			mCamera = null;
		}
	}
}
