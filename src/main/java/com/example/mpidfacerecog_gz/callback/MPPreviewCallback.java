/*
 * Runs card and face detection on camera preview frames and takes the final photo for the mode
 * held in ControlUtil.detectWhat. onPreviewFrame hands each NV21 frame to one Start* method, which
 * calls a native detector on a region of the frame and reads results from the shared rectCoords
 * array. Progress is kept in static ControlUtil fields. Each detector runs only while its result
 * field is negative. The ID and bank card paths set their field to 0 on success, and TakePic puts
 * the relevant field back to -1 when the captured picture fails. TakePic sets bPrepareTakePic,
 * which pauses detection, and restarts the preview once the picture is handled.
 */
package com.example.mpidfacerecog_gz.callback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.example.mpidfacerecog_gz.util.ControlUtil;
import com.example.mpidfacerecog_gz.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.mp.mpvideo.recorder.FaceIDDetector;
import org.opencv.samples.facedetect.DetectionBankCard;

public class MPPreviewCallback implements Camera.PreviewCallback {

	private static final String DEBUG = "MPPreviewCallback";

	/**
	 * Refreshed from the camera's preview size on every frame, before any detector runs.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	private Camera mCamera = null;
	/**
	 * Passed as the threshold to nativeIDDetection and nativeIDDetectionStream in modes 1 and 3;
	 * the face path and the DetectFrontIDCard helpers pass 10 instead.
	 */
	private float psvThresh = 15.0F;
	/**
	 * Every native call here writes into this one array, so each call overwrites the last results;
	 * read entries only right after the call that filled them.
	 */
	private int[] rectCoords = new int[7];

	/**
	 * Counts mode 0 frames where both a front card and a face were found; only resetIdCount clears
	 * it.
	 */
	private int detectIdCount = 0; // 检测次数
	private final int MAX_TIMES_DETECT = 3; // 检测成功次数超过该值后回调
	/**
	 * Starts at 0, so a frame is saved only when its sharpness is strictly greater than that of
	 * every frame saved so far. A sharpness of 0 never triggers a save.
	 */
	private int lastThresh = 0; //上一次最好的清晰值（出片用这个值最好的一张）
	/**
	 * Makes the mode 0 success callback fire once per round; resetIdCount re-arms it.
	 */
	private boolean timerunning = false; //是否已回调检测成功

	private Context mContext = null;

	private DetectSuccessCallback _detectSuccessCallback = null;
	public DetectBankCardEdgeCallback _detectBankCardEdgeCallback = null;
	public DetectIdCardCallback _detectIdCardCallback = null;
	private TakePicSuccessCallback _takepicSuccessCallback = null;
	private TakePicProblemCallback _takepicProblemCallback = null;
	
	/**
	 * Allocated on the first bank card frame at 2097152 bytes and reused afterwards.
	 */
	public byte[] retImage = null; //银行卡边界检测输出图像缓冲
	
	
	public void setDetectSuccessCallback(DetectSuccessCallback detectSuccessCallback) {
		_detectSuccessCallback = detectSuccessCallback;
	}

	public void setDetectBankEdgeCardCallback(DetectBankCardEdgeCallback detectBankCardEdgeCallback){
		_detectBankCardEdgeCallback = detectBankCardEdgeCallback;
	}

	public void setDetectIdCardCallback(DetectIdCardCallback detectIdCardCallback){
		_detectIdCardCallback = detectIdCardCallback;
	}

	public void setTakePicSuccessCallback(TakePicSuccessCallback takepicSuccessCallback) {
		_takepicSuccessCallback = takepicSuccessCallback;
	}
	public void setTakePicProblemCallback(TakePicProblemCallback takePicProblemCallback) {
		_takepicProblemCallback = takePicProblemCallback;
	}


	public MPPreviewCallback(Context context) {
		mContext = context;
		ControlUtil.resetParamter();
	}

