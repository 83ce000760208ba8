package com.aliyun.pts;

import com.aliyun.pts20201020.models.ListEnvsResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.jmeter.util.JMeterUtils;

/**
 * The type JMeterScene .
 */
public class JMeterScene {

    /**
     * Stays null until it is set. This class never assigns it itself.
     */
    private String sceneId;

    private PtsFile testFile;

    private File propertiesFile;

    /**
     * The key is the uppercase hex MD5 of the jar's contents, so jars with identical bytes at
     * different paths share one entry. The one added last replaces the earlier one.
     */
    private Map<String, PtsFile> dependentJars;

    /**
     * Duplicates are kept here, because CSV paths are neither checked against earlier ones nor
     * keyed by content.
     */
    private List<PtsFile> dependentCsvs;

    /**
     * This set starts with the bundled JMeter jars as absolute paths and also collects every path
     * passed to addDependentJar. A path already in it is skipped.
     */
    private Set<String> basicJars;

    // PTS detailed configuration parameters
    private Integer duration;

    private Integer agentCount;

    private Integer concurrency;

    private Integer rampUp;

    private String constantThroughputTimerType;

    private String syncTimerType;

    private List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> JMeterProperties;

    /**
     * Instantiates a new JMeterScene based jmx file.
     *
     * @param testFile the jmx file
     */
    public JMeterScene(PtsFile testFile) {
        // The jmx file is stored exactly as passed in. Only setTestFile computes a digest itself.
        this.testFile = testFile;
        dependentJars = new HashMap<>();
        dependentCsvs = new ArrayList<>();

        // This must run before addDependentJar, which reads basicJars without a null check.
        initBasicJars();
    }

