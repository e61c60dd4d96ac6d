package com.example.mpidfacerecog_gz.util;

/**
 * 日志输出，与身份证模块共用 {@link com.ixlevia.micropattern.moduleutil.util.LogUtil}
 */
public class LogUtil extends com.ixlevia.micropattern.moduleutil.util.LogUtil {
}
