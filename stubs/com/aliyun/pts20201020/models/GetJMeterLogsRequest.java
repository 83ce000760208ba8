// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

/**
 * Stand-in for the load-testing service's GetJMeterLogs request.
 */
public class GetJMeterLogsRequest {
    private String reportId;
    private Integer agentIndex;
    private Long beginTime;
    private Long endTime;
    private Integer pageNumber;
    private Integer pageSize;

    public String getReportId() {
        return reportId;
    }

    /**
     * Setters in this stub return nothing, unlike the SDK's model setters, which return the model
     * so calls can chain.
     */
    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public Integer getAgentIndex() {
        return agentIndex;
    }

    public void setAgentIndex(Integer agentIndex) {
        this.agentIndex = agentIndex;
    }

    public Long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Long beginTime) {
        this.beginTime = beginTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
