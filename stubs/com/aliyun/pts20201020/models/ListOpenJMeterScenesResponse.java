// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

/**
 * Stand-in for the load-testing service's ListOpenJMeterScenes response.
 */
public class ListOpenJMeterScenesResponse extends BaseResponse<ListOpenJMeterScenesResponseBody> {

    public ListOpenJMeterScenesResponse(ListOpenJMeterScenesResponseBody body) {
        super(body);
    }
}
