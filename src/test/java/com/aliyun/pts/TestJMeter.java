/*
 * Sets up one JMeter per test JVM and drives its GUI the way a user would. init builds a temporary
 * home holding the build's properties files and an oss folder, then sets up GuiPackage with a main
 * frame. reset clears the plug-in's static state, saved files and jars before each test. Menu
 * commands run on the event thread through act or async. Meanwhile the test thread finds and
 * answers the windows those commands open, using answer, window, find and waitFor, each bounded by
 * a 60 s wait.
 */
package com.aliyun.pts;

import com.aliyun.pts.gui.JMeterPtsTesting;
import com.aliyun.pts.utils.JMeterSceneUtils;
import com.aliyun.pts.utils.UploadFileUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.MainFrame;
import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.services.FileServer;
import org.apache.jmeter.util.JMeterUtils;

/**
 * The tests' JMeter: a home of their own beside the one the build lays out, the GUI package with a
 * loaded plan, and a user's answers to the plug-in's windows.
 */
public final class TestJMeter {
    /**
     * reset installs this jar and names it in the version object, so the installed plug-in counts
     * as the latest until a test writes a newer name.
     */
    public static final String PLUGIN = Constants.PLUGIN_LABEL + "-1.1.jar";

    /**
     * Set once by init and never cleared; once it is non-null, later init calls return at once.
     */
    public static File home;
    /**
     * Holds one folder per bucket; init puts its path into the system property oss.stub.root, and
     * SceneUpdateTest reads uploaded objects from here.
     */
    public static File oss;

    private TestJMeter() {
    }

    public static synchronized void init() throws Exception {
        if (home != null) {
            return;
        }
        // The build's JMeter layout, found through the jmeter.home system property, supplies only
        // the three properties files copied next.
        File laidOut = new File(System.getProperty("jmeter.home"), "bin");
        home = Files.createTempDirectory("jmeter-home").toFile();
        File bin = new File(home, "bin");
        bin.mkdirs();
        for (String name : new String[]{"jmeter.properties", "saveservice.properties", "upgrade.properties"}) {
            Files.copy(new File(laidOut, name).toPath(), new File(bin, name).toPath());
        }
        oss = new File(home, "oss");
        File plugins = new File(oss, Constants.VERSION_OSS_BUCKET_NAME + "/plugins");
        plugins.mkdirs();
        System.setProperty("oss.stub.root", oss.getPath());
        JMeterUtils.setJMeterHome(home.getPath());
        JMeterUtils.loadJMeterProperties(new File(bin, "jmeter.properties").getPath());
        // initLocale reads the properties just loaded, so it must follow loadJMeterProperties.
        JMeterUtils.initLocale();
        // A file URI of an existing folder ends in a slash, so downloadLatestPlugin's folder +
        // name names a file inside plugins.
        JMeterUtils.setProperty(UploadFileUtils.PLUGINS_FOLDER_PROPERTY, plugins.toURI().toString());
        // GuiPackage and the main frame are built on the event thread, and invokeAndWait keeps
        // init from returning before they exist.
        SwingUtilities.invokeAndWait(() -> {
            JMeterTreeModel model = new JMeterTreeModel();
            JMeterTreeListener listener = new JMeterTreeListener(model);
            GuiPackage.initInstance(listener, model);
            GuiPackage.getInstance().setMainFrame(new MainFrame(model, listener));
            // Fills the router's command map, where act's doActionNow looks up command names.
            ActionRouter.getInstance().populateCommandMap();
        });
    }

    /**
     * A new session: no plug-in state, no windows, no saved settings, and the plug-in's jar as the latest version.
     */
    public static void reset() throws Exception {
        init();
        // Leftover dialogs from an earlier test would otherwise be found by answer or window.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        // Static fields take a null target; clearing them makes the next command build fresh
        // plug-in and scene state.
        setField(JMeterPtsTesting.class, null, "instance", null);
        setField(JMeterSceneUtils.class, null, "scene", null);
        // With both files gone there is no saved key and no default duration until a test seeds
        // them.
        new File(home, Constants.PTS_PROPERTIES).delete();
        new File(home, Constants.PTS_TESTING_CONFIG).delete();
        File ext = new File(home, "lib/ext");
        if (ext.isDirectory()) {
            // Every file in lib/ext goes, including jars a test added, so each test starts with
            // just the plug-in's jar.
            for (File jar : ext.listFiles()) {
                jar.delete();
            }
        }
        writeJar(new File(ext, PLUGIN), "plugin");
        write(new File(oss, Constants.VERSION_OSS_BUCKET_NAME + "/" + Constants.VERSION_OBJECT_NAME), PLUGIN);
    }

    public static void seedKey(String accessKeyId, String accessKeySecret) throws Exception {
        // The saved key is Base64 of the id, a hyphen and the secret; for "ak" and "sk" the
        // encoded text is "ak-sk".
        String aksk = Base64.getEncoder().encodeToString((accessKeyId + "-" + accessKeySecret).getBytes());
        write(new File(home, Constants.PTS_PROPERTIES), aksk);
    }

