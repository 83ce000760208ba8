/*
 * Runs each job of the plug-in end to end through its menu commands, in a fresh session that
 * TestJMeter.reset makes before every test. Tests seed the saved key and duration, open the job
 * plan, fire PTS_START or PTS_STOP, and answer the plug-in's dialogs from the test thread. They
 * then check the plug-in's window, the files on disk, and the scene and environment that the
 * pts20201020 Client reads back from the service.
 */
package com.aliyun.pts.gui;

import com.aliyun.pts.Constants;
import com.aliyun.pts.JMeterScene;
import com.aliyun.pts.TestJMeter;
import com.aliyun.pts.utils.JMeterSceneUtils;
import com.aliyun.pts.utils.JmeterResUtils;
import com.aliyun.pts20201020.Client;
import com.aliyun.pts20201020.models.GetJMeterSceneRunningDataRequest;
import com.aliyun.pts20201020.models.GetOpenJMeterSceneRequest;
import com.aliyun.pts20201020.models.GetOpenJMeterSceneResponseBody;
import com.aliyun.pts20201020.models.ListEnvsRequest;
import com.aliyun.pts20201020.models.ListEnvsResponseBody;
import com.aliyun.pts20201020.models.StopTestingJMeterSceneRequest;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.plugin.MenuCreator;
import org.junit.Before;
import org.junit.Test;

import static com.aliyun.pts.TestJMeter.act;
import static com.aliyun.pts.TestJMeter.answer;
import static com.aliyun.pts.TestJMeter.field;
import static com.aliyun.pts.TestJMeter.find;
import static com.aliyun.pts.TestJMeter.finish;
import static com.aliyun.pts.TestJMeter.onEdt;
import static com.aliyun.pts.TestJMeter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * One test a job of the plug-in, each run from its menu command as a user would.
 */
public class JobsTest {

    @Before
    public void newSession() throws Exception {
        TestJMeter.reset();
    }

    /**
     * Starts the job plan with a saved key and a default duration, answering the VUM question with Yes.
     */
    static JMeterPtsTesting startPlan() throws Exception {
        // a key of its own, so the environment and the scene are new
        TestJMeter.seedKey("ak" + System.nanoTime(), "sk");
        TestJMeter.seedDefaultDuration(1);
        TestJMeter.openPlan("/com/aliyun/pts/job-plan.jmx");
        // Start runs asynchronously, since it opens the modal VUM question that answer must close
        // from this thread.
        CompletableFuture<Void> done = act(Constants.PTS_START);
        // answer returns the question's text for checking; Yes lets the start go ahead.
        assertEquals(text("VUM_BEFORE") + 500 + text("VUM_AFTER"), answer(JOptionPane.YES_OPTION));
        finish(done);
        return JMeterPtsTesting.getInstance();
    }

    static String text(String key) {
        return JmeterResUtils.getResString(key);
    }

    static JLabel label(JMeterPtsTesting testing, String key) throws Exception {
        // The label can appear only after the plan starts, so it is polled; contains lets the text
        // sit inside a longer label.
        return waitFor(() -> find(testing.getFrame(), JLabel.class, label -> label.getText().contains(text(key))));
    }

    @Test
    public void menuItemsRunStartAndStopThroughJMeter() throws Exception {
        PtsMenuCreator creator = null;
        // ServiceLoader makes instances from the MenuCreator registrations on the class path; the
        // last PtsMenuCreator found is kept, and null means none is registered.
        for (MenuCreator found : ServiceLoader.load(MenuCreator.class)) {
            creator = found instanceof PtsMenuCreator ? (PtsMenuCreator) found : creator;
        }
        assertNotNull(creator);
        JMenu menu = creator.getTopLevelMenus()[0];
        // Indexes 0 and 1 follow the order in which getTopLevelMenus adds Start and Stop.
        JMenuItem start = menu.getItem(0);
        JMenuItem stop = menu.getItem(1);
        assertEquals(Arrays.asList(Constants.PTS_START, text(Constants.ITEM_START), Constants.PTS_STOP, text(Constants.ITEM_STOP)),
                Arrays.asList(start.getActionCommand(), start.getText(), stop.getActionCommand(), stop.getText()));

        // doClick goes through the item's ActionRouter listener, as a real click does; with no
        // saved key Start opens the access-key window, which window waits for.
        onEdt(start::doClick);
        assertNotNull(TestJMeter.window(text("LABEL_AKSK")));
        TestJMeter.seedKey("ak", "sk");
        onEdt(stop::doClick);
        // With a key saved and nothing started, Stop answers that no scene is running.
        assertEquals(text("NO_RUNNING_SCENE"), answer(JOptionPane.OK_OPTION));
    }

