/*
 * Holds one record of thirteen values that are set once in the constructor and only read back
 * through plain getters; the class has no setters.
 */
package net.zalvovan.crash.impl;

/**
 * The constructor, the only one declared, assigns every field, so the -1 and "" initializers here
 * never survive construction.
 */
class LogEntry {
    private String name = "";
    private String path = "";
    private String hash = "";
    private String type = "";
    private int line = -1;
    private String message = "";
    private int count = -1;
    private long startTime = -1;
    private long endTime = -1;
    private String tag = "";
    private long size = -1;
    private String extra = "";
    private String detail = "";

    /**
     * Replaces each null String argument with "" so every String getter returns a non-null value;
     * numeric arguments are kept as given, so -1 appears only if the caller passes it.
     */
    LogEntry(
            String name, String path, String hash, String type, int line, String message,
            int count, long startTime, long endTime, String tag,
            long size, String extra, String detail)
    {
        this.name = name != null ? name : "";
        this.path = path != null ? path : "";
        this.hash = hash != null ? hash : "";
        this.type = type != null ? type : "";
        this.line = line;
        this.message = message != null ? message : "";
        this.count = count;
        this.startTime = startTime;
        this.endTime = endTime;
        this.tag = tag != null ? tag : "";
        this.size = size;
        this.extra = extra != null ? extra : "";
        this.detail = detail != null ? detail : "";
    }

    String getName() {
        return name;
    }

    String getPath() {
        return path;
    }

    String getHash() {
        return hash;
    }

    String getType() {
        return type;
    }

    int getLine() {
        return line;
    }

    String getMessage() {
        return message;
    }

    int getCount() {
        return count;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    String getTag() {
        return tag;
    }

    long getSize() {
        return size;
    }

    String getExtra() {
        return extra;
    }

    String getDetail() {
        return detail;
    }
}
