/*
 * Runs a remote load test of the current JMeter test plan from a Swing window and reports its
 * progress. A Start call loads the stored access key, checks the plugin version once, parses the
 * test file, creates or updates a remote environment and scene to match the local files and
 * settings, and then starts the scene. Two Swing timers share the fields below: one polls running
 * data and logs every six seconds while isRunning holds, and the other counts down to a report
 * link once polling stops. The run fields (reportId, sceneId, beginTime, logsIndex) are cleared at
 * the start of each run and are read by the timers and by stop.
 */
package com.aliyun.pts.gui;

import com.alibaba.fastjson.JSON;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.pts.Constants;
import com.aliyun.pts.JMeterScene;
import com.aliyun.pts.LanguageResources;
import com.aliyun.pts.PtsFile;
import com.aliyun.pts.utils.JMeterSceneUtils;
import com.aliyun.pts.utils.JmeterResUtils;
import com.aliyun.pts.utils.RunningStatus;
import com.aliyun.pts.utils.SdkUtils;
import com.aliyun.pts.utils.UploadFileUtils;
import com.aliyun.pts20201020.Client;
import com.aliyun.pts20201020.models.GetJMeterLogsRequest;
import com.aliyun.pts20201020.models.GetJMeterLogsResponse;
import com.aliyun.pts20201020.models.GetJMeterSceneRunningDataRequest;
import com.aliyun.pts20201020.models.GetJMeterSceneRunningDataResponse;
import com.aliyun.pts20201020.models.GetJMeterSceneRunningDataResponseBody;
import com.aliyun.pts20201020.models.GetOpenJMeterSceneRequest;
import com.aliyun.pts20201020.models.GetOpenJMeterSceneResponse;
import com.aliyun.pts20201020.models.GetOpenJMeterSceneResponseBody;
import com.aliyun.pts20201020.models.ListEnvsRequest;
import com.aliyun.pts20201020.models.ListEnvsResponse;
import com.aliyun.pts20201020.models.ListEnvsResponseBody;
import com.aliyun.pts20201020.models.ListOpenJMeterScenesRequest;
import com.aliyun.pts20201020.models.ListOpenJMeterScenesResponse;
import com.aliyun.pts20201020.models.ListOpenJMeterScenesResponseBody;
import com.aliyun.pts20201020.models.SaveEnvRequest;
import com.aliyun.pts20201020.models.SaveEnvResponse;
import com.aliyun.pts20201020.models.SaveOpenJMeterSceneRequest;
import com.aliyun.pts20201020.models.SaveOpenJMeterSceneResponse;
import com.aliyun.pts20201020.models.StartTestingJMeterSceneRequest;
import com.aliyun.pts20201020.models.StartTestingJMeterSceneResponse;
import com.aliyun.pts20201020.models.StopTestingJMeterSceneRequest;
import com.aliyun.pts20201020.models.StopTestingJMeterSceneResponse;
import com.aliyun.teaopenapi.models.Config;
import com.aliyuncs.utils.StringUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single instance from getInstance keeps the window, the credentials and the cached client
 * across runs, so a second Start reuses the frame built by the first one.
 */
public class JMeterPtsTesting {
    /**
     * Static so the nested LinkLabel can log through the same logger.
     */
    public static final Logger logger = LoggerFactory.getLogger(JMeterPtsTesting.class);

    /**
     * Created on the first getInstance call and never replaced.
     */
    private static JMeterPtsTesting instance;
    /**
     * Filled from the key file or the key dialog; start and stop call initAkSk first whenever
     * either field is empty.
     */
    private String accessKeyId;
    private String accessKeySecret;
    /**
     * Built once by getClient and reused from then on, even if the key fields change afterwards.
     */
    private Client client;
    /**
     * Stays null until checkVersion runs, and start uses that null to run the version check only
     * once per session.
     */
    String latestPluginName;
    String curPluginName;
    /**
     * Lower time bound, in milliseconds, of the next log query; getJMeterLog moves it just past
     * the newest log it receives, so each poll fetches only new lines.
     */
    private Long beginTime;
    /**
     * Running line number shown before each log line; it carries on across polls and goes back to
     * 1 in resetRunningData.
     */
    private int logsIndex;
    private Integer pageSize;
    /**
     * Set true only after a successful start; stop, a null running-data response or a stopped
     * status set it false, and both timers read it to decide what to do.
     */
    private boolean isRunning;
    private String reportId;
    private String sceneId;

    private JFrame frame;

    private JPanel consolePanel;
    private LinkLabel consoleLabel;

    private JPanel postProcessPanel;
    private JLabel postProcessLabel;
    private JProgressBar postProcessProgressBar;

    private JPanel pressuringPanel;
    private JLabel pressuringLabel;
    private JProgressBar pressuringProgressBar;
    private JPanel pressuringProgressBarPanel;

    private JPanel dataInfoPane;

    private JTabbedPane bodyPanel;

    private JTextArea logTextArea;
    private JPanel metricDataPanel;
    private JScrollPane logDataPane;
    private Timer runningDataTimer;

    private JPanel reportPanel;
    private LinkLabel reportLabel;
    /**
     * Ticks once a second after stopProcess starts it. If a run is active again, the label goes
     * back to its pre-report text and the countdown ends. Otherwise the label shows the remaining
     * seconds until the count hits zero, and then it becomes a link to the report. Starting at 20,
     * ticks 1 to 20 show 20 down to 1, and tick 21 shows the link.
     */
    private Timer generateReportTimer = new Timer(1000, e -> {
        if (isRunning) {
            reportLabel.setLinkStr(Constants.CONSOLE_LINK);
            reportLabel.setText(JmeterResUtils.getResString(LanguageResources.BEFORE_GENERATE_REPORT));
            this.generateReportTimer.stop();
            return;
        }
        if (this.generateReportTime > 0) {
            // The post-decrement shows the current count and lowers it afterwards, so the value
            // shown is never zero.
            String text = JmeterResUtils.getResString(LanguageResources.GENERATING_REPORT_BEGIN) + this.generateReportTime-- + JmeterResUtils.getResString(LanguageResources.GENERATING_REPORT_END);
            reportLabel.setText(text);
        } else {
            // The scene id comes from the shared scene model, where start and checkScene store it,
            // rather than from the sceneId field.
            String reportUrl = Constants.JMETER_CONSOLE_LINK + Constants.REPORT_PATH + "/" + JMeterSceneUtils.getScene().getSceneId() + "/" + reportId;
            reportLabel.setLinkStr(reportUrl);
            reportLabel.setText(JmeterResUtils.getResString(LanguageResources.GENERATED_REPORT));
            this.generateReportTimer.stop();
        }
    });
    /**
     * Seconds left before the report link appears; resetRunningData sets it to 20 for each run.
     */
    private int generateReportTime;

    private JButton downloadPluginButton;
    private JPanel downloadPluginPanel;

    /**
     * The button only exists after initGui, which start reaches only after checkVersion has set
     * latestPluginName, so the comparison has a value to test. Names that differ only in case
     * count as the same version.
     */
    private ActionListener downloadPluginButtonAction = e -> {
        if (latestPluginName.equalsIgnoreCase(curPluginName)) {
            JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.ALREADY_THE_LATEST_VERSION), JmeterResUtils.getResString(LanguageResources.INFORMATION), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        updatePlugin();
    };

    /**
     * Only the polling timer is built here; the window is built on the first Start, in initGui.
     */
    public JMeterPtsTesting() {
        // Fires every 6000 ms. Once isRunning is false, stopProcess stops this timer and starts
        // the report countdown.
        runningDataTimer = new Timer(6000, e -> {
            if (!isRunning) {
                stopProcess();
                return;
            }
            // getRunningData runs first because it may clear isRunning. An exception at any step
            // skips the remaining steps of this tick and is only logged, so the next tick tries
            // again.
            JTable metricDataTable = null;
            try {
                GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData runningData = getRunningData();
                updatePressuringProgressBar(runningData);
                updateDataInfoPane(runningData);
                metricDataTable = getMetricDataTable(runningData);
                updateLogDataPane();
            } catch (Exception exception) {
                logger.error("getRunningData error, currentTime = {}, e=", System.currentTimeMillis(), exception);
            }

            // The table is replaced only when new data came back, so the last table stays on
            // screen when a poll returns nothing.
            if (null != metricDataTable) {
                metricDataPanel.removeAll();
                metricDataPanel.add(new JScrollPane(metricDataTable));
            }
            // The log area is placed in the scroll pane's viewport on every tick; initGui only
            // adds it as a child.
            logDataPane.setViewportView(logTextArea);
            logDataPane.setAutoscrolls(true);

            // Forces the tabbed pane to lay out and repaint the panels that were swapped above.
            bodyPanel.invalidate();
            bodyPanel.updateUI();
        });
        logger.info("init instance");
    }

