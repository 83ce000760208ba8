// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.oss.model;

import java.io.InputStream;

/**
 * Stand-in for an object read from object storage: its content as a stream.
 */
public class OSSObject {
    private final InputStream objectContent;

    public OSSObject(InputStream objectContent) {
        this.objectContent = objectContent;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }
}
