// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

import java.util.List;

/**
 * Stand-in for the load-testing service's SaveOpenJMeterScene request.
 */
public class SaveOpenJMeterSceneRequest {
    private SaveOpenJMeterSceneRequestOpenJMeterScene openJMeterScene;

    public SaveOpenJMeterSceneRequestOpenJMeterScene getOpenJMeterScene() {
        return openJMeterScene;
    }

    /**
     * Setters in this stub, both nested classes included, return nothing, unlike the SDK's model
     * setters, which return the model so calls can chain.
     */
    public void setOpenJMeterScene(SaveOpenJMeterSceneRequestOpenJMeterScene openJMeterScene) {
        this.openJMeterScene = openJMeterScene;
    }

    public static class SaveOpenJMeterSceneRequestOpenJMeterScene {
        private String sceneId;
        private String sceneName;
        private String testFile;
        private List<SaveOpenJMeterSceneRequestOpenJMeterSceneFileList> fileList;
        private String environmentId;
        private String jmeterPluginLabel;
        private Integer duration;
        private Integer concurrency;
        private Integer agentCount;
        private Integer rampUp;
        private String syncTimerType;
        private String constantThroughputTimerType;

        public String getSceneId() {
            return sceneId;
        }

        public void setSceneId(String sceneId) {
            this.sceneId = sceneId;
        }

        public String getSceneName() {
            return sceneName;
        }

        public void setSceneName(String sceneName) {
            this.sceneName = sceneName;
        }

        public String getTestFile() {
            return testFile;
        }

        public void setTestFile(String testFile) {
            this.testFile = testFile;
        }

        public List<SaveOpenJMeterSceneRequestOpenJMeterSceneFileList> getFileList() {
            return fileList;
        }

        public void setFileList(List<SaveOpenJMeterSceneRequestOpenJMeterSceneFileList> fileList) {
            this.fileList = fileList;
        }

        public String getEnvironmentId() {
            return environmentId;
        }

        public void setEnvironmentId(String environmentId) {
            this.environmentId = environmentId;
        }

        public String getJmeterPluginLabel() {
            return jmeterPluginLabel;
        }

        public void setJmeterPluginLabel(String jmeterPluginLabel) {
            this.jmeterPluginLabel = jmeterPluginLabel;
        }

        public Integer getDuration() {
            return duration;
        }

        public void setDuration(Integer duration) {
            this.duration = duration;
        }

        public Integer getConcurrency() {
            return concurrency;
        }

        public void setConcurrency(Integer concurrency) {
            this.concurrency = concurrency;
        }

        public Integer getAgentCount() {
            return agentCount;
        }

        public void setAgentCount(Integer agentCount) {
            this.agentCount = agentCount;
        }

        public Integer getRampUp() {
            return rampUp;
        }

        public void setRampUp(Integer rampUp) {
            this.rampUp = rampUp;
        }

        public String getSyncTimerType() {
            return syncTimerType;
        }

        public void setSyncTimerType(String syncTimerType) {
            this.syncTimerType = syncTimerType;
        }

        public String getConstantThroughputTimerType() {
            return constantThroughputTimerType;
        }

        public void setConstantThroughputTimerType(String constantThroughputTimerType) {
            this.constantThroughputTimerType = constantThroughputTimerType;
        }
    }

    public static class SaveOpenJMeterSceneRequestOpenJMeterSceneFileList {
        private Long fileId;
        private String fileName;
        private String fileOssAddress;
        private String md5;
        private Long fileSize;
        private Boolean splitCsv;

        public Long getFileId() {
            return fileId;
        }

        public void setFileId(Long fileId) {
            this.fileId = fileId;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileOssAddress() {
            return fileOssAddress;
        }

        public void setFileOssAddress(String fileOssAddress) {
            this.fileOssAddress = fileOssAddress;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public Long getFileSize() {
            return fileSize;
        }

        public void setFileSize(Long fileSize) {
            this.fileSize = fileSize;
        }

        public Boolean getSplitCsv() {
            return splitCsv;
        }

        public void setSplitCsv(Boolean splitCsv) {
            this.splitCsv = splitCsv;
        }
    }
}
