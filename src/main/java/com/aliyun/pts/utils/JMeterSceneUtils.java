/*
 * Turns the test plan open in the JMeter GUI into a JMeterScene for the PTS service, and also
 * converts SDK responses into requests, detects changes and formats running statistics.
 * parseTestFile drives everything: loadJMX hashes the plan file and creates the shared static
 * scene, and the scan and parse steps then write jars, CSV files, properties, timer types and load
 * settings into it. The tree is cloned first, so the rewritten CSV paths land in a separate
 * "_pts.jmx" copy. getDuration may open a modal dialog, and its answer can be kept in a small
 * key:value file under JMeter home.
 */
package com.aliyun.pts.utils;

import com.aliyun.pts.Constants;
import com.aliyun.pts.JMeterScene;
import com.aliyun.pts.LanguageResources;
import com.aliyun.pts.PtsFile;
import com.aliyun.pts.gui.JMeterPtsTesting;
import com.aliyun.pts20201020.models.GetJMeterSceneRunningDataResponseBody;
import com.aliyun.pts20201020.models.GetOpenJMeterSceneResponseBody;
import com.aliyun.pts20201020.models.ListEnvsResponseBody;
import com.aliyun.pts20201020.models.SaveEnvRequest;
import com.aliyun.pts20201020.models.SaveOpenJMeterSceneRequest;

import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.jmeter.JMeter;
import org.apache.jmeter.config.CSVDataSet;
import org.apache.jmeter.engine.TreeCloner;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.services.FileServer;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.timers.ConstantThroughputTimer;
import org.apache.jmeter.timers.ConstantTimer;
import org.apache.jmeter.timers.SyncTimer;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.collections.SearchByClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

/**
 * Scene read/write tool class
 */
public class JMeterSceneUtils {
    /**
     * Shared by all the parse steps and replaced on every parseTestFile call; getScene returns
     * null until the first parse has run.
     */
    private static JMeterScene scene;
    public static final Logger logger = LoggerFactory.getLogger(JMeterSceneUtils.class);

    public static JMeterScene getScene() {
        return scene;
    }

    /**
     * parse jmx file, extract scene meta info
     */
    public static void parseTestFile() throws Exception {
        // Must come first, because loadJMX creates the scene that every later step writes into.
        HashTree hashTree = loadJMX();
        // The work is done on a clone, so setting CSV file names to bare names does not touch the
        // tree shown in the GUI.
        TreeCloner cloner = new TreeCloner(false);
        hashTree.traverse(cloner);
        HashTree hashTreeClone = cloner.getClonedTree();

        scanUserJars();
        scanExtDirJars();
        scanPropertiesFile();
        parseSceneParam(hashTreeClone);
        scanTestTree(hashTreeClone);
        // For example, /tests/plan.jmx or /tests/plan.JMX becomes /tests/plan_pts.jmx, so the plan
        // itself is never overwritten. From here on the scene points
        // at this copy, not at the file the user opened.
        File testFile = scene.getTestFile();
        // The regex removes only the last extension, and a name with no extension just gets the
        // suffix added, so "plan" becomes "plan_pts.jmx".
        String ptsFileName = new File(testFile.getParentFile(), testFile.getName().replaceFirst("\\.[^.]*$", "") + "_pts.jmx").getAbsolutePath();
        SaveService.saveTree(hashTreeClone, new FileOutputStream(ptsFileName));
        scene.setTestFile(ptsFileName);
        logger.info("finish parse test file, ptsFileName = {}", ptsFileName);
    }

    /**
     * scann ext directory, extract dependencies jar
     */
    private static void scanExtDirJars() throws IOException {
        // Every readable .jar placed directly in JMETER_HOME/lib/ext becomes a dependent jar;
        // subdirectories are not searched.
        String jMeterHome = JMeterUtils.getJMeterHome();
        String dirStr = jMeterHome + File.separator + "lib" + File.separator + "ext";
        List<File> jars = listJars(new File(dirStr));
        for (File jar : jars) {
            scene.addDependentJar(jar.getAbsolutePath());
        }
    }

