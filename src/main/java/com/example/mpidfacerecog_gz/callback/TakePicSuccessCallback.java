/*
 * Contract notified once a captured photo has been saved successfully.
 */
package com.example.mpidfacerecog_gz.callback;

public interface TakePicSuccessCallback {
	/**
	 * 抓拍成功，图片已保存
	*/
	public void onTakePicSuccessCallback();
}
