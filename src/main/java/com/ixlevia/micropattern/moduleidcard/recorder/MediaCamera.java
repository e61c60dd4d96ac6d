/*
 * Wraps the default camera for the ID card module. The call order is OpenCamera, startPreview,
 * then stopPreview and releaseCamera, and each step does nothing when no camera is held. Each
 * preview frame is forwarded, with the current preview width and height, to the IPreviewCamera set
 * by setCallbackPreview. setMsgHandler must be called before OpenCamera for a failed open to be
 * reported.
 */
package com.ixlevia.micropattern.moduleidcard.recorder;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceView;

import com.ixlevia.micropattern.moduleutil.util.LogUtil;

import java.io.IOException;

/**
 * 后置摄像头：预览显示在SurfaceView上，每一帧连同预览尺寸交给IPreviewCamera
 */
public class MediaCamera implements Camera.PreviewCallback {
    private static final String TAG = "MediaCamera";
    /** 与IdcardCameraActivity的MSG_CAMERA_OPEN_ERROR相同 */
    private static final int MSG_CAMERA_OPEN_ERROR = 7;

    private final SurfaceView mSurfaceView;
    private Camera mCamera = null;
    private Handler mMsgHandler = null;
    private IPreviewCamera mCallbackPreview = null;

    public MediaCamera(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    public void setMsgHandler(Handler handler) {
        mMsgHandler = handler;
    }

    public void setCallbackPreview(IPreviewCamera callbackPreview) {
        mCallbackPreview = callbackPreview;
    }

    public void OpenCamera() {
        try {
            // Camera.open() without an argument opens the first back-facing camera and returns
            // null if there is none. Both a null result and an exception lead to the error
            // message.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "打开摄像头失败: " + e.getMessage());
            mCamera = null;
        }
        if (mCamera == null && mMsgHandler != null) {
            mMsgHandler.sendEmptyMessage(MSG_CAMERA_OPEN_ERROR);
        }
    }

    public void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            // A display failure is only logged; the callback is still set and the preview still
            // starts.
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
        } catch (IOException e) {
            LogUtil.e(TAG, "预览显示失败: " + e.getMessage());
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size is read from the camera's parameters on every frame, so a later size change
        // reaches the listener.
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (mCallbackPreview != null) {
            mCallbackPreview.onPreviewFrame(data, size.width, size.height);
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            // The callback is cleared first so no frame arrives once stopped. mCamera is kept, so
            // startPreview can restart the preview.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public void takePhoto(Camera.PictureCallback callback) {
        if (mCamera != null) {
            // Only the JPEG callback is passed; the shutter and raw callbacks are null.
            mCamera.takePicture(null, null, callback);
        }
    }
}