    /**
     * scan properties files, extract bin/jmeter.properties
     */
    private static void scanPropertiesFile() throws Exception {
        String jMeterHome = JMeterUtils.getJMeterHome();
        String path = jMeterHome + File.separator + "bin" + File.separator + "jmeter.properties";
        File propertiesFile = new File(path);
        // Without this file the whole parse is stopped: the user sees an error dialog and the
        // exception ends parseTestFile.
        if (propertiesFile.exists() && !propertiesFile.isDirectory()) {
            scene.setPropertiesFile(propertiesFile);
            List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> properties = parseJMeterProperties(propertiesFile);
            scene.setJMeterProperties(properties);
        } else {
            JOptionPane.showMessageDialog(null, "there is no jmeter.properties", JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
            throw new Exception("there is no jmeter.properties");
        }
    }

    /**
     * parse load param in jmx
     */
    private static void parseSceneParam(HashTree hashTree) {
        // Timer types are set before the load settings; the two steps read the tree independently.
        parseTimer(hashTree);
        parseTestingConfig(hashTree);
    }

    /**
     * parse testing config concurrency / rampuo / duration
     */
    private static void parseTestingConfig(HashTree hashTree) {
        SearchByClass<org.apache.jmeter.threads.ThreadGroup> threadGroupFilter = new SearchByClass<>(org.apache.jmeter.threads.ThreadGroup.class);
        hashTree.traverse(threadGroupFilter);
        Collection<org.apache.jmeter.threads.ThreadGroup> threadGroupSet = threadGroupFilter.getSearchResults();

        int concurrency = 0;
        int rampUp = 0;
        // For example, a stored 30 minutes gives 1800 seconds; a thread group whose own duration
        // is 3600 seconds then wins in the max below.
        long duration = getDuration() * 60; //The configuration file, the waiting time is in minutes, and the internal accounting is in seconds
        for (org.apache.jmeter.threads.ThreadGroup threadGroup : threadGroupSet) {
            // Concurrency adds up over all thread groups, while ramp-up and duration take the
            // largest value, because the groups run side by side.
            concurrency += threadGroup.getNumThreads();
            rampUp = Math.max(threadGroup.getRampUp(), rampUp);
            duration = Math.max(threadGroup.getDuration(), duration);
        }
        scene.setConcurrency(concurrency);
        // one agent per 500 concurrent users, rounded up
        scene.setAgentCount(concurrency % 500 == 0 ? concurrency / 500 : concurrency / 500 + 1);
        scene.setRampUp(rampUp);
        // Clamped because a thread group's duration is a long but the scene stores an int.
        scene.setDuration(duration > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) duration);
    }

    /**
     * get duration from properties file
     */
    private static long getDuration() {
        // Reads the duration in minutes. If the config file says defaultDuration:true, the stored
        // value is used without asking; in any other case, including a missing or unreadable file,
        // the user is asked through saveTestingConfig.
        Map<String, String> map = new HashMap<>();
        String jMeterHome = JMeterUtils.getJMeterHome();
        String path = jMeterHome + File.separator + Constants.PTS_TESTING_CONFIG;
        try (FileInputStream inputStream = new FileInputStream(path);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String str = null;
            while ((str = bufferedReader.readLine()) != null) {
                // Lines must look like "key:value"; a line with no colon or with more than one
                // colon splits into a count other than 2 and is ignored.
                String[] property = str.split(":");
                if (property.length == 2) {
                    map.put(property[0].trim(), property[1].trim());
                }
            }
            String defaultDuration = map.get("defaultDuration");
            if (Boolean.parseBoolean(defaultDuration)) {
                return Long.parseLong(map.get("duration"));
            }
            // A stored value without the default flag is still asked for again on every parse.
            map = saveTestingConfig();
        } catch (IOException e) {
            map = saveTestingConfig();
        }

        return Long.parseLong(map.get("duration"));
    }

