package com.example.mpidfacerecog_gz.callback;

public interface DetectSuccessCallback {
	/**
	 * 检测成功（开始倒计时抓拍）
	 * @param x 目标框左上角x
	 * @param y 目标框左上角y
	 * @param width 目标框宽
	 * @param height 目标框高
	*/
	public void onDetectSuccessCallback(int x, int y, int width, int height);
}
