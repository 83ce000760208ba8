// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

import java.util.List;

/**
 * Stand-in for the load-testing service's SaveEnv request.
 */
public class SaveEnvRequest {
    private SaveEnvRequestEnv env;

    public SaveEnvRequestEnv getEnv() {
        return env;
    }

    /**
     * Setters in this stub, all nested classes included, return nothing, unlike the SDK's model
     * setters, which return the model so calls can chain.
     */
    public void setEnv(SaveEnvRequestEnv env) {
        this.env = env;
    }

    public static class SaveEnvRequestEnv {
        private String envId;
        private String envName;
        private String jmeterPluginLabel;
        private List<SaveEnvRequestEnvFiles> files;
        private List<SaveEnvRequestEnvProperties> properties;

        public String getEnvId() {
            return envId;
        }

        public void setEnvId(String envId) {
            this.envId = envId;
        }

        public String getEnvName() {
            return envName;
        }

        public void setEnvName(String envName) {
            this.envName = envName;
        }

        public String getJmeterPluginLabel() {
            return jmeterPluginLabel;
        }

        public void setJmeterPluginLabel(String jmeterPluginLabel) {
            this.jmeterPluginLabel = jmeterPluginLabel;
        }

        public List<SaveEnvRequestEnvFiles> getFiles() {
            return files;
        }

        public void setFiles(List<SaveEnvRequestEnvFiles> files) {
            this.files = files;
        }

        public List<SaveEnvRequestEnvProperties> getProperties() {
            return properties;
        }

        public void setProperties(List<SaveEnvRequestEnvProperties> properties) {
            this.properties = properties;
        }
    }

    public static class SaveEnvRequestEnvFiles {
        private String fileName;
        private String fileOssAddress;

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
    }

    public static class SaveEnvRequestEnvProperties {
        private String name;
        private String value;
        private String description;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
