// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyuncs.utils;

/**
 * Stand-in for the cloud SDK's string helper.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
