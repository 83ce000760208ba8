/*
 * Checks how a JMeterScene gathers the jars and CSV files a plan depends on. It adds one jar path
 * twice, a second path with the same content, and a jar path under JMeter's lib/ext, then adds one
 * CSV file twice.
 */
package com.aliyun.pts;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JMeterSceneTest {

    @Test
    public void jarsKeptOncePerContentAndCsvFilesInOrderBeforeThePlan() throws Exception {
        // Gives the test JMeter a home, whose lib/ext folder is named further down.
        TestJMeter.init();
        File dir = Files.createTempDirectory("scene").toFile();
        File first = new File(dir, "a/same.jar");
        File second = new File(dir, "b/same.jar");
        TestJMeter.writeJar(first, "same");
        Files.createDirectories(second.getParentFile().toPath());
        // A byte-for-byte copy, so both jars have one MD5 though their paths differ.
        Files.copy(first.toPath(), second.toPath());
        File csv = new File(dir, "data.csv");
        TestJMeter.write(csv, "x\n");
        JMeterScene scene = new JMeterScene(new PtsFile(new File(dir, "plan.jmx").getPath(), "PLAN"));

        assertTrue(scene.addDependentJar(first.getPath()));
        assertFalse(scene.addDependentJar(first.getPath()));
        assertTrue(scene.addDependentJar(second.getPath()));
        assertFalse(scene.addDependentJar(TestJMeter.home.getPath() + File.separator + "lib" + File.separator + "ext" + File.separator + "ApacheJMeter_core.jar"));
        // Of the two jars with one content, only the later path is kept.
        assertEquals(Arrays.asList(second.getPath()), scene.getEnvFiles().stream().map(File::getPath).collect(Collectors.toList()));
        // An MD5 in hex is 32 characters long.
        assertEquals(32, scene.getEnvFiles().get(0).getMd5().length());

        scene.addDependentCsv(csv.getPath());
        scene.addDependentCsv(csv.getPath());
        // Each CSV call adds an entry, even for the same path, and the plan comes last.
        assertEquals(Arrays.asList("data.csv", "data.csv", "plan.jmx"), scene.getSceneFiles().stream().map(File::getName).collect(Collectors.toList()));
    }
}
