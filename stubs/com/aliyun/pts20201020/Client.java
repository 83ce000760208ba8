// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020;

import com.aliyun.oss.OSS;
import com.aliyun.pts20201020.models.BaseResponseBody;
import com.aliyun.pts20201020.models.GetJMeterLogsRequest;
import com.aliyun.pts20201020.models.GetJMeterLogsResponse;
import com.aliyun.pts20201020.models.GetJMeterLogsResponseBody;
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
import com.aliyun.pts20201020.models.SaveEnvResponseBody;
import com.aliyun.pts20201020.models.SaveOpenJMeterSceneRequest;
import com.aliyun.pts20201020.models.SaveOpenJMeterSceneResponse;
import com.aliyun.pts20201020.models.SaveOpenJMeterSceneResponseBody;
import com.aliyun.pts20201020.models.StartTestingJMeterSceneRequest;
import com.aliyun.pts20201020.models.StartTestingJMeterSceneResponse;
import com.aliyun.pts20201020.models.StartTestingJMeterSceneResponseBody;
import com.aliyun.pts20201020.models.StopTestingJMeterSceneRequest;
import com.aliyun.pts20201020.models.StopTestingJMeterSceneResponse;
import com.aliyun.pts20201020.models.StopTestingJMeterSceneResponseBody;
import com.aliyun.teaopenapi.models.Config;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the load-testing service's client. The service commands other machines, so this is a plain
 * stand-in: it keeps environments and scenes in memory, shared by every Client in the JVM, reads the files they
 * name from the object storage stand-in ({@link OSS}), and runs no load, so every traffic figure stays 0.
 */
public class Client {
    private static final Pattern SAMPLER = Pattern.compile("testclass=\"\\w*Sampler\\w*\" testname=\"([^\"]*)\"");
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<String, Env> ENVS = new LinkedHashMap<>();
    private static final Map<String, Scene> SCENES = new LinkedHashMap<>();

    private static class Env {
        private String label;
        private final ListEnvsResponseBody.ListEnvsResponseBodyEnvs body = new ListEnvsResponseBody.ListEnvsResponseBodyEnvs();
    }

    private static class Scene {
        private String id;
        private String label;
        private final GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodyScene body = new GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodyScene();
        private String reportId;
        private Long startTime;
        /**
         * When the run ends: its start plus the scene's duration, or the time it was stopped.
         */
        private long endTime;
    }

    /**
     * The Config is ignored and nothing here declares an exception, unlike the SDK client. That
     * client takes its endpoint and credentials from the Config, and its constructor and calls
     * declare throws Exception.
     */
    public Client(Config config) {
    }

    public SaveEnvResponse saveEnv(SaveEnvRequest request) {
        SaveEnvResponseBody answer = new SaveEnvResponseBody();
        SaveEnvRequest.SaveEnvRequestEnv in = request.getEnv();
        Env env = in.getEnvId() == null ? new Env() : ENVS.get(in.getEnvId());
        if (env == null) {
            answer.fail("no environment has the id " + in.getEnvId());
            return new SaveEnvResponse(answer);
        }
        List<ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles> files = new ArrayList<>();
        try {
            for (SaveEnvRequest.SaveEnvRequestEnvFiles given : in.getFiles() == null ? new ArrayList<SaveEnvRequest.SaveEnvRequestEnvFiles>() : in.getFiles()) {
                File object = objectOf(given.getFileOssAddress());
                ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles file = new ListEnvsResponseBody.ListEnvsResponseBodyEnvsFiles();
                file.setFileName(given.getFileName());
                file.setFileOssAddress(given.getFileOssAddress());
                file.setMd5(md5Of(object));
                file.setFileSize(object.length());
                files.add(file);
            }
        } catch (IllegalArgumentException e) {
            answer.fail(e.getMessage());
            return new SaveEnvResponse(answer);
        }
        if (in.getEnvId() == null) {
            env.body.setEnvId(String.valueOf(IDS.incrementAndGet()));
            ENVS.put(env.body.getEnvId(), env);
        }
        keep(in.getEnvName(), env.body::setEnvName);
        keep(in.getJmeterPluginLabel(), label -> env.label = label);
        keep(in.getFiles(), given -> env.body.setFiles(files));
        keep(in.getProperties(), given -> env.body.setProperties(given.stream().map(property -> {
            ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties kept = new ListEnvsResponseBody.ListEnvsResponseBodyEnvsProperties();
            kept.setName(property.getName());
            kept.setValue(property.getValue());
            kept.setDescription(property.getDescription());
            return kept;
        }).collect(Collectors.toList())));
        answer.setEnvId(env.body.getEnvId());
        return new SaveEnvResponse(answer);
    }

