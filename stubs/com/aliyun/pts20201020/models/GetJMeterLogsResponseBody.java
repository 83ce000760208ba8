// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the load-testing service's GetJMeterLogs answer.
 */
public class GetJMeterLogsResponseBody extends BaseResponseBody {
    private Long totalCount;
    private List<Map<String, ?>> logs;

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public List<Map<String, ?>> getLogs() {
        return logs;
    }

    public void setLogs(List<Map<String, ?>> logs) {
        this.logs = logs;
    }
}
