// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

/**
 * Stand-in for the load-testing service's SaveOpenJMeterScene response.
 */
public class SaveOpenJMeterSceneResponse extends BaseResponse<SaveOpenJMeterSceneResponseBody> {

    public SaveOpenJMeterSceneResponse(SaveOpenJMeterSceneResponseBody body) {
        super(body);
    }
}
