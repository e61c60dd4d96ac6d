package com.ixlevia.micropattern.moduleutil.util;

/**
 * Stand-in for the licence reader. The real one decodes a licence file that is hidden from
 * readers; no licence ships and no decoder is written here, so it never yields a licence and the
 * ID card screen refuses to run (toast, exit after 5 s).
 */
public class lc {
    /**
     * @return the decoded licence text; always null here
     */
    public static String decryLisence(String path) {
        return null;
    }
}
