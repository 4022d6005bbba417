/*
 * start hands the work to a single thread that runs follow for as long as the logcat process
 * yields lines. The writer is shared between that thread and callers of flush, so both touch it
 * only while holding this object's lock. Until follow has opened the file, flush finds no writer
 * and does nothing.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Follows the app's logcat once the server asked for it (header Console-Tracking): in FILE mode into
 * files/nmscrash/console_current, which the log handler uploads at the next start; in REALTIME mode line
 * by line, gzipped, in datagrams to the server's "ip:port".
 */
class ConsoleLogger {
    private final File file;
    private final ConsoleLogMode.Mode mode;
    private final String udpTarget;
    private Writer writer;

    ConsoleLogger(Context context, CrashCoreComponent config, ConsoleLogMode.Mode mode, String udpTarget) {
        // One file per session key, opened for appending, so a second logger started in the same
        // run adds to the same file.
        this.file = new File(context.getFilesDir(), "/nmscrash/console_current/" + config.sessionKey());
        this.mode = mode;
        this.udpTarget = udpTarget;
    }

    void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                follow();
            }
        }, "CrashReportConsole");
        // Daemon, so the endless read of logcat does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Writes out what the file mode holds, as the app is about to end.
     */
    synchronized void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                Logger.warn("Cannot flush the console log : " + e.getMessage());
            }
        }
    }

    private void follow() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
            BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
            DatagramSocket socket = null;
            InetAddress address = null;
            int port = 0;
            if (mode == ConsoleLogMode.Mode.REALTIME) {
                int colon = udpTarget.lastIndexOf(':');
                address = InetAddress.getByName(udpTarget.substring(0, colon));
                port = Integer.parseInt(udpTarget.substring(colon + 1));
                socket = new DatagramSocket();
            } else {
                synchronized (this) {
                    writer = new FileWriter(file, true);
                }
            }
            String line;
            while ((line = lines.readLine()) != null) {
                if (socket != null) {
                    // Each line is gzipped on its own and goes out in its own datagram.
                    byte[] data = CrashCompressionUtil.compressString(line);
                    CrashNetworkSender.sendDatagram(socket, new DatagramPacket(data, data.length, address, port), false);
                } else {
                    synchronized (this) {
                        writer.write(line + "\n");
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any read, network or parse failure stops following for the rest of the run, and
            // nothing here restarts it.
            Logger.warn("Console logging stopped : " + e.getMessage());
        }
    }
}
