/*
 * Shared helpers for the Robolectric tests: a single StandInServer per JVM guarded by the class
 * lock, and two ways to advance the main looper. startServer returns the running server when there
 * is one, and stopServer clears the field so the next start builds a new server.
 */
package com.cc.chiChaoKeJi.ciche;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in servers once and runs the main looper until a condition holds. */
public final class AppTestSupport {
    private static StandInServer server;

    public static synchronized StandInServer startServer() throws Exception {
        if (server == null) {
            try {
                server = new StandInServer(18080, 443);
                server.start();
            } catch (BindException alreadyRunning) {
                server = null;
            }
        }
        return server;
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Idles the main looper, where posted results arrive, until done or 20 s pass. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // This polls about every 20 ms, and a condition still false after 20000 ms ends the test
        // with an AssertionError.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static void tick() {
        // Moves the looper clock forward one second and runs whatever falls due, which advances
        // the splash countdown one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
