// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

/**
 * Stand-in for the load-testing service's GetJMeterSceneRunningData response.
 */
public class GetJMeterSceneRunningDataResponse extends BaseResponse<GetJMeterSceneRunningDataResponseBody> {

    public GetJMeterSceneRunningDataResponse(GetJMeterSceneRunningDataResponseBody body) {
        super(body);
    }
}
