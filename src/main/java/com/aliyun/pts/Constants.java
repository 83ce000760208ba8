package com.aliyun.pts;

/**
 * The type Constants.
 */
public class Constants {

    /**
     * The constant PLUGIN_LABEL.
     */
    public static final String PLUGIN_LABEL = "AlibabaCloud-PTS-JMeter-Plugin";

    /**
     * The constant ITEM_START.
     */
    public static final String ITEM_START = "pts_start";

    /**
     * The constant ITEM_STOP.
     */
    public static final String ITEM_STOP = "pts_stop";

    /**
     * The constant ENV_NAME_PREFIX.
     */
    public static final String ENV_NAME_PREFIX = "jmeter_pts_";

    /**
     * The constant MAX_UPLOAD_FILE_LENGTH.
     */
    public static final Long MAX_UPLOAD_FILE_LENGTH = 20 * 1024L * 1024L;

    /**
     * The constant PTS_START.
     */
    public static final String PTS_START = "PTS_START";

    /**
     * The constant PTS_STOP.
     */
    public static final String PTS_STOP = "PTS_STOP";

    /**
     * The constant USER_DEFINED_TOOLBAR_PROPERTY_FILE.
     */
    public static final String USER_DEFINED_TOOLBAR_PROPERTY_FILE = "jmeter.toolbar.icons";

    /**
     * The constant PTS_PROPERTIES.
     */
    public static final String PTS_PROPERTIES = "pts.properties";

    /**
     * The constant PTS_TESTING_CONFIG.
     */
    public final static String PTS_TESTING_CONFIG = "pts_testing_config.properties";

    /**
     * The constant STRING_SEPARATION.
     */
    public static final String STRING_SEPARATION = "-";

    /**
     * The constant PRESSURING_PATH.
     */
    public static final String PRESSURING_PATH = "pressuring";

    /**
     * The constant REPORT_PATH.
     */
    public static final String REPORT_PATH = "report";

    /**
     * The constant JMETER_CONSOLE_LINK.
     */
    public static final String JMETER_CONSOLE_LINK = "https://pts.console.aliyun.com/#/jmeter/";

    /**
     * The constant CONSOLE_LINK.
     */
    public static final String CONSOLE_LINK = "https://pts.console.aliyun.com/";

    /**
     * The constant OSS_ENDPOINT
     */
    public static final String OSS_ENDPOINT = "https://oss-cn-shanghai.aliyuncs.com";

    /**
     * OSS Bucket name for version information
     */
    public static final String VERSION_OSS_BUCKET_NAME = "jmeter-pts-testing-version";

    /**
     * Remote version file name
     */
    public static final String VERSION_OBJECT_NAME = "version.txt";

    /**
     * OSS folder for plugin storage
     */
    public static final String OSS_PLUGINS_FOLDER = "https://" + VERSION_OSS_BUCKET_NAME + ".oss-cn-shanghai.aliyuncs.com/plugins/";

}
