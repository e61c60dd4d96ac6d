/*
 * Receives the key-value map that a finished image task produces.
 */
package com.renbetec.ocr.plugin.utils;

import java.util.HashMap;

public interface ImageBase64Callback {
    public void result(HashMap<String,String> result);
}
