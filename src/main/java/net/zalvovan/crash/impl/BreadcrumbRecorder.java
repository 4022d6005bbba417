package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the breadcrumbs of this session (crashes, handled exceptions, marks the app leaves, system and
 * network events) in files/nmscrash/bc_current, one file each, so that they outlive a crash. When a
 * recorder starts, those of the session before move to bc_last.
 */
class BreadcrumbRecorder {
    enum BreadcrumbType {
        BREADCRUMB_CRASH,
        BREADCRUMB_HANDLED_EXCEPTION,
        BREADCRUMB_USER_DEFINED,
        BREADCRUMB_SYSTEM_EVENT,
        BREADCRUMB_NETWORK_EVENT
    }

    enum BreadcrumbScope {
        CURRENT_SESSION_BREADCRUMB,
        PREVIOUS_SESSION_BREADCRUMB
    }

    private final File currentDir;
    private final File lastDir;
    private final CrashReportNDKSupport ndkSupport;
    private final AtomicInteger sequence = new AtomicInteger();

    BreadcrumbRecorder(Context context, CrashReportNDKSupport ndkSupport) {
        this.currentDir = new File(context.getFilesDir(), "/nmscrash/bc_current");
        this.lastDir = new File(context.getFilesDir(), "/nmscrash/bc_last");
        this.ndkSupport = ndkSupport;
        // Files move to bc_last only when the last run left any, so a run that left none keeps the
        // breadcrumbs of the run before it.
        File[] left = currentDir.listFiles();
        if (left != null && left.length > 0) {
            // bc_last is cleared first so that names from two runs never mix, as both runs count
            // from 1.
            delete(lastDir);
            for (File file : left) {
                file.renameTo(new File(lastDir, file.getName()));
            }
        }
    }

    /**
     * Records a breadcrumb: a name, or for a network event the event; flatbuffers when that library is
     * loaded, else JSON.
     */
    void record(String name, BreadcrumbType type, LogEntry event) {
        long time = System.currentTimeMillis();
        // The count restarts at 1 with each recorder and names the file, so file order is record
        // order.
        int seq = sequence.incrementAndGet();
        byte[] data;
        if (ndkSupport.isFlatbuffersInstalled()) {
            data = event != null ? FlatbuffersUtils.serializeNetworkBreadcrumb(event, time, seq) : FlatbuffersUtils.serializeBreadcrumb(name, time, seq);
        } else {
            JSONObject breadcrumb = new JSONObject();
            try {
                breadcrumb.put("name", event != null
                        ? event.getType() + " " + event.getName() + "://" + event.getPath() + event.getHash() + " " + event.getCount()
                        : String.valueOf(name));
                breadcrumb.put("type", type.name());
                breadcrumb.put("time", time);
                breadcrumb.put("seq", seq);
            } catch (JSONException e) {
                Logger.warn("Cannot build the breadcrumb : " + e.getMessage());
            }
            data = breadcrumb.toString().getBytes();
        }
        try {
            // Eight zero-padded digits keep name order equal to number order up to 99999999, e.g.
            // 00000009 sorts before 00000010.
            CrashFileStore.writeFile(data, new File(currentDir, String.format(Locale.US, "%08d", seq)));
        } catch (IOException e) {
            Logger.warn("Cannot save the breadcrumb : " + e.getMessage());
        }
    }

    /**
     * The breadcrumbs of this session or of the one before, oldest first.
     */
    ArrayList<byte[]> getBreadcrumbs(BreadcrumbScope scope) {
        ArrayList<byte[]> breadcrumbs = new ArrayList<byte[]>();
        File[] files = (scope == BreadcrumbScope.CURRENT_SESSION_BREADCRUMB ? currentDir : lastDir).listFiles();
        if (files != null) {
            // Sorting by path gives sequence order, as all names have the same length.
            Arrays.sort(files);
            for (File file : files) {
                breadcrumbs.add(CrashFileStore.readFile(file));
            }
        }
        return breadcrumbs;
    }

    void clearBreadcrumbs() {
        delete(currentDir);
        delete(lastDir);
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                CrashFileStore.deleteFile(file);
            }
        }
    }
}
