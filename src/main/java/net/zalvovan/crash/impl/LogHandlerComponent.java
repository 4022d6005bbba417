/*
 * Builds crash reports and empty reports as flatbuffers or JSON bytes, and records network request
 * events as breadcrumbs and as one file each under the network directory. It also posts an
 * app-load record when initialized and uploads console log files. Every entry point that checks
 * isInitialized does nothing useful until initialize has finished, and initialize also rebuilds
 * the report builders. The sendScheduled flag links scheduleLatencySend with the later batch send
 * and its callback. Server responses drive retryDelayMillis, networkError and logEnabled, which in
 * turn decide whether events are kept, when batches go out and whether the app-load post is
 * resent.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.zalvovan.crash.impl.CrashTypes.CrashCategory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * context, the initialized flag and sessionKey() are inherited, since this class declares none of
 * them.
 */
class LogHandlerComponent extends BaseComponent {

    private CrashCoreComponent config = null;
    private BreadcrumbRecorder breadcrumbs;
    private CrashReport logBuilder;
    private EmptyCrashReport emptyLogBuilder;
    private BatchBuilder batchBuilder;
    private CrashReportNDKSupport ndkSupport;


    /**
     * Gives each network file a suffix formatted as %03d, so index 7 becomes "007" and 1000
     * becomes "1000". The counter starts at 0 for each instance, so only the session key in the
     * file name keeps names apart across runs.
     */
    private AtomicInteger fileIndex = new AtomicInteger();
    private ConsoleLogger consoleLogger = null;
    /**
     * True from the moment a latency send is put on a timer until sendLatencyLogs finds too few
     * files or no URL, or the batch response arrives. While it is true, newly recorded events add
     * files without starting another timer.
     */
    private AtomicBoolean sendScheduled = new AtomicBoolean(false);

    /**
     * Set by uploadCallback after a response with a nonzero status code. sendPendingLoad resends
     * the saved app-load file only while this is true.
     */
    private boolean networkError = false;
    /**
     * Delay before the next timed batch send, in milliseconds, taken from a numeric Retry-When
     * header. For example, "30" gives 30000.
     */
    private long retryDelayMillis = 0;
    /**
     * Only ever set to false in this class, when a response carries Retry-When "never". From then
     * on recordNetworkEvent drops every event.
     */
    private AtomicBoolean logEnabled = new AtomicBoolean(true);
    /**
     * Set when an app-load response has no Retry-When header. It is exposed through isRetryStopped
     * and is not read anywhere else here.
     */
    private AtomicBoolean retryStopped = new AtomicBoolean(false);