    private void initBasicJars() {
        // If the set is already filled, it is not rebuilt, so calling this again does nothing.
        if (basicJars != null && basicJars.size() != 0) {
            return;
        }

        if (basicJars == null) {
            basicJars = new HashSet<>();
        }

        // These paths are relative to the JMeter home directory and are joined with the platform
        // separator. Jars in this list are never added as dependencies.
        List<String> jars = Arrays.asList(
                //bin
                "bin"+File.separator+"ApacheJMeter.jar",
                //extras
                "extras"+File.separator+"ant-jmeter-1.1.1.jar",
                //lib
                "lib"+File.separator+"Saxon-HE-9.9.1-5.jar",
                "lib"+File.separator+"accessors-smart-1.2.jar",
                "lib"+File.separator+"apiguardian-api-1.1.0.jar",
                "lib"+File.separator+"asm-7.1.jar",
                "lib"+File.separator+"bsf-2.4.0.jar",
                "lib"+File.separator+"bsh-2.0b6.jar",
                "lib"+File.separator+"bshclient.jar",
                "lib"+File.separator+"caffeine-2.8.0.jar",
                "lib"+File.separator+"checker-qual-2.10.0.jar",
                "lib"+File.separator+"commons-codec-1.13.jar",
                "lib"+File.separator+"commons-collections-3.2.2.jar",
                "lib"+File.separator+"commons-dbcp2-2.5.0.jar",
                "lib"+File.separator+"commons-io-2.6.jar",
                "lib"+File.separator+"commons-jexl-2.1.1.jar",
                "lib"+File.separator+"commons-jexl3-3.1.jar",
                "lib"+File.separator+"commons-lang3-3.9.jar",
                "lib"+File.separator+"commons-logging-1.2.jar",
                "lib"+File.separator+"commons-math3-3.6.1.jar",
                "lib"+File.separator+"commons-net-3.6.jar",
                "lib"+File.separator+"commons-pool2-2.7.0.jar",
                "lib"+File.separator+"commons-text-1.8.jar",
                "lib"+File.separator+"darcula-e208efb96f70e4be9dc362fbb46f6e181ef501dd.jar",
                "lib"+File.separator+"dec-0.1.2.jar",
                "lib"+File.separator+"dnsjava-2.1.9.jar",
                "lib"+File.separator+"error_prone_annotations-2.3.3.jar",
                //lib/ext
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_bolt.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_components.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_core.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_ftp.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_functions.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_http.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_java.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_jdbc.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_jms.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_junit.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_ldap.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_mail.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_mongodb.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_native.jar",
                "lib"+File.separator+"ext"+File.separator+"ApacheJMeter_tcp.jar",
                "lib"+File.separator+"ext"+File.separator+"jmeter-plugins-manager-1.3.jar",
                "lib"+File.separator+"ext"+File.separator+"CMDRunner.jar",
                "lib"+File.separator+"ext"+File.separator+"JMeterPlugins-Extras.jar",
                "lib"+File.separator+"ext"+File.separator+"JMeterPlugins-ExtrasLibs.jar",
                "lib"+File.separator+"ext"+File.separator+"JMeterPlugins-Hadoop.jar",
                "lib"+File.separator+"ext"+File.separator+"JMeterPlugins-Standard.jar",
                "lib"+File.separator+"ext"+File.separator+"JMeterPlugins-WebDriver.jar",
                "lib"+File.separator+"ext"+File.separator+"AlibabaCloud-PTS-JMeter-Plugin-1.0.jar",
                "lib"+File.separator+"ext"+File.separator+"AlibabaCloud-PTS-JMeter-Plugin-1.1.jar",

                //lib
                "lib"+File.separator+"freemarker-2.3.29.jar",
                "lib"+File.separator+"geronimo-jms_1.1_spec-1.1.1.jar",
                "lib"+File.separator+"groovy-all-2.4.16.jar",
                "lib"+File.separator+"guava-17.0.jar",
                "lib"+File.separator+"hamcrest-2.1.jar",
                "lib"+File.separator+"hamcrest-core-2.1.jar",
                "lib"+File.separator+"hamcrest-date-2.0.4.jar",
                "lib"+File.separator+"httpasyncclient-4.1.4.jar",
                "lib"+File.separator+"httpclient-4.5.10.jar",
                "lib"+File.separator+"httpcore-4.4.12.jar",
                "lib"+File.separator+"httpcore-nio-4.4.12.jar",
                "lib"+File.separator+"httpmime-4.5.10.jar",
                "lib"+File.separator+"jackson-annotations-2.9.10.jar",
                "lib"+File.separator+"jackson-core-2.9.10.jar",
                "lib"+File.separator+"jackson-databind-2.9.10.jar",
                "lib"+File.separator+"javax.activation-1.2.0.jar",
                "lib"+File.separator+"jcharts-0.7.5.jar",
                "lib"+File.separator+"jcl-over-slf4j-1.7.28.jar",
                "lib"+File.separator+"jmespath-core-0.3.0.jar",
                "lib"+File.separator+"jmespath-jackson-0.3.0.jar",
                "lib"+File.separator+"jodd-core-5.0.13.jar",
                "lib"+File.separator+"jodd-lagarto-5.0.13.jar",
                "lib"+File.separator+"jodd-log-5.0.13.jar",
                "lib"+File.separator+"jodd-props-5.0.13.jar",
                "lib"+File.separator+"jorphan.jar",
                "lib"+File.separator+"json-path-2.4.0.jar",
                "lib"+File.separator+"json-smart-2.3.jar",
                "lib"+File.separator+"jsoup-1.12.1.jar",
                "lib"+File.separator+"jtidy-r938.jar",
                "lib"+File.separator+"junit-4.12.jar",
                "lib"+File.separator+"log4j-1.2-api-2.12.1.jar",
                "lib"+File.separator+"log4j-api-2.12.1.jar",
                "lib"+File.separator+"log4j-core-2.12.1.jar",
                "lib"+File.separator+"log4j-slf4j-impl-2.12.1.jar",
                "lib"+File.separator+"mail-1.5.0-b01.jar",
                "lib"+File.separator+"miglayout-core-5.2.jar",
                "lib"+File.separator+"miglayout-swing-5.2.jar",
                "lib"+File.separator+"mongo-java-driver-2.11.3.jar",
                "lib"+File.separator+"neo4j-java-driver-1.7.5.jar",
                "lib"+File.separator+"oro-2.0.8.jar",
                "lib"+File.separator+"ph-commons-9.3.7.jar",
                "lib"+File.separator+"ph-css-6.2.0.jar",
                "lib"+File.separator+"rhino-1.7.11.jar",
                "lib"+File.separator+"rsyntaxtextarea-3.0.4.jar",
                "lib"+File.separator+"serializer-2.7.2.jar",
                "lib"+File.separator+"slf4j-api-1.7.28.jar",
                "lib"+File.separator+"tika-core-1.22.jar",
                "lib"+File.separator+"tika-parsers-1.22.jar",
                "lib"+File.separator+"xalan-2.7.2.jar",
                "lib"+File.separator+"xercesImpl-2.12.0.jar",
                "lib"+File.separator+"xml-apis-1.4.01.jar",
                "lib"+File.separator+"xmlgraphics-commons-2.3.jar",
                "lib"+File.separator+"xmlpull-1.1.3.1.jar",
                "lib"+File.separator+"xpp3_min-1.1.4c.jar",
                "lib"+File.separator+"xstream-1.4.11.jar",
                "lib"+File.separator+"fastjson-1.2.62.jar"
        );

        // The paths are matched as plain strings, so a dependency path only matches an entry here
        // if it has exactly this form. For example, a home of /opt/jmeter gives
        // /opt/jmeter/lib/guava-17.0.jar on Unix.
        String jMeterHome = JMeterUtils.getJMeterHome();
        for (String path : jars) {
            path = jMeterHome + File.separator + path;
            basicJars.add(path);
        }
    }

    /**
     * Add dependency jar file of jmx file
     *
     * @param path the path of jar file
     */
    public boolean addDependentJar(String path) throws IOException {
        if (path == null || path.length() == 0) {
            return false;
        }

        // The check is by exact path string, not by file contents.
        if (basicJars.contains(path)) {
            return false;
        }

        basicJars.add(path);
        String md5;
        try (FileInputStream input = new FileInputStream(path)) {
            // An uppercase hex MD5 is always 32 characters. The same form is used for CSV and jmx
            // files.
            md5 = DigestUtils.md5Hex(input).toUpperCase();
        }
        dependentJars.put(md5, new PtsFile(path, md5));
        return true;
    }