	/**
	 * While bPrepareTakePic is true the frame is ignored, so nothing is detected during capture.
	 * Otherwise detectWhat picks the detector: 0 is ID front plus face and also needs readyFaceId,
	 * 1 is ID front, 2 is bank card edges, and 3 is ID front then back. Any other value does
	 * nothing.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		mCamera = camera;
		mWidth = mCamera.getParameters().getPreviewSize().width;
		mHeight = mCamera.getParameters().getPreviewSize().height;
		if (ControlUtil.bPrepareTakePic == true) { // 拍摄图片
		} else { // 拍摄
			if (ControlUtil.detectWhat == 0 && ControlUtil.readyFaceId) { // 身份证识别、人脸检测
				StartFaceIDDetect(data, mWidth, mHeight);
			}
			if (ControlUtil.detectWhat == 1) { // 身份证正面识别
				StartIDCardDetect(data, mWidth, mHeight);
			}
			if (ControlUtil.detectWhat == 2) { // 银行卡边界识别(Raw Data)
				StartBankCardDetect(data, mWidth, mHeight);
			}
			if (ControlUtil.detectWhat == 3) { // 身份证正反面自动识别
				StartIDALLCardDetect(data, mWidth, mHeight);
			}
		}
	}
	/**
	 * Runs only while BankcardRet is negative. A success sets it to 0, so later frames skip the
	 * native call until TakePic resets it after a failed capture.
	 */
	public void StartBankCardDetect(byte[] m_data,int m_width,int m_height){
		if (ControlUtil.BankcardRet < 0) { // 识别银行卡边界
			if(retImage==null)
			{
				retImage =  new byte[2097152];
			}
			// Set before each call to 2097152, the same size allocated for retImage.
			rectCoords[0] = 2*(1024*1024);
			// The search box starts at width/13 and height/10 and spans two thirds of each side.
			// For 1280x720 that gives left 98, top 72, right 98+853=951 and bottom 72+480=552.
			int IDRet = DetectionBankCard.nativeEdgeDetect(m_data, m_data.length, 2, m_width, m_height, m_width/13, m_height/10, m_width/13+m_width*4/6, m_height/10+m_height*4/6, retImage, rectCoords);
			LogUtil.i("MPPreviewCallback","检测边界状态" + rectCoords[1]+rectCoords[2]+rectCoords[3]+rectCoords[4]);
			// rectCoords[1] to [4] feed the flags _t, _b, _l and _r; any positive value sets its
			// flag.
			if(rectCoords[1]>0){
				ControlUtil.DetectBankCard_t = true ;
			}else{
				ControlUtil.DetectBankCard_t = false ;
			}
			if(rectCoords[2]>0){
				ControlUtil.DetectBankCard_b = true ;
			}else{
				ControlUtil.DetectBankCard_b = false ;
			}
			if(rectCoords[3]>0){
				ControlUtil.DetectBankCard_l = true ;
			}else{
				ControlUtil.DetectBankCard_l = false ;
			}
			if(rectCoords[4]>0){
				ControlUtil.DetectBankCard_r = true ;
			}else{
				ControlUtil.DetectBankCard_r = false ;
			}
			// When ShotFlag is 1 the native result is forced to 0, so acceptance then rests only
			// on the ControlUtil flags _tl, _bl, _ll and _rl.
			if(ControlUtil.ShotFlag==1){
				IDRet = 0;
			}

			// Fires on every frame with at least one edge found and passes no data; the listener
			// reads the flags from ControlUtil.
			if( ControlUtil.DetectBankCard_t  || ControlUtil.DetectBankCard_b || ControlUtil.DetectBankCard_l ||
			ControlUtil.DetectBankCard_r)
			{
				if (_detectBankCardEdgeCallback != null) {
					_detectBankCardEdgeCallback.onDetectBankEdgeCardCallback();
				}
			}
			if (IDRet >= 0  &&  ControlUtil.BankcardRet < 0) {    
				// With no success callback registered, BankcardRet stays negative and detection
				// keeps running.
				if (_detectSuccessCallback != null&&ControlUtil.DetectBankCard_tl&&ControlUtil.DetectBankCard_bl&&ControlUtil.DetectBankCard_ll&&ControlUtil.DetectBankCard_rl) {
					// Passes rectCoords[2] to [5], while the edge flags came from [1] to [4].
					_detectSuccessCallback.onDetectSuccessCallback(rectCoords[2], rectCoords[3], rectCoords[4], rectCoords[5]);
					ControlUtil.BankcardRet = 0;
				}

				LogUtil.i("MPPreviewCallback", "BankcardRet=" + ControlUtil.BankcardRet);
			}
			LogUtil.w("BankCard Detect", "IDRet=" + IDRet + ",rectCoords[0]=" + rectCoords[0]);
		}
	}
	/**
	 * Looks at the box width/8, height/5, width/2, height/2, which is 160, 144, 640, 360 for
	 * 1280x720. Success needs a return of 0 and rectCoords[0]==1. IDFrontRet is then set to 0 even
	 * if no callback is registered.
	 */
	public void StartIDCardDetect(byte[] m_data,int m_width,int m_height){
		if (ControlUtil.IDFrontRet < 0) {
			int IDRet = FaceIDDetector.nativeIDDetection(ControlUtil.hHandle, m_data, m_width, m_height, 2,psvThresh, m_width / 8,  m_height/ 5, m_width / 2, m_height / 2,
					rectCoords);
			if (IDRet == 0 && rectCoords[0] == 1 && ControlUtil.IDFrontRet < 0) {
				if (_detectSuccessCallback != null) {
					_detectSuccessCallback.onDetectSuccessCallback(rectCoords[2], rectCoords[3], rectCoords[4], rectCoords[5]);
				}
				ControlUtil.IDFrontRet = 0;
				LogUtil.i("MPPreviewCallback",rectCoords[0] + "," + rectCoords[1] + ","+ rectCoords[2] + "," + rectCoords[3] + "," + rectCoords[4] + "," + rectCoords[5]);
			}
		}
	}
	/**
	 * Works in two phases over successive frames. The first phase expects rectCoords[0]==1 and
	 * runs until IDFrontRet is 0. The second expects rectCoords[0]==0 and runs until IDBackRet is
	 * 0. Both phases use the same call and the same box.
	 */
	public void StartIDALLCardDetect(byte[] m_data,int m_width,int m_height){
		if (ControlUtil.IDFrontRet < 0) { // 获取身份证正面
			int IDRet = FaceIDDetector.nativeIDDetection(ControlUtil.hHandle, m_data, m_width, m_height, 2,psvThresh, m_width / 8,  m_height/ 5, m_width / 2, m_height / 2,
					rectCoords);
			if (IDRet == 0 && rectCoords[0] == 1 && ControlUtil.IDFrontRet < 0) {
				if (_detectSuccessCallback != null) {
					_detectSuccessCallback.onDetectSuccessCallback(rectCoords[2], rectCoords[3], rectCoords[4], rectCoords[5]);
				}
				ControlUtil.IDFrontRet = 0;
				LogUtil.i("MPPreviewCallback",rectCoords[0] + "," + rectCoords[1] + ","+ rectCoords[2] + "," + rectCoords[3] + "," + rectCoords[4] + "," + rectCoords[5]);
			}
		} else if (ControlUtil.IDBackRet < 0) { // 获取身份证背面
			// Set on every back-phase frame. TakePic's mode 3 branch requires IDEnd<0, so once the
			// back phase has begun a taken picture skips front detection.
			ControlUtil.IDEnd = 0;
			int IDRet = FaceIDDetector.nativeIDDetection(ControlUtil.hHandle, m_data, m_width, m_height, 2,psvThresh, m_width / 8,  m_height/ 5, m_width / 2, m_height / 2,
					rectCoords);
			if (IDRet == 0 && rectCoords[0] == 0 && ControlUtil.IDBackRet < 0) {
				if (_detectSuccessCallback != null) {
					_detectSuccessCallback.onDetectSuccessCallback(rectCoords[2], rectCoords[3], rectCoords[4], rectCoords[5]);
				}
				ControlUtil.IDBackRet = 0;
				LogUtil.i("MPPreviewCallback",rectCoords[0] + "," + rectCoords[1] + ","+ rectCoords[2] + "," + rectCoords[3] + "," + rectCoords[4] + "," + rectCoords[5]);
			}
		}
	}
	
