package com.aliyun.pts.utils;

import com.aliyun.pts.Constants;
import com.aliyun.pts.PtsFile;
import com.aliyun.pts.TestJMeter;
import com.aliyun.pts20201020.models.StopTestingJMeterSceneResponse;
import com.aliyun.pts20201020.models.StopTestingJMeterSceneResponseBody;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilsTest {

    @Before
    public void newSession() throws Exception {
        TestJMeter.reset();
    }

    @Test
    public void pluginJarFoundAndMissingVersionsFail() throws Exception {
        assertEquals(TestJMeter.PLUGIN, UploadFileUtils.getCurPluginName());
        try {
            // A jar for version 9.9 is expected to be absent: download and delete must each throw
            // IOException and leave getCurPluginName unchanged.
            UploadFileUtils.downloadLatestPlugin(Constants.PLUGIN_LABEL + "-9.9.jar");
            fail("a missing version was downloaded");
        } catch (IOException expected) {
            assertEquals(TestJMeter.PLUGIN, UploadFileUtils.getCurPluginName());
        }
        try {
            UploadFileUtils.deleteCurPlugin(Constants.PLUGIN_LABEL + "-9.9.jar");
            fail("a missing jar was deleted");
        } catch (IOException expected) {
            assertEquals(TestJMeter.PLUGIN, UploadFileUtils.getCurPluginName());
        }
    }

    @Test
    public void uploadKeepsFilesOfOneNameApartInTheUsersBucket() throws Exception {
        File dir = Files.createTempDirectory("upload").toFile();
        File one = new File(dir, "one/users.csv");
        File two = new File(dir, "two/users.csv");
        TestJMeter.write(one, "alice\n");
        TestJMeter.write(two, "bob\n");
        // Both files are named users.csv but sit in different folders, so the two addresses must
        // differ for the second upload not to overwrite the first.
        String first = UploadFileUtils.uploadFile("ak", "sk", new PtsFile(one.getPath(), "MD5ONE"));
        String second = UploadFileUtils.uploadFile("ak", "sk", new PtsFile(two.getPath(), "MD5TWO"));
        assertNotEquals(first, second);
        // Group 1 is the bucket, 3 to 63 lower-case letters, digits or hyphens; group 2 is the
        // object key.
        Pattern address = Pattern.compile("https://([a-z0-9-]{3,63})\\.oss-cn-shanghai\\.aliyuncs\\.com/(.+)");
        Matcher firstMatch = address.matcher(first);
        Matcher secondMatch = address.matcher(second);
        assertTrue(firstMatch.matches() && secondMatch.matches());
        // One access key gives one bucket for both uploads.
        assertEquals(firstMatch.group(1), secondMatch.group(1));
        assertTrue(secondMatch.group(2).endsWith("users.csv"));
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(TestJMeter.oss, firstMatch.group(1) + "/" + firstMatch.group(2)).toPath()));
        assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(TestJMeter.oss, secondMatch.group(1) + "/" + secondMatch.group(2)).toPath()));
        // replaceAll with $1 reduces the address to its bucket; the access key other must get a
        // different bucket.
        assertNotEquals(firstMatch.group(1), address.matcher(UploadFileUtils.uploadFile("other", "sk", new PtsFile(one.getPath(), "MD5ONE"))).replaceAll("$1"));
    }

    @Test
    public void checkResponsePassesSuccessAndThrowsTheServicesMessage() throws Exception {
        // A response whose body was never marked failed passes without an exception.
        SdkUtils.checkResponse(new StopTestingJMeterSceneResponse(new StopTestingJMeterSceneResponseBody()));
        StopTestingJMeterSceneResponseBody failed = new StopTestingJMeterSceneResponseBody();
        failed.fail("scene is not running");
        // A failed body and a null response must both throw; only the failed one has its message
        // checked, which must be the service's own text.
        for (Object response : new Object[]{new StopTestingJMeterSceneResponse(failed), null}) {
            try {
                SdkUtils.checkResponse(response);
                fail("no exception for " + response);
            } catch (Exception expected) {
                if (response != null) {
                    assertEquals("scene is not running", expected.getMessage());
                }
            }
        }
    }
}
