package com.ixlevia.micropattern.moduleutil.activity;

import android.app.Activity;

/**
 * 各识别界面的基类
 */
public class BaseActivity extends Activity {
}
