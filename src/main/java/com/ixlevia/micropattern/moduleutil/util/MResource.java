package com.ixlevia.micropattern.moduleutil.util;

import android.content.Context;

/**
 * 按名称查找资源id，jar包中不能直接引用R
 */
public class MResource {
    /**
     * @param type 资源类型，如 "layout"、"id"、"drawable"、"raw"
     * @param name 资源名
     * @return 资源id，不存在时为0
     */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