	/**
	 * Uses threshold 10 and the box width/8, height/5, width/4, height/4. Returns true only for a
	 * return of 0 with rectCoords[0]==1.
	 */
	public boolean DetecthasFrontIDCard(byte[] data,int m_width,int m_height){
		int IDRet = FaceIDDetector.nativeIDDetection(ControlUtil.hHandle, data, m_width, m_height, 2, 10, m_width / 8,  m_height/ 5, m_width / 4, m_height / 4,rectCoords);
		LogUtil.d("[face-id]","rectCoords= [0]" + rectCoords[0] + ",rectCoords[1]=" + rectCoords[1] + ",清晰度rectCoords[2]=" + rectCoords[2]);
		return IDRet==0&&rectCoords[0]==1;
	}
	/**
	 * Same test as DetecthasFrontIDCard, but returns rectCoords[2], logged as the sharpness, on
	 * success and -1 otherwise.
	 */
	public int DetectFrontIDCardWithThresh(byte[] data,int m_width,int m_height){
		int IDRet = FaceIDDetector.nativeIDDetection(ControlUtil.hHandle, data, m_width, m_height, 2, 10, m_width / 8,  m_height/ 5, m_width / 4, m_height / 4,rectCoords);
		LogUtil.d("[face-id]","rectCoords= [0]" + rectCoords[0] + ",rectCoords[1]=" + rectCoords[1] + ",清晰度rectCoords[2]=" + rectCoords[2]);
		boolean success = IDRet==0&&rectCoords[0]==1;
		return success?rectCoords[2]:-1;
	}
	/**
	 * Uses a box at the top of the frame: width/16, 0, width/2, height/6, which is 80, 0, 640, 120
	 * for 1280x720.
	 */
	public int DetectFrontIDCardWithThresh2(byte[] data,int m_width,int m_height){
		int IDRet = FaceIDDetector.nativeIDDetection(ControlUtil.hHandle, data, m_width, m_height, 2, 10, m_width / 16,  0, m_width / 2, m_height / 6,rectCoords);
		LogUtil.d("[face-id]","IDRet="+IDRet+",rectCoords= [0]" + rectCoords[0] + ",rectCoords[1]=" + rectCoords[1] + ",清晰度rectCoords[2]=" + rectCoords[2]);
		boolean success = IDRet==0&&rectCoords[0]==1;
		return success?rectCoords[2]:-1;
	}
	/**
	 * Without a card, the ID card callback gets (-1, 0). With a card, and while idfaceRet is
	 * negative, face detection runs and the callback gets the sharpness and the face return code.
	 * Each face hit is counted, and the sharpest frame so far is saved and compressed to about 200
	 * KB.
	 */
	public void StartFaceIDDetect(byte[] m_data,int m_width,int m_height){
		int thresh = DetectFrontIDCardWithThresh2(m_data,m_width,m_height);
		if(thresh<0){
			if (_detectIdCardCallback != null) {
				_detectIdCardCallback.onDetectIdCardCallback(thresh,0);
			}
		}else{
			if (ControlUtil.idfaceRet < 0) {
				// This call overwrites rectCoords, so the success callback below receives the face
				// detector's rectCoords[0] to [3].
				int ret = FaceIDDetector.nativeFaceDetection(ControlUtil.hHandle, m_data, m_width, m_height, 2, 0, 0, 0, 0, rectCoords);
				LogUtil.d("[face-id]","StartFaceIDDetect ret="+ret+ "rectCoords[0]=" + rectCoords[0]);
				if (_detectIdCardCallback != null) {
					_detectIdCardCallback.onDetectIdCardCallback(thresh,ret);
				}
				if (ret == 0) {
					detectIdCount++;
					// 只有正面检测成功才出片，同时人脸检测成功
					if (lastThresh < thresh && saveYuvDataToJpeg(m_data, m_width, m_height, "/sdcard/mp/idface-gz.jpg")){
						compressBitmap("/sdcard/mp/idface-gz.jpg", "/sdcard/mp/idface-gz.jpg", 1024 * 200);
						lastThresh = thresh;
					}
					// detectIdCount > 3 is first true on the fourth face hit; timerunning blocks
					// later calls.
					if (detectIdCount > MAX_TIMES_DETECT && timerunning == false) {
						timerunning = true;
						if (_detectSuccessCallback != null) {
							_detectSuccessCallback.onDetectSuccessCallback(rectCoords[0], rectCoords[1], rectCoords[2], rectCoords[3]);
						}
						LogUtil.i("[face]",rectCoords[0] + "," + rectCoords[1] + ","+ rectCoords[2] + "," + rectCoords[3]);
					}
				}
			}
		}
	}

