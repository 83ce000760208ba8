// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

/**
 * Stand-in for the load-testing service's responses: each holds the body that the service answered.
 */
public class BaseResponse<B extends BaseResponseBody> {
    private final B body;

    public BaseResponse(B body) {
        this.body = body;
    }

    public B getBody() {
        return body;
    }
}
