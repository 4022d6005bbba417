package net.zalvovan.crash.impl;

import android.content.Context;

import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.Collections;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the crash reporter (CrashReporter.initialize). Its settings come from the app's server like the
 * SDK's others: the settings table names where to get them, and they are kept in the GMC cache for the
 * starts that can't reach it. Then it wires the components: core, native support, breadcrumbs, log
 * handler, and the handler of uncaught exceptions.
 */
public class CrashReportManager {
    /**
     * Key of the settings table (SessionImpl.getUrl) that gives the URL of the crash reporter's settings.
     */
    private static final String CONFIG_URL_KEY = "crashReportConfigUrl";
    /**
     * Key of the crash reporter's settings in the GMC cache (CrashCoreComponent.readGmcMap).
     */
    private static final String CONFIG_CACHE_KEY = "CrashReport.Config";

    private static final CrashReportManager instance = new CrashReportManager();

    private CrashCoreComponent core;
    private BreadcrumbRecorder breadcrumbs;
    private ExceptionHandlerComponent exceptionHandler;
    private Thread.UncaughtExceptionHandler chainedHandler;
    /**
     * The user the reports are of (setUserKey), also when it is set before the components start.
     */
    private String userKey = "";

    public static CrashReportManager getInstance() {
        return instance;
    }

    /**
     * Loads the settings, then starts the components with the context (the activity that shows the
     * agreement popup). A later call, from a new activity, starts them again in its place.
     */
    public void initialize(final Context context, final String appId, final CrashReportConfig config) {
        ActivityManager.getInstance().setApplicationContext(context);
        SessionImpl.getInstance().initialize(new SessionImpl.InitializeListener() {
            @Override
            public void onInit(Result result) {
                String url = SessionImpl.getInstance().getUrl(CONFIG_URL_KEY);
                // Without a settings URL, the components start with whatever settings the cache
                // holds.
                if (url == null) {
                    start(context, appId, config);
                    return;
                }
                new HttpAsyncTask(url, "GET").execute(Collections.singletonMap("gameCd", appId), new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        // A failed request keeps the cached settings of an earlier start; only a
                        // good answer replaces them.
                        if (result.isSuccess()) {
                            try {
                                // Only the "result" array is cached; an answer without it leaves
                                // the old cache as it was.
                                CrashCoreComponent.writeGmcValue(context, CONFIG_CACHE_KEY, new JSONObject(response).getJSONArray("result").toString());
                            } catch (JSONException e) {
                                Logger.warn("Invalid crash report settings : " + e.getMessage());
                            }
                        }
                        // The components start whether or not the request succeeded.
                        start(context, appId, config);
                    }
                });
            }
        });
    }

    private void start(Context context, String appId, CrashReportConfig config) {
        try {
            // userKey is passed here so that a key set before the start reaches the core.
            core = new CrashCoreComponent(context, appId, CrashCoreComponent.readGmcMap(context, CONFIG_CACHE_KEY), config, userKey);
            core.initialize();
            CrashReportNDKSupport ndkSupport = new CrashReportNDKSupport(context, core);
            // Native support starts before the recorder and the handlers, which are all given it.
            ndkSupport.initialize();
            // Creating the recorder moves the last session's breadcrumbs to bc_last.
            breadcrumbs = new BreadcrumbRecorder(context, ndkSupport);
            LogHandlerComponent logHandler = new LogHandlerComponent(context, core, ndkSupport, breadcrumbs);
            logHandler.initialize();
            // The handler of an earlier start goes, so that the new one hands exceptions on to the one before it.
            if (exceptionHandler != null && Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
                // If something else has become the default since, that handler is kept.
                Thread.setDefaultUncaughtExceptionHandler(chainedHandler);
            }
            // Saved before the new handler is enabled, so it holds what was the default until now.
            chainedHandler = Thread.getDefaultUncaughtExceptionHandler();
            exceptionHandler = new ExceptionHandlerComponent(context, core, ndkSupport, breadcrumbs, logHandler);
            exceptionHandler.enable();
        } catch (Exception e) {
            // A failure stops the start at that step. The fields keep what was already set, so a
            // failed restart can leave the older handler in use.
            Logger.error("CrashReporter initializing failed. Exception Message : " + e.getMessage());
        }
    }

    /**
     * Whether the components started and reports can be made.
     */
    public boolean isInitialized() {
        // Only the exception handler counts: core may exist while a failed start has left this
        // false.
        return exceptionHandler != null;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
        if (core != null) {
            core.setUserName(userKey);
        }
    }

    /**
     * Reports a log of the app's own: its key is the report's reason, its value the report's text.
     */
    public void reportCustomLog(String key, String value) {
        if (isInitialized()) {
            exceptionHandler.reportCustomException(key, value, CrashTypes.CrashCategory.CUSTOM, null, null, -1);
        }
    }

    public void reportException(Throwable throwable, CrashTypes.CrashCategory category) {
        if (isInitialized()) {
            exceptionHandler.reportJavaException(throwable, category);
        }
    }

    public void logHandledException(Throwable throwable) {
        // This repeats the check that reportException makes itself.
        if (isInitialized()) {
            reportException(throwable, CrashTypes.CrashCategory.JAVA_CHECKED);
        }
    }

    public void leaveBreadcrumb(String breadcrumb) {
        // Breadcrumbs are recorded once the recorder exists, even if a later step of the start
        // failed.
        if (breadcrumbs != null) {
            breadcrumbs.record(breadcrumb, BreadcrumbRecorder.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
        }
    }
}
