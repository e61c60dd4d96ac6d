/*
 * Contract receiving each preview frame with its pixel width and height.
 */
package com.ixlevia.micropattern.moduleidcard.recorder;

/**
 * 接收相机预览帧（NV21）
 */
public interface IPreviewCamera {
    void onPreviewFrame(byte[] data, int width, int height);
}
