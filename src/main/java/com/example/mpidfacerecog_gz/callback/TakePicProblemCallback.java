/*
 * Contract notified when a captured photo fails the quality check.
 */
package com.example.mpidfacerecog_gz.callback;

public interface TakePicProblemCallback {
	/**
	 * 抓拍图片质量评判不通过
	*/
	public void onTakePicProblemCallback();
}