    /**
     * Downloads the latest plugin before deleting the current one, and records the new name only
     * after both steps succeed. On an IOException it shows an error dialog and then throws an
     * unchecked exception to the caller: the button listener, or checkVersion inside start.
     */
    private void updatePlugin() {
        try {
            UploadFileUtils.downloadLatestPlugin(latestPluginName);
            UploadFileUtils.deleteCurPlugin(curPluginName);
            curPluginName = latestPluginName;
        } catch (IOException ioException) {
            logger.error("update plugin error, e = ", ioException);
            JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.VERSION_UPDATE_FAILED), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException();
        }
        JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.UPDATED_TO_LATEST_VERSION), JmeterResUtils.getResString(LanguageResources.INFORMATION), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Rebuilds the 2x4 summary grid with one HTML label per metric. When the summary is empty, the
     * old labels stay. The summary must hold at least as many entries as there are titles, because
     * entries are matched to titles by index.
     */
    private void updateDataInfoPane(GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData runningData) {
        List<String> dataInfoSummary = JMeterSceneUtils.getDataInfoSummary(runningData);
        if (dataInfoSummary.size() == 0) {
            return;
        }
        // The order of these titles must match the order of the values returned by
        // getDataInfoSummary.
        String[] title = {JmeterResUtils.getResString(LanguageResources.REAL_TIME_VUM), JmeterResUtils.getResString(LanguageResources.REQUEST_SUCCESS_RATE),
                JmeterResUtils.getResString(LanguageResources.AVERAGE_RT), "TPS",
                JmeterResUtils.getResString(LanguageResources.COUNT_OF_EXCEPTIONS),
                JmeterResUtils.getResString(LanguageResources.FLOW_PER_SECOND),
                JmeterResUtils.getResString(LanguageResources.CONCURRENCY),
                JmeterResUtils.getResString(LanguageResources.TOTAL_REQUESTS)};
        dataInfoPane.removeAll();
        for (int i = 0; i < title.length; i++) {
            String text = "<HTML><h4>" + title[i] + "</h4><p style='font-size:13px;text-align:center'>" + dataInfoSummary.get(i) + "</p></html>";
            dataInfoPane.add(new JLabel(text, SwingConstants.CENTER));
        }
    }

    /**
     * Only the first call builds the window. Later calls re-read every text through resetFrameText
     * and show the hidden frame again.
     */
    private void initGui() {
        if (frame != null) {
            resetFrameText();
            return;
        }
        frame = new JFrame(JmeterResUtils.getResString(LanguageResources.LABEL));
        // Every row sits in grid column 0. The gridy, gridheight and weighty values below give
        // rows 0 to 3 one unit each, the summary rows 4 to 7 four units, the tabbed body rows 8 to
        // 37 thirty units, and the button row 38 one unit, so the body takes most of the extra
        // height.
        frame.setBounds(300, 200, 1000, 700);
        frame.setLayout(new GridBagLayout());
        // Hiding instead of disposing keeps the components, so initGui can show the same frame on
        // the next Start.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.setVisible(true);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;

        consolePanel = new JPanel();
        consoleLabel = new LinkLabel(JmeterResUtils.getResString(LanguageResources.CONSOLE_LABEL_TEXT), Constants.CONSOLE_LINK);
        consoleLabel.setFont(new Font("宋体", Font.PLAIN, 16));
        consolePanel.add(consoleLabel);
        frame.add(consolePanel, gbc);

        postProcessLabel = new JLabel(JmeterResUtils.getResString(LanguageResources.BEFORE_PARSE_TEST_FILE));
        // One row with two cells: the right-aligned progress bar on the left and the status label
        // on the right.
        postProcessPanel = new JPanel(new GridLayout(1, 2, 60, 5));
        // The range 0 to 100 matches the stage values start writes: 10 and 30 for parsing, 35 for
        // the environment, and 66, 68 and 100 for the scene.
        postProcessProgressBar = new JProgressBar(0, 100);
        postProcessProgressBar.setPreferredSize(new Dimension(350, 20));
        postProcessProgressBar.setValue(0);
        postProcessProgressBar.setStringPainted(true);
        JPanel parseTestFileProgressBarPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        parseTestFileProgressBarPanel.add(postProcessProgressBar);
        postProcessPanel.add(parseTestFileProgressBarPanel);
        postProcessPanel.add(postProcessLabel);
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        frame.add(postProcessPanel, gbc);

        pressuringLabel = new JLabel(JmeterResUtils.getResString(LanguageResources.BEFORE_PRESSURING));
        pressuringPanel = new JPanel(new GridLayout(1, 2, 60, 5));
        pressuringProgressBar = new JProgressBar(0, 100);
        pressuringProgressBar.setPreferredSize(new Dimension(350, 20));
        pressuringProgressBar.setValue(0);
        pressuringProgressBar.setStringPainted(true);
        pressuringProgressBarPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pressuringProgressBarPanel.add(pressuringProgressBar);
        pressuringPanel.add(pressuringProgressBarPanel);
        pressuringPanel.add(pressuringLabel);
        gbc.gridy = 2;
        frame.add(pressuringPanel, gbc);

        reportLabel = new LinkLabel(JmeterResUtils.getResString(LanguageResources.BEFORE_GENERATE_REPORT), Constants.CONSOLE_LINK);
        reportLabel.setFont(new Font("宋体", Font.PLAIN, 16));
        // Sets the fill back to horizontal because the summary rows below use the same constraints
        // object.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridy = 3;
        reportPanel = new JPanel();
        reportPanel.add(reportLabel);
        frame.add(reportPanel, gbc);

        // Two rows of four cells, one for each of the eight titles in updateDataInfoPane.
        GridLayout dataInfoPaneLayout = new GridLayout(2, 4);
        dataInfoPaneLayout.setHgap(5);
        dataInfoPaneLayout.setVgap(5);
        dataInfoPane = new JPanel(dataInfoPaneLayout);
        gbc.gridy = 4;
        gbc.gridheight = 4;
        gbc.weighty = 4;
        frame.add(dataInfoPane, gbc);

        // Read-only; only updateLogDataPane appends to it.
        logTextArea = new JTextArea();
        logTextArea.setEditable(false);
        GridLayout gridLayout = new GridLayout(1, 1);
        gridLayout.setHgap(50);
        gridLayout.setVgap(50);
        metricDataPanel = new JPanel(gridLayout);
        logDataPane = new JScrollPane();
        logDataPane.add(logTextArea);

        // Tab titles are fixed when a tab is added, so resetFrameText removes and re-adds both
        // tabs to pick up new text.
        bodyPanel = new JTabbedPane(JTabbedPane.TOP);
        bodyPanel.add(JmeterResUtils.getResString(LanguageResources.METRIC_DATA), metricDataPanel);
        bodyPanel.add(JmeterResUtils.getResString(LanguageResources.LOG_DATA), logDataPane);
        // Only the body row fills both directions; every row before it fills horizontally only.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy = 8;
        gbc.gridheight = 30;
        gbc.weighty = 30;
        frame.add(bodyPanel, gbc);

        // The version check button, wired to the listener that compares the current and latest
        // plugin names.
        downloadPluginButton = new JButton(JmeterResUtils.getResString(LanguageResources.CLICK_TO_UPDATE_THE_PLUGIN));
        downloadPluginButton.addActionListener(downloadPluginButtonAction);
        downloadPluginPanel = new JPanel();
        downloadPluginPanel.add(downloadPluginButton);
        gbc.gridy = 38;
        gbc.gridheight = 1;
        gbc.weighty = 1;
        frame.add(downloadPluginPanel, gbc);

        logger.info("init GUI");
    }

    /**
     * Creates the instance on first use; the constructor only builds the polling timer.
     */
    public static JMeterPtsTesting getInstance() {
        if (instance == null) {
            instance = new JMeterPtsTesting();
        }
        return instance;
    }

    /**
     * Restores every label and bar to its pre-run state. Colors go back to white because failed
     * steps turn their label red. It ends by clearing the run data.
     */
    private void resetFrame() {
        consoleLabel.setText(JmeterResUtils.getResString(LanguageResources.CONSOLE_LABEL_TEXT));
        consoleLabel.setLinkStr(Constants.CONSOLE_LINK);
        postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.BEFORE_PARSE_TEST_FILE));
        postProcessLabel.setForeground(Color.white);
        postProcessProgressBar.setValue(0);
        pressuringLabel.setText(JmeterResUtils.getResString(LanguageResources.BEFORE_PRESSURING));
        pressuringLabel.setForeground(Color.white);
        pressuringProgressBar.setValue(0);
        reportLabel.setText(JmeterResUtils.getResString(LanguageResources.BEFORE_GENERATE_REPORT));
        reportLabel.setLinkStr(Constants.CONSOLE_LINK);

        logger.info("reset frame");

        resetRunningData();
    }

    /**
     * Setting beginTime to now keeps logs from earlier runs out of the first query. The report
     * timer is stopped so a countdown left from the last run cannot overwrite the new report
     * label.
     */
    private void resetRunningData() {
        beginTime = System.currentTimeMillis();
        pageSize = 100;
        logsIndex = 1;
        logTextArea.setText("");
        metricDataPanel.removeAll();
        reportId = null;
        sceneId = null;
        generateReportTime = 20;
        generateReportTimer.stop();

        logger.info("reset runningData ");
    }

    /**
     * Each stage either moves the progress bar forward or marks its label red, shows a dialog and
     * returns with isRunning still false. Only full success sets isRunning and starts the polling
     * timer.
     */
    public void start() {
        // initAkSk returns true when it had to open the key dialog; that dialog does not block, so
        // this call ends and the user presses Start again after saving.
        if (StringUtils.isEmpty(accessKeyId) || StringUtils.isEmpty(accessKeySecret)) {
            if (initAkSk()) {
                return;
            }
        }
        // the version is read with the key, so the check waits for the first Start that has one
        if (null == latestPluginName && checkVersion()) {
            // The user chose to update the plugin; this run ends here.
            return;
        }
        // The window must exist before the running check, so a second Start during a run just
        // shows the window again and does not restart anything.
        initGui();
        if (isRunning) {
            return;
        }
        resetFrame();

        try {
            logger.info("start parse test file...");
            postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.PARSING_TEST_FILE));
            postProcessProgressBar.setValue(10);
            JMeterSceneUtils.parseTestFile();
            postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.FINISH_PARSE_TEST_FILE));
            postProcessProgressBar.setValue(30);
            // Declining the estimate hides the window and starts nothing.
            if (!sureVum()) {
                frame.setVisible(false);
                return;
            }
        } catch (Exception e) {
            postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.PARSE_TEST_FILE_FAIL));
            postProcessLabel.setForeground(Color.red);
            JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.PARSING_TEST_FILE_EXCEPTION), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
            logger.error("parse the testFile error, e = ", e);
            return;
        }

        // Stays null when the plan has no environment files, so checkScene compares the scene's
        // environment against null.
        String envId = null;
        List<PtsFile> envFiles = JMeterSceneUtils.getScene().getEnvFiles();
        if (null != envFiles && envFiles.size() != 0) {
            try {
                logger.info("start check env...");
                postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.CHECKING_ENV));
                postProcessProgressBar.setValue(35);
                envId = checkEnv();
            } catch (Exception e) {
                postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.CHECK_ENV_FAIL));
                postProcessLabel.setForeground(Color.red);
                JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.CHECK_ENV_EXCEPTION), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
                logger.error("check env error, e = ", e);
                return;
            }
        }

        // Reached whether or not an environment was checked.
        postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.FINISH_CHECK_ENV));
        postProcessProgressBar.setValue(66);

        try {
            logger.info("start check scene...");
            postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.CHECKING_SCENE));
            postProcessProgressBar.setValue(68);
            checkScene(envId);
            postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.FINISH_CHECK_SCENE));
            postProcessProgressBar.setValue(100);
        } catch (Exception e) {
            postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.CHECK_SCENE_FAIL));
            postProcessLabel.setForeground(Color.red);
            JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.CHECK_SCENE_EXCEPTION), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
            logger.error("check scene error, e = ", e);
            return;
        }

        // Starts the scene; any failure turns the pressuring label red and ends the run with
        // isRunning still false.
        try {
            logger.info("starting pressuring, sceneId = {}", sceneId);
            pressuringLabel.setText(JmeterResUtils.getResString(LanguageResources.STARTING_PRESSURING));
            // Reset again so the first log query begins when the scene start is requested, not
            // when the run began parsing.
            beginTime = System.currentTimeMillis();
            StartTestingJMeterSceneResponse startResponse = startScene(sceneId);
            // A missing response and a body reporting no success are handled the same way.
            if (null == startResponse || !startResponse.getBody().getSuccess()) {
                pressuringLabel.setText(JmeterResUtils.getResString(LanguageResources.START_PRESSURING_FAIL));
                pressuringLabel.setForeground(Color.red);
                JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.STARING_SCENE_EXCEPTION), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
                logger.error("start scene fail, sceneId = {}, message = {}", sceneId, startResponse.getBody().getMessage());
                return;
            }
            // stop, getRunningData and the console and report links all read the scene id from the
            // shared model.
            JMeterSceneUtils.getScene().setSceneId(sceneId);
            reportId = startResponse.getBody().getReportId();
            logger.info("started scene, reportId = {}", reportId);
            // The only place a run is marked active.
            isRunning = true;
            pressuringLabel.setText(JmeterResUtils.getResString(LanguageResources.PRESSURING));
        } catch (Exception e) {
            pressuringLabel.setText(JmeterResUtils.getResString(LanguageResources.START_PRESSURING_FAIL));
            pressuringLabel.setForeground(Color.red);
            JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.STARING_SCENE_EXCEPTION), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
            logger.error("start scene error, sceneId = {}, e = ", sceneId, e);
            return;
        }

        // Points the console link at the live run and starts the polling timer.
        try {
            logger.info("starting getRunningData, reportId = {}", reportId);
            displayRunningData();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.GET_RUNNING_DATA_EXCEPTION), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
            logger.error("start the GUI error, reportId = {}, e = ", reportId, e);
        }
    }

    /**
     * Asks the user to confirm an estimate of 500 × agent count × duration / 60. With 2 agents and
     * a duration of 600 this gives 500 × 2 × 600 / 60 = 10000. The 500L literal makes the product
     * long, so large values do not overflow int. Only an explicit Yes returns true; No or closing
     * the dialog returns false.
     */
    private boolean sureVum() {
        JMeterScene scene = JMeterSceneUtils.getScene();
        Integer duration = scene.getDuration();
        Integer agentCount = scene.getAgentCount();
        long vum = 500L * agentCount * duration / 60;
        String sureContent = JmeterResUtils.getResString(LanguageResources.VUM_BEFORE) + vum + JmeterResUtils.getResString(LanguageResources.VUM_AFTER);
        int option = JOptionPane.showConfirmDialog(null, sureContent, JmeterResUtils.getResString(LanguageResources.INFORMATION), JOptionPane.YES_NO_OPTION);
        if (option != JOptionPane.YES_OPTION) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the names differ, the user agrees, and the update has finished. A
     * declined update returns false, so start continues with the installed plugin. Because
     * latestPluginName is set either way, start does not ask again in this session.
     */
    private boolean checkVersion() {
        curPluginName = UploadFileUtils.getCurPluginName();
        latestPluginName = getLatestPluginName();
        if (!curPluginName.equalsIgnoreCase(latestPluginName)) {
            int option = JOptionPane.showConfirmDialog(null, JmeterResUtils.getResString(LanguageResources.CHECK_PLUGIN_VERSION), JmeterResUtils.getResString(LanguageResources.INFORMATION), JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                updatePlugin();
                return true;
            }
        }
        return false;
    }

    private String getLatestPluginName() {
        // The object storage client uses the same access key as the service client and is shut
        // down in the finally block on every path.
        OSS ossClient = new OSSClientBuilder().build(Constants.OSS_ENDPOINT, accessKeyId, accessKeySecret);
        String line = null;
        try {
            OSSObject ossObject = ossClient.getObject(Constants.VERSION_OSS_BUCKET_NAME, Constants.VERSION_OBJECT_NAME);
            // Only the first line of the version object is used. readLine returns null for an
            // empty object, and that null becomes the latest name.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(ossObject.getObjectContent()))) {
                line = reader.readLine();
            }
        } catch (IOException e) {
            logger.error("read CurPlugin version fail, e = ", e);
            throw new RuntimeException("read CurPlugin version fail, e = " + e.getMessage());
        } finally {
            ossClient.shutdown();
        }
        return line;
    }

    /**
     * Stops the scene recorded in the shared model. Whether or not the stop request succeeds, the
     * local run is ended: isRunning is cleared and stopProcess stops polling and starts the report
     * countdown.
     */
    public void stop() {
        if (frame != null) {
            resetFrameText();
        }
        // initAkSk runs only when a key field is empty; if it had to open the dialog, stop does
        // nothing more.
        if ((StringUtils.isEmpty(accessKeyId) || StringUtils.isEmpty(accessKeySecret)) && initAkSk()) {
            return;
        }
        StopTestingJMeterSceneRequest request = new StopTestingJMeterSceneRequest();
        JMeterScene scene = JMeterSceneUtils.getScene();
        if (null == scene) {
            JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.NO_RUNNING_SCENE), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // This local variable shadows the field, which resetRunningData clears; the model keeps
        // the id from the last start.
        String sceneId = scene.getSceneId();
        if (null == sceneId) {
            JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.NO_RUNNING_SCENE), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
            return;

        }
        request.setSceneId(sceneId);

        StopTestingJMeterSceneResponse response = null;
        try {
            response = getClient().stopTestingJMeterScene(request);
            SdkUtils.checkResponse(response);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.STOP_SCENE_EXCEPTION), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
            logger.error("stop the scene error, sceneId = {}, error = ", sceneId, e);
        }
        // With isRunning now false, the report countdown started by stopProcess runs through to
        // the link.
        isRunning = false;
        stopProcess();
    }

    /**
     * Re-reads every text from the language resources, so a language change shows up the next time
     * the window opens. The frame must already exist; stop checks this before calling.
     */
    private void resetFrameText() {
        frame.requestFocus();
        frame.setTitle(JmeterResUtils.getResString(LanguageResources.LABEL));
        consoleLabel.setText("<html>" + JmeterResUtils.getResString(LanguageResources.CONSOLE_LABEL_TEXT) + "</html>");
        postProcessLabel.setText(JmeterResUtils.getResString(LanguageResources.BEFORE_PARSE_TEST_FILE));
        pressuringLabel.setText(JmeterResUtils.getResString(LanguageResources.BEFORE_PRESSURING));
        reportLabel.setText("<html>" + JmeterResUtils.getResString(LanguageResources.BEFORE_GENERATE_REPORT) + "</html>");
        bodyPanel.removeAll();
        bodyPanel.add(JmeterResUtils.getResString(LanguageResources.METRIC_DATA), metricDataPanel);
        bodyPanel.add(JmeterResUtils.getResString(LanguageResources.LOG_DATA), logDataPane);
        downloadPluginButton.setText(JmeterResUtils.getResString(LanguageResources.CLICK_TO_UPDATE_THE_PLUGIN));
        frame.setVisible(true);
    }

    /**
     * Ends polling and marks pressuring as finished at 100 percent. It runs from stop and from the
     * first poll that sees isRunning false.
     */
    private void stopProcess() {
        runningDataTimer.stop();
        pressuringLabel.setText(JmeterResUtils.getResString(LanguageResources.FINISH_PRESSURING));
        pressuringProgressBar.setValue(100);
        generateReportTimer.start();
    }

    /**
     * Exceptions from the client go to the catch in start.
     */
    private StartTestingJMeterSceneResponse startScene(String sceneId) throws Exception {
        StartTestingJMeterSceneRequest request = new StartTestingJMeterSceneRequest();
        request.setSceneId(sceneId);
        return getClient().startTestingJMeterScene(request);
    }

    /**
     * The console link switches to the live pressuring page for this scene and report.
     */
    private void displayRunningData() {
        String pressuringUrl = Constants.JMETER_CONSOLE_LINK + Constants.PRESSURING_PATH + "/" + JMeterSceneUtils.getScene().getSceneId() + "/" + reportId;
        consoleLabel.setLinkStr(pressuringUrl);
        consoleLabel.setText(JmeterResUtils.getResString(LanguageResources.CONSOLE_PRESSURING));
        runningDataTimer.start();
    }

    /**
     * Lines are appended in the order getJMeterLog returns them, each already numbered from
     * logsIndex.
     */
    private void updateLogDataPane() throws Exception {
        List<String> logs = getJMeterLog(reportId);
        for (String log : logs) {
            logTextArea.append(log);
        }
    }

    /**
     * Builds a read-only table with an all-samplers row first, then one row per sampler. Returns
     * null when there is no data, so the caller keeps the previous table.
     */
    private JTable getMetricDataTable(GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData runningData) {
        List<List<String>> metricData = getMetricData(runningData);
        if (metricData.size() == 0) {
            return null;
        }

        String[] tableHeader = {JmeterResUtils.getResString(LanguageResources.SAMPLER_LABEL), JmeterResUtils.getResString(LanguageResources.SUCCESS_TPS),
                JmeterResUtils.getResString(LanguageResources.FAIL_TPS),
                JmeterResUtils.getResString(LanguageResources.SUCCESS_RT), JmeterResUtils.getResString(LanguageResources.FAIL_RT),
                JmeterResUtils.getResString(LanguageResources.SUCCESS_RATE)};
        // Each row holds one label plus the summary values. Shorter rows leave null cells; each
        // row may have at most six entries, one per header column.
        String[][] tableBody = new String[metricData.size()][tableHeader.length];
        for (int i = 0; i < metricData.size(); i++) {
            List<String> sampleMetric = metricData.get(i);
            for (int j = 0; j < sampleMetric.size(); j++) {
                tableBody[i][j] = sampleMetric.get(j);
            }
        }
        DefaultTableModel defaultTableModel = new DefaultTableModel(tableBody, tableHeader) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        return new JTable(defaultTableModel);
    }

    /**
     * Returns an empty list when the data is null or either statistics field is missing. With two
     * samplers it returns three rows: the all-samplers row, then one row per sampler, each
     * starting with its label.
     */
    private List<List<String>> getMetricData(GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData runningData) {
        if (null == runningData) {
            return new ArrayList<>();
        }
        Map<String, ?> allSampleStat =
                runningData.getAllSampleStat();
        List<Map<String, ?>> sampleStatList =
                runningData.getSampleStatList();
        if (allSampleStat == null || sampleStatList == null) {
            return new ArrayList<>();
        }
        List<List<String>> runningDataSummaryList = new ArrayList<>(sampleStatList.size() + 1);
        // The totals are read from the "fullStat" entry of the all-samples map, just as each
        // sampler's totals are read from its own "fullStat" entry below.
        Map<String, ?> fullStat = (Map<String, ?>) allSampleStat.get("fullStat");
        List<String> runningDataSummary = JMeterSceneUtils.getRunningDataSummary(fullStat);
        // Inserting at index 0 puts the label in the first column, so getRunningDataSummary must
        // return a list that accepts additions.
        runningDataSummary.add(0, JmeterResUtils.getResString(LanguageResources.ALL_SAMPLER));
        runningDataSummaryList.add(runningDataSummary);
        for (Map<String, ?> sampleStat : sampleStatList) {
            Map<String, ?> sampleFullStat = (Map<String, ?>) sampleStat.get("fullStat");
            List<String> sampleRunningDataSummary = JMeterSceneUtils.getRunningDataSummary(sampleFullStat);
            String samplerLabel = (String) sampleStat.get("samplerLabel");
            sampleRunningDataSummary.add(0, samplerLabel);
            runningDataSummaryList.add(sampleRunningDataSummary);
        }
        return runningDataSummaryList;
    }

    /**
     * Returns true when the key file could not be read and the key dialog has been opened; callers
     * stop at that point. A file that decodes without the separator returns false and leaves the
     * fields as they were.
     */
    private boolean initAkSk() {
        String path = JMeterUtils.getJMeterHome() + File.separator + Constants.PTS_PROPERTIES;
        try {
            fillAkskByFile(path);
        } catch (FileNotFoundException e) {
            saveAksk();
            logger.info("not found the aksk file, user need to fill in, path = {}", path);
            return true;
        } catch (IOException e) {
            saveAksk();
            logger.warn("read aksk from {} error: {}", path, e);
            return true;
        }
        return false;
    }

    /**
     * Opens a non-modal key dialog and returns at once. On confirm it fills both key fields and
     * writes the key id, separator and secret, Base64-encoded, to the same path fillAkskByFile
     * reads.
     */
    private void saveAksk() {
        JFrame akskFrame = new JFrame(JmeterResUtils.getResString(LanguageResources.LABEL_AKSK));
        akskFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        akskFrame.setLayout(new GridLayout(4, 1));
        JPanel textPanel = new JPanel();
        JPanel akPanel = new JPanel();
        JPanel skPanel = new JPanel();
        JPanel surePanel = new JPanel();

        JLabel textLabel = new JLabel("AK/SK");
        JLabel akLabel = new JLabel("ak: ");
        JLabel skLabel = new JLabel("sk: ");
        JButton sureButton = new JButton(JmeterResUtils.getResString(LanguageResources.SURE));
        JTextField akField = new JTextField(25);
        JPasswordField skField = new JPasswordField(25);

        textPanel.add(textLabel);
        akPanel.add(akLabel);
        akPanel.add(akField);
        skPanel.add(skLabel);
        skPanel.add(skField);

        surePanel.add(sureButton);

        akskFrame.add(textPanel);
        akskFrame.add(akPanel);
        akskFrame.add(skPanel);
        akskFrame.add(surePanel);

        Toolkit tk = akskFrame.getToolkit();
        Dimension dm = tk.getScreenSize();
        // The position comes from the screen size; on a 1920×1080 screen the window opens at x =
        // 810, y = 455.
        akskFrame.setBounds((int) (dm.getWidth() - 300) / 2, (int) (dm.getHeight() - 170) / 2, 400, 160);
        akskFrame.setVisible(true);
        sureButton.addActionListener(e -> {
            String ak = akField.getText();
            String sk = new String(skField.getPassword());
            // Empty input is rejected and the dialog stays open.
            if (StringUtils.isEmpty(ak) || StringUtils.isEmpty(sk)) {
                JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.FILL_CORRECT_AKSK), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
                return;
            }
            accessKeyId = ak;
            accessKeySecret = sk;
            // The key fields are set before the write, so they stay filled for this session even
            // if saving fails and the listener throws.
            String aksk = Base64.getEncoder().encodeToString((ak + Constants.STRING_SEPARATION + sk).getBytes());
            String path = JMeterUtils.getJMeterHome() + File.separator + Constants.PTS_PROPERTIES;
            try {
                Files.write(Paths.get(path), aksk.getBytes());
                logger.info("save aksk");
            } catch (IOException ex) {
                logger.error("can not save aksk to {}, e = ", path, ex);
                throw new RuntimeException("fail to read aksk");
            }
            akskFrame.dispose();
        });
    }


    /**
     * Looks up the scene by this user's label for the test file. It creates the scene when none
     * matches and updates the existing one otherwise, storing the id in the model in both cases.
     */
    private void checkScene(String envId) throws Exception {
        sceneId = getSceneIdBySceneLabel();
        if (null == sceneId) {
            sceneId = createScene(envId);
            JMeterSceneUtils.getScene().setSceneId(sceneId);
            logger.info("create scene, sceneId = {}", sceneId);
        } else {
            JMeterSceneUtils.getScene().setSceneId(sceneId);
            modifyScene(sceneId, envId);
        }
    }

    /**
     * Compares the remote scene with the local one by file MD5 sets, environment id and test
     * settings, and sends a single save only when something differs. Unchanged files keep their
     * stored addresses and only new content is uploaded. Two files with the same MD5 make
     * Collectors.toMap throw, which start reports as a scene check failure.
     */
    private void modifyScene(String sceneId, String envId) throws Exception {
        GetOpenJMeterSceneRequest getRequest = new GetOpenJMeterSceneRequest();
        getRequest.setSceneId(sceneId);
        GetOpenJMeterSceneResponse getResponse = getClient().getOpenJMeterScene(getRequest);
        SdkUtils.checkResponse(getResponse);
        GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodyScene oldScene = getResponse.getBody().getScene();

        JMeterScene curScene = JMeterSceneUtils.getScene();
        boolean sceneModify = false;

        SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterScene newScene = new SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterScene();

        List<GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList> oldFileList = oldScene.getFileList();
        List<PtsFile> curFileList = curScene.getSceneFiles();
        Map<String, GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList> oldFileMap = oldFileList.stream().collect(Collectors.toMap(
                GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList::getMd5, file -> file));
        Map<String, PtsFile> curFileMap = curFileList.stream().collect(Collectors.toMap(
                PtsFile::getMd5, file -> file));

        Set<String> oldFileMD5Set = oldFileMap.keySet();
        Set<String> curFileMD5Set = curFileMap.keySet();

        List<SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList> newFileList;

        // Files whose MD5 disappeared are left out, because the new list is built only from the
        // current files.
        if (JMeterSceneUtils.isFilesModify(oldFileMD5Set, curFileMD5Set)) {
            logFileInfo(oldFileList, curFileList);

            sceneModify = true;

            newFileList = new ArrayList<>(curFileList.size());
            // Fills newFileList with the reused entries and returns only the files that still need
            // uploading; their upload entries are added right after.
            List<PtsFile> needUploadFiles = getSceneNeedUpload(newFileList, curFileMD5Set, oldFileMap, curFileMap);
            newFileList.addAll(uploadSceneFiles(needUploadFiles));
        } else {
            // No file change, so the remote list is sent back as it was.
            newFileList = JMeterSceneUtils.responseToRequestSceneFiles(oldFileList);
        }

        if (isEnvIdModify(oldScene.getEnvironmentId(), envId)) {
            logger.info("scene's env modified, oldEnv = {}, curEnv = {}", oldScene.getEnvironmentId(), envId);
            sceneModify = true;

            // The environment id goes on the request only when it differs from the remote one.
            newScene.setEnvironmentId(envId);
        }

        if (JMeterSceneUtils.isTestingConfigModify(oldScene, curScene)) {
            sceneModify = true;
        }

        // Every setting is copied from the local scene, so a change to any one of them resends all
        // of them.
        if (sceneModify) {
            newScene.setSceneId(sceneId);
            String fileName = curScene.getTestFile().getName();
            newScene.setTestFile(fileName);
            newScene.setFileList(newFileList);
            // The scene name is the file name without its extension, so "plan.jmx" becomes "plan".
            // The file name must contain a dot, or substring gets an end index of -1 and throws.
            newScene.setSceneName(fileName.substring(0, fileName.lastIndexOf('.')));

            newScene.setDuration(curScene.getDuration());
            newScene.setConcurrency(curScene.getConcurrency());
            newScene.setAgentCount(curScene.getAgentCount());
            newScene.setRampUp(curScene.getRampUp());
            newScene.setSyncTimerType(curScene.getSyncTimerType());
            newScene.setConstantThroughputTimerType(curScene.getConstantThroughputTimerType());
            // The same label value that getSceneIdBySceneLabel sends in its list query.
            newScene.setJmeterPluginLabel(getSceneLabel());
            SaveOpenJMeterSceneRequest saveRequest = new SaveOpenJMeterSceneRequest();
            saveRequest.setOpenJMeterScene(newScene);
            SaveOpenJMeterSceneResponse saveResponse = getClient().saveOpenJMeterScene(saveRequest);
            SdkUtils.checkResponse(saveResponse);
            logger.info("modify scene, sceneId = {}", sceneId);
        } else {
            logger.info("don't modify scene, sceneId = {}", sceneId);
        }
    }

    /**
     * Adds a reused entry to newFileList for each current MD5 that already exists remotely, and
     * returns the current files with no remote match. With current {A, B} and remote {A, C}, A is
     * reused, B is returned for upload, and C is dropped.
     */
    private List<PtsFile> getSceneNeedUpload(List<SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList> newFileList, Set<String> curFileMD5Set, Map<String, GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList> oldFileMap, Map<String, PtsFile> curFileMap) {
        List<PtsFile> needUploadFiles = new ArrayList<>();
        for (String curFileMD5 : curFileMD5Set) {
            GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList oldFile = oldFileMap.get(curFileMD5);
            if (null != oldFile) {
                SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList newFile = new SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList();
                newFile.setFileOssAddress(oldFile.getFileOssAddress());
                newFile.setFileName(oldFile.getFileName());
                newFileList.add(newFile);
                continue;
            }
            needUploadFiles.add(curFileMap.get(curFileMD5));
        }
        return needUploadFiles;
    }

    private void logFileInfo(List<GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList> oldFileList, List<PtsFile> curFileList) {
        // Flattens each file into a name, MD5 pair for the log line.
        List<String> oldFileInfo = oldFileList.stream().flatMap(a -> Stream.of(a.getFileName(), a.getMd5())).collect(Collectors.toList());
        List<String> curFileInfo = curFileList.stream().flatMap(a -> Stream.of(a.getName(), a.getMd5())).collect(Collectors.toList());
        logger.info("scene's files modified, oldFileList = {}, curFileList = {}", JSON.toJSONString(oldFileInfo), JSON.toJSONString(curFileInfo));
    }

    /**
     * Null-aware comparison: two nulls count as equal, and exactly one null counts as a change.
     */
    private boolean isEnvIdModify(String oldEnvId, String curEnvId) {
        if (oldEnvId == null && curEnvId == null) {
            return false;
        } else if (oldEnvId == null || curEnvId == null) {
            return true;
        } else {
            return !oldEnvId.equals(curEnvId);
        }
    }

    /**
     * Uploads every scene file, then saves a new scene carrying the local settings, the
     * environment id (null when the plan has none) and this user's scene label. Returns the id the
     * service assigns.
     */
    private String createScene(String envId) throws Exception {
        JMeterScene scene = JMeterSceneUtils.getScene();
        SaveOpenJMeterSceneRequest request = new SaveOpenJMeterSceneRequest();
        SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterScene openJMeterScene = new SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterScene();
        openJMeterScene.setConstantThroughputTimerType(scene.getConstantThroughputTimerType());
        openJMeterScene.setSyncTimerType(scene.getSyncTimerType());
        openJMeterScene.setRampUp(scene.getRampUp());
        openJMeterScene.setAgentCount(scene.getAgentCount());
        openJMeterScene.setConcurrency(scene.getConcurrency());
        List<SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList> fileLists = uploadSceneFiles(scene.getSceneFiles());
        openJMeterScene.setFileList(fileLists);
        openJMeterScene.setDuration(scene.getDuration());
        PtsFile testFile = scene.getTestFile();
        String fileName = testFile.getName();
        openJMeterScene.setSceneName(fileName.substring(0, fileName.lastIndexOf('.')));
        openJMeterScene.setTestFile(fileName);
        openJMeterScene.setEnvironmentId(envId);
        openJMeterScene.setJmeterPluginLabel(getSceneLabel());
        request.setOpenJMeterScene(openJMeterScene);
        SaveOpenJMeterSceneResponse response = getClient().saveOpenJMeterScene(request);
        SdkUtils.checkResponse(response);
        String sceneId = response.getBody().getSceneId();
        logger.info("create scene, sceneId = {}", sceneId);
        return sceneId;
    }

    /**
     * Uploads one file at a time, in list order, and keeps each file's name with its returned
     * address.
     */
    private List<SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList> uploadSceneFiles(List<PtsFile> sceneFiles) {
        logger.info("upload sceneFiles, sceneFiles = {}", JSON.toJSONString(sceneFiles));
        List<SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList> fileList = new ArrayList<>(sceneFiles.size());
        for (PtsFile file : sceneFiles) {
            String ossUrl = UploadFileUtils.uploadFile(accessKeyId, accessKeySecret, file);
            SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList sceneFile = new SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList();
            sceneFile.setFileName(file.getName());
            sceneFile.setFileOssAddress(ossUrl);
            fileList.add(sceneFile);
        }
        return fileList;
    }

    /**
     * Reads only the first page of up to 10 matches and uses the first one.
     */
    private String getSceneIdBySceneLabel() throws Exception {
        String sceneLabel = getSceneLabel();
        ListOpenJMeterScenesRequest scenesRequest = new ListOpenJMeterScenesRequest();
        scenesRequest.setSceneName(sceneLabel);
        scenesRequest.setPageNumber(1);
        scenesRequest.setPageSize(10);
        ListOpenJMeterScenesResponse scenesResponse = getClient().listOpenJMeterScenes(scenesRequest);
        SdkUtils.checkResponse(scenesResponse);
        List<ListOpenJMeterScenesResponseBody.ListOpenJMeterScenesResponseBodyJMeterScene> jMeterScene = scenesResponse.getBody().getJMeterScene();
        if (null != jMeterScene && jMeterScene.size() > 0) {
            return jMeterScene.get(0).getSceneId();
        }
        return null;
    }

    /**
     * Returns the id of the environment matching this user's label, creating it when none exists
     * and updating it otherwise.
     */
    private String checkEnv() throws Exception {
        ListEnvsResponseBody.ListEnvsResponseBodyEnvs env = getEnvByEnvLabel();
        String envId;
        if (null == env) {
            envId = createEnv();
            logger.info("create env, envId = {}", envId);
        } else {
            envId = modifyEnv(env);
        }
        return envId;
    }

    /**
     * Compares the remote environment with the local one by file MD5 sets and by properties, and
     * saves only when either differs. The returned id is always the existing environment's id.
     */
    private String modifyEnv(ListEnvsResponseBody.ListEnvsResponseBodyEnvs env) throws Exception {
        boolean propertiesModify = false;
        boolean fileModify = false;

        List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles> oldEnvFiles = env.getFiles();
        List<PtsFile> newFiles = JMeterSceneUtils.getScene().getEnvFiles();

        Map<String, ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles> oldEnvFileMap = oldEnvFiles.stream().collect(Collectors.toMap(
                ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles::getMd5, file -> file));
        Map<String, PtsFile> newFileMap = newFiles.stream().collect(Collectors.toMap(
                PtsFile::getMd5, file -> file));
        if (JMeterSceneUtils.isFilesModify(oldEnvFileMap.keySet(), newFileMap.keySet())) {
            logger.info("env's files modified, oldEnvFiles = {}, newFiles = {}", JSON.toJSONString(oldEnvFiles), JSON.toJSONString(newFiles));
            fileModify = true;
        }

        List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> curProperties = JMeterSceneUtils.getScene().getJMeterProperties();
        List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> oldProperties = env.getProperties();
        if (JMeterSceneUtils.isPropertiesModify(oldProperties, curProperties)) {
            logger.info("env's properties modified, oldProperties = {}, curProperties = {}", JSON.toJSONString(oldProperties), JSON.toJSONString(curProperties));
            propertiesModify = true;
        }

        if (!fileModify && !propertiesModify) {
            logger.info("don't modify env, envId = {}", env.getEnvId());
        } else {
            SaveEnvRequest.SaveEnvRequestEnv newEnv = new SaveEnvRequest.SaveEnvRequestEnv();

            // Properties are always taken from the local plan when saving.
            List<SaveEnvRequest.SaveEnvRequestEnvProperties> properties = JMeterSceneUtils.responseToRequestProperties(curProperties);
            newEnv.setProperties(properties);
            newEnv.setEnvName(env.getEnvName());
            newEnv.setEnvId(env.getEnvId());
            newEnv.setJmeterPluginLabel(getEnvLabel());
            if (fileModify) {
                // Puts entries for files already stored into newEnv, uploads the new ones, and
                // removes the reused MD5s from newFileMap, so ptsFiles below holds only files that
                // are not yet attached.
                Map<String, SaveEnvRequest.SaveEnvRequestEnvFiles> newEnvFilesMap = updateEnvFiles(newEnv, oldEnvFileMap, newFileMap);
                ArrayList<PtsFile> ptsFiles = new ArrayList<>(newFileMap.values());
                // When every local file was already stored, nothing is left to upload, so the
                // environment is saved here.
                if (ptsFiles.isEmpty()) {
                    doSaveEnv(newEnv);
                }
                uploadRemainEnvFilesToEnv(newEnv, ptsFiles, newEnvFilesMap);
            } else {
                // Files unchanged, so the remote list is sent back as it was.
                newEnv.setFiles(JMeterSceneUtils.responseToRequestEnvFiles(oldEnvFiles));
                doSaveEnv(newEnv);
            }
        }
        return env.getEnvId();
    }

    /**
     * Splits the new files into ones already stored, which are copied into newEnv with their old
     * addresses, and ones to upload, whose entries are returned keyed by MD5. The caller's
     * newFileMap loses the reused keys.
     */
    private Map<String, SaveEnvRequest.SaveEnvRequestEnvFiles> updateEnvFiles(SaveEnvRequest.SaveEnvRequestEnv newEnv, Map<String, ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles> oldFileMap, Map<String, PtsFile> newFileMap) {
        List<SaveEnvRequest.SaveEnvRequestEnvFiles> files = new ArrayList<>();
        Set<String> newFileMd5Set = newFileMap.keySet();
        List<PtsFile> needUploadFiles = new ArrayList<>();
        List<String> removeMD5 = new ArrayList<>();
        for (String newFileMd5 : newFileMd5Set) {
            if (oldFileMap.containsKey(newFileMd5)) {
                ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles oldFile = oldFileMap.get(newFileMd5);
                SaveEnvRequest.SaveEnvRequestEnvFiles file = new SaveEnvRequest.SaveEnvRequestEnvFiles();
                file.setFileName(oldFile.getFileName());
                file.setFileOssAddress(oldFile.getFileOssAddress());
                files.add(file);
                removeMD5.add(newFileMd5);
            } else {
                PtsFile needUploadFile = newFileMap.get(newFileMd5);
                needUploadFiles.add(needUploadFile);
            }
        }
        // Keys are removed after the loop because removing from the map while iterating its key
        // set would throw ConcurrentModificationException.
        for (String md5 : removeMD5) {
            newFileMap.remove(md5);
        }
        newEnv.setFiles(files);
        return uploadEnvFiles(needUploadFiles);
    }

    private String createEnv() throws Exception {
        // The name gets a random int suffix; lookups go by the label, not the name.
        String envName = Constants.ENV_NAME_PREFIX + new Random().nextInt();
        String envLabel = getEnvLabel();

        JMeterScene scene = JMeterSceneUtils.getScene();
        List<PtsFile> envFiles = scene.getEnvFiles();
        // Every environment file is uploaded before the environment exists, and the entries are
        // keyed by MD5 for the split below.
        Map<String, SaveEnvRequest.SaveEnvRequestEnvFiles> files = uploadEnvFiles(envFiles);

        // 每从files中取出一个file，判断files的大小是否大于最大文件上传限制，不大于添加到createFiles中，大于直接退出，然后创建环境，并将这些文件添加到环境中
        List<SaveEnvRequest.SaveEnvRequestEnvFiles> createFiles = new ArrayList<>();
        // Assume a limit of 100 and files of 40, 50 and 30. The first batch takes 40 and 50 (total
        // 90); adding 30 makes 120, so the loop stops and the last file goes through
        // uploadRemainEnvFilesToEnv. If the first file alone exceeds the limit, the environment is
        // created with no files.
        long totalFileLength = 0;
        while (envFiles.size() > 0) {
            PtsFile curFile = envFiles.get(0);
            totalFileLength += curFile.length();
            if (totalFileLength > Constants.MAX_UPLOAD_FILE_LENGTH) {
                break;
            }
            // The list returned by getEnvFiles is shrunk and the entry is moved out of files, so
            // both end up holding only what is left.
            envFiles.remove(0);
            createFiles.add(files.remove(curFile.getMd5()));
        }

        SaveEnvRequest.SaveEnvRequestEnv env = new SaveEnvRequest.SaveEnvRequestEnv();
        env.setEnvName(envName);
        env.setFiles(createFiles);
        env.setProperties(JMeterSceneUtils.responseToRequestProperties(scene.getJMeterProperties()));
        env.setJmeterPluginLabel(envLabel);
        // Storing the returned id makes the later saves in uploadRemainEnvFilesToEnv update this
        // environment instead of creating another.
        String envId = doSaveEnv(env);
        env.setEnvId(envId);

        uploadRemainEnvFilesToEnv(env, envFiles, files);
        return envId;
    }

    /**
     * One save request; returns the environment id from the response and throws if the response
     * check fails.
     */
    private String doSaveEnv(SaveEnvRequest.SaveEnvRequestEnv env) throws Exception {
        SaveEnvRequest request = new SaveEnvRequest();
        request.setEnv(env);
        SaveEnvResponse response = getClient().saveEnv(request);
        SdkUtils.checkResponse(response);
        String envId = response.getBody().getEnvId();
        logger.info("save env, envId = {}", envId);
        return envId;
    }

    /**
     * Appends the remaining files to the environment's own file list one at a time. It saves
     * whenever the running total passes the limit and at the end, and each save sends the whole
     * list built so far.
     */
    private void uploadRemainEnvFilesToEnv(SaveEnvRequest.SaveEnvRequestEnv env, List<PtsFile> ptsFiles, Map<String, SaveEnvRequest.SaveEnvRequestEnvFiles> envFiles) throws Exception {
        if (ptsFiles.size() == 0) {
            return;
        }
        List<SaveEnvRequest.SaveEnvRequestEnvFiles> uploadedFiles = env.getFiles();
        int totalLength = 0;
        while (ptsFiles.size() > 0) {
            totalLength += ptsFiles.get(0).length();
            // With a limit of 100 and remaining files of 70 and 60: 70 is added; 130 exceeds the
            // limit and is more than the current file alone, so the environment is saved, the
            // total resets and the loop repeats; 60 is then added and, being last, saved. The
            // second condition lets one file larger than the limit through after a reset, instead
            // of saving in a loop.
            if (totalLength > Constants.MAX_UPLOAD_FILE_LENGTH && totalLength > ptsFiles.get(0).length()) {
                doSaveEnv(env);
                totalLength = 0;
                continue;
            }
            PtsFile curFile = ptsFiles.remove(0);
            uploadedFiles.add(envFiles.remove(curFile.getMd5()));
            if (ptsFiles.size() == 0) {
                doSaveEnv(env);
            }
        }

    }

    /**
     * Entries are keyed by MD5, so two files with equal content leave only the last upload's
     * entry.
     */
    private Map<String, SaveEnvRequest.SaveEnvRequestEnvFiles> uploadEnvFiles(List<PtsFile> needUploadFiles) {
        Map<String, SaveEnvRequest.SaveEnvRequestEnvFiles> files = new HashMap<>(needUploadFiles.size());
        for (PtsFile file : needUploadFiles) {
            String ossUrl = UploadFileUtils.uploadFile(accessKeyId, accessKeySecret, file);
            SaveEnvRequest.SaveEnvRequestEnvFiles envFile = new SaveEnvRequest.SaveEnvRequestEnvFiles();
            envFile.setFileName(file.getName());
            envFile.setFileOssAddress(ossUrl);
            files.put(file.getMd5(), envFile);
        }
        return files;
    }

    /**
     * Uppercase MD5 hex of the encoded key pair plus the OS user name. It is the same for every
     * test file, so one environment is shared per user and key.
     */
    private String getEnvLabel() {
        String encodeAksk = Base64.getEncoder().encodeToString((accessKeyId + Constants.STRING_SEPARATION + accessKeySecret).getBytes());
        String username = System.getProperty("user.name");
        String md5Hex = DigestUtils.md5Hex(encodeAksk + username);
        return md5Hex.toUpperCase();
    }

    /**
     * Uppercase MD5 hex of the encoded key pair plus the test file's absolute path, so each path
     * gets its own scene. Moving or renaming the file leads to a new scene.
     */
    public String getSceneLabel() {
        String encodeAksk = Base64.getEncoder().encodeToString((accessKeyId + Constants.STRING_SEPARATION + accessKeySecret).getBytes());
        String testFilePath = JMeterSceneUtils.getScene().getTestFile().getAbsolutePath();
        String md5Hex = DigestUtils.md5Hex(encodeAksk + testFilePath);
        return md5Hex.toUpperCase();
    }

    /**
     * Reads only the first page of up to 10 matches and uses the first one.
     */
    private ListEnvsResponseBody.ListEnvsResponseBodyEnvs getEnvByEnvLabel() throws Exception {
        String envLabel = getEnvLabel();
        ListEnvsRequest request = new ListEnvsRequest();
        request.setEnvName(envLabel);
        request.setPageSize(10);
        request.setPageNumber(1);
        ListEnvsResponse response = getClient().listEnvs(request);
        SdkUtils.checkResponse(response);
        List<ListEnvsResponseBody.ListEnvsResponseBodyEnvs> envs = response.getBody().getEnvs();
        if (null != envs && envs.size() > 0) {
            return envs.get(0);
        }
        return null;
    }

    /**
     * Builds the client on the first call. Empty key fields are first filled from the key file
     * without opening the dialog, and a failed build is rethrown unchecked.
     */
    public Client getClient() {
        if (null != this.client) {
            return this.client;
        }
        if (StringUtils.isEmpty(accessKeyId) || StringUtils.isEmpty(accessKeySecret)) {
            fillAksk();
        }
        Config config = new Config();
        config.setAccessKeyId(accessKeyId);
        config.setAccessKeySecret(accessKeySecret);
        Client client = null;
        try {
            client = new Client(config);
        } catch (Exception e) {
            logger.error("get client error, e = ", e);
            throw new RuntimeException(e);
        }
        this.client = client;
        return client;
    }

    /**
     * Unlike initAkSk this never opens the dialog: a missing file is ignored, other read errors
     * are only logged, and the fields may stay empty.
     */
    private void fillAksk() {
        String path = JMeterUtils.getJMeterHome() + File.separator + Constants.PTS_PROPERTIES;
        try {
            fillAkskByFile(path);
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            logger.error("read aksk from {} error: {}", path, e);
        }
    }

    /**
     * Decodes the whole file as Base64, so content that is not valid Base64 throws
     * IllegalArgumentException, which neither caller catches.
     */
    private void fillAkskByFile(String path) throws IOException {
        byte[] content = Files.readAllBytes(Paths.get(path));
        String aksk = new String(Base64.getDecoder().decode(content));
        if (aksk != null && aksk.contains(Constants.STRING_SEPARATION)) {
            // Splits at the first '-' character: the key id comes before it and the secret after
            // it.
            accessKeyId = aksk.substring(0, aksk.indexOf('-'));
            accessKeySecret = aksk.substring(aksk.indexOf('-') + 1);
        }
        logger.info("fill Aksk by file");
    }

    /**
     * Queries logs for agent 0 between beginTime and now, pageSize lines per page. When the total
     * exceeds one page, every later page is fetched: 250 logs at 100 per page give 3 pages, so
     * pages 2 and 3 are requested.
     */
    private List<String> getJMeterLog(String reportId) throws Exception {
        GetJMeterLogsRequest request = new GetJMeterLogsRequest();
        request.setPageNumber(1);
        request.setPageSize(pageSize);
        request.setAgentIndex(0);
        request.setBeginTime(beginTime);
        request.setEndTime(System.currentTimeMillis());
        request.setReportId(reportId);
        GetJMeterLogsResponse response = getClient().getJMeterLogs(request);
        SdkUtils.checkResponse(response);
        int totalCount = response.getBody().getTotalCount().intValue();
        List<Map<String, ?>> allLogs = new ArrayList<>(response.getBody().getLogs());
        if (totalCount > pageSize) {
            int pageNum = totalCount % pageSize == 0 ? (totalCount / pageSize) : (totalCount / pageSize + 1);
            for (int i = 2; i <= pageNum; i++) {
                request.setPageNumber(i);
                response = getClient().getJMeterLogs(request);
                SdkUtils.checkResponse(response);
                allLogs.addAll(response.getBody().getLogs());
            }
        }

        // Moves beginTime 1 ms past the timestamp of the last log in the returned order, so the
        // next poll skips what was read here.
        if (allLogs.size() > 0) {
            Map<String, ?> log = allLogs.get(allLogs.size() - 1);
            Object timeTS = log.get("timeTS");
            Long timeTSLong = getLongNumber(timeTS);
            beginTime = timeTSLong + 1;
        }

        return logToString(allLogs);
    }

    /**
     * Timestamps may arrive as Double, which is truncated, or as Long. Any other type, including
     * null, throws, which ends the current poll tick.
     */
    private Long getLongNumber(Object timeTS) {
        if (timeTS instanceof Double) {
            return ((Double) timeTS).longValue();
        } else if (timeTS instanceof Long) {
            return (Long) timeTS;
        } else {
            throw new RuntimeException("timeTS can't cast number");
        }
    }

    /**
     * Formats each log as two spaces, the running index, two spaces, the date, the level, the
     * thread in brackets, a colon and the text. The first line gets index logsIndex, and the
     * counter then moves past all of them.
     */
    private List<String> logToString(List<Map<String, ?>> allLogs) {
        List<String> logStringList = new ArrayList<>(allLogs.size());
        for (Map<String, ?> log : allLogs) {
            StringBuilder sb = new StringBuilder();
            sb.append("  ");
            sb.append(logsIndex++);
            sb.append("  ");
            Object timeTS = log.get("timeTS");
            Long timeTSLong = getLongNumber(timeTS);
            String time = JMeterSceneUtils.timeStamp2Date(timeTSLong);
            sb.append(time);
            sb.append(" ");
            String level = (String) log.get("level");
            sb.append(level);
            sb.append(" ");
            String thread = (String) log.get("thread");
            sb.append("[");
            sb.append(thread);
            sb.append("]");
            sb.append(":");
            String logText = (String) log.get("logText");
            sb.append(logText);
            logStringList.add(sb.toString());
        }
        return logStringList;
    }

    /**
     * Returns null and clears isRunning when the service has no running data or reports the
     * stopped status. Callers then draw nothing, and the next poll tick calls stopProcess.
     */
    private GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData getRunningData() throws Exception {
        String sceneId = JMeterSceneUtils.getScene().getSceneId();
        GetJMeterSceneRunningDataRequest request = new GetJMeterSceneRunningDataRequest();
        request.setSceneId(sceneId);
        GetJMeterSceneRunningDataResponse response = getClient().getJMeterSceneRunningData(request);

        SdkUtils.checkResponse(response);
        GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData runningData =
                response.getBody().getRunningData();

        if (runningData == null) {
            isRunning = false;
            return null;
        }

        String curStatus = runningData.getStatus();

        if (RunningStatus.STOPPED.getStatus().equalsIgnoreCase(curStatus)) {
            isRunning = false;
            return null;
        }
        return runningData;
    }

    /**
     * Percent elapsed equals running ms × 100 / (holdFor × 1000), using integer division before
     * the rounding. With holdFor 300 and 90000 ms elapsed this gives 9000000 / 300000 = 30.
     */
    private void updatePressuringProgressBar(GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData runningData) {
        if (null == runningData) {
            return;
        }
        int holdFor = runningData.getHoldFor();
        Long startTimeTS = runningData.getStartTimeTS();
        long runningTime;
        // With no start time yet the bar reads 0.
        if (startTimeTS == null) {
            runningTime = 0L;
        } else {
            runningTime = System.currentTimeMillis() - startTimeTS;
        }
        // A holdFor of zero makes this division throw ArithmeticException, which the polling
        // timer's catch logs.
        int round = Math.round((runningTime * 100) / (holdFor * 1000));

        // Values of 100 or more are ignored, so only stopProcess fills the bar.
        if (round < 100) {
            pressuringProgressBar.setValue(round);
        }
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * An HTML label that opens its link in the desktop browser when clicked, and turns red and
     * underlined while the pointer is over it.
     */
    private static class LinkLabel extends JLabel {
        private URL link;
        /**
         * Foreground saved on mouse entry and restored on exit.
         */
        private Color color;

        /**
         * A malformed URL is logged and the previous link is kept.
         */
        public void setLinkStr(String linkStr) {
            try {
                this.link = new URL(linkStr);
            } catch (MalformedURLException e) {
                logger.error("create URL error, can't direct goto console!");
            }
        }

        public LinkLabel(String linkText, String linkStr) {
            super("<html>" + linkText + "</html>");
            try {
                this.link = new URL(linkStr);
            } catch (MalformedURLException e) {
                logger.error("create URL error, can't direct goto console!");
            }
            // Clicks use the current value of link, so setLinkStr changes the target later; errors
            // from the browser call are only logged.
            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        Desktop.getDesktop().browse(link.toURI());
                    } catch (IOException ioException) {
                        logger.error("goto the console error, link = {}, error = ", linkStr, ioException);
                    } catch (URISyntaxException uriSyntaxException) {
                        logger.error("goto the console error, link = {}, error = ", linkStr, uriSyntaxException);
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    // Saves the current color before turning red so mouseExited can restore it.
                    color = getForeground();
                    setForeground(Color.RED);
                    // html and u tags are stripped before rewrapping so repeated hovering does not
                    // nest them: "<html>Open</html>" becomes "<html><u>Open</u></html>".
                    setText("<html><u>" + LinkLabel.super.getText().replaceAll("</?(html|u)>", "") + "</u></html>");
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    if (color != null) {
                        setForeground(color);
                    }
                    setText("<html>" + LinkLabel.super.getText().replaceAll("</?(html|u)>", "") + "</html>");
                }
            });
        }
    }
}
