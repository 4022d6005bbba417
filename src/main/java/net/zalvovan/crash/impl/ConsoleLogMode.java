package net.zalvovan.crash.impl;

/**
 * How the console log goes to the server when it asks for it (header Console-Tracking): line by line over
 * UDP (REALTIME), or in a file that is uploaded at the next start (FILE).
 */
final class ConsoleLogMode {
    /**
     * ConsoleLogger takes one of these; any mode but REALTIME writes to a file.
     */
    enum Mode {
        REALTIME,
        FILE
    }

    private ConsoleLogMode() {
    }
}
