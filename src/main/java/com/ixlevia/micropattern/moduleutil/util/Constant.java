/*
 * Holds the shared save folder, built from the external storage root when the class loads.
 */
package com.ixlevia.micropattern.moduleutil.util;

import android.os.Environment;

public class Constant {
    /**
     * 默认保存路径，OCRPlugin从这里读取身份证正反面图片
     */
    public static final String MP_PATH = Environment.getExternalStorageDirectory() + "/mp/faraccount";
}
