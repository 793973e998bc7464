/*
 * Checks that the app logs errors to files under GlobleConstant.LogPath. An uncaught exception on
 * a new thread must land in a file whose name starts with crash-, with its stack trace, and two
 * LogWrite calls must append, in call order, to one daily .log file. logs joins the contents of
 * every file with the given prefix, so the assertions search all crash files at once.
 */
package com.cc.chiChaoKeJi.ciche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cc.chiChaoKeJi.chichaolibrary.CustomLogManager;
import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private static String logs(String prefix) throws IOException {
        StringBuilder all = new StringBuilder();
        // listFiles returns null when the folder is missing, and the loop would then throw; the
        // test relies on the folder made at application start.
        for (File file : new File(GlobleConstant.LogPath).listFiles()) {
            if (file.getName().startsWith(prefix)) {
                all.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            }
        }
        return all.toString();
    }

    @Test
    public void uncaughtExceptionIsWrittenWithItsStackTrace() throws Exception {
        // No handler is set on this thread, so the exception goes to the default handler the
        // application installed.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the thread has finished, including its uncaught-exception
        // handling, so the crash file is complete before it is read.
        thread.join();
        String crash = logs("crash-");
        assertTrue(crash.contains("IllegalStateException: boom"));
        // The lambda's frame belongs to this class, so the class name appears in the stack trace
        // that was written.
        assertTrue(crash.contains("CrashHandlerTest"));
    }

    @Test
    public void logWriteAppendsToTheDaysFile() throws Exception {
        CustomLogManager.LogWrite(new IOException("first"));
        CustomLogManager.LogWrite(new IOException("second"));
        // The filter excludes crash files, and a count of exactly one shows that both writes went
        // to the same day's file rather than to one file each.
        File[] days = new File(GlobleConstant.LogPath).listFiles((dir, name) -> name.endsWith(".log") && !name.startsWith("crash-"));
        assertEquals(1, days.length);
        String day = new String(Files.readAllBytes(days[0].toPath()), "UTF-8");
        assertTrue(day.indexOf("IOException: first") < day.indexOf("IOException: second"));
    }
}
