// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

/**
 * Stand-in for the load-testing service's GetJMeterLogs response.
 */
public class GetJMeterLogsResponse extends BaseResponse<GetJMeterLogsResponseBody> {

    public GetJMeterLogsResponse(GetJMeterLogsResponseBody body) {
        super(body);
    }
}
