package com.caldelor.game.ylyh;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.belsano.main.ConstNB;
import com.belsano.server.PlatformServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The app's host here: MainActivity built by Robolectric, talking to the platform stand-in server on loopback
 * (system property belsano.sdk.host points the SDK at it).
 */
public class Host {
    private static PlatformServer sServer;

    public static synchronized PlatformServer serve() {
        if (sServer == null) {
            sServer = new PlatformServer(ConstNB.GAME_KEY).start(0);
            System.setProperty("belsano.sdk.host", sServer.url());
        }
        return sServer;
    }

    public static ActivityController<MainActivity> launch() {
        serve();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper until the condition holds (HTTP answers arrive from worker threads).
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
