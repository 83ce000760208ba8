// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

import java.util.List;

/**
 * Stand-in for the load-testing service's ListEnvs answer.
 */
public class ListEnvsResponseBody extends BaseResponseBody {
    private List<ListEnvsResponseBodyEnvs> envs;

    public List<ListEnvsResponseBodyEnvs> getEnvs() {
        return envs;
    }

    /**
     * Setters in this stub, all nested classes included, return nothing, unlike the SDK's model
     * setters, which return the model so calls can chain.
     */
    public void setEnvs(List<ListEnvsResponseBodyEnvs> envs) {
        this.envs = envs;
    }

    public static class ListEnvsResponseBodyEnvs {
        private String envId;
        private String envName;
        private List<ListEnvsResponseBodyEnvsFiles> files;
        private List<ListEnvsResponseBodyEnvsProperties> properties;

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

        public List<ListEnvsResponseBodyEnvsFiles> getFiles() {
            return files;
        }

        public void setFiles(List<ListEnvsResponseBodyEnvsFiles> files) {
            this.files = files;
        }

        public List<ListEnvsResponseBodyEnvsProperties> getProperties() {
            return properties;
        }

        public void setProperties(List<ListEnvsResponseBodyEnvsProperties> properties) {
            this.properties = properties;
        }
    }

    public static class ListEnvsResponseBodyEnvsFiles {
        private String fileName;
        private String fileOssAddress;
        private String md5;
        private Long fileSize;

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
    }

    public static class ListEnvsResponseBodyEnvsProperties {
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
