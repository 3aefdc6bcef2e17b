/*
 * Tests the auto-login dialog shown on a start after an earlier login. Each test logs in fully,
 * destroys that activity, then relaunches with only the saved last user. One test checks that the
 * saved user gets 200 without typing. Another checks that switching username returns to the login
 * dialog with no late 200. A third checks that a stale saved password shows 密码错误, clears that
 * password and shows the login dialog.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.belsano.manifest.R;
import com.caldelor.game.ylyh.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Auto login. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    /**
     * The server is reset both before and after each test, so accounts from one test never reach
     * the next.
     */
    @Before
    @After
    public void reset() {
        Game.server.reset();
    }

    @Test
    public void startWithSavedLastUserLogsInWithoutTyping() {
        String username = loggedInBefore();
        Game game = Game.relaunch();
        // The username field shows the saved user before the automatic login answers.
        assertTrue(game.await(() -> Game.dialog() instanceof PassportAutoLogin));
        assertEquals(username, ((TextView) Game.dialog().findViewById(R.id.username)).getText().toString());
        assertTrue(game.awaitResult(200));
        assertEquals(Game.server.account(username).get("uid"), game.result(200).get("pfUid"));
        assertEquals(null, Game.dialog());
        assertTrue(game.await(() -> game.gameView() != null));
    }

    @Test
    public void switchUsernameGoesBackToLoginDialog() {
        String username = loggedInBefore();
        Game game = Game.relaunch();
        assertTrue(game.await(() -> Game.dialog() instanceof PassportAutoLogin));
        Game.click(Game.dialog(), R.id.switchUsername);
        Dialog login = Game.dialog();
        assertTrue(login instanceof PassportLogin);
        assertEquals("", Passport.getInstance().lastUser());
        assertEquals(username, ((TextView) login.findViewById(R.id.username)).getText().toString());
        // The condition never holds, so this only lets the pending answer and the 1.5 s check run.
        // The asserts below show they changed nothing.
        Host.idleUntil(() -> false, 2500); // the login answer and the 1.5 s check pass unheeded
        assertFalse(game.codes.contains(200));
        assertTrue(Game.dialog() == login);
    }

    @Test
    public void stalePasswordShowsMessageAndLoginDialog() {
        String username = loggedInBefore();
        // Changes the locally saved password only, so the server rejects the auto login.
        Passport.getInstance().addUser(username, "changed-elsewhere", true);
        Game game = Game.relaunch();
        assertTrue(game.await(() -> Game.dialog() instanceof PassportAutoLogin));
        assertTrue(game.await(() -> Game.dialog() instanceof PassportLogin));
        assertEquals("密码错误", Game.toast());
        assertEquals("", Passport.getInstance().getPwd(username));
        assertFalse(game.codes.contains(200));
    }

    /** A start that quick-registered (saved as last user), then the app closed. */
    private static String loggedInBefore() {
        Game first = Game.loggedIn();
        // Destroying the first activity clears NB's init and login state, so the relaunch starts
        // from the saved last user alone.
        first.controller.pause().stop().destroy();
        return Passport.getInstance().lastUser();
    }
}
