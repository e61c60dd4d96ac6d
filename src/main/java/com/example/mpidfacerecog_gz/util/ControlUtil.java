/*
 * Keeps detection state in public static fields that every caller in the process shares, plus file
 * and bitmap helpers. Results start at -1 and the eight bank card edge flags at false.
 * resetParamter puts them back to those values and leaves detectWhat and hHandle as they were set.
 * isFastClick debounces taps with a one-second window measured from lastClickTime.
 */
package com.example.mpidfacerecog_gz.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.micropattern.moduleutil.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 检测界面与预览回调共用的状态和工具方法
 */
public class ControlUtil {
	/**
	 * Fixed folder that isSuccessMakeAppPath creates.
	 */
	private static final String APP_PATH = "/sdcard/mp";

	public static int detectWhat = 0;				// 0 人脸与身份证，1 身份证正面，2 银行卡，3 身份证正反面
	public static boolean readyFaceId = false;		// 人脸模式下用户已看完引导
	public static boolean bPrepareTakePic = false;	// 正在抓拍或界面正在关闭
	public static long hHandle = 0;					// 算法句柄

	// 检测结果，小于0表示尚未检测到
	public static int idfaceRet = -1;
	public static int IDFrontRet = -1;
	public static int IDBackRet = -1;
	public static int IDEnd = -1;
	public static int BankcardRet = -1;
	public static int ShotFlag = 0;

	// 银行卡四边：本帧检测结果，及界面上已画为检测到的边
	public static boolean DetectBankCard_t = false;
	public static boolean DetectBankCard_b = false;
	public static boolean DetectBankCard_l = false;
	public static boolean DetectBankCard_r = false;
	public static boolean DetectBankCard_tl = false;
	public static boolean DetectBankCard_bl = false;
	public static boolean DetectBankCard_ll = false;
	public static boolean DetectBankCard_rl = false;

	/**
	 * Starts at 0, so the first call sees a gap equal to the whole current time and is never fast.
	 */
	private static long lastClickTime;

	/**
	 * 重新开始检测：检测模式和算法句柄不变，人脸模式等用户重新点击"继续"
	 */
	public static void resetParamter() {
		readyFaceId = false;
		bPrepareTakePic = false;
		idfaceRet = -1;
		IDFrontRet = -1;
		IDBackRet = -1;
		IDEnd = -1;
		BankcardRet = -1;
		ShotFlag = 0;
		DetectBankCard_t = DetectBankCard_b = DetectBankCard_l = DetectBankCard_r = false;
		DetectBankCard_tl = DetectBankCard_bl = DetectBankCard_ll = DetectBankCard_rl = false;
	}

	/**
	 * 距上次有效点击不到1秒为快速点击
	 */
	public static boolean isFastClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// Example: the last accepted click was at 5000 and now is 5400, so the gap of 400 counts
		// as fast. lastClickTime stays 5000, so repeated taps keep measuring from the accepted
		// click. A gap of 0 or less counts as not fast.
		if (0 < timeD && timeD < 1000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 创建图片保存目录
	 */
	public static boolean isSuccessMakeAppPath() {
		File dir = new File(APP_PATH);
		// Returns true if the path already exists, even as a plain file, or if mkdirs created it.
		return dir.exists() || dir.mkdirs();
	}

	/**
	 * 按指定质量重新压缩JPEG
	 */
	public static boolean compressBitmap(String orig, String out, int percent) {
		Bitmap bmp = BitmapFactory.decodeFile(orig);
		// An unreadable or non-image source returns false and writes nothing.
		if (bmp == null) {
			return false;
		}
		try (FileOutputStream fOut = new FileOutputStream(out)) {
			// percent is the JPEG quality passed to Bitmap.compress, from 0 to 100. The output
			// file is created or overwritten before compressing starts.
			return bmp.compress(Bitmap.CompressFormat.JPEG, percent, fOut);
		} catch (IOException e) {
			LogUtil.e("ControlUtil", "compress " + orig + " failed: " + e.getMessage());
			return false;
		}
	}

	public static boolean deleteDirectory(String path) {
		return FileUtil.deleteDirectory(path);
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Always encodes JPEG at quality 100, so any alpha channel is dropped.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
}