    /**
     * Add dependency csv file of jmx file
     *
     * @param path the path of csv file
     */
    public boolean addDependentCsv(String path) throws IOException {
        if (path == null || path.length() == 0) {
            return false;
        }

        String md5;
        try (FileInputStream input = new FileInputStream(path)) {
            md5 = DigestUtils.md5Hex(input).toUpperCase();
        }
        dependentCsvs.add(new PtsFile(path, md5));
        return true;
    }

    /**
     * Gets PTS sceneId.
     *
     * @return the PTS sceneId
     */
    public String getSceneId() {
        return sceneId;
    }

    /**
     * Sets PTS sceneId.
     *
     * @param sceneId the PTS sceneId
     */
    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * Gets env files include jar.
     *
     * @return the env files include jar
     */
    public List<PtsFile> getEnvFiles() {
        // This is a new list on every call, so changes to it do not reach the scene. Its order
        // follows the HashMap and is not fixed.
        return new ArrayList<>(dependentJars.values());
    }

    /**
     * Gets scene files include csv and jmx.
     *
     * @return the scene files include csv and jmx file
     */
    public List<PtsFile> getSceneFiles() {
        // CSV files come first in the order they were added, and the jmx file is always last.
        ArrayList<PtsFile> sceneFiles = new ArrayList<>(dependentCsvs);
        sceneFiles.add(testFile);
        return sceneFiles;
    }

    /**
     * Gets jmx file.
     *
     * @return the jmx file
     */
    public PtsFile getTestFile() {
        return testFile;
    }

    /**
     * Sets jmx file.
     *
     * @param testFile the path of jmx file
     */
    public void setTestFile(String testFile) throws IOException {
        String md5;
        try (FileInputStream input = new FileInputStream(testFile)) {
            md5 = DigestUtils.md5Hex(input).toUpperCase();
        }
        this.testFile = new PtsFile(testFile, md5);
    }

    /**
     * Gets duration of scene.
     *
     * @return the duration of scene
     */
    public Integer getDuration() {
        return duration;
    }

    /**
     * Sets duration of scene.
     *
     * @param duration the duration of scene
     */
    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * Gets containers' count of scene.
     *
     * @return the containers' count of scene
     */
    public Integer getAgentCount() {
        return agentCount;
    }

    /**
     * Sets containers' count of scene.
     *
     * @param agentCount the containers' count of scene
     */
    public void setAgentCount(Integer agentCount) {
        this.agentCount = agentCount;
    }

    /**
     * Gets concurrency of scene.
     *
     * @return the concurrency of scene
     */
    public Integer getConcurrency() {
        return concurrency;
    }

    /**
     * Sets concurrency of scene.
     *
     * @param concurrency the concurrency of scene
     */
    public void setConcurrency(Integer concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * Gets constant throughput timer type of scene.
     *
     * @return the constant throughput timer type of scene
     */
    public String getConstantThroughputTimerType() {
        return constantThroughputTimerType;
    }

    /**
     * Sets constant throughput timer type of scene.
     *
     * @param constantThroughputTimerType the constant throughput timer type of scene
     */
    public void setConstantThroughputTimerType(String constantThroughputTimerType) {
        this.constantThroughputTimerType = constantThroughputTimerType;
    }

    /**
     * Gets sync type of scene.
     *
     * @return the sync timer type of scene
     */
    public String getSyncTimerType() {
        return syncTimerType;
    }

    /**
     * Sets sync timer Type of scene.
     *
     * @param syncTimerType the sync timer type of scene
     */
    public void setSyncTimerType(String syncTimerType) {
        this.syncTimerType = syncTimerType;
    }

    /**
     * Gets parameter of JMeter.
     *
     * @return the parameter of JMeter
     */
    public List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> getJMeterProperties() {
        // Returns the list that was set, not a copy, and null if it was never set.
        return JMeterProperties;
    }

    /**
     * Sets parameter of JMeter.
     *
     * @param JMeterProperties the parameter of JMeter
     */
    public void setJMeterProperties(List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties> JMeterProperties) {
        this.JMeterProperties = JMeterProperties;
    }

    /**
     * Gets rampUp of scene.
     *
     * @return the rampUp of scene
     */
    public Integer getRampUp() {
        return rampUp;
    }

    /**
     * Sets rampUp of scene.
     *
     * @param rampUp the rampUp of scene
     */
    public void setRampUp(Integer rampUp) {
        this.rampUp = rampUp;
    }

    /**
     * Gets properties file
     *
     * @return the properties file
     */
    public File getPropertiesFile() {
        return propertiesFile;
    }

    /**
     * Set the properties file
     *
     * @param propertiesFile properties file
     */
    public void setPropertiesFile(File propertiesFile) {
        this.propertiesFile = propertiesFile;
    }
}
