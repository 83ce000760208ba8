// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.oss;

/**
 * Stand-in for the object storage client builder: every client shares the folder that {@link OSS} names.
 */
public class OSSClientBuilder {

    public OSS build(String endpoint, String accessKeyId, String secretAccessKey) {
        return new OSS();
    }
}
