/*
 * Contract notified when bank card edges are detected in a frame.
 */
package com.example.mpidfacerecog_gz.callback;

public interface DetectBankCardEdgeCallback {
	/**
	 * 检测到银行卡边界，各边状态在ControlUtil.DetectBankCard_t/_b/_l/_r
	*/
	public void onDetectBankEdgeCardCallback();
}
