// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

/**
 * Stand-in for the load-testing service's SaveEnv response.
 */
public class SaveEnvResponse extends BaseResponse<SaveEnvResponseBody> {

    public SaveEnvResponse(SaveEnvResponseBody body) {
        super(body);
    }
}