    public ListEnvsResponse listEnvs(ListEnvsRequest request) {
        ListEnvsResponseBody answer = new ListEnvsResponseBody();
        answer.setEnvs(page(ENVS.values().stream()
                .filter(env -> matches(request.getEnvName(), env.body.getEnvName(), env.label))
                .map(env -> env.body).collect(Collectors.toList()), request.getPageNumber(), request.getPageSize()));
        return new ListEnvsResponse(answer);
    }

    public SaveOpenJMeterSceneResponse saveOpenJMeterScene(SaveOpenJMeterSceneRequest request) {
        SaveOpenJMeterSceneResponseBody answer = new SaveOpenJMeterSceneResponseBody();
        SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterScene in = request.getOpenJMeterScene();
        Scene scene = in.getSceneId() == null ? new Scene() : SCENES.get(in.getSceneId());
        if (scene == null) {
            answer.fail("no scene has the id " + in.getSceneId());
            return new SaveOpenJMeterSceneResponse(answer);
        }
        List<GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList> files = new ArrayList<>();
        try {
            for (SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList given : in.getFileList() == null ? new ArrayList<SaveOpenJMeterSceneRequest.SaveOpenJMeterSceneRequestOpenJMeterSceneFileList>() : in.getFileList()) {
                File object = objectOf(given.getFileOssAddress());
                GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList file = new GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList();
                file.setId(IDS.incrementAndGet());
                file.setFileName(given.getFileName());
                file.setFileOssAddress(given.getFileOssAddress());
                file.setMd5(md5Of(object));
                file.setFileSize(object.length());
                file.setSplitCsv(false);
                files.add(file);
            }
        } catch (IllegalArgumentException e) {
            answer.fail(e.getMessage());
            return new SaveOpenJMeterSceneResponse(answer);
        }
        if (in.getSceneId() == null) {
            scene.id = String.valueOf(IDS.incrementAndGet());
            SCENES.put(scene.id, scene);
        }
        GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodyScene body = scene.body;
        keep(in.getSceneName(), body::setSceneName);
        keep(in.getTestFile(), body::setTestFile);
        keep(in.getFileList(), given -> body.setFileList(files));
        keep(in.getEnvironmentId(), body::setEnvironmentId);
        keep(in.getDuration(), body::setDuration);
        keep(in.getConcurrency(), body::setConcurrency);
        keep(in.getAgentCount(), body::setAgentCount);
        keep(in.getRampUp(), body::setRampUp);
        keep(in.getSyncTimerType(), body::setSyncTimerType);
        keep(in.getConstantThroughputTimerType(), body::setConstantThroughputTimerType);
        keep(in.getJmeterPluginLabel(), label -> scene.label = label);
        answer.setSceneId(scene.id);
        return new SaveOpenJMeterSceneResponse(answer);
    }

    public ListOpenJMeterScenesResponse listOpenJMeterScenes(ListOpenJMeterScenesRequest request) {
        ListOpenJMeterScenesResponseBody answer = new ListOpenJMeterScenesResponseBody();
        answer.setJMeterScene(page(SCENES.values().stream()
                .filter(scene -> matches(request.getSceneName(), scene.body.getSceneName(), scene.label))
                .map(scene -> {
                    ListOpenJMeterScenesResponseBody.ListOpenJMeterScenesResponseBodyJMeterScene found = new ListOpenJMeterScenesResponseBody.ListOpenJMeterScenesResponseBodyJMeterScene();
                    found.setSceneId(scene.id);
                    return found;
                }).collect(Collectors.toList()), request.getPageNumber(), request.getPageSize()));
        return new ListOpenJMeterScenesResponse(answer);
    }

