// Stand-in for the native encoder, muxer and logger library, which can't be had here.
// This part is the logger: SetLogLevel opens the named file, writeLog appends lines to it.
package com.netease.LSMediaRecord;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class lsMediaNative {
    private static String logFile;
    private static int logLevel;

    public static synchronized void SetLogLevel(int level, String fileName) {
        logLevel = level;
        logFile = fileName;
    }

    public static synchronized void changeLogLevel(int level) {
        logLevel = level;
    }

    /** Appends the text to the log file; without one nothing is written. */
    public static synchronized void writeLog(String text) {
        if (logFile == null) {
            return;
        }
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