    /**
     * modify testing config
     */
    private static Map<String, String> saveTestingConfig() {
        // The dialog is modal, so setVisible blocks until the OK handler disposes it; by then the
        // handler has filled the map that is returned.
        Map<String, String> map = new HashMap<>();
        JFrame frame = JMeterPtsTesting.getInstance().getFrame();
        JDialog dialog = new JDialog(frame, JmeterResUtils.getResString(LanguageResources.TESTING_CONFIG_LABEL), true);
        dialog.setBounds(600, 500, 300, 150);
        JPanel durationPanel = new JPanel();
        JPanel defaultDurationPanel = new JPanel();
        JPanel surePanel = new JPanel();
        JLabel durationLabel = new JLabel(JmeterResUtils.getResString(LanguageResources.DURATION));
        JTextField durationField = new JTextField(8);
        durationPanel.add(durationLabel);
        durationPanel.add(durationField);
        JCheckBox defaultDurationCheckBox = new JCheckBox(JmeterResUtils.getResString(LanguageResources.DEFAULT_DURATION));
        defaultDurationPanel.add(defaultDurationCheckBox);
        JButton sureButton = new JButton(JmeterResUtils.getResString(LanguageResources.SURE));
        // Invalid input keeps the dialog open. Valid input is put in the returned map and also
        // written back to the config file in the same key:value format that getDuration reads.
        sureButton.addActionListener(event -> {
            String duration = durationField.getText();
            if (!isDurationNumber(duration)) {
                JOptionPane.showMessageDialog(null, JmeterResUtils.getResString(LanguageResources.FILL_RIGHT_DURATION), JmeterResUtils.getResString(LanguageResources.EXCEPTION), JOptionPane.ERROR_MESSAGE);
                return;
            }
            boolean defaultDuration = defaultDurationCheckBox.isSelected();
            map.put("duration", duration);
            map.put("defaultDuration", Boolean.toString(defaultDuration));
            String path = JMeterUtils.getJMeterHome() + File.separator + Constants.PTS_TESTING_CONFIG;
            String durationStr = "duration:" + duration;
            String defaultDurationStr = "defaultDuration:" + defaultDuration;
            // FileWriter truncates the file, so only these two lines remain.
            try (FileWriter fw = new FileWriter(path);
                 BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(durationStr);
                bw.newLine();
                bw.write(defaultDurationStr);
                bw.newLine();
                bw.flush();
            } catch (IOException ex) {
                logger.error("can not save duration config to {}, e = ", path, ex);
                throw new RuntimeException("fail to write duration config");
            }
            dialog.dispose();
        });
        surePanel.add(sureButton);
        JPanel panel = new JPanel(new GridLayout(3, 1));
        panel.add(durationPanel);
        panel.add(defaultDurationPanel);
        panel.add(surePanel);
        dialog.setContentPane(panel);
        dialog.setVisible(true);
        return map;
    }

