/*
 * Shows the text as a short-duration Toast on the given context.
 */
package com.ixlevia.micropattern.moduleutil.util;

import android.content.Context;
import android.widget.Toast;

public class AppHelper {
    /**
     * 显示提示信息
     */
    public static void ShowMsg(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
