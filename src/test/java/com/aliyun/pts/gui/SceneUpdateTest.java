/*
 * Checks what a second Start of the same plan sends again. Unchanged files are neither uploaded
 * nor saved a second time, and a changed CSV file goes up once as a new object. A jar removed from
 * lib/ext drops out of the environment, while one over the upload limit stays in it. Uploads are
 * read straight from the oss folder's files and their modification times; the scene and
 * environment are read through the service's Client.
 */
package com.aliyun.pts.gui;

import com.aliyun.pts.Constants;
import com.aliyun.pts.TestJMeter;
import com.aliyun.pts.utils.JMeterSceneUtils;
import com.aliyun.pts20201020.Client;
import com.aliyun.pts20201020.models.GetOpenJMeterSceneRequest;
import com.aliyun.pts20201020.models.GetOpenJMeterSceneResponseBody;
import com.aliyun.pts20201020.models.ListEnvsRequest;
import com.aliyun.pts20201020.models.ListEnvsResponseBody;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

import static com.aliyun.pts.TestJMeter.act;
import static com.aliyun.pts.TestJMeter.answer;
import static com.aliyun.pts.TestJMeter.finish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class SceneUpdateTest {

    @Before
    public void newSession() throws Exception {
        TestJMeter.reset();
    }

    /**
     * Each uploaded object with the time it was written.
     */
    private static Map<Path, Long> uploads() throws Exception {
        Map<Path, Long> uploads = new HashMap<>();
        try (Stream<Path> files = Files.walk(TestJMeter.oss.toPath())) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The version bucket holds the plug-in's own version object and jars, which reset
                // writes, so it is left out.
                if (!file.startsWith(TestJMeter.oss.toPath().resolve(Constants.VERSION_OSS_BUCKET_NAME))) {
                    uploads.put(file, file.toFile().lastModified());
                }
            }
        }
        return uploads;
    }

    private static GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodyScene sceneOnService() {
        GetOpenJMeterSceneRequest request = new GetOpenJMeterSceneRequest();
        request.setSceneId(JMeterSceneUtils.getScene().getSceneId());
        return new Client(null).getOpenJMeterScene(request).getBody().getScene();
    }

    private static List<GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList> sceneFiles() {
        return sceneOnService().getFileList();
    }

    private static List<String> envFileNames() {
        String envId = sceneOnService().getEnvironmentId();
        return new Client(null).listEnvs(new ListEnvsRequest()).getBody().getEnvs().stream()
                .filter(env -> env.getEnvId().equals(envId)).findFirst().get().getFiles().stream()
                .map(ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles::getFileName).sorted().collect(Collectors.toList());
    }

    private static void restart() throws Exception {
        CompletableFuture<Void> done = act(Constants.PTS_START);
        // Yes answers the VUM question that each Start asks.
        answer(JOptionPane.YES_OPTION);
        finish(done);
        finish(act(Constants.PTS_STOP));
    }

    @Test
    public void restartUploadsOnlyChangedFilesAndSavesTheSceneOnlyThen() throws Exception {
        JobsTest.startPlan();
        finish(act(Constants.PTS_STOP));
        Map<Path, Long> uploads = uploads();
        List<GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList> files = sceneFiles();
        // A short pause, so an object written again by the restart can carry a later time than the
        // one recorded.
        Thread.sleep(20);

        restart();
        // The same objects with the same times mean nothing was uploaded again.
        assertEquals(uploads, uploads());
        assertEquals(files, sceneFiles());

        File csv = new File(JMeterSceneUtils.getScene().getTestFile().getParentFile(), "users.csv");
        // New content gives a new MD5, and uploadFile keys each object by MD5 and name, so the
        // changed file lands under a new key beside the old one.
        TestJMeter.write(csv, "carol,3\n");
        restart();
        Map<Path, Long> added = uploads();
        added.keySet().removeAll(uploads.keySet());
        assertEquals(1, added.size());
        assertEquals("users.csv", added.keySet().iterator().next().getFileName().toString());
        // Objects from the first run keep their times, so users.csv is the only one written.
        assertEquals(uploads, uploads().entrySet().stream().filter(e -> uploads.containsKey(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        assertNotEquals(files, sceneFiles());
    }

    @Test
    public void restartAfterAJarIsRemovedSavesTheEnvironmentWithoutIt() throws Exception {
        // Written after reset, so this jar is in lib/ext when the plan starts.
        File extra = new File(TestJMeter.home, "lib/ext/extra.jar");
        TestJMeter.writeJar(extra, "extra");
        JobsTest.startPlan();
        finish(act(Constants.PTS_STOP));
        // The plug-in jar that reset installs is not among the environment's files, while
        // extra.jar is.
        assertEquals(Arrays.asList("extra.jar", "lib.jar"), envFileNames());

        extra.delete();
        restart();
        assertEquals(Arrays.asList("lib.jar"), envFileNames());
    }

    @Test
    public void startWithAJarOverTheUploadLimitEnds() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(TestJMeter.home, "lib/ext/big.jar"), "rw")) {
            // setLength makes the file one byte over the limit without writing any content.
            big.setLength(Constants.MAX_UPLOAD_FILE_LENGTH + 1);
        }
        JobsTest.startPlan();
        finish(act(Constants.PTS_STOP));
        // The over-limit jar is still listed in the environment beside lib.jar.
        assertEquals(Arrays.asList("big.jar", "lib.jar"), envFileNames());
    }
}
