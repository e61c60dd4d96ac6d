/*
 * Saves and reads a single private boolean preference for the ID card module.
 */
package com.ixlevia.micropattern.moduleidcard.data;

import android.content.Context;

/**
 * 身份证模块的本地设置
 */
public class IdcardPreferenceUtil {
    private static final String PREFERENCE_NAME = "idcard_preference";
    private static final String KEY_PREVIEW_READY_AFTER_GUIDE = "preview_ready_after_guide";

    /**
     * 用户看完引导后才开始检测预览帧
     */
    public static void savePreviewReadyAfterGuide(Context context, boolean ready) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PREVIEW_READY_AFTER_GUIDE, ready).apply();
    }

    public static boolean readPreviewReadyAfterGuide(Context context) {
        // Returns false until a value has been saved.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PREVIEW_READY_AFTER_GUIDE, false);
    }
}
