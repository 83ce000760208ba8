// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

/**
 * Stand-in for the load-testing service's GetOpenJMeterScene response.
 */
public class GetOpenJMeterSceneResponse extends BaseResponse<GetOpenJMeterSceneResponseBody> {

    public GetOpenJMeterSceneResponse(GetOpenJMeterSceneResponseBody body) {
        super(body);
    }
}
