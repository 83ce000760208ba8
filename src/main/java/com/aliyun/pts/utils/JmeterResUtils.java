package com.aliyun.pts.utils;

import java.util.ResourceBundle;

import org.apache.jmeter.util.JMeterUtils;

/**
 * Reads the plug-in's texts in JMeter's current locale; a locale with no bundle of its own falls back to English.
 */
public class JmeterResUtils {

    private static final String BUNDLE = "com.aliyun.pts.messages";

    public static String getResString(String key) {
        return ResourceBundle.getBundle(BUNDLE, JMeterUtils.getLocale()).getString(key);
    }
}
