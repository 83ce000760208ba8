package com.aliyun.pts.utils;

/**
 * The states of a scene's run on the service.
 */
public enum RunningStatus {
    STOPPED("STOPPED");

    private final String status;

    RunningStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
