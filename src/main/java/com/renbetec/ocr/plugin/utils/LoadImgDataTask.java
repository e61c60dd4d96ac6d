/*
 * Reads one image (hand or bank photo) or two images (ID-card front and back) from file paths on a
 * background thread. It turns them into Base64 strings and passes a map of them to an
 * ImageBase64Callback on the main thread. The constructor chosen sets which path fields are used:
 * the three-argument form fills path, and the four-argument form fills frontPath and backPath.
 * ID-card files are encoded byte for byte, while other photos are decoded and re-encoded as JPEG
 * until small enough; a failed read leaves that value null.
 */
package com.renbetec.ocr.plugin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class LoadImgDataTask extends AsyncTask<String, Integer, HashMap<String,String>> {
    /**
     * Values stored as the "type" entry of the result map; ID card pairs with the two-path
     * constructor, the others with the single-path one.
     */
    public static final int PHOTO_TYPE_ID_CARD = 1;
    public static final int PHOTO_TYPE_BANK_CARD = 3;
    public static final int PHOTO_TYPE_HANDCARD = 2;

    private ImageBase64Callback callback;
    private int type;
    private String path;
    private String frontPath;
    private String backPath;

    public LoadImgDataTask(ImageBase64Callback callback,int type,String path){
        this.type = type;
        this.path = path;
        this.callback = callback;
    }

    public LoadImgDataTask(ImageBase64Callback callback,int type,String frontPath,String backPath){
        this.frontPath = frontPath;
        this.backPath = backPath;
        this.callback = callback;
        this.type = type;
    }

    @Override
    protected HashMap<String,String> doInBackground(String... params) {
        HashMap<String,String> result = new HashMap<>();
        // The type is stored as a decimal string (e.g. 2 becomes "2"), which OCRPlugin.result
        // parses back with Integer.parseInt.
        result.put("type",String.valueOf(this.type));
        if( this.type == PHOTO_TYPE_ID_CARD) {
            String frontImgBase64 = getBase64FromPath(frontPath, this.type);
            String backImgBase64 = getBase64FromPath(backPath, this.type);
            result.put("frontImgBase64",frontImgBase64);
            result.put("backImgBase64",backImgBase64);
        }else {
            String imglBase = getBase64FromPath(path, this.type);
            result.put("hand_bank_Image",imglBase);
        }
        return result;
    }

    /**
     * 读取图片并转成Base64字符串，身份证图片读取原文件，其他图片先压缩
     *
     * @param path 图片路径
     * @return 图片的Base64字符串，失败时为null
     */
    private String getBase64FromPath(String path,int type) {
        String base64 = null;
        InputStream is = null;
        try {
            // Non-ID images take the compression path; if that returns null, encodeToString
            // throws, the catch below handles it, and base64 stays null.
            if (type != PHOTO_TYPE_ID_CARD) {
                byte[] buffer = getPathFromBitmap(path);
                base64 = Base64.encodeToString(buffer, Base64.DEFAULT);
            } else {
                File file = new File(path);
                is = new FileInputStream(file);
                // The buffer is sized to file.length() so the whole original file is encoded
                // without re-compression.
                byte[] buffer = new byte[(int) file.length()];
                is.read(buffer);
                base64 = Base64.encodeToString(buffer, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the ID-card branch opens is, so only that branch needs closing here.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return base64;
    }


    /**
     * 从路径获取压缩图片
     *
     * @param path 图片路径
     * @return byte 压缩的图片byte数组
     */
    private byte[] getPathFromBitmap(String path) {
        byte[] buffer = null;
        try {
            InputStream is = new FileInputStream(path);

            // decodeStream returns null for data it cannot decode; compressImage then throws,
            // which this IOException catch does not handle, and getBase64FromPath's Exception
            // catch turns it into a null result.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            // Hand and bank photos target 120 KB.
            buffer = compressImage(bitmap, 120);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * size is in KB and is compared after integer division. With 120, anything up to 123,903 bytes
     * passes, because 123,903 / 1024 = 120. The first loop pass re-encodes at quality 100, then
     * 95, 90, and so on down to 0, which is kept even if still larger.
     */
    public static byte[] compressImage(Bitmap image, int size) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，100表示不进行压缩
        int options = 100;
        while ((baos.toByteArray().length / 1024) > size && options >= 0) { // 大于size，继续压缩
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 5;// 每次减小压缩比5
            Log.i("质量压缩中字节的长度 ", "" + (baos.toByteArray().length / 1024)); // 输出压缩后图片的大小
        }
        Log.i("质量压缩后字节的长度 ", "" + (baos.toByteArray().length / 1024)); // 输出压缩后图片的大小
        // Decodes the final JPEG again at RGB_565 only to log its width and height; the method
        // returns the JPEG bytes themselves.
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bit = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), newOpts);
        Log.i(" 最终图片的宽度 ", "" + bit.getWidth() + " 最终图片的高度 " + bit.getHeight());
        return baos.toByteArray();
    }

    @Override
    protected void onPostExecute(HashMap<String,String> s) {
        super.onPostExecute(s);
        // Runs on the main thread after doInBackground and delivers the map to the callback given
        // at construction.
        this.callback.result(s);
    }
}
