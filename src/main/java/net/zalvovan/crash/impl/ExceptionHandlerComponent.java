/*
 * Turns uncaught Java and native crashes, handled exceptions, custom and platform errors and ANRs
 * into crash reports built by the LogHandlerComponent, then stores or sends them. enable()
 * installs the instance as the default uncaught-exception handler and as the native reporter, then
 * deals with reports stored earlier. Uncaught and native crashes are written to the dump_current
 * and dump_last stores before the previous handler runs. Other kinds are sent at once when the
 * core component allows it, with repeats dropped through a small shared hash cache. Stored reports
 * are uploaded on start once the agreement server, the saved always-agree flag or the agreement
 * dialog permits.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.R;
import net.zalvovan.crash.impl.CrashTypes.CrashCategory;
import net.zalvovan.crash.uiview.CommonWebView;
import net.zalvovan.crash.uiview.CommonWebViewConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ExceptionHandlerComponent extends BaseComponent implements Thread.UncaughtExceptionHandler, AgreementDialogFragment.AgreementListener {

    /**
     * Character limit applied to the stack trace that reportCustomException passes to the report
     * builder.
     */
    private final int maxMessageLength = 65535;

    /**
     * Captured when the instance is created, before enable() replaces the default handler, so it
     * holds the previous handler. uncaughtException forwards to it so the platform's normal crash
     * handling still runs.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private CrashCoreComponent coreComponent;
    private LogHandlerComponent reportBuilder;

    /**
     * Set when the first uncaught exception is handled and never cleared in this class. Later
     * uncaught exceptions skip the whole handling block, and reportAnr returns false while it is
     * set.
     */
    private AtomicBoolean isHandling = new AtomicBoolean(false);

    private CrashReporter.OnCrashListener crashListener;

    private CrashReportNDKSupport ndkSupport;
    private BreadcrumbRecorder breadcrumbRecorder;

    /**
     * Insertion-ordered cache mapping message hash codes to first-seen time, used to drop repeated
     * checked, custom and platform reports. removeEldestEntry keeps at most 10 entries: putting an
     * 11th distinct hash evicts the oldest one, whose message can then be reported again.
     */
    private Map<Integer, Long> recentCrashes = new LinkedHashMap<Integer, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Long> eldest) {
            return 10 < size(); // remove older than limit size.
        }
    };
    /**
     * All access goes through this synchronized wrapper rather than recentCrashes directly. The
     * stored time is written but never read; only whether a key is present matters.
     */
    private Map<Integer, Long> recentCrashHashes = Collections.synchronizedMap(recentCrashes);

    /**
     * Blocks construction without the required collaborators.
     */
    private ExceptionHandlerComponent() {
    } // disable default instance

    ExceptionHandlerComponent(Context context, CrashCoreComponent coreComponent, CrashReportNDKSupport ndkSupport, BreadcrumbRecorder breadcrumbRecorder, LogHandlerComponent reportBuilder)
            throws Exception {

        // Rejects a null context or ndkSupport and any component NullCheckUtils does not accept,
        // so later code can call ndkSupport without checking it.
        if (context == null || !NullCheckUtils.isValid(coreComponent)
            || ndkSupport == null || !NullCheckUtils.isValid(breadcrumbRecorder) || !NullCheckUtils.isValid(reportBuilder)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.coreComponent = coreComponent;
        this.ndkSupport = ndkSupport;
        this.breadcrumbRecorder = breadcrumbRecorder;
        this.reportBuilder = reportBuilder;
    }

    /**
     * Installs this handler process-wide and registers with ndkSupport, then sends stored reports
     * right away only when checkAgreementOnStart returns true. When it returns false, either
     * nothing needs sending or its asynchronous agreement callback takes over. Calling enable()
     * while already enabled logs an error and turns the component off instead. Any exception
     * during setup also leaves it disabled, even if the default handler was already replaced.
     */
    public void enable() {
        try {
            if (isEnabled()) {
                Logger.error("Exception occurred during ExceptionHandlerComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }

            Thread.setDefaultUncaughtExceptionHandler(this);

            if (ndkSupport != null) {
                ndkSupport.setReporter(this);
            }

            enabled.set(true);
            Logger.info(ExceptionHandlerComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");

            if(checkAgreementOnStart()) sendCrashReports();
        } catch (Exception e) {
            Logger.error("Exception occurred during ExceptionHandlerComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }

    /**
     * Only clears the flag. This instance stays installed as the default handler, so
     * uncaughtException just forwards to the previous handler, and every report method returns
     * early.
     */
    public void disable() {
        enabled.set(false);
    }

    void setCrashListener(CrashReporter.OnCrashListener listener) {
        this.crashListener = listener;
    }

    /**
     * Handles a crash on any thread. The crash flag is saved first so the next start knows a crash
     * happened. Then the report is written to disk, the listener is notified and buffered console
     * output is flushed. The previous handler runs last because it may end the process, after
     * which nothing more would execute.
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable exception) {
        Logger.debug("CrashReporterInternal.uncaughtException() Called: ");

        if (!isEnabled()) {
            Logger.error("ExceptionHandlerComponent is not available.");
            if (null != defaultHandler) {
                defaultHandler.uncaughtException(thread, exception);
            }
            return;
        }

        if (NullCheckUtils.isValid(coreComponent)) {
            coreComponent.setDidCrashOnLastSession(true);
        }

        // Only the first call passes this gate. A second uncaught exception arriving during or
        // after the first is neither reported nor forwarded to the previous handler.
        if (!isHandling.get()) {
            isHandling.set(true);

            // JAVA_UNCHECKED makes reportJavaException store the report in files instead of
            // sending it, so that sendCrashReports can upload it on the next start.
            reportJavaException(exception, CrashCategory.JAVA_UNCHECKED);

            if (null != crashListener) {
                crashListener.onCrash();
            }

            if (NullCheckUtils.isValid(reportBuilder)) {
                reportBuilder.flushConsole();
            }

            if (null != defaultHandler) {
                defaultHandler.uncaughtException(thread, exception);
            }
        }
    }

    /**
     * Assemble a report of the immediately previous uncaught exception
     */
    boolean reportJavaException(Throwable exception, CrashTypes.CrashCategory crashCategory) {
        // Takes the same monitor as reportCustomException and reportAnr, so these builds never
        // interleave. Returns false when disabled, when no report URL is set, for an empty or
        // repeated checked message, when the builder yields no bytes, or when writing fails.
        // Otherwise it returns true, even if nothing was sent.
        synchronized (this) {
            if (!isEnabled()) {
                Logger.error("ExceptionHandlerComponent is not available.");
                return false;
            }

            String crashReportUrl = "";
            if (NullCheckUtils.isValid(coreComponent)) {
                crashReportUrl = coreComponent.getReportUrl();
            }
            if (TextUtils.isEmpty(crashReportUrl)) {
                Logger.error("Invalid CrashReportURL. Do nothing.");
                return false;
            }

            long startTs = CrashCompressionUtil.getTimestamp();
            Logger.debug("[" + startTs + "] Uncaught Exception handling start");

            // Set for every category that reaches this point, including handled ones, not only on
            // the uncaught path.
            if (NullCheckUtils.isValid(coreComponent)) {
                coreComponent.setDidCrashOnLastSession(true);
            }

            if (exception != null) {
                Logger.error("caught a " + exception.getClass().getSimpleName() + " for " + context.getPackageName());
            }

            Logger.debug("Building report");

            // Unity unchecked reports are treated as checked from here on. They get the
            // handled-exception breadcrumb, the repeat check and the immediate-send branch below
            // rather than the file write.
            if (CrashCategory.UNITY_UNCHECKED.equals(crashCategory)) {
                crashCategory = CrashCategory.UNITY_CHECKED;
            }

            if (CrashCategory.JAVA_UNCHECKED.equals(crashCategory)) {
                if (NullCheckUtils.isValid(breadcrumbRecorder)) {
                    breadcrumbRecorder.record("CRASH", BreadcrumbRecorder.BreadcrumbType.BREADCRUMB_CRASH, null);
                }
            } else if (CrashCategory.JAVA_CHECKED.equals(crashCategory) || CrashCategory.UNITY_CHECKED.equals(crashCategory)) {
                // Handled exceptions are recorded as breadcrumbs even when the report itself is
                // dropped below as empty or repeated.
                if (exception != null && NullCheckUtils.isValid(breadcrumbRecorder)) {
                    breadcrumbRecorder.record(exception.getMessage(), BreadcrumbRecorder.BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION, null);
                }

                if (exception == null || TextUtils.isEmpty(exception.getMessage())) {
                    return false;
                }

                // Repeat suppression is by message hashCode and is shared with
                // reportCustomException. A message already seen by either method, among the last
                // 10 distinct entries, is dropped. Two different messages with equal hash codes
                // also count as a repeat.
                if (null != recentCrashHashes.get(exception.getMessage().hashCode())) {
                    return false;
                }
                recentCrashHashes.put(exception.getMessage().hashCode(), System.currentTimeMillis());
            }

            // The Flatbuffers flag decides both the build format and the file suffix.
            // sendCrashReports later infers the format from 'fbs' in the file name.
            boolean isFbsInstalled = ndkSupport.isFlatbuffersInstalled();
            byte[] data;

            if (NullCheckUtils.isValid(reportBuilder)) {
                // Only the exception and category vary here. The remaining arguments are the plain
                // defaults: no separate trace, the default out-of-memory code, no dump, no runtime
                // info, and -1 for unexplained memory.
                data = reportBuilder.buildCrashLog(isFbsInstalled, context, crashCategory, startTs, exception, null, CrashTypes.OutOfMemoryType.DEFAULT_VALUE.getCode(), null, null, null, null, -1);
            } else {
                data = new byte[0];
            }

            // A zero-length build means there is nothing to report, so the method returns false
            // without writing or sending.
            if ( (data != null) && (data.length < 1) ) {
                return false;
            }

            // The '.fbs' marker in the name is how sendCrashReports later knows the stored bytes
            // are Flatbuffers rather than JSON.
            String filename = (isFbsInstalled) ? CrashFileStore.getFilePrefix() + ".fbs.stacktrace" : CrashFileStore.getFilePrefix() + ".stacktrace";

            Logger.info("write file start");
            try {
                // Uncaught reports go to dump_current, which sendCrashReports reads on the next
                // start. They are also written to dump_last under a fixed name shared by every
                // crash.
                if (crashCategory == CrashCategory.JAVA_UNCHECKED || crashCategory == CrashCategory.UNITY_UNCHECKED) {
                    CrashFileStore.writeFile(context, data, "/dump_current", filename);
                        // write last crash file
                    CrashFileStore.writeFile(context, data, "/dump_last", "lastCrash" + ".stacktrace");
                } else {
                    // Other categories are not stored. They are sent straight away only when the
                    // agreement API is enabled and are otherwise dropped, while the method still
                    // returns true.
                    boolean isAgreeApi = false;
                    if (NullCheckUtils.isValid(coreComponent)) {
                        isAgreeApi = coreComponent.isAgreementApiEnabled();
                    }

                    if (isAgreeApi) {
                        // send crash report
                        CrashNetworkSender.reportCrash(crashReportUrl, isFbsInstalled, data, null);
                    }
                }
            } catch (IOException wow) {
                // A failed write returns false; nothing is rolled back, so the crash flag and any
                // breadcrumb stay set.
                return false;
            }
            return true;
        }
    }

    /**
     * Builds and immediately sends a CUSTOM or PLATFORM report; any other category returns false.
     * A return of true means a report was built, whether or not the agreement API let it be sent.
     * Nothing is written to disk, so a report not sent here is not kept.
     */
    synchronized boolean reportCustomException(String exceptionReason,
                                               String stacktrace,
                                               CrashTypes.CrashCategory crashCategory,
                                               String aidcLibraries,
                                               String aidcConfig,
                                               int unexplainedMemoryInBytes) {
        boolean isProcessing = false;
        if (!isEnabled()) {
            Logger.error("ExceptionHandlerComponent is not available.");
            return isProcessing;
        }

        // The user-defined breadcrumb is recorded before any gate, so it is kept even when the
        // report is later skipped.
        if(crashCategory.equals(CrashCategory.CUSTOM) && NullCheckUtils.isValid(breadcrumbRecorder)) {
            breadcrumbRecorder.record(exceptionReason, BreadcrumbRecorder.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
        }

        // Reports are built only while the builder says its retries are stopped; otherwise the
        // call returns false straight away.
        if (!reportBuilder.isRetryStopped()) {
            return isProcessing;
        }

        long timestamp = CrashCompressionUtil.getTimestamp();

        String reportUrl = "";
        if (NullCheckUtils.isValid(coreComponent)) {
            reportUrl = coreComponent.getReportUrl();
        }
        if (TextUtils.isEmpty(reportUrl)) {
            Logger.error("Invalid CrashReportURL. Do nothing.");
            return isProcessing;
        }

        String stackTrace = stacktrace;
        // Example: a 70000-character trace is cut to its first 65535 characters, while shorter
        // traces pass through unchanged.
        if (stacktrace.length() > maxMessageLength) {
            stackTrace = stacktrace.substring(0, maxMessageLength);
        }
        
        Logger.debug("[" + timestamp + "] handleCustomException handling start");
        byte[] data;
        boolean isFbsInstalled = ndkSupport.isFlatbuffersInstalled();

        // PLATFORM reports carry runtime info from CrashCompressionUtil plus the caller's library
        // list, config and unexplained memory size. CUSTOM reports use the plain defaults instead.
        if (CrashCategory.PLATFORM.equals(crashCategory)) {

            String aidc = CrashCompressionUtil.getRuntimeInfo();

            // An empty reason cannot be reported and cannot serve as a repeat key, so it ends the
            // call.
            if (TextUtils.isEmpty(exceptionReason)) {
                return isProcessing;
            }

            // Same hash cache as reportJavaException, so a reason already seen by either method is
            // skipped.
            Long recentTime = recentCrashHashes.get(exceptionReason.hashCode());
            if(null != recentTime) {
                return isProcessing;
            }

            recentCrashHashes.put(exceptionReason.hashCode(), System.currentTimeMillis());

            if (NullCheckUtils.isValid(reportBuilder)) {
                // The reason becomes the Throwable message, and the truncated trace is passed
                // separately.
                data = reportBuilder.buildCrashLog(isFbsInstalled, context, crashCategory, timestamp, new Throwable(exceptionReason), stackTrace, CrashTypes.OutOfMemoryType.DEFAULT_VALUE.getCode(), null, aidc, aidcLibraries, aidcConfig, unexplainedMemoryInBytes);
            } else {
                data = new byte[0];
            }
        } else if (CrashCategory.CUSTOM.equals(crashCategory)) {
            if (TextUtils.isEmpty(exceptionReason)) {
                return isProcessing;
            }

            Long recentTime = recentCrashHashes.get(exceptionReason.hashCode());
            if(null != recentTime) {
                return isProcessing;
            }
            recentCrashHashes.put(exceptionReason.hashCode(), System.currentTimeMillis());

            if (NullCheckUtils.isValid(reportBuilder)) {
                data = reportBuilder.buildCrashLog(isFbsInstalled, context, crashCategory, timestamp, new Throwable(exceptionReason), stackTrace, CrashTypes.OutOfMemoryType.DEFAULT_VALUE.getCode(), null, null, null, null, -1);
            } else {
                data = new byte[0];
            }
        } else {
            return isProcessing;
        }

        if ( (data != null) && (data.length < 1) ) {
            return isProcessing;
        }

        Logger.error("write file start");

        // send crash report
        boolean isAgreeApi = false;
        if (NullCheckUtils.isValid(coreComponent)) {
            isAgreeApi = coreComponent.isAgreementApiEnabled();
        }

        if (isAgreeApi) {
            CrashNetworkSender.reportCrash(reportUrl, isFbsInstalled, data, null);
        }

        isProcessing = true;
        return isProcessing;
    }

    /**
     * Reports a native crash given its dump text and signal number. Unlike the other report
     * methods it is not synchronized. It always stores the report in dump_current and dump_last,
     * with no agreement check and no repeat suppression. The listener is told and the console
     * flushed only after both files are written.
     */
    void reportNdkCrash(String dump, int sig) {
        if (!isEnabled()) {
            Logger.error("ExceptionHandlerComponent is not available.");
            return;
        }

        long startTs = CrashCompressionUtil.getTimestamp();
        Logger.debug("[" + startTs + "] NDK Exception handling start");

        if (NullCheckUtils.isValid(coreComponent)) {
            coreComponent.setDidCrashOnLastSession(true);
        }

        if (NullCheckUtils.isValid(breadcrumbRecorder)) {
            breadcrumbRecorder.record("CRASH", BreadcrumbRecorder.BreadcrumbType.BREADCRUMB_CRASH, null);
        }

        try {

            boolean isFbsInstalled = ndkSupport.isFlatbuffersInstalled();

            byte[] data;
            if (NullCheckUtils.isValid(reportBuilder)) {
                // The signal goes into the argument slot that the other methods fill with the
                // out-of-memory type code, and the dump text goes into the slot after it.
                data = reportBuilder.buildCrashLog(isFbsInstalled, context, CrashCategory.NDK, startTs, null, null, sig, dump, null, null, null, -1);
            } else {
                data = new byte[0];
            }

            if ( (data != null) && (data.length < 1) ) {
                return;
            }

            Logger.debug("write file start");

            // The name is the current time in milliseconds, so names of equal digit count sort in
            // time order when sendCrashReports sorts them.
            String filename = isFbsInstalled ? System.currentTimeMillis() + ".fbs.stacktrace" : System.currentTimeMillis() + ".stacktrace";

            // write standard file
            CrashFileStore.writeFile(context, data, "/dump_current", filename);
            // write last crash file
            CrashFileStore.writeFile(context, data, "/dump_last", "lastCrash.stacktrace");
            if (NullCheckUtils.isValid(reportBuilder)) {
                reportBuilder.flushConsole();
            }
            // call crash listener
            if (crashListener != null) {
                crashListener.onCrash();
            }
        } catch (IOException e) {
            // A failed write skips the console flush and the listener; the crash flag and
            // breadcrumb stay set.
            Logger.error("Failed to save " + "CrashReport" + " files");
        }
    }

    /**
     * Builds an ANR report from the given reason text and sends it when the agreement API allows,
     * without storing it. Returns false when disabled, with no report URL, while an uncaught crash
     * is being handled, or on an empty build. There is no repeat suppression, so each call can
     * send a report.
     */
    synchronized boolean reportAnr(String exceptionReason, CrashTypes.CrashCategory crashCategory) {
        boolean isProcessing = false;
        if (!isEnabled()) {
            Logger.error("ExceptionHandlerComponent is not available.");
            return isProcessing;
        }

        // get timestamp
        long timestamp = CrashCompressionUtil.getTimestamp();
        // check report url
        String reportUrl = "";
        if (NullCheckUtils.isValid(coreComponent)) {
            reportUrl = coreComponent.getReportUrl();
        }
        if (TextUtils.isEmpty(reportUrl)) {
            Logger.error("Invalid CrashReportURL. Do nothing.");
            return isProcessing;
        }

        Logger.debug("[" + timestamp + "] ANR Exception handling start");

        // While uncaughtException has set isHandling, ANR reports are dropped. Otherwise an ANR
        // breadcrumb is recorded before the report is built.
        if (!isHandling.get()) {
            if (NullCheckUtils.isValid(breadcrumbRecorder)) {
                breadcrumbRecorder.record("ANR_OCCURRED", BreadcrumbRecorder.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
            }
        } else {
            return isProcessing;
        }

        boolean isFbsInstalled = ndkSupport.isFlatbuffersInstalled();
        byte[] data;

        if (NullCheckUtils.isValid(reportBuilder)) {
            // The reason text is passed in the stack-trace slot, and no Throwable is given.
            data = reportBuilder.buildCrashLog(isFbsInstalled, context, crashCategory, timestamp, null, exceptionReason, CrashTypes.OutOfMemoryType.DEFAULT_VALUE.getCode(), null, null, null, null, -1);
        } else {
            data = new byte[0];
        }

        if (data.length < 1) {
            return isProcessing;
        }

        // send crash report
        boolean isAgreeApi = false;
        if (NullCheckUtils.isValid(coreComponent)) {
            isAgreeApi = coreComponent.isAgreementApiEnabled();
        }

        if (isAgreeApi) {
            CrashNetworkSender.reportCrash(reportUrl, isFbsInstalled, data, null);
        }

        isProcessing = true;
        return isProcessing;
    }

    /**
     * Deletes the files directly inside nmscrash/ndk_crashes under the app's files directory.
     * Subdirectories are not emptied, and File.delete fails on a non-empty one. Called whenever
     * dump_current holds no reports.
     */
    private void clearNdkCrashFiles(final Context context) {
        File dir = new File(context.getFilesDir(), "/nmscrash/ndk_crashes");
        if (!dir.exists()) return;

        File[] files = dir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Uploads the stored reports in dump_current, and does nothing without a core component or
     * report URL. Files are handled one by one: empty or unreadable ones are deleted. The rest are
     * sent in full or, when the user chose minimal reports, replaced by a minimal report built
     * from their type and time. Full reports are deleted only from the response callback, so a
     * file whose send gets an unhandled status stays for a later start.
     */
    private void sendCrashReports() {
        if (!NullCheckUtils.isValid(coreComponent)) {
            Logger.error("coreComponent is not available.");
            return;
        }

        final String crashReportUrl = coreComponent.getReportUrl();
        if (TextUtils.isEmpty(crashReportUrl)) {
            Logger.error("Invalid CrashReportURL. Do nothing.");
            return;
        }

        String[] files = CrashFileStore.listFiles(context, "/dump_current");

        // With no stored reports, native crash files are cleared too, as in checkAgreementOnStart.
        if ((null == files) || (files.length == 0)) {
            clearNdkCrashFiles(context);
            return;
        }

        // Names are sorted lexicographically. Example: with 5 names, drop is 2, so names 0 and 1
        // are deleted from disk and the last three are sent.
        Arrays.sort(files);

        // keep only the 3 newest report files
        if (3 < files.length) {
            int fileCount = files.length;

            int drop = fileCount - 3;
            for (int j = 0; j < drop; j++) {
                CrashFileStore.deleteFile(context, "/dump_current", files[j]);
            }
            files = Arrays.copyOfRange(files, drop, fileCount);
        }

        for (final String filename : files) {
            Logger.info("Sending Crash Report file : " + filename);

            byte[] jsonBytes = CrashFileStore.readFile(context, "/dump_current", filename);

            // One byte or fewer is treated as an empty report and removed.
            if (jsonBytes.length <= 1) {
                CrashFileStore.deleteFile(context, "/dump_current", filename);
                continue;
            }

            // A non-Flatbuffers file that does not start with '{' is read as a stored key/value
            // map and rebuilt as JSON. The rebuilt bytes are only sent, not written back. If
            // rebuilding fails, the file is removed.
            if (!filename.contains("fbs") && "{".getBytes()[0] != jsonBytes[0]) {
                jsonBytes = loadReportBytes(filename);
                if (null == jsonBytes) {
                    CrashFileStore.deleteFile(context, "/dump_current", filename);
                    continue;
                }
            }

            // Report count 2 is the value onChoice can store from the agreement dialog. In that
            // case only a minimal report goes out, or none when minimal sending is disabled. The
            // stored file is removed either way without waiting for a response.
            if (coreComponent.getReportCount() == 2) {

                if (!coreComponent.isMinimalInfoSendEnabled()) {
                    CrashFileStore.deleteFile(context, "/dump_current", filename);
                    continue;
                }

                boolean isFbs = ndkSupport.isFlatbuffersInstalled();
                // Type and time come from the stored bytes. When they cannot be read, they default
                // to JAVA_UNCHECKED and 0.
                CrashTypes.CrashCategory crashType = parseCrashType(jsonBytes);

                long timestamp = parseCrashTime(jsonBytes);

                byte[] data;
                if (NullCheckUtils.isValid(reportBuilder)) {
                    data = reportBuilder.buildEmptyLog(isFbs, crashType, timestamp);
                } else {
                    data = new byte[0];
                }

                Logger.info("Sending Minimal Crash Report file : " + filename);
                CrashNetworkSender.reportCrash(crashReportUrl, filename.contains("fbs"), data, null);
                CrashFileStore.deleteFile(context, "/dump_current", filename);
                continue;
            }

            // Deletion happens asynchronously in the callback. Success and the two listed status
            // codes remove the file and clear the send-button flag; any other response keeps the
            // file for the next start.
            CrashNetworkSender.reportCrash(crashReportUrl, filename.contains("fbs"), jsonBytes, new HttpRequest.ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response, Map<String, List<String>> header, String body) {
                    if (response.isSuccess()) {
                        Logger.info(filename + " file Send Success!\n");
                        CrashFileStore.deleteFile(context, "/dump_current", filename);
                        if (coreComponent.isSendButtonFlag()) {
                            coreComponent.setSendButtonFlag(false);
                        }
                    } else if (response.getStatusCode() == 196613) {
                        Logger.info(filename + " Data parsing Failed!\n");
                        CrashFileStore.deleteFile(context, "/dump_current", filename);
                        if ( coreComponent.isSendButtonFlag()) {
                            coreComponent.setSendButtonFlag(false);
                        }
                    } else if (response.getStatusCode() == 65540) {
                        Logger.info(filename + " 500 Error Occurred!\n");
                        CrashFileStore.deleteFile(context, "/dump_current", filename);
                        if (coreComponent.isSendButtonFlag()) {
                            coreComponent.setSendButtonFlag(false);
                        }
                    }
                }
            });
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shown once per file right after the send starts, before its response arrives
                    // and whatever that response is. The context must be an Activity, or the cast
                    // throws ClassCastException.
                    Toast.makeText(context, R.string.popup_complete_message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Adds the agreement dialog only while the Activity is not finishing. commitAllowingStateLoss
     * lets the transaction go through even after the Activity has saved its state. The dialog
     * reports back through the AgreementListener methods at the end of this class.
     */
    private void showAgreementPopup() {
        if (context != null) {
            if (!((Activity)context).isFinishing()) {
                AgreementDialogFragment dialogFragment = new AgreementDialogFragment(this);

                ((Activity) context).getFragmentManager().beginTransaction().add(dialogFragment, "AgreementPopup").commitAllowingStateLoss();
            }
        } else {
            Logger.error("Context is null. can not show agreement pop-up");
        }
    }

    /**
     * Returns null when the stored map cannot be read or when buildReportJson fails, and
     * sendCrashReports then deletes the file.
     */
    private byte[] loadReportBytes(final String filename) {
        Map<String, Object> data = CrashFileStore.readFileMap(context, "/dump_current", filename);
        if (null == data) {
            return null;
        }
        return buildReportJson(data);
    }

    /**
     * Reads the crash category from a stored report. Decoding follows ndkSupport's current
     * Flatbuffers setting, and only a decoded String is parsed as JSON. A missing 'type', invalid
     * JSON or a non-String result falls back to JAVA_UNCHECKED through toCrashType(null).
     */
    private CrashTypes.CrashCategory parseCrashType(final byte[] jsonBytes) {
        CrashTypes.CrashCategory result;
        Object data = ndkSupport.isFlatbuffersInstalled() ? FlatbuffersUtils.deserializeCrashLogJobjStr(jsonBytes) : new String(jsonBytes);
        String crashType = null;
        if (data == null) {
            result = toCrashType(crashType);
            return result;
        }

        if (data instanceof String) {
            String strData = (String) data;
            JSONObject json;
            try {
                json = new JSONObject(strData);
                if (json.has("type")) {
                    crashType = json.getString("type");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        result = toCrashType(crashType);
        return result;
    }

    /**
     * Uses the same decoding as parseCrashType but reads 'crashDatetime' as a long. getLong also
     * accepts a numeric string, which is how buildReportJson writes it. Every failure path returns
     * 0.
     */
    private long parseCrashTime(final byte[] jsonBytes) {
        Object data = ndkSupport.isFlatbuffersInstalled() ? FlatbuffersUtils.deserializeCrashLogJobjStr(jsonBytes) : new String(jsonBytes);
        if (data == null) {
            return 0L;
        }

        if (data instanceof String) {
            String strData = (String) data;
            JSONObject json;
            try {
                json = new JSONObject(strData);
                if (json.has("crashDatetime")) {
                    return json.getLong("crashDatetime");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 0L;
    }

    /**
     * Converts a stored key/value report into the JSON upload payload, reading values by
     * CrashInfoKey names. Returns null on a JSONException, such as malformed breadcrumb or so-file
     * JSON, or when an NDK report has no usable dump. Callers treat null as unsendable.
     */
    private byte[] buildReportJson(Map<String, Object> data) {
        JSONObject reportJson = new JSONObject();
        try {

            String exceptionReason = (String) data.get(CrashInfoKey.STACK_TRACE.name());
            String userKey = coreComponent.getUserName();
            String version = (String) data.get(CrashInfoKey.APP_VERSION_NAME.name());

            String crashType = (String) data.get("type");
            String cpuType = CrashCompressionUtil.getCpuType();

            String defaultValue = "N/A";

            // A missing type defaults to the JAVA_UNCHECKED category id, the same fallback
            // toCrashType uses.
            if (null == crashType) {
                crashType = String.valueOf(CrashCategory.toCategoryId(CrashCategory.JAVA_UNCHECKED));
            }

            JSONObject userInfo = new JSONObject();

            String gameCode = coreComponent.getAppId();
            // Optional fields such as gameCd and carrier are added only when non-empty. For other
            // fields, a null value from the map leaves the key out, since JSONObject.put with null
            // removes the name.
            if (!TextUtils.isEmpty(gameCode)) {
                reportJson.put("gameCd", gameCode);
            }

            reportJson.put("packageName", coreComponent.getPackageName2());
            reportJson.put("deviceOs", "android");
            reportJson.put("userKey", userKey);
            reportJson.put("version", version);
            reportJson.put("SDKVer", "v1.3.0");
            reportJson.put("type", crashType);
            reportJson.put("cpuType", cpuType);

            // NDK reports and reports without a stack trace get 'N/A' as exceptionName; otherwise
            // the name is extracted from the trace. exceptionDetail always carries the raw trace.
            if (TextUtils.isEmpty(exceptionReason) || crashType.equals(String.valueOf(CrashCategory.toCategoryId(CrashCategory.NDK)))) {
                exceptionReason = defaultValue;
            } else {
                exceptionReason = CrashCompressionUtil.getExceptionName(exceptionReason);
            }
            reportJson.put("exceptionName", exceptionReason);
            reportJson.put("exceptionDetail", data.get(CrashInfoKey.STACK_TRACE.name()));

            userInfo.put("device", (String) data.get(CrashInfoKey.PHONE_MODEL.name()));
            userInfo.put("os", (String) data.get(CrashInfoKey.ANDROID_VERSION.name()));
            userInfo.put("geo", coreComponent.getCountryCode());
            userInfo.put("city", coreComponent.getIsoCity());
            reportJson.put("userInfo", userInfo);

            reportJson.put("product", (String) data.get(CrashInfoKey.PRODUCT.name()));
            String carrier = (String) data.get(CrashInfoKey.CARRIER.name());
            if (!TextUtils.isEmpty(carrier)) {
                reportJson.put("carrier", carrier);
            }
            reportJson.put("locale", (String) data.get(CrashInfoKey.LOCALE.name()));
            reportJson.put("memfree", (String) data.get(CrashInfoKey.FREE_MEM_SIZE.name()));
            reportJson.put("memtotal", (String) data.get(CrashInfoKey.TOTAL_MEM_SIZE.name()));
            reportJson.put("memFreeVm", (String) data.get(CrashInfoKey.VM_FREE_MEM.name()));
            reportJson.put("memMaxVm", (String) data.get(CrashInfoKey.VM_MAX_MEM.name()));
            reportJson.put("disktotal", (String) data.get(CrashInfoKey.DISK_TOTAL.name()));
            reportJson.put("diskfree", (String) data.get(CrashInfoKey.DISK_FREE.name()));
            reportJson.put("sdtotal", (String) data.get(CrashInfoKey.SD_TOTAL.name()));
            reportJson.put("sdfree", (String) data.get(CrashInfoKey.SD_FREE.name()));
            reportJson.put("battery", (String) data.get(CrashInfoKey.BATTERY.name()));
            reportJson.put("orientation", (String) data.get(CrashInfoKey.ORIENTATION.name()));

            String breadcrumbJSON = (String) data.get(CrashInfoKey.BREADCRUMB.name());
            // Breadcrumbs and so-file info are stored as JSON array text and re-parsed so they
            // nest as arrays. Missing values become empty arrays rather than absent keys.
            if (!TextUtils.isEmpty(breadcrumbJSON)) {
                JSONArray array = new JSONArray(breadcrumbJSON);
                reportJson.put("breadcrumbs", array);
            } else {
                reportJson.put("breadcrumbs", new JSONArray());
            }

            reportJson.put("pirated", (String) data.get(CrashInfoKey.PIRATED.name()));
            reportJson.put("timeZone", (String) data.get(CrashInfoKey.TIME_ZONE.name()));
            reportJson.put("crashDatetime", (String) data.get(CrashInfoKey.CRASH_TIMESTAMP.name()));

            String soJSON = (String) data.get(CrashInfoKey.SO_DATA.name());
            if (!TextUtils.isEmpty(soJSON)) {
                JSONArray array = new JSONArray(soJSON);
                reportJson.put("soFileInfo", array);
            } else {
                reportJson.put("soFileInfo", new JSONArray());
            }


            String unityVersion = (String) data.get(CrashInfoKey.UNITY_VERSION.name());
            if (!TextUtils.isEmpty(unityVersion)) {
                reportJson.put("unityVersion", unityVersion);
            } else {
                reportJson.put("unityVersion", "");
            }

            // An NDK report needs a non-empty formatted dump; without one the whole report is
            // discarded by returning null.
            if (!TextUtils.isEmpty(crashType) && crashType.equals(String.valueOf(CrashCategory.toCategoryId(CrashCategory.NDK)))) {
                String ndkDump = (String) data.get(CrashInfoKey.NDK_DUMPDATA.name());
                ndkDump = CrashCompressionUtil.formatNdkDump(ndkDump);
                if (TextUtils.isEmpty(ndkDump)) {
                    return null;
                }
                reportJson.put("ndkDump", ndkDump);
            }

            String tag = (String) data.get(CrashInfoKey.TAG.name());
            // An empty tag is sent as '-1'.
            if(TextUtils.isEmpty(tag)) {
                reportJson.put("tag", "-1");
            } else {
                reportJson.put("tag", tag);
            }
        } catch (JSONException e) {
            return null;
        }
        String result = reportJson.toString();
        return result.getBytes();
    }

    /**
     * Maps the stored type id string to a category: '1' to '8' map in order to the cases below, so
     * '3' gives NDK. A null or unknown value yields JAVA_UNCHECKED.
     */
    private CrashTypes.CrashCategory toCrashType(String msg) {
        Logger.debug("crashType : " + msg);

        if (null == msg) {
            msg = String.valueOf(CrashCategory.toCategoryId(CrashCategory.JAVA_UNCHECKED));
        }

        switch (msg) {
            case "1":
                return CrashCategory.JAVA_UNCHECKED;
            case "2":
                return CrashCategory.JAVA_CHECKED;
            case "3":
                return CrashCategory.NDK;
            case "4":
                return CrashCategory.UNITY_UNCHECKED;
            case "5":
                return CrashCategory.UNITY_CHECKED;
            case "6":
                return CrashCategory.ANR;
            case "7":
                return CrashCategory.CUSTOM;
            case "8":
                return CrashCategory.PLATFORM;
        }
        return CrashCategory.JAVA_UNCHECKED;
    }

    /**
     * Requests the user's agreement state, and the result goes only to the callback. If the core
     * component is not valid, the request is made with an empty URL, user and app id.
     */
    void fetchAgreement(HttpRequest.ResponseCallback callback) {
        String url = "";
        String userKey = "";
        String gameCode = "";
        if (NullCheckUtils.isValid(coreComponent)) {
            url = coreComponent.getAgreementUrl();
            userKey = coreComponent.getUserName();
            gameCode = coreComponent.getAppId();
        }

        AgreementApi.requestAgreement(url, userKey, gameCode, callback);
    }

    /**
     * Sends the user's full-report choice to the server. Only when the HTTP call succeeds and the
     * body has errorCode 0 is the choice stored as the local always-agree flag. A missing
     * errorCode counts as -1, so the flag is then left unchanged.
     */
    void postAgreement(final boolean isAgree) {
        if (!NullCheckUtils.isValid(coreComponent)) {
            return;
        }

        String url = "";
        String userKey = "";
        String gameCode = "";
        if (NullCheckUtils.isValid(coreComponent)) {
            url = coreComponent.getAgreementUrl();
            userKey = coreComponent.getUserName();
            gameCode = coreComponent.getAppId();
        }

        AgreementApi.sendAgreement(url, userKey, gameCode, isAgree, new HttpRequest.ResponseCallback() {
            @Override
            public void onResponse(HttpResponse result, Map<String, List<String>> header, String body) {
                Logger.info("postAgreement onReceive, header : " + header + ", response : " + body);
                if (result.isSuccess()) {
                    try {
                        JSONObject root = new JSONObject(body);
                        int errorCode = root.optInt("errorCode", -1);

                        if (errorCode != 0) {
                            Logger.warn("Server error(" + errorCode + ") : " + root.optString("errorMessage"));
                        } else {
                            coreComponent.setAlwaysAgreement(isAgree);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Opens the send-info page in an in-app web view with the device language as a query
     * parameter. For language 'en', the URL becomes the send-info URL followed by '?lcLocale=en'.
     * The context must be an Activity, and the listener callbacks only log.
     */
    void showCommonWebView() {
        String url = "";
        if (NullCheckUtils.isValid(coreComponent)) {
            url = coreComponent.getSendInfoUrl();
        }

        String language = Locale.getDefault().getLanguage().toString();
        final StringBuffer paramBuffer = new StringBuffer("");
        paramBuffer.append(url);
        paramBuffer.append("?lcLocale=");
        paramBuffer.append(Uri.encode(language));
        final String locatorUrl = paramBuffer.toString();

        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder()
                .setUseTitleBar(true)
                .setUseDim(true)
                .setUseControllerBar(false)
                .setUseRotation(false)
                .build();

        CommonWebView.show((Activity)context, locatorUrl, configuration, new CommonWebView.Listener() {
            @Override
            public void onShown() {
                Logger.info("showCommonWebView onOpened");
            }

            @Override
            public void onClosed() {
                Logger.info("showCommonWebView onClosed");
            }

            @Override
            public void onError() {
                Logger.info("showCommonWebView onFailed");
            }

            @Override
            public void onRewarded() {
                Logger.info("showCommonWebView onRewarded");
            }
        });
    }

    /**
     * When the dialog finishes, stored reports are uploaded. The report count stored by onChoice
     * then decides inside sendCrashReports whether full or minimal reports go out.
     */
    @Override
    public void onFinished() {
        sendCrashReports();
    }
    @Override
    public void onDetailClicked() {
        showCommonWebView();
    }
    /**
     * Stores the dialog's report-count state; the value 2 makes sendCrashReports send minimal
     * reports only.
     */
    @Override
    public void onChoice(int state) {
        if (NullCheckUtils.isValid(coreComponent)) {
            coreComponent.setReportCount(state);
        }
    }
    /**
     * Saves the dialog's auto-report choice as the always-agree flag, which checkAgreementOnStart
     * and handleAgreementStatus read.
     */
    @Override
    public void setReportEnabled(boolean isAutoReport) {
        if (NullCheckUtils.isValid(coreComponent)) {
            coreComponent.setAlwaysAgreement(isAutoReport);
        }
    }
    /**
     * When this flag is set and no crash happened in the last session, checkAgreementOnStart skips
     * the server check on a later start. sendCrashReports clears it after a handled response.
     */
    @Override
    public void onAgreed(boolean isAgreed) {
        if (NullCheckUtils.isValid(coreComponent)) {
            coreComponent.setSendButtonFlag(isAgreed);
        }
    }

    /**
     * Unlike setReportEnabled, this goes through the server and stores the flag only on a
     * successful response.
     */
    @Override
    public void setFullReport(boolean isAgreed) {
        postAgreement(isAgreed);
    }

    /**
     * The detail option is hidden when there is no core component.
     */
    @Override
    public boolean isDetailVisible() {
        if (NullCheckUtils.isValid(coreComponent)) {
            return coreComponent.isMoreInfoAgreementEnabled();
        }
        return false;
    }

    /**
     * Decides how stored reports are sent at start, and returns true only when the caller should
     * send them immediately. With no files, it clears native crash files and returns false. After
     * a crash in the last session, the send-button flag is cleared. If the agreement popup is
     * enabled, the server is then asked asynchronously and false returned; otherwise true. Without
     * a crash, a set send-button flag or a disabled popup returns true; otherwise the server is
     * asked.
     */
    boolean checkAgreementOnStart() {

        if (!NullCheckUtils.isValid(coreComponent)) {
            return false;
        }

        String[] files = CrashFileStore.listFiles(context, "/dump_current");
        if (((null == files) || (files.length == 0))) {
            clearNdkCrashFiles(context);
            return false;
        }

        // Clearing the send-button flag means a new crash asks for agreement again instead of
        // relying on an earlier consent.
        if (coreComponent.isDidCrashOnLastSession()) {
            if (coreComponent.isSendButtonFlag()) {
                coreComponent.setSendButtonFlag(false);
                Logger.info("setAlwaysAgreementStatus, 1 -> 0");
                Logger.info("getAlwaysAgreementStatus : " + coreComponent.isAlwaysAgreement());
            }

            if (coreComponent.isAgreementPopupEnabled()) {
                // Reply handling: errorCode 0 sends at once. errorCode 30001 sends and posts
                // agreement when the always-agree flag is set, and otherwise shows the dialog. Any
                // other code, unparsable JSON or an HTTP failure falls back to
                // handleAgreementStatus.
                fetchAgreement(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse result, Map<String, List<String>> header, String body) {
                        Logger.info("getAgreement onReceive, header : " + header + ", response : " + body);
                        if (result.isSuccess()) {
                            try {
                                JSONObject root = new JSONObject(body);
                                int errorCode = root.optInt("errorCode", -1);

                                if (errorCode == 0) {
                                    Logger.debug("The user has already agreed");
                                    sendCrashReports();
                                } else if (errorCode == 30001) {
                                    Logger.debug("The user did not agree.");
                                    if (coreComponent.isAlwaysAgreement()) {
                                        sendCrashReports();
                                        postAgreement(true);
                                    } else {
                                        showAgreementPopup();
                                    }
                                } else {
                                    Logger.warn("Server error(" + errorCode + ") : " + root.optString("errorMessage"));
                                    handleAgreementStatus();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handleAgreementStatus();
                            }
                        } else {
                            handleAgreementStatus();
                        }
                    }
                });
            } else {
                return true;
            }
            // The fetch callback does any sending, so the caller must not send now.
            return false;
        }

        if (!coreComponent.isSendButtonFlag()) {
            if (coreComponent.isAgreementPopupEnabled()) {
                // Same reply handling as in the crash branch above.
                fetchAgreement(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse result, Map<String, List<String>> header, String body) {
                        Logger.info("getAgreement onReceive, header : " + header + ", response : " + body);
                        if (result.isSuccess()) {
                            try {
                                JSONObject root = new JSONObject(body);
                                int errorCode = root.optInt("errorCode", -1);

                                if (errorCode == 0) {
                                    Logger.debug("The user has already agreed");
                                    sendCrashReports();
                                } else if (errorCode == 30001) {
                                    Logger.debug("The user did not agree.");
                                    if (coreComponent.isAlwaysAgreement()) {
                                        sendCrashReports();
                                        postAgreement(true);
                                    } else {
                                        showAgreementPopup();
                                    }
                                } else {
                                    Logger.warn("Server error(" + errorCode + ") : " + root.optString("errorMessage"));
                                    handleAgreementStatus();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handleAgreementStatus();
                            }
                        } else {
                            handleAgreementStatus();
                        }
                    }
                });
                return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Fallback when the server's answer is unusable: the locally saved always-agree flag decides
     * between sending stored reports and showing the dialog.
     */
    void handleAgreementStatus() {
        if (!NullCheckUtils.isValid(coreComponent)) {
            return;
        }

        if (coreComponent.isAlwaysAgreement()) {
            sendCrashReports();
        } else {
            showAgreementPopup();
        }
    }
}
