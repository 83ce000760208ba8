// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

/**
 * Stand-in for the load-testing service's StopTestingJMeterScene response.
 */
public class StopTestingJMeterSceneResponse extends BaseResponse<StopTestingJMeterSceneResponseBody> {

    public StopTestingJMeterSceneResponse(StopTestingJMeterSceneResponseBody body) {
        super(body);
    }
}
