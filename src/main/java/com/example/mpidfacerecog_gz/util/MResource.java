package com.example.mpidfacerecog_gz.util;

/**
 * 按名称查找资源id，与身份证模块共用 {@link com.ixlevia.micropattern.moduleutil.util.MResource}
 */
public class MResource extends com.ixlevia.micropattern.moduleutil.util.MResource {
}
