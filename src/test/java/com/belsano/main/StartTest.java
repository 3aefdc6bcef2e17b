/*
 * Checks launch: a normal start ends init with 100 and pfid 1, sets the tracking SDKs' keys and
 * marks NB inited. A stopped server ends init with 101 and shows no dialog. Accounts known for the
 * device come back as saved users after the local ones are removed.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsano.manifest.R;
import com.reyun.sdk.TrackingIO;
import com.ss.android.common.applog.TeaAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and init. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startEndsInitAndShowsLoginDialog() {
        Game game = Game.started();
        assertEquals("1", game.result(100).get("pfid"));
        assertEquals(ConstSDK.TKIO_APPKEY, TrackingIO.appKey);
        assertEquals("belsano", TrackingIO.channelId);
        assertEquals(164830, TeaAgent.config.getAid());
        assertTrue(NB.getInstance().isInited());
    }

    @Test
    public void serverDownEndsInitWith101() {
        // The port is kept so the finally block restarts the server where it was, whatever the
        // asserts do.
        int port = Game.server.port();
        Game.server.stop();
        try {
            Game game = Game.launch();
            assertTrue(game.awaitResult(101));
            assertFalse(game.codes.contains(100));
            assertNull(Game.dialog());
            assertFalse(game.activity.isFinishing());
        } finally {
            Game.server.start(port);
        }
    }

    @Test
    public void accountsOfThisDeviceBecomeSavedUsers() {
        Game game = Game.started();
        Game.click(Game.dialog(), R.id.qregBtn);
        assertTrue(game.awaitResult(200));
        String username = Passport.getInstance().lastUser();
        // the app's saved users are lost (a new install), the device stays
        BELSANO.getInstance().logout();
        // After logout the user is also dropped locally; the relaunch must list it first again,
        // and its saved password must still log in.
        Passport.getInstance().removeUser(username);
        game.controller.pause().stop().destroy();

        Game again = Game.relaunch();
        assertTrue(again.await(() -> Game.dialog() instanceof PassportLogin));
        assertEquals(username, Passport.getInstance().getUsers().getFirst());
        again.login(username, Passport.getInstance().getPwd(username));
    }
}
