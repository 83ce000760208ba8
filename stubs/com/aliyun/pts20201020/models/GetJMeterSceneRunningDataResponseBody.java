// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the load-testing service's GetJMeterSceneRunningData answer.
 */
public class GetJMeterSceneRunningDataResponseBody extends BaseResponseBody {
    private GetJMeterSceneRunningDataResponseBodyRunningData runningData;

    public GetJMeterSceneRunningDataResponseBodyRunningData getRunningData() {
        return runningData;
    }

    /**
     * Setters in this stub, nested class included, return nothing, unlike the SDK's model setters,
     * which return the model so calls can chain.
     */
    public void setRunningData(GetJMeterSceneRunningDataResponseBodyRunningData runningData) {
        this.runningData = runningData;
    }

    public static class GetJMeterSceneRunningDataResponseBodyRunningData {
        private String status;
        private Integer holdFor;
        private Long startTimeTS;
        private Integer concurrency;
        private Long vum;
        private Map<String, ?> allSampleStat;
        private List<Map<String, ?>> sampleStatList;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Integer getHoldFor() {
            return holdFor;
        }

        public void setHoldFor(Integer holdFor) {
            this.holdFor = holdFor;
        }

        public Long getStartTimeTS() {
            return startTimeTS;
        }

        public void setStartTimeTS(Long startTimeTS) {
            this.startTimeTS = startTimeTS;
        }

        public Integer getConcurrency() {
            return concurrency;
        }

        public void setConcurrency(Integer concurrency) {
            this.concurrency = concurrency;
        }

        public Long getVum() {
            return vum;
        }

        public void setVum(Long vum) {
            this.vum = vum;
        }

        public Map<String, ?> getAllSampleStat() {
            return allSampleStat;
        }

        public void setAllSampleStat(Map<String, ?> allSampleStat) {
            this.allSampleStat = allSampleStat;
        }

        public List<Map<String, ?>> getSampleStatList() {
            return sampleStatList;
        }

        public void setSampleStatList(List<Map<String, ?>> sampleStatList) {
            this.sampleStatList = sampleStatList;
        }
    }
}