    public GetOpenJMeterSceneResponse getOpenJMeterScene(GetOpenJMeterSceneRequest request) {
        GetOpenJMeterSceneResponseBody answer = new GetOpenJMeterSceneResponseBody();
        Scene scene = sceneOf(request.getSceneId(), answer);
        if (scene != null) {
            answer.setScene(scene.body);
        }
        return new GetOpenJMeterSceneResponse(answer);
    }

    public StartTestingJMeterSceneResponse startTestingJMeterScene(StartTestingJMeterSceneRequest request) {
        StartTestingJMeterSceneResponseBody answer = new StartTestingJMeterSceneResponseBody();
        Scene scene = sceneOf(request.getSceneId(), answer);
        if (scene != null) {
            scene.reportId = String.valueOf(IDS.incrementAndGet());
            scene.startTime = System.currentTimeMillis();
            scene.endTime = scene.startTime + 1000L * scene.body.getDuration();
            answer.setReportId(scene.reportId);
        }
        return new StartTestingJMeterSceneResponse(answer);
    }

    public StopTestingJMeterSceneResponse stopTestingJMeterScene(StopTestingJMeterSceneRequest request) {
        StopTestingJMeterSceneResponseBody answer = new StopTestingJMeterSceneResponseBody();
        Scene scene = sceneOf(request.getSceneId(), answer);
        long now = System.currentTimeMillis();
        if (scene != null && (scene.startTime == null || now >= scene.endTime)) {
            answer.fail("the scene " + scene.id + " is not running");
        } else if (scene != null) {
            scene.endTime = now;
        }
        return new StopTestingJMeterSceneResponse(answer);
    }

    public GetJMeterSceneRunningDataResponse getJMeterSceneRunningData(GetJMeterSceneRunningDataRequest request) {
        GetJMeterSceneRunningDataResponseBody answer = new GetJMeterSceneRunningDataResponseBody();
        Scene scene = sceneOf(request.getSceneId(), answer);
        if (scene == null || scene.startTime == null) {
            return new GetJMeterSceneRunningDataResponse(answer);
        }
        long now = System.currentTimeMillis();
        boolean running = now < scene.endTime;
        int concurrency = scene.body.getConcurrency();
        GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData data = new GetJMeterSceneRunningDataResponseBody.GetJMeterSceneRunningDataResponseBodyRunningData();
        data.setStatus(running ? "RUNNING" : "STOPPED");
        data.setHoldFor(scene.body.getDuration());
        data.setStartTimeTS(scene.startTime);
        data.setConcurrency(concurrency);
        data.setVum(concurrency * (Math.min(now, scene.endTime) - scene.startTime) / 60000);
        Map<String, Object> allSampleStat = new HashMap<>();
        allSampleStat.put("concurrency", running ? (double) concurrency : 0.0);
        allSampleStat.put("fullStat", noTraffic());
        data.setAllSampleStat(allSampleStat);
        List<Map<String, ?>> sampleStatList = new ArrayList<>();
        for (String samplerLabel : samplerLabels(scene.body)) {
            Map<String, Object> sampleStat = new HashMap<>();
            sampleStat.put("samplerLabel", samplerLabel);
            sampleStat.put("fullStat", noTraffic());
            sampleStatList.add(sampleStat);
        }
        data.setSampleStatList(sampleStatList);
        answer.setRunningData(data);
        return new GetJMeterSceneRunningDataResponse(answer);
    }