	/**
	 * Lets the next round save a softer frame than the previous round's best and fire success
	 * again.
	 */
	public void resetIdCount(){
		timerunning = false;
		detectIdCount = 0;
		lastThresh = 0;
	}
	
	/**
	 * Encodes the full NV21 frame as a quality-100 JPEG into file, creating the file if it is
	 * missing. Returns false if creating or writing the file throws.
	 */
	public boolean saveYuvDataToJpeg(byte[] data, int width, int height, String file){
		YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height,null);
		File mPicFile = new File(file);
		try {
			if (!mPicFile.exists()) {
				mPicFile.createNewFile();
			}
			FileOutputStream controlStream = new FileOutputStream(mPicFile);
			image.compressToJpeg(new Rect(0, 0, width, height), 100,controlStream);
			controlStream.flush();
			controlStream.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Re-encodes orig at quality 80, 70, 60 and then 50 until its size is at most maxLength, so
	 * there are at most four passes, each made from orig. When orig equals out, the passes write
	 * /sdcard/mp/tmp.jpg, then orig is deleted and the temp file renamed over it. Returns true
	 * even if the file is still too large.
	 */
	public boolean compressBitmap(String orig, String out, int maxLength){
		File fileOrig = new File(orig);
		boolean isCompress = false;
		String outFile = out;
		if (orig.equals(out) == true){
			outFile = "/sdcard/mp/tmp.jpg";
		}
		long lenOut = fileOrig.length();
		int percent = 90;
		while (lenOut > maxLength){
			percent -= 10;
			if (percent < 50){
				break;
			}
			LogUtil.d("[compress]", "percent="+percent+",lenOut="+lenOut);
			isCompress = true;
			ControlUtil.compressBitmap(orig, outFile, percent);
			File fileOut = new File(outFile);
			lenOut = fileOut.length();
		}
		if (orig.equals(out) == true && isCompress == true){
			ControlUtil.deleteDirectory(orig);
			File fileOut = new File(outFile);
			fileOut.renameTo(fileOrig);
		}
		return true;
	}
	// 拍摄照片
	public void TakePic(Camera m_camera) {
		// Setting bPrepareTakePic first stops preview detection before the shot; the JPEG bytes
		// are then handled by detectWhat.
		if (m_camera != null) {
			ControlUtil.bPrepareTakePic = true;
			m_camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					if (data != null) {
						if (ControlUtil.detectWhat == 0) {
							int[] idResults = new int[7];
							// Both the card check, which has an empty output path, and the face
							// check must return 0. Otherwise idfaceRet returns to -1, so
							// StartFaceIDDetect runs face detection again.
							int idRet = FaceIDDetector.nativeIDDetectionStream(ControlUtil.hHandle, data, data.length,"",
									10, 0, idResults);
							int faceRet = FaceIDDetector.nativeFaceDetectionStream(ControlUtil.hHandle, data, data.length, 0,"/sdcard/mp/idface-gz.jpg" );
							if (idRet == 0 && faceRet == 0) {
								if (_takepicSuccessCallback != null) {
									_takepicSuccessCallback.onTakePicSuccessCallback();
								}
							}else{
								ControlUtil.idfaceRet = -1; // 重新检测正面
								if (_takepicProblemCallback != null) {
									_takepicProblemCallback.onTakePicProblemCallback();
								}
							}
						}
						if (ControlUtil.detectWhat == 1) {
							int[] detResults = new int[7];
							// On 0 the file at /sdcard/mp/idfront-gz.jpg is compressed to about
							// 100 KB. Otherwise IDFrontRet returns to -1 and preview detection
							// searches again.
							int ret = FaceIDDetector.nativeIDDetectionStream(ControlUtil.hHandle, data, data.length,"/sdcard/mp/idfront-gz.jpg", psvThresh, 1, detResults);
							if (ret == 0) {
								
								compressBitmap("/sdcard/mp/idfront-gz.jpg", "/sdcard/mp/idfront-gz.jpg", 1024 * 100);
								if (_takepicSuccessCallback != null) {
									_takepicSuccessCallback.onTakePicSuccessCallback();
								}
							} else {
								ControlUtil.IDFrontRet = -1; // 重新检测正面
								if (_takepicProblemCallback != null) {
									_takepicProblemCallback.onTakePicProblemCallback();
								}
							}
						}
						// Runs only before StartIDALLCardDetect has entered its back phase.
						if (ControlUtil.detectWhat == 3&&ControlUtil.IDEnd<0) {
								int[] detResults = new int[7];
								int ret = FaceIDDetector.nativeIDDetectionStream(ControlUtil.hHandle, data, data.length,"/sdcard/mp/idfront-gz.jpg", psvThresh, 1, detResults);
								if (ret == 0) {
									compressBitmap("/sdcard/mp/idfront-gz.jpg", "/sdcard/mp/idfront-gz.jpg", 1024*100);
									if (_takepicSuccessCallback != null) {
										_takepicSuccessCallback.onTakePicSuccessCallback();
									}
								} else {
									ControlUtil.IDFrontRet = -1; // 重新检测正面
									if (_takepicProblemCallback != null) {
										_takepicProblemCallback.onTakePicProblemCallback();
									}
								}
						}
						if (ControlUtil.detectWhat == 2) {
							if (data != null) {
								// 将二进制数据转换为位图
								Bitmap _src = BitmapFactory.decodeByteArray(data, 0, data.length);
								// Scaled to 960x600 and re-encoded before MPFileCompress. Its
								// output is then compressed to about 150 KB, and a failure resets
								// BankcardRet so edge detection resumes.
								Bitmap src = ControlUtil.resizeBitmap(_src, 960, 600);
								byte[] srcData = ControlUtil.Bitmap2Bytes(src);
								int ret = FaceIDDetector.MPFileCompress(srcData, srcData.length,"/sdcard/mp/bankcard-gz.jpg");
								if (ret == 0) {
									compressBitmap("/sdcard/mp/bankcard-gz.jpg","/sdcard/mp/bankcard-gz.jpg", 1024 * 150);
									if (_takepicSuccessCallback != null) {
										_takepicSuccessCallback.onTakePicSuccessCallback();
									}
								} else {
									ControlUtil.BankcardRet = -1;
									if (_takepicProblemCallback != null) {
										_takepicProblemCallback.onTakePicProblemCallback();
									}
								}
							}
						}
						// Android's camera stops its preview after takePicture, so preview is
						// restarted here whenever data was non-null.
						if (camera != null) {
							camera.startPreview();
						}
					}
				}
			});
		}
	}
	
	
	/**
	 * Writes the first length bytes of data to filePath. Returns 0 on success and -1 if opening or
	 * writing throws.
	 */
	public int savePicFile(byte[] data, int length, String filePath){
		File file = new File(filePath);
		FileOutputStream fileWrite;
		try {
			fileWrite = new FileOutputStream(file);
			fileWrite.write(data, 0, length);
			fileWrite.close();
			fileWrite.flush();
			return 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

}
