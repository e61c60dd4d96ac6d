/*
 * Copies raw resources into files, writes text files and deletes file trees. The copy and write
 * methods catch their I/O errors, log them and return false instead of throwing.
 */
package com.ixlevia.micropattern.moduleutil.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * 把raw资源复制到应用的files目录
     */
    public static boolean copyResToSdcard(Context context, String fileName, int resId) {
        // The target is the app's internal files directory, and an existing file there is
        // overwritten.
        return copyRes(context, resId, new File(context.getFilesDir(), fileName));
    }

    /**
     * 把raw资源复制到指定目录，目录不存在时先创建
     */
    public static boolean copyResToSdcardReally(Context context, int resId, String folder, String fileName) {
        File dir = new File(folder);
        if (!dir.exists()) {
            // The mkdirs result is ignored. If the folder still does not exist, opening the output
            // fails and copyRes returns false.
            dir.mkdirs();
        }
        return copyRes(context, resId, new File(dir, fileName));
    }

    private static boolean copyRes(Context context, int resId, File out) {
        try (InputStream is = context.getResources().openRawResource(resId);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at the end of the resource.
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            return true;
        } catch (Resources.NotFoundException | IOException e) {
            LogUtil.e(TAG, "copy res " + resId + " failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean writeFile(String path, String text) {
        try (OutputStream os = new FileOutputStream(path)) {
            // The text is encoded as UTF-8 and replaces any existing content.
            os.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "write " + path + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 删除文件或目录（含目录下所有文件）
     */
    public static boolean deleteDirectory(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles returns null for a plain file or a folder that cannot be read, so those skip
        // straight to the final delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Results for the children are ignored. If any child stays, the parent's delete
                // fails and the method returns false.
                delete(child);
            }
        }
        // A path that does not exist also returns false.
        return file.delete();
    }
}
