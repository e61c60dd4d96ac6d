/*
 * Exposes three Cordova actions. Each opens a native camera screen (an ID-card capture screen, or
 * a shared CameraActivity tagged for a bank card or a hand photo) and returns the captured image
 * to JavaScript as Base64 inside a JSON object. execute stores the latest CallbackContext and
 * dispatches. Each action first checks storage and camera permissions, then either launches at
 * once or requests them and launches from onRequestPermissionResult. onActivityResult takes the
 * image path (or fixed ID-card paths) and hands it to LoadImgDataTask, whose callback, result,
 * builds the JSON reply sent to the single stored callback context.
 */
package com.renbetec.ocr.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.example.mpidfacerecog_gz.CameraActivity;
import com.ixlevia.micropattern.moduleidcard.activity.IdcardCameraActivity;
import com.renbetec.ocr.plugin.utils.ImageBase64Callback;
import com.renbetec.ocr.plugin.utils.LoadImgDataTask;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class OCRPlugin extends CordovaPlugin implements ImageBase64Callback{
	private static final String TAG = "OCRPlugin";
    private static final String SHOOT_HANDCARD = "shootHandCard";
    private static final String SHOOT_BANKCARD = "shootBankCard";
    private static final String SHOOT_IDCARD = "shootIdCard";

    public static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String READ_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Permission request codes passed to checkPermission; onRequestPermissionResult switches on
     * them to decide which screen to open after a grant.
     */
    public static final int SEARCE_ID_CODE = 10;
    public static final int SEARCE_HAND_CODE = 11;
    public static final int SEARCE_Bank_CODE = 12;
    
    /**
     * JSON keys of the success payloads built in result.
     */
    private static final String TYPE_IDCARD_POSITIVE = "idCardPositiveBase64";
    private static final String TYPE_IDCARD_NEGATIVE = "idCardNegativeBase64";
    private static final String TYPE_hand = "handBase64";
    private static final String TYPE_bank = "bankBase64";

    /**
     * Values sent in the "tag" extra of the CameraActivity intent: 2 for the bank-card launch, 0
     * for the hand-photo launch.
     */
    private static final int TAG_BANK_ID = 2;
    private static final int TAG_FACE = 0;
    /**
     * Callback of the most recent execute call; every later reply, whether from permission
     * handling, activity results or the image task, is sent to it.
     */
    private CallbackContext callbackContext;
    /**
     * Activity request codes given to startActivityForResult and matched again in
     * onActivityResult.
     */
    private static final int REQ_CODE_HAND_PHOTO = 1;
    private static final int REQ_CODE_BANK_CARD = 3;
    private static final int REQUEST_CODE_IDCARD_MAIN = 99;
    /**
     * Set to this in execute and captured by the launch runnables as the plugin that receives
     * onActivityResult.
     */
    private CordovaPlugin cordovaPlugin;
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        cordovaPlugin = this;
        // Overwritten on each call, so a reply for an earlier call still in flight goes to the
        // newest context instead.
        this.callbackContext = callbackContext;
        Log.d(TAG, "execute: action = " + action);
        if(SHOOT_IDCARD.equals(action)){
            return shootIdCard();
        }else if(SHOOT_HANDCARD.equals(action)){
            return shootHandPhoto();
        }else if(SHOOT_BANKCARD.equals(action)){
            return shootBankPhoto();
        }
        // Unknown actions still return true, so Cordova does not report an invalid action, and
        // nothing is sent back for that call.
        return true;

    }

    /**
     * Returns true only when all three permissions are already held; otherwise it requests all
     * three under the given code and returns false, leaving the launch to
     * onRequestPermissionResult.
     */
    private boolean checkPermission(int code){
        boolean hasPermission = false;
        if (this.cordova.hasPermission(READ_STORAGE)
                && this.cordova.hasPermission(WRITE_STORAGE)
                && this.cordova.hasPermission(CAMERA)) {
            hasPermission = true;
        } else {
            this.cordova.requestPermissions(this, code, new String[]{READ_STORAGE,WRITE_STORAGE,CAMERA});
        }
        return hasPermission;
    }

    private boolean shootBankPhoto(){
        if(checkPermission(SEARCE_Bank_CODE))   {
            BANK();
        }
        // Returns true whether the camera opened or permission is pending, so the action counts as
        // handled either way.
        return true;
    }
    private void BANK() {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("tag", TAG_BANK_ID);
                intent.setClass(cordova.getActivity(), CameraActivity.class);
                // Registers this plugin, through cordovaPlugin, to receive onActivityResult with
                // REQ_CODE_BANK_CARD.
                cordova.startActivityForResult(cordovaPlugin,intent, REQ_CODE_BANK_CARD);
            }
        });
    }

    private boolean shootHandPhoto() {
        if (checkPermission(SEARCE_HAND_CODE))   {
            HAND();
        }
        return true;
    }
    private void HAND() {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("tag",TAG_FACE);
                intent.setClass(cordova.getActivity(), CameraActivity.class);
                cordova.startActivityForResult(cordovaPlugin,intent, REQ_CODE_HAND_PHOTO);
            }
        });
    }

    private boolean shootIdCard(){
        if(checkPermission(SEARCE_ID_CODE))   {
            OCR();
        }
        return true;
    }

    private void OCR() {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Unlike the other two launches, no tag extra is set, because the ID card uses its
                // own activity class.
                Intent intent = new Intent(cordova.getActivity(), IdcardCameraActivity.class);
                cordova.startActivityForResult(cordovaPlugin, intent, REQUEST_CODE_IDCARD_MAIN);
            }
        });
    }

    private static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // A single denied permission shows a toast and returns. Nothing is launched, and the
        // pending JavaScript call receives an error.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                if (r == grantResults[0]) {
                    Toast.makeText(cordova.getActivity(), "存储权限被拒绝.", Toast.LENGTH_SHORT).show();
                } else if (r == grantResults[1]) {
                    Toast.makeText(cordova.getActivity(), "存储权限被拒绝.", Toast.LENGTH_SHORT).show();
                }else if (r == grantResults[2]){
                    Toast.makeText(cordova.getActivity(), "摄像头权限被拒绝.", Toast.LENGTH_SHORT).show();
                }
                this.callbackContext.error("权限被拒绝");
                return;
            }
        }
        // Reached when no entry in grantResults is PERMISSION_DENIED, including when the array is
        // empty; the request code from checkPermission selects which screen to open now.
        switch (requestCode) {
            case SEARCE_Bank_CODE:
                BANK();
                break;
            case SEARCE_HAND_CODE:
                HAND();
                break;
            case SEARCE_ID_CODE:
                OCR();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Dispatches on the request code given at launch. resultCode is checked only for the
        // ID-card screen; the photo screens rely on the img_path extra alone.
        switch (requestCode) {
            case REQ_CODE_HAND_PHOTO:
                 // For the hand photo, a null intent or an empty path sends an error back.
                 if( intent!=null ){
                    String img_path = intent.getStringExtra("img_path");
                    if( !TextUtils.isEmpty(img_path) ){
                        // The task reads and compresses the image off the main thread and later
                        // calls result on this plugin with the Base64 map.
                        LoadImgDataTask loadHandImgDataTask = new LoadImgDataTask(this,LoadImgDataTask.PHOTO_TYPE_HANDCARD,img_path) ;
                        loadHandImgDataTask.execute();
                    }else{
                        this.callbackContext.error("拍照取消");
                    }
                }else{
                    this.callbackContext.error("拍照取消");
                }
                break;
            case REQ_CODE_BANK_CARD:
                 if( intent!=null ){
                    String img_path = intent.getStringExtra("img_path");
                    if( !TextUtils.isEmpty(img_path) ){
                        LoadImgDataTask loadBankImgDataTask = new LoadImgDataTask(this,LoadImgDataTask.PHOTO_TYPE_BANK_CARD,img_path) ;
                        loadBankImgDataTask.execute();
                    }else{
                        // An empty bank-card path sends an ERROR status with no message and keeps
                        // the callback open, while the null-intent branch below sends an error
                        // string.
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                        result.setKeepCallback(true);
                        this.callbackContext.sendPluginResult(result);
                    }
                }else{
                    this.callbackContext.error("拍照取消");
                }
                break;
            case REQUEST_CODE_IDCARD_MAIN:
                // Result codes other than OK and CANCELED send nothing back to JavaScript.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // On success the ID-card images are not taken from the returned intent;
                        // the task reads them from these two fixed files under external storage.
                        String imgPathPositive = Environment.getExternalStorageDirectory() + "/mp/faraccount/po_front.jpg";// 正面路径
                        String imgPathNegative = Environment.getExternalStorageDirectory() + "/mp/faraccount/ne_back.jpg";//反面路径
                        if (!TextUtils.isEmpty(imgPathPositive) && !TextUtils.isEmpty(imgPathNegative)) {
                            LoadImgDataTask loadIdcardImgDataTask = new LoadImgDataTask(this,LoadImgDataTask.PHOTO_TYPE_ID_CARD,imgPathPositive, imgPathNegative);
                            loadIdcardImgDataTask.execute();
                        }
                        break;
                    // Cancelling shows a toast and sends an error.
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(cordova.getActivity(), "二代证检测取消", Toast.LENGTH_SHORT).show();
                        this.callbackContext.error("二代证检测取消");
                        break;
                }
                break;
        }

    }

    @Override
    public void result(HashMap<String, String> result) {
        // The "type" entry was stored by LoadImgDataTask as its photo type number, e.g. "3" for a
        // bank card, and selects which JSON keys to fill.
        String photo_type = result.get("type");

        switch (Integer.parseInt(photo_type)){
            case LoadImgDataTask.PHOTO_TYPE_ID_CARD:
                JSONObject jsonObjectIDCARD = new JSONObject();
                try {
                    // A failed read leaves a Base64 value null, and JSONObject.put with null
                    // removes the key, so that key is simply absent from the payload.
                    jsonObjectIDCARD.put(TYPE_IDCARD_POSITIVE, result.get("frontImgBase64"));
                    jsonObjectIDCARD.put(TYPE_IDCARD_NEGATIVE, result.get("backImgBase64"));
                    PluginResult result1 = new PluginResult(PluginResult.Status.OK, jsonObjectIDCARD);
                    // Keep-callback leaves the JavaScript callback registered after this reply.
                    result1.setKeepCallback(true);
                    this.callbackContext.sendPluginResult(result1);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                }
                break;
            case LoadImgDataTask.PHOTO_TYPE_HANDCARD:
                JSONObject jsonObjectHAND = new JSONObject();
                try {
                    // Hand and bank photos share the hand_bank_Image entry; only the JSON key
                    // differs.
                    jsonObjectHAND.put(TYPE_hand, result.get("hand_bank_Image"));
                    PluginResult result1 = new PluginResult(PluginResult.Status.OK, jsonObjectHAND);
                    result1.setKeepCallback(true);
                    this.callbackContext.sendPluginResult(result1);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                }
                break;
            case LoadImgDataTask.PHOTO_TYPE_BANK_CARD:
                JSONObject jsonObjectBANK = new JSONObject();
                try {
                    jsonObjectBANK.put(TYPE_bank, result.get("hand_bank_Image"));
                    PluginResult result1 = new PluginResult(PluginResult.Status.OK, jsonObjectBANK);
                    result1.setKeepCallback(true);
                    this.callbackContext.sendPluginResult(result1);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                }
                break;
        }
    }
}
