package com.albelix;

import android.content.Context;
import android.os.Looper;

import com.albelix.myfitapplib.Preferences;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stub server for a test or a start of the app, and points the app's host setting at it. */
public final class StubBackend {

    private StubBackend() {
    }

    public static StubServer start() throws Exception {
        StubServer server = StubServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences(Preferences.FILE, Context.MODE_PRIVATE)
                .edit().putString(Preferences.ACTIVE_HOST, server.url()).commit();
        return server;
    }

    /** Runs the main looper, its clock moving on, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
