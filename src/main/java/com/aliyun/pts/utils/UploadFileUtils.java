package com.aliyun.pts.utils;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.pts.Constants;
import com.aliyun.pts.PtsFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.jmeter.util.JMeterUtils;

/**
 * Moves the plug-in's jar and the scene's files: the plug-in in JMeter's lib/ext, the scene's files to OSS.
 */
public class UploadFileUtils {

    /**
     * The JMeter property that names the folder the plug-in's versions are downloaded from.
     */
    public static final String PLUGINS_FOLDER_PROPERTY = "pts.plugins.folder";

    private static File extDir() {
        return new File(JMeterUtils.getJMeterHome() + File.separator + "lib" + File.separator + "ext");
    }

    /**
     * The name of the plug-in's jar in lib/ext, or null when there is none.
     */
    public static String getCurPluginName() {
        File[] plugins = extDir().listFiles((dir, name) -> name.startsWith(Constants.PLUGIN_LABEL) && name.endsWith(".jar"));
        return plugins == null || plugins.length == 0 ? null : plugins[0].getName();
    }

    public static void downloadLatestPlugin(String name) throws IOException {
        String folder = JMeterUtils.getPropDefault(PLUGINS_FOLDER_PROPERTY, Constants.OSS_PLUGINS_FOLDER);
        try (InputStream input = new URL(folder + name).openStream()) {
            Files.copy(input, new File(extDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void deleteCurPlugin(String name) throws IOException {
        Files.delete(new File(extDir(), name).toPath());
    }

    /**
     * Puts the file into the user's own bucket, under a key that keeps two files of one name apart.
     *
     * @return the file's public OSS address
     */
    public static String uploadFile(String accessKeyId, String accessKeySecret, PtsFile file) {
        String bucketName = "pts-jmeter-" + DigestUtils.md5Hex(accessKeyId).substring(0, 16);
        String key = file.getMd5() + "/" + file.getName();
        OSS ossClient = new OSSClientBuilder().build(Constants.OSS_ENDPOINT, accessKeyId, accessKeySecret);
        try {
            if (!ossClient.doesBucketExist(bucketName)) {
                ossClient.createBucket(bucketName);
            }
            ossClient.putObject(bucketName, key, file);
        } finally {
            ossClient.shutdown();
        }
        return Constants.OSS_ENDPOINT.replace("://", "://" + bucketName + ".") + "/" + key;
    }
}
