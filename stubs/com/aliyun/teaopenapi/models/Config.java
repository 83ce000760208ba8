// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.teaopenapi.models;

/**
 * Stand-in for the cloud SDK's client settings: holds the AccessKey pair that a service client is built with.
 */
public class Config {
    private String accessKeyId;
    private String accessKeySecret;

    public Config setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
        return this;
    }

    public Config setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
        return this;
    }
}