    /**
     * Determine whether the length of running time is a range of positive integers of 1~1440
     */
    private static boolean isDurationNumber(String durationStr) {
        // Accepts whole minutes from 1 to 1440 (one day). Text that is not a number, like "abc" or
        // "1.5", makes parseLong throw and returns false; "0" and "1441" fail the range test.
        try {
            long duration = Long.parseLong(durationStr);
            if (duration < 1 || duration > 1440) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * parse timer in test file
     */
    private static void parseTimer(HashTree hashTree) {
        // Both ConstantTimer and ConstantThroughputTimer set the same constant-throughput type.
        // With no timers found, the scene's timer types are left as they were.
        SearchByClass<ConstantTimer> constantTimerFilter = new SearchByClass<>(ConstantTimer.class);
        hashTree.traverse(constantTimerFilter);
        Collection<ConstantTimer> constantTimerSet = constantTimerFilter.getSearchResults();
        if (null != constantTimerSet && constantTimerSet.size() > 0) {
           //PTS testing default timing type is global
            scene.setConstantThroughputTimerType("GLOBAL");
        }

        SearchByClass<ConstantThroughputTimer> constantThroughputTimerFilter = new SearchByClass<>(ConstantThroughputTimer.class);
        hashTree.traverse(constantThroughputTimerFilter);
        Collection<ConstantThroughputTimer> constantThroughputTimerSet = constantThroughputTimerFilter.getSearchResults();
        if (null != constantThroughputTimerSet && constantThroughputTimerSet.size() > 0) {
            //The default timing type of PTS testing is global
            scene.setConstantThroughputTimerType("GLOBAL");
        }

        SearchByClass<SyncTimer> syncTimerFilter = new SearchByClass<>(SyncTimer.class);
        hashTree.traverse(syncTimerFilter);
        Collection<SyncTimer> syncTimerSet = syncTimerFilter.getSearchResults();
        if (null != syncTimerSet && syncTimerSet.size() > 0) {
            //The default timing type of PTS testing is global
            scene.setSyncTimerType("GLOBAL");
        }
    }

    /**
     * parse dependent data file, eg  XX.csv, change to relatively path
     */
    private static void scanTestTree(HashTree hashTree) throws IOException {
        // Each enabled CSV Data Set is resolved against JMeter's FileServer base directory. Its
        // absolute path is recorded as a dependency, and the element in the cloned tree keeps only
        // the file name, so /data/users.csv becomes users.csv.
        SearchByClass<CSVDataSet> csvDataSetFilter = new SearchByClass<>(CSVDataSet.class);
        hashTree.traverse(csvDataSetFilter);
        Collection<CSVDataSet> csvDataSets = csvDataSetFilter.getSearchResults();
        for (CSVDataSet csvDataSet : csvDataSets) {
            // Only an explicit "false" skips the element; a missing enabled property counts as
            // enabled.
            if ("false".equals(csvDataSet.getPropertyAsString(TestElement.ENABLED))) {
                continue;
            }
            String absoluteFilename = csvDataSet.getPropertyAsString("filename");
            FileServer fileServer = FileServer.getFileServer();
            File csvFile = fileServer.getResolvedFile(absoluteFilename);
            String fileName = csvFile.getName();
            csvDataSet.setProperty("filename", fileName);
            // Both the raw property and the bean setter are updated so the saved copy and the live
            // element agree.
            csvDataSet.setFilename(fileName);
            scene.addDependentCsv(csvFile.getAbsolutePath());
        }
    }

    private static void scanSystemJars() throws IOException {
        ClassLoader classLoader = GuiPackage.class.getClassLoader();
        ClassLoader parentClassLoader = null;

        while (classLoader != null && !classLoader.equals(parentClassLoader)) {
            if (classLoader.getClass().getName().endsWith("DynamicClassLoader")) {
                URL[] urls = getJarUrls(classLoader);
                if (urls == null || urls.length == 0) {
                    return;
                }
                for (URL url : urls) {
                    String absolutePath = new File(url.getFile()).getAbsolutePath();
                    if (File.separator.endsWith("\\")) {
                        absolutePath = absolutePath.replace("/", "\\");
                    }
                    scene.addDependentJar(absolutePath);
                }
            }

            classLoader = classLoader.getParent();
            if (null != classLoader) {
                parentClassLoader = classLoader.getParent();
            }
        }
    }

    /**
     * get the jar urls of a class loader, also for loaders that are not URLClassLoader
     */
    @SuppressWarnings({"rawtypes"})
    private static URL[] getJarUrls(ClassLoader classLoader) {
        if (classLoader instanceof URLClassLoader) {
            return ((URLClassLoader) classLoader).getURLs();
        }

        try {
            // Use proprietary API to obtain all urls and write them in URLClassLoader.getURLs()
            Field theUnsafe =
                    Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);

            Field ucp = classLoader.getClass().getDeclaredField("ucp");
            long ucpOffset = unsafe.objectFieldOffset(ucp);
            Object ucpObject = unsafe.getObject(classLoader, ucpOffset);

            Field path = ucp.getType().getDeclaredField("path");
            long pathOffset = unsafe.objectFieldOffset(path);
            ArrayList<URL> urls = (ArrayList<URL>) unsafe.getObject(ucpObject, pathOffset);

            return urls.toArray(new URL[urls.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * parse user spectified jar in jmx
     */
    private static void scanUserJars() throws IOException {
        // The first node of the GUI tree model holds the TestPlan. Each of its classpath entries
        // may be a directory, whose readable jars are added, or a single jar file.
        GuiPackage guiPackage = GuiPackage.getInstance();
        TestPlan testPlan = (TestPlan) ((JMeterTreeNode) guiPackage.getTreeModel().getTestPlan().getArray()[0]).getTestElement();
        String[] pathArray = testPlan.getTestPlanClasspathArray();
        for (String path : pathArray) {
            List<File> jars = listJars(new File(path));
            for (File jar : jars) {
                scene.addDependentJar(jar.getAbsolutePath());
            }
        }
    }

    /**
     * Returns the readable files ending in ".jar" directly inside a directory (case-sensitive, not
     * recursive), a list holding dir itself when dir is such a jar file, and an empty list
     * otherwise, including when the path does not exist.
     */
    private static List<File> listJars(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles((File fileDir, String name) -> {
                if (name.endsWith(".jar")) {
                    File jar = new File(fileDir, name);
                    return jar.isFile() && jar.canRead();
                }
                return false;
            });
            // listFiles returns null on an I/O error, which is treated like an empty directory.
            return null != files && files.length > 0 ? Arrays.asList(files) : new ArrayList<>();
        } else {
            return dir.getName().endsWith(".jar") && dir.isFile() && dir.canRead() ? Collections.singletonList(dir) : new ArrayList<>();
        }
    }

    /**
     * load jmx file
     */
    private static HashTree loadJMX() throws IOException {
        // Only a saved plan can be used: the MD5 is computed over the bytes on disk, so unsaved
        // GUI edits are not part of the hash. The upper-case hex digest and the path are stored in
        // the scene's PtsFile.
        GuiPackage guiPackage = GuiPackage.getInstance();
        String testFile = guiPackage.getTestPlanFile();
        if (testFile == null) {
            throw new RuntimeException("Script file not detected");
        }
        String md5;
        try (FileInputStream input = new FileInputStream(testFile)) {
            md5 = DigestUtils.md5Hex(input).toUpperCase();
        }
        scene = new JMeterScene(new PtsFile(testFile, md5));
        HashTree testTree = guiPackage.getTreeModel().getTestPlan();
        // Converts the GUI tree nodes into plain test elements, so the SearchByClass traversals
        // later find the real element types.
        JMeter.convertSubTree(testTree);
        return testTree;
    }

    /**
     * parse jmeter.properties
     */
    public static List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> parseJMeterProperties(File file) throws Exception {
        // Every entry of the file becomes a name/value property, except keys in INVALID_PROPERTY.
        // https.sessioncontext.shared=false is added when the file does not set it; a value the
        // file does set is kept.
        List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> properties = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            Properties jmeterProperties = new Properties();
            jmeterProperties.load(reader);
            Set<Map.Entry<Object, Object>> entrySet = jmeterProperties.entrySet();
            for (Map.Entry<Object, Object> entry : entrySet) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                // For example "remote_hosts" is dropped here, while
                // "jmeter.save.saveservice.output_format" passes through unchanged.
                if (INVALID_PROPERTY.contains(key)) {
                    continue;
                }
                ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties property = new ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties();
                property.setName(key);
                property.setValue(value);
                properties.add(property);
            }
            boolean containsSessionShared = false;
            String sessionShared = "https.sessioncontext.shared";
            for (ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties property : properties) {
                if (sessionShared.equals(property.getName())) {
                    containsSessionShared = true;
                    break;
                }
            }
            if (!containsSessionShared) {
                // add https.sessioncontext.shared=false when it is missing
                ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties property = new ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties();
                property.setName(sessionShared);
                property.setValue("false");
                properties.add(property);
            }
        } catch (IOException e) {
            //When it is impossible to resolve throw an exception
            throw new Exception();
        }
        return properties;
    }

    /**
     * Convert the scene file list obtained from the query scene information class to the interface parameter class.
     */
    public static List<SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList> responseToRequestSceneFiles(List<GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList> oldFileList) {
        // Copies each file entry field by field; the response's id becomes the request's fileId.
        // Order and size of the list are kept.
        List<SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList> requestFiles = new ArrayList<>(oldFileList.size());
        for (GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList responseFile : oldFileList) {
            SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList requestFile = new SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList();
            requestFile.setFileName(responseFile.getFileName());
            requestFile.setFileOssAddress(responseFile.getFileOssAddress());
            requestFile.setMd5(responseFile.getMd5());
            requestFile.setFileId(responseFile.getId());
            requestFile.setFileSize(responseFile.getFileSize());
            requestFile.setSplitCsv(responseFile.getSplitCsv());
            requestFiles.add(requestFile);
        }
        return requestFiles;
    }

    /**
     * Convert the list of environment variables obtained from the environment class to the list of environment variables of the interface parameter class.
     * @param curProperties environment variable.
     */
    public static List<SaveEnvRequest.SaveEnvRequestEnvProperties> responseToRequestProperties(List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> curProperties) {
        // Copies name, value and description of each property into the save-environment request
        // type, keeping the order.
        List<SaveEnvRequest.SaveEnvRequestEnvProperties> properties = new ArrayList<>(curProperties.size());
        for (ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties curProperty : curProperties) {
            SaveEnvRequest.SaveEnvRequestEnvProperties property = new SaveEnvRequest.SaveEnvRequestEnvProperties();
            property.setName(curProperty.getName());
            property.setValue(curProperty.getValue());
            property.setDescription(curProperty.getDescription());
            properties.add(property);
        }
        return properties;
    }

    /**
     * Convert the environment file list obtained from the environment class to the environment file list of the interface parameter class.
     */
    public static List<SaveEnvRequest.SaveEnvRequestEnvFiles> responseToRequestEnvFiles(List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles> oldFiles) {
        // Only name and storage address are carried over for each environment file.
        List<SaveEnvRequest.SaveEnvRequestEnvFiles> files = new ArrayList<>(oldFiles.size());
        for (ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles responseFile : oldFiles) {
            SaveEnvRequest.SaveEnvRequestEnvFiles file = new SaveEnvRequest.SaveEnvRequestEnvFiles();
            file.setFileName(responseFile.getFileName());
            file.setFileOssAddress(responseFile.getFileOssAddress());
            files.add(file);
        }
        return files;
    }

    /**
     * Does the scene parameters change.
     */
    public static boolean isTestingConfigModify(GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodyScene oldScene, JMeterScene curScene) {
        // Checks fields in a fixed order and returns at the first difference, logging only that
        // one. A null value on the stored side always counts as modified.
        Integer agentCount = oldScene.getAgentCount();
        if (null == agentCount || !agentCount.equals(curScene.getAgentCount())) {
            logger.info("scene's agentCount modified, oldAgentCount = {}, curAgentCount = {}", agentCount, curScene.getAgentCount());
            return true;
        }
        Integer concurrency = oldScene.getConcurrency();
        if (null == concurrency || !concurrency.equals(curScene.getConcurrency())) {
            logger.info("scene's concurrency modified, oldConcurrency = {}, curConcurrency = {}", concurrency, curScene.getConcurrency());
            return true;
        }
        Integer duration = oldScene.getDuration();
        if (null == duration || !duration.equals(curScene.getDuration())) {
            logger.info("scene's duration modified, oldDuration = {}, curDuration = {}", duration, curScene.getDuration());
            return true;
        }
        Integer rampUp = oldScene.getRampUp();
        if (null == rampUp || !rampUp.equals(curScene.getRampUp())) {
            logger.info("scene's rampUp modified, oldRampUp = {}, curRampUp = {}", rampUp, curScene.getRampUp());
            return true;
        }
        String testFile = oldScene.getTestFile();
        String fileName = curScene.getTestFile().getName();
        if (null == testFile || !testFile.equals(fileName)) {
            logger.info("scene's testFile modified, oldTestFile = {}, curTestFile = {}", testFile, fileName);
            return true;
        }
        String sceneName = oldScene.getSceneName();
        // The current scene name is the file name without its last extension, so "plan_pts.jmx" is
        // compared as "plan_pts".
        String curSceneName = fileName.substring(0, fileName.lastIndexOf('.'));
        if (null == sceneName || !sceneName.equals(curSceneName)) {
            logger.info("scene's sceneName modified, oldSceneName = {}, curSceneName = {}", sceneName, curSceneName);
            return true;
        }
        String syncTimerType = oldScene.getSyncTimerType();
        // For timer types, both null counts as unchanged, while null on one side only, or two
        // different strings, counts as modified.
        boolean syncTimerTypeNotNull = null != syncTimerType && !syncTimerType.equals(curScene.getSyncTimerType());
        boolean syncTimerTypeNull = null == syncTimerType && null != curScene.getSyncTimerType();
        if (syncTimerTypeNotNull || syncTimerTypeNull) {
            logger.info("scene's syncTimerType modified");
            return true;
        }
        String constantThroughputTimerType = oldScene.getConstantThroughputTimerType();
        boolean constantTimerTypeNotNull = null != constantThroughputTimerType && !constantThroughputTimerType.equals(curScene.getConstantThroughputTimerType());
        boolean constantTimerTypeNull = null == constantThroughputTimerType && null != curScene.getConstantThroughputTimerType();
        if (constantTimerTypeNotNull || constantTimerTypeNull) {
            logger.info("scene's constantThroughputTimerType modified");
            return true;
        }
        return false;
    }

    /**
     * Has the environment variable changed.
     */
    public static boolean isPropertiesModify(List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> oldProperties,
                                      List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> curProperties) {
        // Two null lists are equal, and one null list is a change. Otherwise, lists of equal size
        // are matched by name and compared by value; descriptions are ignored.
        if (oldProperties == null && curProperties == null) {
            return false;
        }
        if (oldProperties == null || curProperties == null) {
            return true;
        }
        if (oldProperties.size() != curProperties.size()) {
            return true;
        }
        // Collectors.toMap throws IllegalStateException if two current properties share a name.
        Map<String, ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> curPropertiesMap =
                curProperties.stream()
                        .collect(Collectors.toMap(ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties::getName, p -> p));
        for (ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties oldProperty : oldProperties) {
            ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties property = curPropertiesMap.get(oldProperty.getName());
            if (null == property) {
                return true;
            }
            if (!property.getValue().equals(oldProperty.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the file changes.
     */
    public static boolean isFilesModify(Set<String> oldFileMd5Set, Set<String> newFileMd5Set) {
        // Equal sizes with an empty set difference mean the same MD5 values. For example {a,b} vs
        // {a,c} leaves {b}, so it returns true; {a,b} vs {b,a} leaves nothing, so false.
        if (oldFileMd5Set.size() != newFileMd5Set.size()) {
            return true;
        }
        Set<String> temp = new HashSet<>(oldFileMd5Set);
        temp.removeAll(newFileMd5Set);
        return temp.size() != 0;
    }

    /**
     * Convert a timestamp to a time string.
     */
    public static String timeStamp2Date(Long timeStamp) {
        // A new formatter is created on each call because SimpleDateFormat keeps state. The value
        // is epoch milliseconds shown in the default time zone with millisecond precision.
        String format = "yyyy-MM-dd HH:mm:ss,SSS";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(timeStamp));
    }

    /**
     * Show the characteristic parameters in the data.
     */
    public static List<String> getDataInfoSummary(GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData runningData) {
        // Builds eight display strings in a fixed order: VUM, success rate, average RT
        // success/failure, TPS, failure count, request/response bytes per second, current/full
        // concurrency, and total count. It returns an empty list when there is no data or no
        // sample stats.
        List<String> dataInfoList = new ArrayList<>(8);
        if (null == runningData || null == runningData.getAllSampleStat()) {
            return dataInfoList;
        }
        Map<String, ?> allSampleStat = runningData.getAllSampleStat();
        Long vum = runningData.getVum();
        Integer fullConcurrency = runningData.getConcurrency();
        // The casts assume that the stats map holds Double values for rates and averages and Long
        // values for counts.
        Double concurrency = (Double) allSampleStat.get("concurrency");
        Map<String, ?> fullStat = (Map<String, ?>) allSampleStat.get("fullStat");
        Double successTps = (Double) fullStat.get("successTps");
        Double tps = (Double) fullStat.get("tps");
        Double successRtAvg = (Double) fullStat.get("successRtAvg");
        Double failRtAvg = (Double) fullStat.get("failRtAvg");
        Long failCount = (Long) fullStat.get("failCount");
        Double requestBytesPerSecond = (Double) fullStat.get("requestBytesPerSecond");
        Double responseBytesPerSecond = (Double) fullStat.get("responseBytesPerSecond");
        Long count = (Long) fullStat.get("count");

        dataInfoList.add(String.valueOf(vum));

        DecimalFormat df = new DecimalFormat("0.00");
        // For example successTps 95.0 and tps 100.0 give "95.00%".
        String successRate = df.format(successTps * 100 / tps) + "%";
        dataInfoList.add(successRate);

        String rtAvg = doubleToString(successRtAvg) + "/" + doubleToString(failRtAvg);
        dataInfoList.add(rtAvg);

        dataInfoList.add(doubleToString(tps));
        dataInfoList.add(String.valueOf(failCount));

        String requestBytesStr = getBytesStr(requestBytesPerSecond);
        String responseBytesStr = getBytesStr(responseBytesPerSecond);
        dataInfoList.add(requestBytesStr + "/" + responseBytesStr);
        // A missing current concurrency is shown as 0, e.g. "0/500".
        dataInfoList.add((null == concurrency ? 0 : concurrency.intValue()) + "/" + fullConcurrency);
        dataInfoList.add(String.valueOf(count));
        return dataInfoList;
    }

    /**
     * Divides by 1024 while the value is above 1024, at most five times, and picks the unit by the
     * number of divisions. For example 1536.0 becomes 1.5 with count 1, and rounds to "2KB";
     * exactly 1024.0 stays "1024B".
     */
    private static String getBytesStr(Double bytesPerSecond) {
        int count = 0;
        while (bytesPerSecond > 1024 && count < 5) {
            bytesPerSecond = bytesPerSecond / 1024;
            count++;
        }
        switch (count) {
            case 0:
                return doubleToString(bytesPerSecond) + "B";
            case 1:
                return doubleToString(bytesPerSecond) + "KB";
            case 2:
                return doubleToString(bytesPerSecond) + "MB";
            case 3:
                return doubleToString(bytesPerSecond) + "GB";
            case 4:
                return doubleToString(bytesPerSecond) + "TB";
            case 5:
                return doubleToString(bytesPerSecond) + "PB";
            default:
                return doubleToString(bytesPerSecond) + "B";
        }
    }

    /**
     * Show that the data chart completes the statistics in the sampling tab.
     */
    public static List<String> getRunningDataSummary(Map<String, ?> fullStat) {
        // Returns successTps, failTps, successRtAvg, failRtAvg and success rate, in that order, or
        // an empty list for null stats.
        List<String> runningDataSummary = new ArrayList<>(6);
        if (fullStat == null) {
            return runningDataSummary;
        }
        String failTpsStr = doubleToString((Double) fullStat.get("failTps"));
        String successTpsStr = doubleToString((Double) fullStat.get("successTps"));
        String tpsStr = doubleToString((Double) fullStat.get("tps"));
        String failRtAvgStr = doubleToString((Double) fullStat.get("failRtAvg"));
        String successRtAvgStr = doubleToString((Double) fullStat.get("successRtAvg"));
        // The rate is computed from the rounded TPS strings, so successTps 49.6 and tps 100.4
        // become 50 and 100, giving "50.00%".
        int successTps = Integer.parseInt(successTpsStr);
        int tps = Integer.parseInt(tpsStr);
        DecimalFormat df = new DecimalFormat("0.00");
        String successRate = df.format(successTps * 100f / tps) + "%";
        runningDataSummary.add(successTpsStr);
        runningDataSummary.add(failTpsStr);
        runningDataSummary.add(successRtAvgStr);
        runningDataSummary.add(failRtAvgStr);
        runningDataSummary.add(successRate);
        return runningDataSummary;
    }

    /**
     * Convert the double data type to a string type.
     */
    public static String doubleToString(Double num) {
        // Rounds half up to a whole number, so 2.5 becomes "3" and -2.5 becomes "-2".
        return String.valueOf(Math.round(num));
    }

    /**
     * Keys that parseJMeterProperties leaves out of the property list. Matching is exact and
     * case-sensitive.
     */
    public static Set<String> INVALID_PROPERTY = new HashSet<String>(){
        {
            add("not_in_menu");
            add("gui.quick_0");
            add("gui.quick_1");
            add("gui.quick_2");
            add("gui.quick_3");
            add("gui.quick_4");
            add("gui.quick_5");
            add("gui.quick_6");
            add("gui.quick_7");
            add("gui.quick_8");
            add("gui.quick_9");
            add("remote_hosts");
            add("sampleresult.timestamp.start");
            add("upgrade_properties");
            add("HTTPResponse.parsers");
            add("cssParser.className");
            add("cssParser.types");
            add("htmlParser.className");
            add("htmlParser.types");
            add("wmlParser.className");
            add("wmlParser.types");
            add("summariser.name");
            add("beanshell.server.file");
            add("csvdataset.file.encoding_list");
            add("cookies");
            add("view.results.tree.renderers_order");
            add("classfinder.functions.contain");
            add("classfinder.functions.notContain");
            add("user.properties");
            add("system.properties");
            add("jmeter.reportgenerator.apdex_satisfied_threshold");
            add("jmeter.reportgenerator.apdex_tolerated_threshold");
        }
    };
}
