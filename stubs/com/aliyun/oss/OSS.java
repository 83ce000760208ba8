// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.oss;

import com.aliyun.oss.model.OSSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the object storage client: a small working replacement that keeps each object as the file
 * {@code <root>/<bucket>/<key>} on this machine. The root is the system property {@code oss.stub.root},
 * by default {@code <java.io.tmpdir>/oss-stub}.
 */
public class OSS {

    /**
     * The file that holds an object, whether it exists or not.
     */
    public static File objectFile(String bucketName, String key) {
        return new File(bucketDir(bucketName), key);
    }

    private static File bucketDir(String bucketName) {
        String defaultRoot = new File(System.getProperty("java.io.tmpdir"), "oss-stub").getPath();
        return new File(System.getProperty("oss.stub.root", defaultRoot), bucketName);
    }

    public OSSObject getObject(String bucketName, String key) {
        File file = objectFile(bucketName, key);
        try {
            return new OSSObject(new FileInputStream(file));
        } catch (IOException e) {
            throw new IllegalStateException("NoSuchKey: the object " + bucketName + "/" + key + " does not exist", e);
        }
    }

    public void putObject(String bucketName, String key, File file) {
        if (!doesBucketExist(bucketName)) {
            throw new IllegalStateException("NoSuchBucket: the bucket " + bucketName + " does not exist");
        }
        File target = objectFile(bucketName, key);
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("can not put the object " + bucketName + "/" + key, e);
        }
    }

    public boolean doesBucketExist(String bucketName) {
        return bucketDir(bucketName).isDirectory();
    }

    public void createBucket(String bucketName) {
        if (!bucketDir(bucketName).mkdirs() && !doesBucketExist(bucketName)) {
            throw new IllegalStateException("can not create the bucket " + bucketName);
        }
    }

    public void shutdown() {
    }
}