    public GetJMeterLogsResponse getJMeterLogs(GetJMeterLogsRequest request) {
        GetJMeterLogsResponseBody answer = new GetJMeterLogsResponseBody();
        Scene scene = SCENES.values().stream().filter(s -> request.getReportId() != null && request.getReportId().equals(s.reportId)).findFirst().orElse(null);
        if (scene == null) {
            answer.fail("no report has the id " + request.getReportId());
            return new GetJMeterLogsResponse(answer);
        }
        List<Map<String, ?>> logs = new ArrayList<>();
        addLog(logs, request, scene.startTime, "Started the test of " + scene.body.getSceneName() + ": "
                + scene.body.getConcurrency() + " threads for " + scene.body.getDuration() + " s");
        if (System.currentTimeMillis() >= scene.endTime) {
            addLog(logs, request, scene.endTime, "Stopped the test of " + scene.body.getSceneName());
        }
        answer.setTotalCount((long) logs.size());
        answer.setLogs(page(logs, request.getPageNumber(), request.getPageSize()));
        return new GetJMeterLogsResponse(answer);
    }

    private static void addLog(List<Map<String, ?>> logs, GetJMeterLogsRequest request, long timeTS, String logText) {
        if ((request.getBeginTime() != null && timeTS < request.getBeginTime()) || (request.getEndTime() != null && timeTS > request.getEndTime())) {
            return;
        }
        Map<String, Object> log = new HashMap<>();
        log.put("timeTS", timeTS);
        log.put("level", "INFO");
        log.put("thread", "main");
        log.put("logText", logText + System.lineSeparator());
        logs.add(log);
    }

    private static Scene sceneOf(String sceneId, BaseResponseBody answer) {
        Scene scene = sceneId == null ? null : SCENES.get(sceneId);
        if (scene == null) {
            answer.fail("no scene has the id " + sceneId);
        }
        return scene;
    }

    private static Map<String, Object> noTraffic() {
        Map<String, Object> fullStat = new HashMap<>();
        for (String rate : new String[]{"tps", "successTps", "failTps", "successRtAvg", "failRtAvg", "requestBytesPerSecond", "responseBytesPerSecond"}) {
            fullStat.put(rate, 0.0);
        }
        fullStat.put("count", 0L);
        fullStat.put("failCount", 0L);
        return fullStat;
    }

    /**
     * The names of the samplers in the scene's test file, in the order the file holds them.
     */
    private static List<String> samplerLabels(GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodyScene scene) {
        List<String> labels = new ArrayList<>();
        for (GetOpenJMeterSceneResponseBody.GetOpenJMeterSceneResponseBodySceneFileList file : scene.getFileList()) {
            if (file.getFileName().equals(scene.getTestFile())) {
                Matcher matcher = SAMPLER.matcher(new String(read(objectOf(file.getFileOssAddress())), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    labels.add(matcher.group(1));
                }
            }
        }
        return labels;
    }

    private static <T> List<T> page(List<T> all, Integer pageNumber, Integer pageSize) {
        if (pageNumber == null || pageSize == null) {
            return all;
        }
        int from = Math.min(all.size(), (pageNumber - 1) * pageSize);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    private static boolean matches(String wanted, String name, String label) {
        return wanted == null || wanted.equals(name) || wanted.equals(label);
    }

    private static <T> void keep(T given, Consumer<T> setter) {
        if (given != null) {
            setter.accept(given);
        }
    }

    /**
     * The object storage file that an address {@code https://<bucket>.<endpoint host>/<key>} names.
     */
    private static File objectOf(String address) {
        try {
            URL url = new URL(address);
            String host = url.getHost();
            File object = OSS.objectFile(host.substring(0, host.indexOf('.')), url.getPath().substring(1));
            if (!object.isFile()) {
                throw new IllegalArgumentException("no object at " + address);
            }
            return object;
        } catch (MalformedURLException | StringIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("not an object storage address: " + address, e);
        }
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalArgumentException("can not read " + file, e);
        }
    }

    private static String md5Of(File file) {
        return DigestUtils.md5Hex(read(file)).toUpperCase();
    }
}
