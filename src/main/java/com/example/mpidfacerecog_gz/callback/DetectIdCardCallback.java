package com.example.mpidfacerecog_gz.callback;

public interface DetectIdCardCallback {
	/**
	 * @param thresh 清晰度
	 * @param ret 人脸检测状态
	*/
	public void onDetectIdCardCallback(int thresh,int ret);
}