    public static void seedDefaultDuration(int minutes) throws Exception {
        // Lines of name:value; one minute here shows up as a duration of 60 on the service in
        // JobsTest.
        write(new File(home, Constants.PTS_TESTING_CONFIG), "duration:" + minutes + "\ndefaultDuration:true\n");
    }

    /**
     * Writes the plan from a resource into a new folder beside its CSV files and jar, and opens it as JMeter's Load does.
     */
    public static File openPlan(String resource) throws Exception {
        File dir = Files.createTempDirectory("plan").toFile();
        write(new File(dir, "users.csv"), "alice,1\nbob,2\n");
        write(new File(dir, "data/items.csv"), "apple\npear\n");
        writeJar(new File(dir, "lib.jar"), "library");
        String text;
        try (Scanner scanner = new Scanner(TestJMeter.class.getResourceAsStream(resource), "UTF-8")) {
            // The \A delimiter makes the whole stream one token; @DIR@ becomes the folder's
            // absolute path, so the plan's file references point at the files just written.
            text = scanner.useDelimiter("\\A").next().replace("@DIR@", dir.getAbsolutePath());
        }
        File plan = new File(dir, "plan.jmx");
        write(plan, text);
        // Clearing the tree first leaves one plan loaded; setting the plan file and FileServer's
        // base resolves relative paths against the folder, as after a Load.
        onEdt(() -> {
            GuiPackage guiPackage = GuiPackage.getInstance();
            guiPackage.clearTestPlan();
            guiPackage.addSubTree(SaveService.loadTree(plan));
            guiPackage.setTestPlanFile(plan.getAbsolutePath());
            FileServer.getFileServer().setBaseForScript(plan);
        });
        return plan;
    }

    public static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeJar(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            // One entry holding the given text, so jars written with different text differ in
            // content and MD5.
            jar.putNextEntry(new ZipEntry("content.txt"));
            jar.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs a menu command through JMeter's ActionRouter, as the menu item does; done when the command returns.
     */
    public static CompletableFuture<Void> act(String command) {
        return async(() -> ActionRouter.getInstance().doActionNow(new ActionEvent(TestJMeter.class, ActionEvent.ACTION_PERFORMED, command)));
    }

    /**
     * Runs the step on the event thread, where it may open modal windows; done when the step returns.
     */
    public static CompletableFuture<Void> async(Step step) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // invokeLater rather than invokeAndWait leaves the caller free to answer a modal window
        // the step opens; any Throwable completes the future exceptionally.
        SwingUtilities.invokeLater(() -> {
            try {
                step.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    public static void finish(CompletableFuture<?> done) throws Exception {
        // Throws TimeoutException after 60 s; a failed step surfaces as ExecutionException.
        done.get(60, TimeUnit.SECONDS);
    }

    /**
     * Waits for the next unanswered message or question, answers it, and returns its message.
     */
    public static String answer(int option) throws Exception {
        JOptionPane pane = waitFor(() -> {
            for (Window window : Window.getWindows()) {
                for (JOptionPane found : find(window, JOptionPane.class)) {
                    // Only panes still without a value count, so a pane answered earlier whose
                    // window is still showing is skipped.
                    if (window.isShowing() && found.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                        return found;
                    }
                }
            }
            return null;
        });
        // The value set on the event thread closes the pane's dialog and is the option the waiting
        // call receives; this runs while the step is blocked, because a modal dialog keeps
        // handling events.
        onEdt(() -> pane.setValue(option));
        return String.valueOf(pane.getMessage());
    }

    public static Window window(String title) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // Only Frames and Dialogs have titles; other windows get null and never match.
                String windowTitle = window instanceof Frame ? ((Frame) window).getTitle() : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
                if (window.isShowing() && title.equals(windowTitle)) {
                    return window;
                }
            }
            return null;
        });
    }

    /**
     * Depth-first, each component before its children, so results follow the order of the
     * container tree.
     */
    public static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Returns the first component of the type that passes the test, or null, which waitFor treats
     * as not found yet.
     */
    public static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component component : find(container, Component.class)) {
            if (type.isInstance(component) && test.test(type.cast(component))) {
                return type.cast(component);
            }
        }
        return null;
    }

    public interface Lookup<T> {
        T get() throws Exception;
    }

    /**
     * Waits up to 60 s for the lookup to give something.
     */
    public static <T> T waitFor(Lookup<T> lookup) throws Exception {
        // The lookup runs on the calling thread and always runs at least once before the deadline
        // is checked, then again every 100 ms.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            T found = lookup.get();
            if (found != null) {
                return found;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain");
            }
            Thread.sleep(100);
        }
    }

    public interface Step {
        void run() throws Exception;
    }

    public static void onEdt(Step step) throws Exception {
        // Must not be called on the event thread: the step would queue behind the caller, and
        // finish would wait out its 60 s.
        finish(async(step));
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        // Finds only fields declared by the object's own runtime class, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
