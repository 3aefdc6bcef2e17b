/*
 * Exercises the Passport login and register dialogs against the shared test server, whose accounts
 * are reset before and after each test. Each test starts the app through Game and drives dialog
 * fields and buttons by id. It then checks three things: the 200 result and its pfUid and pfToken
 * extras handed to the game, what Passport stores locally (last user, saved passwords, user list),
 * and the server's account records. account creates accounts directly through NBHTTP's register
 * call, so the login paths can be tested without going through the dialogs.
 */
package com.belsano.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.manifest.R;
import com.reyun.sdk.TrackingIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Account login, quick register, register, saved users and password view, minors button. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs both before and after each test, so no test sees accounts or a parent url left by
     * another test on the static server.
     */
    @Before
    @After
    public void reset() {
        Game.server.reset();
    }

    @Test
    public void accountLoginEntersGame() {
        Game game = Game.started();
        account(game, "alice", "secret1");
        Dialog d = Game.dialog();
        // The name is typed with spaces and a capital, yet it is saved as alice, as the checks
        // below show.
        Game.type(d, R.id.username, " Alice ");
        Game.type(d, R.id.password, "secret1");
        Game.click(d, R.id.loginBtn);
        assertTrue(game.awaitResult(200));

        assertEquals("alice", Passport.getInstance().lastUser());
        assertEquals("secret1", Passport.getInstance().getPwd("alice"));
        assertEquals(Game.server.account("alice").get("uid"), game.result(200).get("pfUid"));
        assertFalse(game.result(200).get("pfToken").isEmpty());
        assertNull(Game.dialog());

        assertTrue(game.await(() -> game.gameView() != null));
        assertEquals("登录成功，欢迎回来！", Game.toast());
        TextView startText = game.activity.findViewById(com.ralvotix.kaililong01.gtxj.R.id.startText);
        View startImage = game.activity.findViewById(com.ralvotix.kaililong01.gtxj.R.id.startImage);
        assertEquals("穿越中……", startText.getText().toString());
        // The game url carries the uid and token from the 200 result as query parameters, which
        // ties the loaded page to this login.
        String url = shadowOf(game.gameView()).getLastLoadedUrl();
        assertTrue(url, url.contains("uid=" + game.result(200).get("pfUid") + "&token=" + game.result(200).get("pfToken")));
        assertEquals(View.VISIBLE, startImage.getVisibility());
        // The start image and text stay visible until the main looper has run three seconds; after
        // that, both are gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, startImage.getVisibility());
        assertEquals(View.GONE, startText.getVisibility());
    }

    @Test
    public void wrongPasswordClearsStoredPasswordAndEmptyNameShowsMessage() {
        Game game = Game.started();
        account(game, "alice", "secret1");
        game.login("alice", "secret1");
        // switchAccount reopens the login dialog, prefilled with the saved password of the last
        // user.
        BELSANO.getInstance().switchAccount();
        assertTrue(game.await(() -> Game.dialog() instanceof PassportLogin));
        Dialog d = Game.dialog();
        assertEquals("secret1", text(d, R.id.password));

        Game.type(d, R.id.password, "wrong");
        Game.click(d, R.id.loginBtn);
        assertTrue(game.await(() -> "密码错误".equals(Game.toast())));
        // The wrong-password answer blanks the stored password but keeps alice in the saved user
        // list.
        assertEquals("", Passport.getInstance().getPwd("alice"));
        assertTrue(Passport.getInstance().getUsers().contains("alice"));

        Game.type(d, R.id.username, "");
        Game.click(d, R.id.loginBtn);
        assertTrue(game.await(() -> "请输入账号".equals(Game.toast())));
        // Still only the first login's 200: neither failed attempt handed a result to the game,
        // and the login dialog stays open.
        assertEquals(1, count(game, 200));
        assertTrue(Game.dialog() instanceof PassportLogin);
    }

    @Test
    public void quickRegisterFromLoginAndRegDialogs() {
        // Cleared so the later check can only pass if this registration reports the new uid.
        TrackingIO.registeredAccountId = null;
        Game game = Game.started();
        Game.click(Game.dialog(), R.id.qregBtn);
        assertTrue(game.awaitResult(200));
        String first = Passport.getInstance().lastUser();
        Map<String, String> account = Game.server.account(first);
        // Quick register creates the account on the server and keeps its generated password
        // locally for the new user.
        assertEquals(account.get("password"), Passport.getInstance().getPwd(first));
        assertEquals(account.get("uid"), game.result(200).get("pfUid"));
        assertEquals(account.get("uid"), TrackingIO.registeredAccountId);

        BELSANO.getInstance().switchAccount();
        assertTrue(game.await(() -> Game.dialog() instanceof PassportLogin));
        // userRegBtn swaps the login dialog for the register dialog at once, so no wait is needed
        // before the instanceof check.
        Game.click(Game.dialog(), R.id.userRegBtn);
        assertTrue(Game.dialog() instanceof PassportReg);
        Game.click(Game.dialog(), R.id.qregBtn);
        // Waits for a second 200 rather than any 200, because the first is already recorded in
        // codes.
        assertTrue(game.await(() -> count(game, 200) == 2));
        String second = Passport.getInstance().lastUser();
        assertFalse(second.equals(first));
        assertEquals(Game.server.account(second).get("password"), Passport.getInstance().getPwd(second));
        assertEquals(Game.server.account(second).get("uid"), TrackingIO.registeredAccountId);
    }

    @Test
    public void registerLogsInNewAccount() {
        Game game = Game.started();
        Game.click(Game.dialog(), R.id.userRegBtn);
        Dialog d = Game.dialog();
        assertTrue(d instanceof PassportReg);
        Game.type(d, R.id.username, "bob2024");
        Game.type(d, R.id.password1, "pass123");
        Game.type(d, R.id.password2, "pass123");
        Game.click(d, R.id.regBtn);
        assertTrue(game.awaitResult(200));
        assertEquals("pass123", Game.server.account("bob2024").get("password"));
        assertEquals(Game.server.account("bob2024").get("uid"), game.result(200).get("pfUid"));
        assertEquals("bob2024", Passport.getInstance().lastUser());
        assertEquals("pass123", Passport.getInstance().getPwd("bob2024"));
        assertNull(Game.dialog());
    }

    @Test
    public void registerRefusesTakenNameAndDifferingPasswords() {
        Game game = Game.started();
        account(game, "alice", "secret1");
        Game.click(Game.dialog(), R.id.userRegBtn);
        Dialog d = Game.dialog();
        Game.type(d, R.id.username, "alice");
        Game.type(d, R.id.password1, "pass123");
        Game.type(d, R.id.password2, "pass123");
        Game.click(d, R.id.regBtn);
        assertTrue(game.await(() -> "该账号已被注册".equals(Game.toast())));

        // Only password2 changes, so the two fields now differ; this mismatch is refused without
        // creating carol on the server, as the null account check shows.
        Game.type(d, R.id.username, "carol");
        Game.type(d, R.id.password2, "pass124");
        Game.click(d, R.id.regBtn);
        assertTrue(game.await(() -> "两次输入的密码不一致".equals(Game.toast())));
        assertNull(Game.server.account("carol"));
        assertFalse(game.codes.contains(200));
        // The same register dialog stays open after both refusals.
        assertTrue(Game.dialog() == d);
    }

    @Test
    public void savedUsersFillTheFormAndPasswordsShowAndHide() {
        Game game = Game.started();
        Game.click(Game.dialog(), R.id.qregBtn);
        assertTrue(game.awaitResult(200));
        String older = Passport.getInstance().lastUser();
        BELSANO.getInstance().switchAccount();
        // A second quick register from the reopened login dialog makes the newer account the last
        // user, which the prefilled username then shows.
        Game.click(Game.dialog(), R.id.qregBtn);
        assertTrue(game.await(() -> count(game, 200) == 2));
        String newer = Passport.getInstance().lastUser();
        BELSANO.getInstance().switchAccount();

        Dialog d = Game.dialog();
        assertEquals(newer, text(d, R.id.username));
        Game.click(d, R.id.moreUserBtn);
        // The saved-user list is the first child of moreUserLayout; with two accounts it holds two
        // buttons, and index 1 holds the older account.
        ViewGroup list = (ViewGroup) ((ViewGroup) d.findViewById(R.id.moreUserLayout)).getChildAt(0);
        assertEquals(View.VISIBLE, d.findViewById(R.id.moreUserLayout).getVisibility());
        assertEquals(2, list.getChildCount());
        Button pick = (Button) list.getChildAt(1);
        assertEquals(older, pick.getText().toString());
        // Picking a saved user fills both fields from what Passport saved and hides the list
        // again.
        assertTrue(pick.performClick());
        assertEquals(older, text(d, R.id.username));
        assertEquals(Game.server.account(older).get("password"), text(d, R.id.password));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.moreUserLayout).getVisibility());

        // Each password field has its own toggle button, and the register dialog has two of them.
        toggles(Game.dialog(), R.id.pwdToggleBtn, R.id.password);
        Game.click(Game.dialog(), R.id.userRegBtn);
        toggles(Game.dialog(), R.id.pwdToggleBtn1, R.id.password1);
        toggles(Game.dialog(), R.id.pwdToggleBtn2, R.id.password2);
    }

    @Test
    public void minorsButtonShownOnlyWithParentUrlAndOpensIt() {
        Game.started();
        // Without a parent url in the init answer, the minors button is hidden.
        assertEquals(View.GONE, Game.dialog().findViewById(R.id.minorsBtn).getVisibility());

        // reset clears the server, so the url set next is part of the following start's init
        // answer.
        reset(); // a second start, now the init answer has a parent url
        String parentUrl = "https://parent.example/guard";
        Game.server.setParentUrl(parentUrl);
        Game game = Game.started();
        Dialog d = Game.dialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.minorsBtn).getVisibility());
        Game.click(d, R.id.minorsBtn);
        // The click starts an ACTION_VIEW intent on the parent url; Robolectric records the intent
        // instead of opening it.
        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(parentUrl, intent.getDataString());
    }

    /** An account the platform already has (registered elsewhere). */
    static void account(Game game, String name, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", name);
        params.put("password", password);
        params.put("password_repeat", password);
        // Registers straight through NBHTTP with the common request params, so no dialog or stored
        // login changes. Both callbacks are empty, so the wait is on the server's record instead.
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.REGISTER_URI,
                NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    public void onSuccess(JSONObject result) { }
                    public void onFailed(JSONObject result) { }
                });
        assertTrue(game.await(() -> Game.server.account(name) != null));
    }

    static void toggles(Dialog d, int button, int field) {
        EditText password = d.findViewById(field);
        // The field starts at 129; one click changes it to 145 and a second click restores 129.
        assertEquals(129, password.getInputType());
        Game.click(d, button);
        assertEquals(145, password.getInputType());
        Game.click(d, button);
        assertEquals(129, password.getInputType());
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Counts every recorded occurrence of the code, since codes keeps one entry per result handed
     * to the game.
     */
    private static int count(Game game, int code) {
        int n = 0;
        for (int c : game.codes) if (c == code) n++;
        return n;
    }
}