    @Test
    public void accessKeyWindowSavesTheKeyThatTheNextStartReads() throws Exception {
        // Start returns while the access-key window is still open, so that window leaves the event
        // thread free.
        finish(act(Constants.PTS_START));
        Window window = TestJMeter.window(text("LABEL_AKSK"));
        List<JTextField> fields = find(window, JTextField.class);
        // The first text field takes the id and the second the secret; the first button submits.
        JButton sure = find(window, JButton.class).get(0);
        onEdt(() -> fields.get(0).setText("myak"));
        // invokeLater, not onEdt, because clicking with the secret still empty opens a modal
        // message that must be answered first.
        SwingUtilities.invokeLater(sure::doClick);
        assertEquals(text("FILL_CORRECT_AKSK"), answer(JOptionPane.OK_OPTION));
        onEdt(() -> {
            fields.get(1).setText("mysecret");
            sure.doClick();
        });
        byte[] saved = Files.readAllBytes(new File(TestJMeter.home, Constants.PTS_PROPERTIES).toPath());
        // The saved file holds Base64 of the id, a hyphen and the secret, the same form seedKey
        // writes.
        assertEquals("myak-mysecret", new String(Base64.getDecoder().decode(saved)));

        // reset deletes the saved file, so its bytes are written back to show that the next Start
        // reads them.
        TestJMeter.reset();
        Files.write(new File(TestJMeter.home, Constants.PTS_PROPERTIES).toPath(), saved);
        TestJMeter.seedDefaultDuration(1);
        TestJMeter.openPlan("/com/aliyun/pts/job-plan.jmx");
        CompletableFuture<Void> done = act(Constants.PTS_START);
        // No declines the start, so the frame stays hidden.
        assertEquals(text("VUM_BEFORE") + 500 + text("VUM_AFTER"), answer(JOptionPane.NO_OPTION));
        finish(done);
        assertFalse(JMeterPtsTesting.getInstance().getFrame().isVisible());
        // closing the question does not start the test either
        done = act(Constants.PTS_START);
        answer(JOptionPane.CLOSED_OPTION);
        finish(done);
        assertFalse(JMeterPtsTesting.getInstance().getFrame().isVisible());
        // Neither declined start gave the scene an id.
        assertNull(JMeterSceneUtils.getScene().getSceneId());
    }

    @Test
    public void newerVersionReplacesThePluginJar() throws Exception {
        String latest = Constants.PLUGIN_LABEL + "-1.2.jar";
        // The version object now names 1.2, with a trailing newline, and the plugins folder holds
        // that jar.
        TestJMeter.write(new File(TestJMeter.oss, Constants.VERSION_OSS_BUCKET_NAME + "/" + Constants.VERSION_OBJECT_NAME), latest + "\n");
        TestJMeter.writeJar(new File(TestJMeter.oss, Constants.VERSION_OSS_BUCKET_NAME + "/plugins/" + latest), "newer");
        // with no key yet, Start only asks for one; the version is checked at the next Start
        finish(act(Constants.PTS_START));
        TestJMeter.window(text("LABEL_AKSK"));
        TestJMeter.seedKey("ak", "sk");
        CompletableFuture<Void> done = act(Constants.PTS_START);
        // Yes accepts the update; OK then closes the message that it is done.
        assertEquals(text("CHECK_PLUGIN_VERSION"), answer(JOptionPane.YES_OPTION));
        assertEquals(text("UPDATED_TO_LATEST_VERSION"), answer(JOptionPane.OK_OPTION));
        finish(done);
        // Only the new jar is left in lib/ext: the 1.1 jar that reset installed is gone.
        assertEquals(Arrays.asList(latest), Arrays.asList(new File(TestJMeter.home, "lib/ext").list()));
    }

