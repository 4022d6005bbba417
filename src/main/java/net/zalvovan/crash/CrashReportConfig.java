package net.zalvovan.crash;

/**
 * What the app asks of the crash reporter: whether a report carries the end of the logcat, and whether
 * native crashes are caught too (when the native crash library is there).
 */
public class CrashReportConfig implements Cloneable {
    /**
     * Both settings stay false until set.
     */
    private boolean logcatLogReporting;
    private boolean ndkSupport;

    public void setLogcatLogReporting(boolean logcatLogReporting) {
        this.logcatLogReporting = logcatLogReporting;
    }

    public boolean getLogcatLogReporting() {
        return logcatLogReporting;
    }

    public void setNdkSupport(boolean ndkSupport) {
        this.ndkSupport = ndkSupport;
    }

    public boolean getNdkSupport() {
        return ndkSupport;
    }

    /**
     * The version of the Unity engine that runs the game; empty, as no Unity engine hosts this app.
     */
    public String getUnityVersion() {
        return "";
    }

    /**
     * The scripting backend of that Unity engine ("mono" or "il2cpp"); empty, as no Unity engine hosts this app.
     */
    public String getUnityScriptingBackend() {
        return "";
    }

    @Override
    public CrashReportConfig clone() {
        try {
            return (CrashReportConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
