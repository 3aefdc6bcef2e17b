/*
 * Tests exit, lifecycle forwarding, logout and account switching on a logged-in game. The back key
 * opens a confirm dialog: its positive button cancels, and its negative button reports 500 and
 * calls System.exit(0). Pause and resume reach NB's log and the TeaAgent counters. Destroy clears
 * the game WebView, the float ball and the init flag. logout and switchAccount report 400 with the
 * old uid and token. Helpers fetch the latest alert dialog, NB's log lines and the float ball
 * among the content children.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.caldelor.game.ylyh.MainActivity;
import com.qiyukf.unicorn.api.Unicorn;
import com.reyun.sdk.TrackingIO;
import com.ss.android.common.applog.TeaAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;

import ui.anew.com.myfloatview.HuChiFloatView;

/** Exit, lifecycle, logout and switch account. */
@RunWith(RobolectricTestRunner.class)
public class ExitLifecycleTest {

    @Test
    public void backKeyAsksAndYesExitsTheSdk() {
        Game game = Game.loggedIn();
        AlertDialog ask = back(game);
        assertEquals("确定要退出游戏吗？", shadowOf(ask).getMessage().toString());
        // Here the positive button is the cancel one. Clicking it closes the dialog without
        // finishing the activity or reporting 500.
        Button cancel = ask.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("取 消", cancel.getText().toString());
        assertTrue(cancel.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(game.activity.isFinishing());
        assertFalse(game.codes.contains(500));

        ask = back(game);
        Button yes = ask.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("是 的", yes.getText().toString());
        // "是 的" ends with System.exit(0): a SecurityManager stops it there, so the test run goes on
        SecurityManager none = System.getSecurityManager();
        // Saves the current manager to restore it in finally, so the replacement never outlives
        // this test.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The message carries the status, so the catch can check that exit got 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            yes.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if the click returned without calling System.exit.
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(none);
        }

        // The exception stopped the run at System.exit, so 500, the exit flag, the cleared login
        // and init state and finishing all happened before the exit call.
        assertTrue(game.codes.contains(500));
        assertTrue(TrackingIO.exited);
        assertFalse(NB.getInstance().isLogined());
        assertFalse(NB.getInstance().isInited());
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheSdkAndDestroyClears() {
        Game game = Game.loggedIn();
        int resumes = TeaAgent.resumeCount;
        int pauses = TeaAgent.pauseCount;
        // Clears old logs so logged() sees only lines from this pause and resume.
        ShadowLog.clear();
        game.controller.pause();
        // MainActivity and BELSANO.onPause both tell TeaAgent
        assertEquals(pauses + 2, TeaAgent.pauseCount);
        assertFalse(TeaAgent.resumed);
        assertTrue(logged("onPause"));
        game.controller.resume();
        assertEquals(resumes + 2, TeaAgent.resumeCount);
        assertTrue(TeaAgent.resumed);
        assertTrue(logged("onResume"));

        WebView view = game.gameView();
        View ball = floatBall(game.activity);
        assertNotNull(ball);
        // Taken before destroy, so the check below counts exactly one customer-service cache
        // clear.
        int cleared = Unicorn.clearCacheCount;
        game.controller.pause().stop().destroy();
        // Destroy loads empty data into the game WebView and clears its cache and history.
        assertEquals("", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertTrue(shadowOf(view).wasClearCacheCalled());
        assertTrue(shadowOf(view).wasClearHistoryCalled());
        assertEquals(cleared + 1, Unicorn.clearCacheCount);
        // Destroy detaches the ball from the destroyed activity's content layout.
        assertNull(ball.getParent());
        assertFalse(NB.getInstance().isInited());

        // the ball of the destroyed activity is gone: the next start gets its own
        Game again = Game.relaunch();
        View next = floatBall(again.activity);
        assertNotNull(next);
        // The new activity gets its own ball, because the manager drops one built for another
        // context.
        assertNotSame(ball, next);
        assertTrue(again.awaitResult(200)); // its auto login ends before the test does
    }

    @Test
    public void logoutForgetsTheUserAndSwitchAccountAsksAgain() {
        Game game = Game.loggedIn();
        String uid = NB.getInstance().getPFUid();
        String token = NB.getInstance().getNBToken();
        String username = Passport.getInstance().lastUser();
        assertNotNull(Unicorn.userInfo);
        assertNotNull(floatBall(game.activity));

        BELSANO.getInstance().logout();
        // 400 carries the uid and token from before the logout.
        assertEquals(uid, game.result(400).get("pfUid"));
        assertEquals(token, game.result(400).get("pfToken"));
        assertFalse(NB.getInstance().isLogined());
        // lastUser is cleared, which is why the relaunch below shows PassportLogin instead of
        // logging in by itself.
        assertEquals("", Passport.getInstance().lastUser());
        assertNull(floatBall(game.activity));
        assertNull(Unicorn.userInfo);

        // the next start asks for the account instead of logging in by itself
        game.controller.pause().stop().destroy();
        Game again = Game.relaunch();
        assertTrue(again.await(() -> Game.dialog() != null));
        assertTrue(Game.dialog() instanceof PassportLogin);
        // Logs in again by hand with the stored password, so switchAccount has a user to drop.
        again.login(username, Passport.getInstance().getPwd(username));

        BELSANO.getInstance().switchAccount();
        assertEquals(uid, again.result(400).get("pfUid"));
        assertFalse(NB.getInstance().isLogined());
        // switchAccount also reports 400 and then reopens the login dialog.
        assertTrue(again.await(() -> Game.dialog() instanceof PassportLogin));
    }

    /** The back key, as the activity gets it; the dialog it shows. */
    private static AlertDialog back(Game game) {
        // Calls onKeyDown directly; true means the activity consumed the back key.
        assertTrue(game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Robolectric keeps the latest AlertDialog shown, which is the one back just opened.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        return ask;
    }

    /** NB logged this lifecycle call. */
    private static boolean logged(String call) {
        // Searches only the "NB" tag and matches whole messages, so only the exact lifecycle line
        // counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NB")) {
            if (item.msg.equals(call)) {
                return true;
            }
        }
        return false;
    }

    /** The float ball in the activity's content, or null. */
    private static View floatBall(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only direct children of the content layout are checked, which is where the manager adds
        // the ball.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof HuChiFloatView) {
                return content.getChildAt(i);
            }
        }
        return null;
    }
}
