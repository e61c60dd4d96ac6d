/*
 * Starts and frees the native ID card quality engine, returning the native calls' int codes
 * unchanged.
 */
package com.ixlevia.micropattern.moduleidcard.engine;

import android.content.Context;

import org.opencv.samples.facedetect.IDCardQuality;

/**
 * 身份证质量检测算法的启动与释放
 */
public class EngineIDCardQuality {
    public static int init(Context context) {
        return IDCardQuality.nativeInitEngine();
    }

    public static int free() {
        return IDCardQuality.nativeFreeEngine();
    }
}
