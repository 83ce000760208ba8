// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

/**
 * Stand-in for what every body of the load-testing service answers: whether the call succeeded, and why not.
 */
public class BaseResponseBody {
    private Boolean success = true;
    private String message;

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Marks the call as failed with the service's message.
     */
    public void fail(String message) {
        this.success = false;
        this.message = message;
    }
}