    @Test
    public void startUploadsThePlanFilesAndStartsTheScene() throws Exception {
        JMeterPtsTesting testing = startPlan();
        JMeterScene scene = JMeterSceneUtils.getScene();
        Client client = new Client(null);
        GetOpenJMeterSceneRequest request = new GetOpenJMeterSceneRequest();
        request.setSceneId(scene.getSceneId());
        GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodyScene onService = client.getOpenJMeterScene(request).getBody().getScene();
        // The scene holds users.csv and the plan saved as plan_pts.jmx; items.csv and lib.jar are
        // not among its files.
        assertEquals(Arrays.asList("users.csv", "plan_pts.jmx"),
                onService.getFileList().stream().map(GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList::getFileName).collect(Collectors.toList()));
        // The duration of 60 comes from the one minute that seedDefaultDuration wrote in
        // startPlan.
        assertEquals(Arrays.asList(5, 1, 2, 60), Arrays.asList(onService.getConcurrency(), onService.getAgentCount(), onService.getRampUp(), onService.getDuration()));
        ListEnvsResponseBody.ListEnvsResponseBodyEnvs env = client.listEnvs(new ListEnvsRequest()).getBody().getEnvs().stream()
                .filter(e -> e.getEnvId().equals(onService.getEnvironmentId())).findFirst().get();
        // lib.jar goes to the environment rather than the scene, and it is the only file there.
        assertEquals("lib.jar", env.getFiles().get(0).getFileName());
        assertEquals(1, env.getFiles().size());
        assertFalse(env.getProperties().isEmpty());
        label(testing, "FINISH_CHECK_SCENE");
        label(testing, "PRESSURING");
    }

    @Test
    public void runningDataShowsThenTheReportLinkFollows() throws Exception {
        JMeterPtsTesting testing = startPlan();
        // Waits until the table has two rows: the total row and the plan's one sampler.
        JTable table = waitFor(() -> find(testing.getFrame(), JTable.class, t -> t.getRowCount() == 2));
        assertEquals(Arrays.asList(text("ALL_SAMPLER"), "Login"), Arrays.asList(table.getValueAt(0, 0), table.getValueAt(1, 0)));
        assertEquals(8, find(testing.getFrame(), JLabel.class).stream().filter(l -> l.getText() != null && l.getText().startsWith("<HTML><h4>")).count());
        assertTrue(find(testing.getFrame(), JTextArea.class).get(0).getText().contains("Started the test of plan_pts"));

        StopTestingJMeterSceneRequest stop = new StopTestingJMeterSceneRequest();
        stop.setSceneId(JMeterSceneUtils.getScene().getSceneId());
        // The scene is stopped on the service directly, not through the menu, so the labels that
        // follow show that the plug-in notices the end by itself.
        new Client(null).stopTestingJMeterScene(stop);
        label(testing, "FINISH_PRESSURING");
        JLabel report = label(testing, "GENERATED_REPORT");
        // reportId is read from the testing object's own field, and the link joins the console
        // link, REPORT_PATH, scene id and report id with slashes.
        String reportUrl = Constants.JMETER_CONSOLE_LINK + Constants.REPORT_PATH + "/" + JMeterSceneUtils.getScene().getSceneId() + "/" + field(testing, "reportId");
        assertEquals(new URL(reportUrl), field(report, "link"));
    }

    @Test
    public void stopEndsTheRunningScene() throws Exception {
        JMeterPtsTesting testing = startPlan();
        finish(act(Constants.PTS_STOP));
        GetJMeterSceneRunningDataRequest request = new GetJMeterSceneRunningDataRequest();
        request.setSceneId(JMeterSceneUtils.getScene().getSceneId());
        // The service reports the status as the string STOPPED, the value RunningStatus.STOPPED
        // carries.
        assertEquals("STOPPED", new Client(null).getJMeterSceneRunningData(request).getBody().getRunningData().getStatus());
        label(testing, "FINISH_PRESSURING");
    }

    @Test
    public void consoleLinkPointsAtTheRunningTest() throws Exception {
        JMeterPtsTesting testing = startPlan();
        // Built like the report link, but with PRESSURING_PATH.
        String pressuringUrl = Constants.JMETER_CONSOLE_LINK + Constants.PRESSURING_PATH + "/" + JMeterSceneUtils.getScene().getSceneId() + "/" + field(testing, "reportId");
        JLabel console = label(testing, "CONSOLE_PRESSURING");
        assertEquals(new URL(pressuringUrl), field(console, "link"));
    }
}
