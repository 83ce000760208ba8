/*
 * Exercises JMeterSceneUtils inside a JMeter session that TestJMeter sets up. It covers parsing an
 * opened plan into a JMeterScene and its plan_pts.jmx copy, and the duration dialog that a parse
 * can show. It also covers the checks that decide whether a scene's settings, properties or files
 * changed, reading a JMeter properties file, and the text summaries of running data. Parsing runs
 * through async and is awaited with finish. Swing work goes through onEdt, so a dialog can be
 * driven while the parse waits on it.
 */
package com.aliyun.pts.utils;

import com.aliyun.pts.Constants;
import com.aliyun.pts.JMeterScene;
import com.aliyun.pts.PtsFile;
import com.aliyun.pts.TestJMeter;
import com.aliyun.pts20201020.models.GetJMeterSceneRunningDataResponseBody;
import com.aliyun.pts20201020.models.GetOpenJMeterSceneResponseBody;
import com.aliyun.pts20201020.models.ListEnvsResponseBody;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;
import org.junit.Before;
import org.junit.Test;

import static com.aliyun.pts.TestJMeter.answer;
import static com.aliyun.pts.TestJMeter.async;
import static com.aliyun.pts.TestJMeter.find;
import static com.aliyun.pts.TestJMeter.finish;
import static com.aliyun.pts.TestJMeter.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JMeterSceneUtilsTest {

    /**
     * Tests read state that JMeterSceneUtils keeps between calls (getScene) and files under
     * TestJMeter.home, so the session is reset before each one rather than depending on test
     * order.
     */
    @Before
    public void newSession() throws Exception {
        TestJMeter.reset();
    }

    @Test
    public void parseSumsThreadGroupsAndWritesBareCsvNames() throws Exception {
        // With a one-minute default seeded, the parses below finish without the test answering any
        // dialog; the scene still ends up with 7200 s, not 60 s.
        TestJMeter.seedDefaultDuration(1);
        File plan = TestJMeter.openPlan("/com/aliyun/pts/rules-plan.jmx");
        finish(async(JMeterSceneUtils::parseTestFile));
        // a second parse finds the plan as the user opened it
        finish(async(JMeterSceneUtils::parseTestFile));
        JMeterScene scene = JMeterSceneUtils.getScene();
        // Expected in order: concurrency 1100 across the plan's thread groups, agent count 3,
        // ramp-up 30 and duration 7200.
        assertEquals(Arrays.asList(1100, 3, 30, 7200), Arrays.asList(scene.getConcurrency(), scene.getAgentCount(), scene.getRampUp(), scene.getDuration()));
        assertEquals(Arrays.asList("GLOBAL", "GLOBAL"), Arrays.asList(scene.getConstantThroughputTimerType(), scene.getSyncTimerType()));
        // The CSVs keep the plan's order and the generated plan_pts.jmx comes last; missing.csv is
        // in neither the list nor the written copy.
        assertEquals(Arrays.asList("users.csv", "items.csv", "plan_pts.jmx"),
                scene.getSceneFiles().stream().map(File::getName).collect(Collectors.toList()));
        // The relative path data/items.csv is resolved against the plan's own folder.
        assertEquals(new File(plan.getParentFile(), "data/items.csv").getAbsolutePath(), scene.getSceneFiles().get(1).getAbsolutePath());
        String written = new String(Files.readAllBytes(scene.getTestFile().toPath()), StandardCharsets.UTF_8);
        // The written copy names each CSV by its bare file name, the same name it is listed under
        // among the scene files.
        assertTrue(written.contains("<stringProp name=\"filename\">users.csv</stringProp>"));
        assertTrue(written.contains("<stringProp name=\"filename\">items.csv</stringProp>"));
        assertFalse(written.contains("missing.csv"));
        assertTrue(scene.getEnvFiles().isEmpty());

        // a plan whose extension is upper-case stays as it is, and its copy is still plan_pts.jmx
        File upper = new File(plan.getParentFile(), "plan.JMX");
        // Renaming to plan.JMX checks that the copy's name does not rely on a lower-case .jmx
        // suffix.
        Files.move(plan.toPath(), upper.toPath());
        byte[] opened = Files.readAllBytes(upper.toPath());
        onEdt(() -> GuiPackage.getInstance().setTestPlanFile(upper.getAbsolutePath()));
        finish(async(JMeterSceneUtils::parseTestFile));
        // The opened plan must come through the parse byte for byte; only the separate copy is
        // written.
        assertArrayEquals(opened, Files.readAllBytes(upper.toPath()));
        // The copy stays in the plan's folder with a lower-case extension, even though its source
        // ends in .JMX.
        assertEquals(new File(plan.getParentFile(), "plan_pts.jmx"), JMeterSceneUtils.getScene().getTestFile());
    }

    @Test
    public void durationDialogTakesOnlyMinutesFrom1To1440() throws Exception {
        // No default duration is seeded here, so the parse stops at the testing config dialog and
        // the test has to answer it.
        TestJMeter.openPlan("/com/aliyun/pts/job-plan.jmx");
        CompletableFuture<Void> done = async(JMeterSceneUtils::parseTestFile);
        Window dialog = TestJMeter.window(JmeterResUtils.getResString("TESTING_CONFIG_LABEL"));
        // The first text field takes minutes and the first button confirms; the single checkbox is
        // what ends up saved as defaultDuration.
        JTextField field = find(dialog, JTextField.class).get(0);
        JButton sure = find(dialog, JButton.class).get(0);
        // Each refused input hits one edge: 0 is below 1, 1441 is one past 1440 (24 hours), and
        // ten is not a number.
        for (String refused : new String[]{"0", "1441", "ten"}) {
            onEdt(() -> field.setText(refused));
            // The click is queued with invokeLater rather than run through onEdt, since a refusal
            // opens a modal message that the test itself must answer. The text that answer gives
            // back must be FILL_RIGHT_DURATION, and the dialog stays open for the next try.
            SwingUtilities.invokeLater(sure::doClick);
            assertEquals(JmeterResUtils.getResString("FILL_RIGHT_DURATION"), answer(JOptionPane.OK_OPTION));
        }
        onEdt(() -> {
            field.setText("1440");
            find(dialog, JCheckBox.class).get(0).setSelected(true);
            sure.doClick();
        });
        finish(done);
        // The dialog takes minutes but the scene keeps seconds: 1440 × 60 = 86400.
        assertEquals(Integer.valueOf(1440 * 60), JMeterSceneUtils.getScene().getDuration());
        File config = new File(TestJMeter.home, Constants.PTS_TESTING_CONFIG);
        // The accepted minutes and the checkbox are saved as the two lines of the testing config
        // file.
        assertEquals(Arrays.asList("duration:1440", "defaultDuration:true"), Files.readAllLines(config.toPath()));

        // A saved config with defaultDuration:false still brings the dialog up, and the value
        // typed there (1 minute) wins over the saved 5, giving 60 s.
        TestJMeter.write(config, "duration:5\ndefaultDuration:false\n");
        done = async(JMeterSceneUtils::parseTestFile);
        Window again = TestJMeter.window(JmeterResUtils.getResString("TESTING_CONFIG_LABEL"));
        onEdt(() -> {
            find(again, JTextField.class).get(0).setText("1");
            find(again, JButton.class).get(0).doClick();
        });
        finish(done);
        assertEquals(Integer.valueOf(60), JMeterSceneUtils.getScene().getDuration());
    }

    @Test
    public void testingConfigModifiedOnAnyChangedSetting() throws Exception {
        // The scene's test file is /plans/plan_pts.jmx. The service-side values match it by file
        // name (plan_pts.jmx) and by that name without extension (plan_pts), so the first check
        // finds no change.
        JMeterScene cur = new JMeterScene(new PtsFile("/plans/plan_pts.jmx", "A"));
        cur.setAgentCount(1);
        cur.setConcurrency(5);
        cur.setDuration(60);
        cur.setRampUp(2);
        GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodyScene old = new GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodyScene();
        old.setAgentCount(1);
        old.setConcurrency(5);
        old.setDuration(60);
        old.setRampUp(2);
        old.setTestFile("plan_pts.jmx");
        old.setSceneName("plan_pts");
        assertFalse(JMeterSceneUtils.isTestingConfigModify(old, cur));
        // Each later step changes one field from a matching state. A timer type present on one
        // side only is a change, and so are a different scene name or test file, a null ramp-up
        // against 2, and concurrency 6 against 5.
        cur.setSyncTimerType("GLOBAL");
        assertTrue(JMeterSceneUtils.isTestingConfigModify(old, cur));
        old.setSyncTimerType("GLOBAL");
        old.setConstantThroughputTimerType("GLOBAL");
        assertTrue(JMeterSceneUtils.isTestingConfigModify(old, cur));
        cur.setConstantThroughputTimerType("GLOBAL");
        assertFalse(JMeterSceneUtils.isTestingConfigModify(old, cur));
        old.setSceneName("plan");
        assertTrue(JMeterSceneUtils.isTestingConfigModify(old, cur));
        old.setSceneName("plan_pts");
        old.setTestFile("other.jmx");
        assertTrue(JMeterSceneUtils.isTestingConfigModify(old, cur));
        old.setTestFile("plan_pts.jmx");
        old.setRampUp(null);
        assertTrue(JMeterSceneUtils.isTestingConfigModify(old, cur));
        old.setRampUp(2);
        cur.setConcurrency(6);
        assertTrue(JMeterSceneUtils.isTestingConfigModify(old, cur));
    }

    /**
     * Builds a property with name and value only; the description stays unset in every comparison.
     */
    private static ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties property(String name, String value) {
        ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties property = new ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties();
        property.setName(name);
        property.setValue(value);
        return property;
    }

    @Test
    public void propertiesAndFilesModifiedOnlyWhenTheyDiffer() {
        List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> old = Arrays.asList(property("a", "1"), property("b", "2"));
        assertFalse(JMeterSceneUtils.isPropertiesModify(null, null));
        assertTrue(JMeterSceneUtils.isPropertiesModify(null, old));
        // Two nulls match, and null against a list is a change. Order does not matter, while a
        // dropped entry, a changed value or a renamed key with the same value each count as a
        // change.
        assertFalse(JMeterSceneUtils.isPropertiesModify(old, Arrays.asList(property("b", "2"), property("a", "1"))));
        assertTrue(JMeterSceneUtils.isPropertiesModify(old, Arrays.asList(property("a", "1"))));
        assertTrue(JMeterSceneUtils.isPropertiesModify(old, Arrays.asList(property("a", "1"), property("b", "3"))));
        assertTrue(JMeterSceneUtils.isPropertiesModify(old, Arrays.asList(property("a", "1"), property("c", "2"))));

        // Files compare as sets of names: reordering is equal, while a swapped or missing name is
        // a change.
        HashSet<String> files = new HashSet<>(Arrays.asList("A", "B"));
        assertFalse(JMeterSceneUtils.isFilesModify(files, new HashSet<>(Arrays.asList("B", "A"))));
        assertTrue(JMeterSceneUtils.isFilesModify(files, new HashSet<>(Arrays.asList("A", "C"))));
        assertTrue(JMeterSceneUtils.isFilesModify(files, new HashSet<>(Collections.singletonList("A"))));
    }

    @Test
    public void jmeterPropertiesLeaveOutListedKeysAndDefaultTheSessionSharing() throws Exception {
        File file = File.createTempFile("jmeter", ".properties");
        TestJMeter.write(file, "remote_hosts=localhost\nsummariser.name=summary\nlanguage=en\n");
        // Collectors.toMap throws on a repeated name, so this also checks that each property
        // appears once.
        Map<String, String> parsed = JMeterSceneUtils.parseJMeterProperties(file).stream()
                .collect(Collectors.toMap(ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties::getName, ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties::getValue));
        Map<String, String> expected = new HashMap<>();
        expected.put("language", "en");
        // remote_hosts and summariser.name are left out and language passes through.
        // https.sessioncontext.shared is added as false because the file does not set it.
        expected.put("https.sessioncontext.shared", "false");
        assertEquals(expected, parsed);

        // When the file sets the flag itself, its value true is kept and no default entry is added
        // beside it.
        TestJMeter.write(file, "https.sessioncontext.shared=true\n");
        assertEquals(Collections.singletonList("true"), JMeterSceneUtils.parseJMeterProperties(file).stream()
                .map(ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties::getValue).collect(Collectors.toList()));
    }

    /**
     * Builds the fullStat map the summaries read, with rates and response times as boxed Doubles;
     * callers add counts as Longs.
     */
    private static Map<String, Object> fullStat(double successTps, double tps, double failTps, double successRt, double failRt) {
        Map<String, Object> fullStat = new HashMap<>();
        fullStat.put("successTps", successTps);
        fullStat.put("tps", tps);
        fullStat.put("failTps", failTps);
        fullStat.put("successRtAvg", successRt);
        fullStat.put("failRtAvg", failRt);
        return fullStat;
    }

    @Test
    public void summariesRoundRatesAndScaleBytes() {
        // A null input gives an empty list for either summary, not an exception.
        assertTrue(JMeterSceneUtils.getDataInfoSummary(null).isEmpty());
        assertTrue(JMeterSceneUtils.getRunningDataSummary(null).isEmpty());

        Map<String, Object> fullStat = fullStat(95.0, 100.0, 5.0, 10.4, 2.5);
        fullStat.put("failCount", 3L);
        fullStat.put("count", 1000L);
        fullStat.put("requestBytesPerSecond", 1536.0);
        fullStat.put("responseBytesPerSecond", 1024.0);
        Map<String, Object> allSampleStat = new HashMap<>();
        allSampleStat.put("concurrency", 12.7);
        allSampleStat.put("fullStat", fullStat);
        GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData data = new GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData();
        data.setVum(42L);
        data.setConcurrency(20);
        data.setAllSampleStat(allSampleStat);
        // Traced: vum 42; success rate 95/100 = 95.00%; response times 10.4 and 2.5 round to 10/3;
        // tps 100; fail count 3. Request bytes 1536 B/s is 1.5 KB, shown as 2KB, while 1024 B/s
        // stays 1024B. Concurrency 12.7 shows as 12, cut off rather than rounded, over the
        // configured 20. Count 1000.
        assertEquals(Arrays.asList("42", "95.00%", "10/3", "100", "3", "2KB/1024B", "12/20", "1000"), JMeterSceneUtils.getDataInfoSummary(data));
        // 3 × 1024 × 1024 B/s shows as 3MB, and with no concurrency entry the live figure becomes
        // 0.
        fullStat.put("requestBytesPerSecond", 3.0 * 1024 * 1024);
        allSampleStat.remove("concurrency");
        assertEquals(Arrays.asList("3MB/1024B", "0/20"), JMeterSceneUtils.getDataInfoSummary(data).subList(5, 7));

        // 9.6 and 10.4 both round to 10, 0.4 to 0 and 1.5 to 2. The rate is 100.00% although 9.6 /
        // 10.4 would be 92.31%, so it follows the rounded figures; with 3 and 4 it is 75.00%.
        assertEquals(Arrays.asList("10", "0", "20", "2", "100.00%"), JMeterSceneUtils.getRunningDataSummary(fullStat(9.6, 10.4, 0.4, 20.0, 1.5)));
        assertEquals("75.00%", JMeterSceneUtils.getRunningDataSummary(fullStat(3.0, 4.0, 1.0, 1.0, 1.0)).get(4));
    }
}
