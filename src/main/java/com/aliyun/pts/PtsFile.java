package com.aliyun.pts;

import java.io.File;

/**
 * A file of the scene, with the upper-case hex MD5 of its content.
 */
public class PtsFile extends File {

    private final String md5;

    public PtsFile(String pathname, String md5) {
        super(pathname);
        this.md5 = md5;
    }

    public String getMd5() {
        return md5;
    }
}
