package com.belsano.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.belsano.helper.NBResult;
import com.belsano.manifest.R;
import com.belsano.server.PlatformServer;
import com.caldelor.game.ylyh.Host;
import com.caldelor.game.ylyh.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ui.anew.com.myfloatview.FloatingLayer;
import ui.anew.com.myfloatview.HuChiFloatingManager;

/**
 * The app started as the program starts it (Host), with the results it hands to the game recorded.
 */
class Game {
    /**
     * One server for the whole JVM. Tests call reset() on it instead of making a new one.
     */
    static final PlatformServer server = Host.serve();

    ActivityController<MainActivity> controller;
    MainActivity activity;
    final List<Integer> codes = new ArrayList<>();
    final List<Map<String, String>> extras = new ArrayList<>();

    /** A fresh start: singletons of an earlier start and the server's state are gone. */
    static Game launch() {
        // With sInstance null, getInstance builds a fresh object on the next call.
        for (Class<?> c : new Class<?>[]{BELSANO.class, NB.class, Passport.class, HuChiFloatingManager.class,
                com.belsano.helper.NBLoading.class}) {
            set(c, "sInstance", null);
        }
        set(FloatingLayer.class, "sFloatingLayer", null);
        FloatingLayer.ISSHOW = false;
        ((Map<?, ?>) get(BELSANO.class, "sShareConfigs")).clear();
        return relaunch();
    }

    /** A start on the same device: what the app saved stays. */
    static Game relaunch() {
        set(BELSANO.class, "sInstance", null);
        set(NB.class, "sInstance", null);
        // a dialog an earlier start left showing would pass for this start's dialog
        set(Passport.class, "sCurrDialog", null);
        Game game = new Game();
        // records what MainActivity's init hands to BELSANO, right after onCreate, before any answer runs
        Application.ActivityLifecycleCallbacks recorder = new Application.ActivityLifecycleCallbacks() {
            // The wrapper records first and then forwards, so the game still receives every
            // result.
            public void onActivityPostCreated(Activity activity, Bundle state) {
                final NBResult toGame = (NBResult) get(BELSANO.class, "sGameNBResult");
                set(BELSANO.class, "sGameNBResult", (NBResult) (code, extras) -> {
                    game.codes.add(code);
                    game.extras.add(extras);
                    toGame.onResult(code, extras);
                });
            }
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        };
        // Registered only around launch, so activities started later are not wrapped a second
        // time.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(recorder);
        game.controller = Host.launch();
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(recorder);
        game.activity = game.controller.get();
        return game;
    }

    /** Started, init done (100) and the login dialog shown. */
    static Game started() {
        Game game = launch();
        assertTrue(game.await(() -> game.dialog() instanceof PassportLogin));
        return game;
    }

    boolean await(BooleanSupplier condition) {
        return Host.idleUntil(condition, 10000);
    }

    boolean awaitResult(int code) {
        return await(() -> codes.contains(code));
    }

    Map<String, String> result(int code) {
        // The latest result with this code. If the code never came, the index is -1 and get
        // throws.
        return extras.get(codes.lastIndexOf(code));
    }

    /** The dialog Passport shows now. */
    static Dialog dialog() {
        Dialog d = (Dialog) get(Passport.class, "sCurrDialog");
        // A dismissed dialog counts as no dialog.
        return d != null && d.isShowing() ? d : null;
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static void click(Dialog d, int id) {
        // performClick returns false when the view has no click listener, which fails here.
        assertTrue(d.findViewById(id).performClick());
    }

    static String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }

    /** Logs in through the login dialog and waits for 200. */
    void login(String username, String password) {
        Dialog d = dialog();
        type(d, R.id.username, username);
        type(d, R.id.password, password);
        click(d, R.id.loginBtn);
        assertTrue(awaitResult(200));
    }

    /** Started and logged in with a new quick-registered account, the game page loaded. */
    static Game loggedIn() {
        Game game = started();
        click(dialog(), R.id.qregBtn);
        assertTrue(game.awaitResult(200));
        // Result 200 arrives before the game page is loaded, hence the second wait.
        assertTrue(game.await(() -> game.gameView() != null));
        return game;
    }

    /** The game's WebView that MainActivity put in webLayout after login. */
    WebView gameView() {
        // This R is the game package's, not the SDK's.
        ViewGroup webLayout = activity.findViewById(com.ralvotix.kaililong01.gtxj.R.id.webLayout);
        View first = webLayout.getChildAt(0);
        return first instanceof WebView ? (WebView) first : null;
    }

    /** The game page asks for a url, as the WebView hands it to the client MainActivity set. */
    boolean page(String url) {
        WebView view = gameView();
        // True means the client handled the url itself, and the WebView loads nothing.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Where a server page leads: the Location of its redirect (null when it doesn't redirect). */
    static String follow(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so Location is still readable. getResponseCode sends the
            // request.
            conn.setInstanceFollowRedirects(false);
            conn.getResponseCode();
            return conn.getHeaderField("Location");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // Static fields only, since the target is null.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