    /**
     * Throws if any argument is null or fails NullCheckUtils.isValid. The builders created first
     * with no arguments are placeholders that initialize replaces.
     */
    LogHandlerComponent(Context context, CrashCoreComponent config, CrashReportNDKSupport ndkSupport,
                        BreadcrumbRecorder breadcrumbs) throws Exception {

        logBuilder = new CrashReport();
        emptyLogBuilder = new EmptyCrashReport();
        batchBuilder = new BatchBuilder();

        if (context == null || !NullCheckUtils.isValid(config) || ndkSupport == null || !NullCheckUtils.isValid(breadcrumbs)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.config = config;
        this.ndkSupport = ndkSupport;
        this.breadcrumbs = breadcrumbs;
    }

    @Override
    public void initialize() {
        // Calling initialize on a component that is already initialized logs a warning and
        // disables it instead. Any exception from the steps below is caught and also leaves the
        // component disabled.
        try {
            if(isInitialized()) {
                Logger.warn("Exception occurred during BreadcrumbComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }

            // Deletes app-load files left by earlier runs, so afterwards the load directory holds
            // only what sendApploadLog writes in this run.
            clearLoadFiles();

            // These builders now get the context and the flatbuffers flag. Any user key set on the
            // placeholders before this point is lost with them.
            logBuilder = new CrashReport(context, ndkSupport.isFlatbuffersInstalled(), config);
            emptyLogBuilder = new EmptyCrashReport(context, ndkSupport.isFlatbuffersInstalled(), config);
            batchBuilder = new BatchBuilder(context, config);

            // Order: batches left by earlier sessions go out first, then console files are
            // rotated, then the new app-load record is saved and posted.
            sendPendingNetworkLogs();
            rotateConsoleFiles();
            sendApploadLog();

            // Set only after every step above has succeeded. The sends above do not check this
            // flag, so they run even though it is still false.
            initialized.set(true);

            Logger.info(LogHandlerComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");

        } catch (Exception e) {
            Logger.warn("Exception occurred during LogHandlerComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }

    }

    @Override
    public void disable() {
        initialized.set(false);
    }


    void flushConsole() {
        if(!isInitialized()) {
            Logger.warn("LogHandlerComponent is not available.");
            return;
        }

        // consoleLogger exists only after uploadCallback has seen a Console-Tracking header it
        // acts on. Until then, flushing does nothing.
        if (consoleLogger != null) {
            consoleLogger.flush();
        }
    }


    /**
     * Resends a saved app-load file after a failed post. It returns true only when a request was
     * actually issued. It returns false when the component is not initialized, when the last
     * response succeeded, when the URL is empty, or when nothing is saved.
     */
    boolean sendPendingLoad() {
        if(!isInitialized()) {
            Logger.warn("LogHandlerComponent is not available.");
            return false;
        }

        if (!networkError) {
            return false;
        }

        String apploadUrl = "";
        if (NullCheckUtils.isValid(config)) {
            apploadUrl = config.getAppLoadUrl();
        }

        if (TextUtils.isEmpty(apploadUrl)) {
            Logger.warn("Invalid ApploadURL. Do nothing.");
            sendScheduled.set(false);
            return false;
        }

        File loadDir = new File(context.getFilesDir(), "/nmscrash//load/");
        if (loadDir.listFiles().length < 1) {
            return false;
        }
        File[] logFiles = loadDir.listFiles();
        // File.listFiles does not guarantee any order, so this is simply the first file listed.
        // Its bytes are already gzip-compressed because sendApploadLog saved the compressed form.
        File earliest = logFiles[0];

        byte[] body = CrashFileStore.readFile(earliest);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Encoding", "gzip");

        // saveLoadLog adds ".fbs" to the name only for flatbuffers payloads, so the name alone
        // decides the content type.
        if (earliest.getName().contains("fbs")) {
            headers.put("Content-Type", "application/flatbuffers; charset=utf-8");
        } else {
            headers.put("Content-Type", "application/json; charset=utf-8");
        }

        // The shared uploadCallback handles the result. A zero status clears networkError and
        // deletes the load files, while any other status keeps them for another attempt.
        CrashNetworkSender.sendRawRequest(apploadUrl, "POST", body, headers, uploadCallback);
        return true;
    }

    byte[] buildCrashLog(Boolean isFlatBuffersEnabled,
                         Context context,
                         CrashCategory crashCategory,
                         long timeStamp,
                         Throwable inputThrowable,
                         String rawTrace,
                         int errorCode,
                         String allocationDump,
                         String source,
                         String level,
                         String exceptionType,
                         int lineNumber) {
        // Callers get a zero-length array when the component is not ready. Later in this method
        // the same empty result also means an NDK report was dropped.
        if (!isInitialized()) {
            Logger.warn("LogHandlerComponent is not available.");
            return new byte[0];
        }

        // A non-numeric logcat_line value makes parseInt throw out of this method. Logcat is
        // captured only when the count is above zero, the API level is at least 16, and logcat
        // reporting is enabled.
        int logcatLines = Integer.parseInt(config.getConfigValue("logcat_line", "0"));
        String logcatOutput = "";
        if (logcatLines > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (config.getConfigCopy().getLogcatLogReporting()) {
                logcatOutput = CrashCompressionUtil.dumpLogcat(logcatLines);
            }
        }

        long deviceTotalBytes = CrashCompressionUtil.getTotalDisk(context);
        long ramTotalBytes = CrashCompressionUtil.getMemTotal(context);
        long externalStorageTotal = CrashCompressionUtil.getSdTotal();
        long externalStorageAvail = CrashCompressionUtil.getSdFree();
        long internalTotal = CrashCompressionUtil.getInternalTotal(false);
        long internalAvail = CrashCompressionUtil.getInternalFree(false);
        long externalTotal = CrashCompressionUtil.getInternalTotal(true);
        long externalAvail = CrashCompressionUtil.getInternalFree(true);
        long nativeHeapSize = Debug.getNativeHeapSize();
        long nativeHeapAllocated = Debug.getNativeHeapAllocatedSize();
        // Free native heap is derived rather than queried. For example, a 64 MB heap with 48 MB
        // allocated gives 16 MB.
        long nativeHeapFree = nativeHeapSize - nativeHeapAllocated;

        String carrier = CrashCoreComponent.getCarrierCode();
        int batteryLevel = CrashCompressionUtil.getBattery(context);
        int batteryState = CrashCompressionUtil.getBatteryStatus(context);
        int categoryId = CrashCategory.toCategoryId(crashCategory);
        String traceOutput = "";
        String exceptionMsg = "";

        // For these two categories inputThrowable must be non-null, because its message is read
        // without a check. The trace is used exactly as the caller gave it.
        if (CrashCategory.CUSTOM.equals(crashCategory) || CrashCategory.PLATFORM.equals(crashCategory)) {
            exceptionMsg = inputThrowable.getMessage();
            traceOutput = rawTrace;
        } else {
            // Other categories prefer a trace built from the throwable, then the raw trace.
            // Failing both, they fall back to buildStackTrace, which returns a full thread dump
            // for NDK and "" for everything else.
            if (inputThrowable != null) {
                traceOutput = buildStackTrace(crashCategory, inputThrowable);
            } else if (!TextUtils.isEmpty(rawTrace)) {
                traceOutput = rawTrace;
            } else {
                traceOutput = buildStackTrace(crashCategory, null);
            }

            // The message is a summary of the chosen trace, except for NDK, which always gets
            // "N/A".
            if (crashCategory != CrashCategory.NDK) {
                exceptionMsg = CrashCompressionUtil.summarize(traceOutput);
            } else {
                exceptionMsg = "N/A";
            }
        }
        ArrayList<byte[]> breadcrumbList = new ArrayList<>();

        // These six categories read breadcrumbs from the current session. Every other category,
        // including NDK and JAVA_UNCHECKED, reads those of the previous session.
        if (CrashCategory.ANR.equals(crashCategory) ||
                CrashCategory.JAVA_CHECKED.equals(crashCategory) ||
                CrashCategory.UNITY_CHECKED.equals(crashCategory) ||
                CrashCategory.UNITY_UNCHECKED.equals(crashCategory) ||
                CrashCategory.CUSTOM.equals(crashCategory) ||
                CrashCategory.PLATFORM.equals(crashCategory)) {

            if (NullCheckUtils.isValid(breadcrumbs)) {
                breadcrumbList = breadcrumbs.getBreadcrumbs(BreadcrumbRecorder.BreadcrumbScope.CURRENT_SESSION_BREADCRUMB);
            } else {
                breadcrumbList = new ArrayList<byte[]>();
            }

        } else {
            if (NullCheckUtils.isValid(breadcrumbs)) {
                breadcrumbList = breadcrumbs.getBreadcrumbs(BreadcrumbRecorder.BreadcrumbScope.PREVIOUS_SESSION_BREADCRUMB);
            } else {
                breadcrumbList = new ArrayList<byte[]>();
            }
        }

        // After their breadcrumbs have been read, these three categories clear the recorder, so
        // the same breadcrumbs do not go into a later report.
        if (CrashCategory.NDK.equals(crashCategory) ||
                CrashCategory.UNITY_UNCHECKED.equals(crashCategory) ||
                CrashCategory.JAVA_UNCHECKED.equals(crashCategory)) {
            if (NullCheckUtils.isValid(breadcrumbs)) {
                breadcrumbs.clearBreadcrumbs();
            }
        }

        // An NDK report whose code is anything but -1 becomes the native out-of-memory code, so 5
        // turns into that code while -1 stays -1. Otherwise a throwable whose canonical name is
        // exactly java.lang.OutOfMemoryError gets the VM code. A subclass does not match, and
        // every other case keeps the caller's code.
        if (CrashCategory.NDK.equals(crashCategory) && errorCode != -1) {
            errorCode = CrashTypes.OutOfMemoryType.NATIVE_OUT_OF_MEMORY.code;
        } else {
            if (inputThrowable != null) {
                if (inputThrowable.getClass().getCanonicalName().equals("java.lang.OutOfMemoryError")) {
                    errorCode = CrashTypes.OutOfMemoryType.VM_OUT_OF_MEMORY.code;
                }
            }
        }

        // The allocation dump is kept only for NDK. If extraction leaves nothing, the whole report
        // is dropped with an empty array. For every other category, or a null dump, the field
        // becomes "".
        if (allocationDump != null && CrashCategory.NDK.equals(crashCategory)) {
            allocationDump = CrashCompressionUtil.extractDump(allocationDump);
            if (TextUtils.isEmpty(allocationDump)) {
                return new byte[0];
            }
        } else {
            allocationDump = "";
        }

        // Both branches pass the same fields. Only the output differs: a flatbuffers serialization
        // of the object array, or the JSON text encoded in the default charset.
        if (isFlatBuffersEnabled) {
            CrashDataProvider provider = logBuilder.populate(
                    timeStamp, errorCode, categoryId, exceptionMsg, traceOutput,
                    allocationDump, breadcrumbList,
                    ramTotalBytes, deviceTotalBytes, externalStorageTotal, externalStorageAvail,
                    internalTotal, internalAvail,
                    externalTotal, externalAvail,
                    nativeHeapSize, nativeHeapAllocated, nativeHeapFree,
                    carrier, batteryLevel, batteryState,
                    logcatOutput, source, level, exceptionType, lineNumber);

            return FlatbuffersUtils.serializeCrashLog(provider.toObjectArray());
        }

        CrashDataProvider provider = logBuilder.populate(
                timeStamp, errorCode, categoryId, exceptionMsg, traceOutput,
                allocationDump, breadcrumbList,
                ramTotalBytes, deviceTotalBytes, externalStorageTotal, externalStorageAvail,
                internalTotal, internalAvail,
                externalTotal, externalAvail,
                nativeHeapSize, nativeHeapAllocated, nativeHeapFree,
                carrier, batteryLevel, batteryState,
                logcatOutput, source, level, exceptionType, lineNumber);

        return provider.toJson().getBytes();
    }

    /**
     * Produces a report in the same shape in which only the timestamp and category carry data.
     * Numbers are zero, strings are empty, the line number is -1 and there are no breadcrumbs.
     */
    byte[] buildEmptyLog(Boolean isFlatBuffersEnabled, CrashCategory crashCategory, long timeStamp) {
        if (!isInitialized()) {
            Logger.warn("LogHandlerComponent is not available.");
            return new byte[0];
        }

        int categoryId = CrashCategory.toCategoryId(crashCategory);
        ArrayList<byte[]> breadcrumbList = new ArrayList<byte[]>();

        if (isFlatBuffersEnabled) {
            CrashDataProvider provider = emptyLogBuilder.populate(
                    timeStamp, 0, categoryId, "", "", "",
                    breadcrumbList, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, "", 0, 0, "", "", "", "", -1);
            return FlatbuffersUtils.serializeCrashLog(provider.toObjectArray());
        }

        CrashDataProvider provider = emptyLogBuilder.populate(
                timeStamp, 0, categoryId, "", "", "",
                breadcrumbList, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, "", 0, 0, "", "", "", "", -1);
        return provider.toJson().getBytes();
    }

    /**
     * Splits the URL into protocol, host, path and query. The end time fills recordNetworkEvent's
     * timeStamp argument and the start time fills its rawErrorFlag argument, and LogEntry receives
     * them in that order.
     */
    void recordUrlEvent(String method, URL url, int status, long startTimestamp, long endTimestamp, int source, Exception exception) {
        if (!isInitialized()) {
            Logger.warn("LogHandlerComponent is not available.");
            return;
        }

        recordNetworkEvent(
                url.getProtocol(),
                url.getHost(),
                url.getPath(),
                url.getQuery(),
                method,
                source,
                status,
                endTimestamp,
                startTimestamp,
                exception,
                "",
                "",
                CrashCoreComponent.getNetworkType()
        );
    }

    /**
     * Holds this object's monitor, the same one sendLatencyLogs takes, so files are never written
     * while a batch is being read and deleted. Returns true only when the event file was written.
     */
    boolean recordNetworkEvent(
            String protocol,
            String host,
            String path,
            String query,
            String method,
            int source,
            int status,
            long timeStamp,
            long rawErrorFlag,
            Exception exception,
            String extra,
            String detail,
            String networkType
    ) {
        synchronized (LogHandlerComponent.this) {
            if (!isInitialized()) {
                Logger.warn("LogHandlerComponent is not available.");
                return false;
            }

            // Events are dropped once a server has asked to stop, for status codes of 30000 or
            // more, and when there is no session key to name the file with.
            if (!isLogEnabled() || status >= 30000) {
                return false;
            }

            String sessionId = sessionKey();
            if (TextUtils.isEmpty(sessionId)) {
                return false;
            }

            // An exception replaces the caller's source with the code mapped to its canonical
            // class name. An unmapped class, such as one missing from ErrorCategory.codes, gives
            // 1.
            if (exception != null) {
                Integer code = ErrorCategory.codes.get(exception.getClass().getCanonicalName());
                source = (code != null) ? code.intValue() : 1;
            }

            // With path "/a" and query "x=1" this gives "/a?x=1". A null query leaves the path
            // alone.
            String fullPath = (query == null) ? path : path + "?" + query;

            LogEntry event = new LogEntry(
                    protocol,
                    host,
                    fullPath,
                    method,
                    source,
                    "",
                    status,
                    timeStamp,
                    rawErrorFlag,
                    networkType,
                    CrashCompressionUtil.getTimeStamp(),
                    extra,
                    detail
            );

            // The event also goes into the breadcrumb recorder, so crash reports built later can
            // include it.
            if (NullCheckUtils.isValid(breadcrumbs)) {
                breadcrumbs.record(null, BreadcrumbRecorder.BreadcrumbType.BREADCRUMB_NETWORK_EVENT, event);
            }

            // Files are named after the session key plus an optional "fbs" and the index. For
            // example, session "abc" with index 4 gives "abc.fbs.004". The "fbs" part later picks
            // the upload format, and the session key lets sendPendingNetworkLogs separate earlier
            // sessions.
            byte[] serialized = serializeEvent(event, ndkSupport.isFlatbuffersInstalled());
            if (serialized != null && serialized.length > 0) {
                File outFile;
                if (ndkSupport.isFlatbuffersInstalled()) {
                    outFile = new File(context.getFilesDir(), "/nmscrash//network/" + sessionId + ".fbs." +
                            String.format("%03d", fileIndex.getAndIncrement()));
                } else {
                    outFile = new File(context.getFilesDir(), "/nmscrash//network/" + sessionId + "." +
                            String.format("%03d", fileIndex.getAndIncrement()));
                }

                try {
                    CrashFileStore.writeFile(serialized, outFile);
                    // A send is scheduled only after a successful write. The scheduler itself
                    // ignores the call while another send is pending.
                    scheduleLatencySend();
                    return true;
                } catch (IOException e) {
                    Logger.warn("Error to save networkLogData!");
                }
            }

            return false;
        }
    }


    private byte[] serializeEvent(LogEntry event, boolean useFlatbuffers) {
        // The format follows ndkSupport's flatbuffers flag, the same flag recordNetworkEvent used
        // to name the file.
        if (ndkSupport.isFlatbuffersInstalled()) {
            return FlatbuffersUtils.serializeNetworkLogData(event);
        }

        // The JSON form is a 13-element array in fixed positional order, with an empty string
        // always at index 5.
        JSONArray payload = new JSONArray();
        payload.put(event.getType());
        payload.put(event.getName());
        payload.put(event.getPath());
        payload.put(event.getHash());
        payload.put(event.getLine());
        payload.put("");
        payload.put(event.getCount());
        payload.put(event.getStartTime());
        payload.put(event.getEndTime());
        payload.put(event.getTag());
        payload.put(event.getSize());
        payload.put(event.getExtra());
        payload.put(event.getDetail());
        return payload.toString().getBytes();
    }


    /**
     * Saves one file per session key, named with ".fbs" for flatbuffers so sendPendingLoad can
     * pick the content type. Null data writes nothing.
     */
    private void saveLoadLog(boolean useFlatbuffers, byte[] data) throws IOException {
        if (data == null || data.length < 0) {
            return;
        }

        String sessionId = sessionKey();
        File outFile;
        if (useFlatbuffers) {
            outFile = new File(context.getFilesDir(), "/nmscrash//load/" + sessionId + ".fbs");
        } else {
            outFile = new File(context.getFilesDir(), "/nmscrash//load/" + sessionId);
        }
        CrashFileStore.writeFile(data, outFile);
    }


    private boolean sendApploadLog() {
        String apploadUrl = "";
        if (NullCheckUtils.isValid(config)) {
            apploadUrl = config.getAppLoadUrl();
        }

        if (TextUtils.isEmpty(apploadUrl)) {
            Logger.warn("Invalid ApploadURL. Do nothing.");
            return false;
        }

        // Returns false without posting if the payload is empty, which includes any failure inside
        // buildApploadPayload.
        byte[] rawPayload = buildApploadPayload(ndkSupport.isFlatbuffersInstalled());
        if (rawPayload == null || rawPayload.length <= 0) {
            return false;
        }
        // The compressed bytes are saved before the post, so sendPendingLoad can resend exactly
        // what was sent. A save failure stops the post altogether.
        byte[] compressed = CrashCompressionUtil.compress(rawPayload);
        try {
            saveLoadLog(ndkSupport.isFlatbuffersInstalled(), compressed);
        } catch (IOException e) {
            Logger.warn("Error to save ApploadLog");
            return false;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Encoding", "gzip");
        if (ndkSupport.isFlatbuffersInstalled()) {
            headers.put("Content-Type", "application/flatbuffers; charset=utf-8");
        } else {
            headers.put("Content-Type", "application/json; charset=utf-8");
        }

        CrashNetworkSender.sendRawRequest(apploadUrl, "POST", compressed, headers, uploadCallback);
        return true;
    }

    private byte[] buildApploadPayload(boolean useFlatbuffers) {
        if (useFlatbuffers) {
            try {
                // The session key must parse as a long. If it does not, or serialization fails,
                // the catch returns an empty array and sendApploadLog stops.
                long ts = Long.parseLong(sessionKey());

                return FlatbuffersUtils.serializeApploadLog(
                        config.getDeviceModel(),
                        "android",
                        config.getOsVersion(),
                        "v1.3.0",
                        config.getAppVersionName(),
                        config.getPackageName2(),
                        config.getUserName(),
                        config.getAppId(),
                        config.getCountryCode(),
                        config.getIsoCity(),
                        ts,
                        "",
                        CrashCoreComponent.getCarrierCode());
            } catch (Exception e) {
                return new byte[0];
            }
        }

        // The JSON form carries the same values under named keys. Here the session key is sent as
        // the reportDatetime string instead of being parsed.
        JSONObject payload = new JSONObject();
        try {
            payload.put("gameCd", config.getAppId());
            payload.put("packageName", config.getPackageName2());
            payload.put("appVersion", config.getAppVersionName());
            payload.put("deviceOs", "android");
            payload.put("deviceModel", config.getDeviceModel());
            payload.put("deviceOsVer", config.getOsVersion());
            payload.put("geoLocation", config.getCountryCode());
            payload.put("city", config.getIsoCity());
            payload.put("userKey", config.getUserName());
            payload.put("carrier", CrashCoreComponent.getCarrierCode());
            payload.put("sdkVersion", "v1.3.0");
            payload.put("reportDatetime", sessionKey());
            return payload.toString().getBytes();
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    /**
     * Deletes every file in the load directory. It runs at initialize and after an app-load
     * response with status zero.
     */
    private void clearLoadFiles() {
        File dir = new File(context.getFilesDir(), "/nmscrash//load/");
        File[] files = dir.listFiles();
        for (File f : files) {
            f.delete();
        }
    }


    /**
     * Runs on the timer thread and holds the same monitor as recordNetworkEvent. It sends only
     * when at least networklog_count files exist, default 1. With a threshold of 5 and 3 files,
     * the files stay and the flag is cleared so a later event can schedule again.
     */
    private void sendLatencyLogs() {
        synchronized (LogHandlerComponent.this) {
            int nl_count = Integer.parseInt(config.getConfigValue("networklog_count", "1"));
            File[] logFiles = listNetworkFiles();

            if (logFiles.length >= nl_count) {
                String latencyUrl = NullCheckUtils.isValid(config) ? config.getLatencyUrl() : "";

                if (TextUtils.isEmpty(latencyUrl)) {
                    sendScheduled.set(false);
                    Logger.warn("Invalid LatencyURL. Do nothing.");
                    return;
                }

                ArrayList<byte[]> batch = new ArrayList<byte[]>();
                // Every listed file is read, in reverse listing order, e.g. three files are read
                // as indices 2, 1, 0. All listed files are then deleted.
                for (int idx = 0; idx < logFiles.length; idx++) {
                    batch.add(CrashFileStore.readFile(logFiles[logFiles.length - 1 - idx]));
                }
                // Replaces whatever the shared builder held. sendPendingNetworkLogs empties it
                // again after its own batch.
                batchBuilder.setLogs(batch);
                // The files are deleted before the request is made, so the batch exists only in
                // memory from here on.
                deleteFiles(logFiles);

                // The format comes from the first listed file's name. The whole batch is assumed
                // to use that format.
                boolean useFlatbuffers = logFiles[0].getName().contains("fbs");
                sendLogBatch(useFlatbuffers, batchBuilder);
            } else {
                sendScheduled.set(false);
            }
        }
    }

    private void sendLogBatch(boolean useFlatbuffers, BatchBuilder batchPayload) {
        // An empty latency URL clears sendScheduled here as well, so later events can try again.
        String latencyUrl = NullCheckUtils.isValid(config) ? config.getLatencyUrl() : "";
        if (TextUtils.isEmpty(latencyUrl)) {
            sendScheduled.set(false);
            Logger.warn("Invalid LatencyURL. Do nothing.");
            return;
        }

        HttpRequest.ResponseCallback callback = new HttpRequest.ResponseCallback() {
            @Override
            public void onResponse(HttpResponse response, Map<String, List<String>> headers, String body) {
                // Retry-When "never" stops event recording. Numeric seconds set the next timer
                // delay, so "120" gives 120000 ms, and a non-numeric value resets it to 0. Without
                // the header the delay stays as it was.
                if (headers != null && headers.get("Retry-When") != null) {
                    String retryValue = headers.get("Retry-When").get(0);
                    if (!TextUtils.isEmpty(retryValue)) {
                        if (retryValue.toLowerCase(Locale.getDefault()).equals("never")) {
                            setLogEnabled(false);
                        } else {
                            try {
                                retryDelayMillis = Long.parseLong(retryValue) * 1000;
                            } catch (NumberFormatException ignored) {
                                retryDelayMillis = 0;
                            }
                        }
                    }
                }

                // Cleared on every response, so the next recorded event can schedule a new send.
                sendScheduled.set(false);
            }
        };

        byte[] payload;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Encoding", "gzip");

        // Flatbuffers are used only when they are installed and the files were written as fbs.
        // Otherwise the builder's JSON is gzipped.
        if (ndkSupport.isFlatbuffersInstalled() && useFlatbuffers) {
            headers.put("Content-Type", "application/flatbuffers; charset=utf-8");
            payload = CrashCompressionUtil.compress(FlatbuffersUtils.serializeNetworkLog(batchPayload.getBatch()));
        } else {
            headers.put("Content-Type", "application/json; charset=utf-8");
            payload = CrashCompressionUtil.toGzipBytes(batchPayload.getJson());
        }

        CrashNetworkSender.sendRawRequest(latencyUrl, "POST", payload, headers, callback);
    }


    private void rotateConsoleFiles() {
        // Rotation runs only when the console_file setting is present.
        String consoleUrl = config.getConfigValue("console_file", null);
        if (TextUtils.isEmpty(consoleUrl)) {
            return;
        }

        File liveDir = new File(context.getFilesDir(), "/nmscrash//console_current/");
        File latestDir = new File(context.getFilesDir(), "/nmscrash//console_last/");

        File[] liveFiles = liveDir.listFiles();
        File[] latestFiles = latestDir.listFiles();

        // If the current directory has files, the last one listed is kept and the others are
        // deleted. console_last is emptied, the kept file is moved there, and it is uploaded from
        // its new place.
        if (liveFiles != null && liveFiles.length > 0) {
            if (liveFiles.length > 1) {
                for (int idx = 0; idx < liveFiles.length - 1; idx++) {
                    CrashFileStore.deleteFile(liveFiles[idx]);
                }
            }

            if (latestFiles != null && latestFiles.length > 0) {
                for (File f : latestFiles) {
                    CrashFileStore.deleteFile(f);
                }
            }

            File latest = liveFiles[liveFiles.length - 1];
            File target = new File(context.getFilesDir(), "/nmscrash//console_last/" + latest.getName());
            latest.renameTo(target);

            // The upload URL is the setting, then the app id, "android" and the user name. For
            // example, "base", "a1" and "u" give "base/a1/android/u".
            CrashNetworkSender.uploadConsoleLog(
                    consoleUrl + "/" + config.getAppId() + "/android/" + config.getUserName(),
                    target
            );
        } else if (latestFiles != null && latestFiles.length > 0) {
            if (latestFiles.length > 1) {
                for (int idx = 0; idx < latestFiles.length - 1; idx++) {
                    CrashFileStore.deleteFile(latestFiles[idx]);
                }
            }

            File latest = latestFiles[latestFiles.length - 1];
            CrashNetworkSender.uploadConsoleLog(
                    consoleUrl + "/" + config.getAppId() + "/android/" + config.getUserName(),
                    latest
            );
        }
    }


    private void scheduleLatencySend() {
        // Each schedule creates its own Timer, which runs sendLatencyLogs once after the delay.
        TimerTask work = new TimerTask() {
            @Override
            public void run() {
                sendLatencyLogs();
            }
        };

        // A new timer starts only when no send is pending. The flag is cleared later by
        // sendLatencyLogs or by the batch callback.
        if (!sendScheduled.get()) {
            new Timer().schedule(work, retryDelayMillis);
            sendScheduled.set(true);
        }
    }

    /**
     * Sends, in one batch, every network file whose name does not contain the current session key.
     * The stored OS and SDK versions go with them. Nothing happens without a session key.
     */
    private void sendPendingNetworkLogs() {
        String sessionId = sessionKey();
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }

        File networkDir = new File(context.getFilesDir(), "/nmscrash//network/");
        File[] allFiles = networkDir.listFiles();

        // Files whose names lack the current session key were written by earlier sessions
        List<File> pendingFiles = new ArrayList<File>();
        for (File file : allFiles) {
            String name = file.getName();
            if (!name.contains(sessionId)) {
                pendingFiles.add(file);
            }
        }

        if (pendingFiles.size() > 0) {
            String osVersion = NullCheckUtils.isValid(config) ? config.getStoredOsVersion() : "";
            String sdkVersion = NullCheckUtils.isValid(config) ? config.getStoredSdkVersion() : "";

            File[] files = pendingFiles.toArray(new File[pendingFiles.size()]);

            ArrayList<byte[]> dataList = new ArrayList<byte[]>();
            for (File file : files) {
                dataList.add(CrashFileStore.readFile(file));
            }
            batchBuilder.setLogsWithVersions(dataList, osVersion, sdkVersion);

            // The format comes from the first pending file's name, as in sendLatencyLogs.
            boolean useFlatbuffers = pendingFiles.get(0).getName().contains("fbs");
            sendLogBatch(useFlatbuffers, batchBuilder);
            // Emptying the shared builder keeps these logs out of the next latency batch.
            batchBuilder.setLogs(new ArrayList<byte[]>());

            // Unlike sendLatencyLogs, this deletes the files only after the request has been
            // handed to the sender.
            deleteFiles(pendingFiles.toArray(files));
        }

    }

    private File[] listNetworkFiles() {
        File dir = new File(context.getFilesDir(), "/nmscrash//network/");
        return dir.listFiles();
    }

    private void deleteFiles(File[] files) {
        // Accepts null. The result of each delete is ignored.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }


    /**
     * Shared by sendApploadLog and sendPendingLoad. Retry-When "never" stops event recording, and
     * a missing header sets retryStopped. Console-Tracking "realtime" with a console_udp setting,
     * or "file" with a console_file setting, starts a new ConsoleLogger in place of any earlier
     * one.
     */
    private HttpRequest.ResponseCallback uploadCallback = new HttpRequest.ResponseCallback() {
        @Override
        public void onResponse(HttpResponse response, Map<String, List<String>> headers, String body) {
            if (headers != null && headers.get("Retry-When") != null) {
                String retryValue = headers.get("Retry-When").get(0);
                if (!TextUtils.isEmpty(retryValue) && retryValue.toLowerCase(Locale.getDefault()).equals("never")) {
                    setLogEnabled(false);
                }
            } else {
                retryStopped.set(true);
            }

            // Console tracking is acted on only at API level 14 or higher.
            if (headers != null
                    && headers.get("Console-Tracking") != null
                    && Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                String tracking = headers.get("Console-Tracking").get(0);

                if (!TextUtils.isEmpty(tracking)) {
                    if (tracking.equals("realtime")) {
                        String consoleUdp = config.getConfigValue("console_udp", null);

                        if (!TextUtils.isEmpty(consoleUdp)) {
                            consoleLogger = new ConsoleLogger(context, config, ConsoleLogMode.Mode.REALTIME, consoleUdp);
                            consoleLogger.start();
                        }
                    }

                    if (tracking.equals("file")) {
                        String consoleFile = config.getConfigValue("console_file", null);

                        if (!TextUtils.isEmpty(consoleFile)) {
                            consoleLogger = new ConsoleLogger(context, config, ConsoleLogMode.Mode.FILE, null);
                            consoleLogger.start();
                        }
                    }
                }
            }

            // A status code of zero is taken as success here. It clears networkError and deletes
            // the saved load files, while any other code marks them for sendPendingLoad.
            if (response.getStatusCode() != 0) {
                networkError = true;
            } else {
                networkError = false;
                clearLoadFiles();
            }
        }
    };

    private boolean isLogEnabled() {
        return logEnabled.get();
    }

    public boolean isRetryStopped() {
        return retryStopped.get();
    }

    private void setLogEnabled(boolean logEnabled) {
        this.logEnabled.set(logEnabled);
    }

    /**
     * For NDK, returns a dump of every live thread from Thread.getAllStackTraces, numbered from 1,
     * for example "Thread 1:" then "Thread Name : main / Thread state : RUNNABLE" and its frames.
     * Each thread's frames are read again through getStackTrace rather than taken from the map.
     */
    private String buildStackTrace(CrashCategory category, Throwable error) {
        if (CrashCategory.NDK.equals(category)) {
            StringBuilder sb = new StringBuilder();
            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();

            int threadId = 1;
            if (traces != null) {
                Set<Map.Entry<Thread, StackTraceElement[]>> entries = traces.entrySet();
                for (Map.Entry<Thread, StackTraceElement[]> next : entries) {
                    Thread thread = next.getKey();
                    StackTraceElement[] elements = thread.getStackTrace();
                    sb.append("Thread " + (threadId++) + ":\n");
                    sb.append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");

                    for (StackTraceElement element : elements) {
                        sb.append(element.toString() + "\n");
                    }
                    sb.append("\n");
                }
            }
            return sb.toString();
        }

        // Outside NDK, a null error or one with no frames gives "".
        if (error == null || error.getStackTrace().length == 0) {
            return "";
        }



        StringWriter stringBuffer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringBuffer);
        Throwable reportThrowable = error;

        // The loop calls printStackTrace on error and then on each cause in turn, appending every
        // output to the same buffer.
        while (reportThrowable != null) {
            reportThrowable.printStackTrace(printWriter);
            reportThrowable = reportThrowable.getCause();
        }

        String cause = stringBuffer.toString();
        printWriter.close();

        StringBuilder report = new StringBuilder();
        report.append(cause);

        // The throwable text is followed by the same all-thread dump used for NDK.
        int threadId = 1;
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();

        if (traces != null) {
            report.append("\n");
            Set<Map.Entry<Thread, StackTraceElement[]>> entries = traces.entrySet();

            for (Map.Entry<Thread, StackTraceElement[]> next : entries) {
                Thread thread = next.getKey();
                StackTraceElement[] elements = thread.getStackTrace();

                report.append("Thread " + (threadId++) + ":\n");
                report.append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");
                for (StackTraceElement element : elements) {
                    report.append(element.toString() + "\n");
                }
                report.append("\n");
            }
        }

        return report.toString();
    }


    /**
     * Passes the key to the batch and crash report builders as their user key. The empty-report
     * builder is not updated. Since initialize replaces both builders, this must run after
     * initialize for the key to take effect.
     */
    public void setSessionKey(String sessionKey) {
        if (batchBuilder != null) {
            batchBuilder.setUserKey(sessionKey);
        }
        if (logBuilder != null) {
            logBuilder.setUserKey(sessionKey);
        }
    }

}
