/*
 * Drives the phone-code screens through Robolectric against the server behind Game.server. It
 * covers phone login that either registers or logs in, phone registration from the login dialog's
 * register button, and the bind prompt after login, including rebinding a phone another account
 * owns. Each test reaches a dialog through Game.dialog(), asks for a code with getCode, and types
 * back the code the server recorded for PHONE. It then checks both the game's result codes and the
 * stored account fields. Tests that use a second account call switchAccount and wait on the next
 * dialog, so their steps must run in the order written.
 */
package com.belsano.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belsano.manifest.R;
import com.reyun.sdk.TrackingIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Phone login and register, phone bind after login. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    private static final String PHONE = "13800138000";

    /**
     * Both annotations sit on one method, so the server reset runs before and after every test in
     * this class, all of which share the same PHONE.
     */
    @Before
    @After
    public void reset() {
        Game.server.reset();
    }

    @Test
    public void phoneLoginRegistersNewAndLogsInExistingWithTokenKept() {
        // Cleared first, so the tracking check further down can only pass if this phone login sets
        // the account id.
        TrackingIO.registeredAccountId = null;
        Game game = Game.started();
        Game.click(Game.dialog(), R.id.phoneRegBtn);
        Dialog d = Game.dialog();
        assertTrue(d instanceof PassportPhoneReg);
        assertEquals("登录", ((Button) d.findViewById(R.id.PhoneloginBtn)).getText().toString());
        getCode(game, d);
        Button getCode = d.findViewById(R.id.btGetCode);
        // Advancing the main looper one second runs the countdown once: the label must match 50 to
        // 59 seconds left and the button stays disabled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("5\\d秒后可重新获取"));
        assertFalse(getCode.isEnabled());
        // Sixty more seconds run the countdown out, so the label text and the enabled state are
        // back to their starting values.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
        Game.type(d, R.id.etAuthCode, Game.server.lastCode(PHONE));
        Game.click(d, R.id.PhoneloginBtn);
        assertTrue(game.awaitResult(200));
        String uid = Game.server.account(PHONE).get("uid");
        String username = Game.server.account(PHONE).get("username");
        assertEquals(uid, game.result(200).get("pfUid"));
        assertEquals(uid, TrackingIO.registeredAccountId);
        assertEquals(username, Passport.getInstance().lastUser());
        // The client must have saved the server-generated password under the server-generated
        // username.
        assertEquals(Game.server.account(PHONE).get("password"), Passport.getInstance().getPwd(username));

        // the same phone again: the existing account logs in, its token kept for auto login
        BELSANO.getInstance().switchAccount();
        Game.click(Game.dialog(), R.id.phoneRegBtn);
        d = Game.dialog();
        getCode(game, d);
        Game.type(d, R.id.etAuthCode, Game.server.lastCode(PHONE));
        Game.click(d, R.id.PhoneloginBtn);
        // The first login already put a 200 in codes; waiting until the last 200 sits after the
        // first one means a second 200 arrived.
        assertTrue(game.await(() -> game.codes.lastIndexOf(200) > game.codes.indexOf(200)));
        assertEquals(uid, game.result(200).get("pfUid"));
        // After an existing phone account logs in, the saved last user is the phone number itself,
        // not the generated username seen after registration.
        assertEquals(PHONE, Passport.getInstance().lastUser());
        assertEquals(game.result(200).get("pfToken"), Passport.getInstance().getToken(PHONE));

        // Tearing the activity down and relaunching shows PassportAutoLogin, which must log in the
        // same uid with the token saved above.
        game.controller.pause().stop().destroy();
        Game again = Game.relaunch();
        assertTrue(again.await(() -> Game.dialog() instanceof PassportAutoLogin));
        assertTrue(again.awaitResult(200));
        assertEquals(uid, again.result(200).get("pfUid"));
    }

    @Test
    public void phoneRegisterFromUserRegBtnWhenPhoneLoginIsOnAndWrongCodeRefused() {
        // With phone login on, the login dialog hides quick registration and its register button
        // opens the phone screen in register mode, labelled 立即注册 instead of 登录.
        Game.server.setPhoneLogin(true);
        Game game = Game.started();
        Dialog login = Game.dialog();
        assertEquals(View.GONE, login.findViewById(R.id.qregBtn).getVisibility());
        assertEquals("请输入账号或手机号", ((EditText) login.findViewById(R.id.username)).getHint().toString());
        Game.click(login, R.id.userRegBtn);
        Dialog d = Game.dialog();
        assertTrue(d instanceof PassportPhoneReg);
        assertEquals("手机号注册", ((TextView) d.findViewById(R.id.phoneLoginTextV)).getText().toString());
        assertEquals("立即注册", ((Button) d.findViewById(R.id.PhoneloginBtn)).getText().toString());
        getCode(game, d);

        // wrong() yields a code that differs from the real one, so the server refuses it and
        // creates no account.
        Game.type(d, R.id.etAuthCode, wrong(Game.server.lastCode(PHONE)));
        Game.click(d, R.id.PhoneloginBtn);
        assertTrue(game.await(() -> "验证码错误".equals(Game.toast())));
        assertNull(Game.server.account(PHONE));
        // The very same dialog instance stays on screen, so the right code can be retyped in
        // place.
        assertTrue(Game.dialog() == d);

        Game.type(d, R.id.etAuthCode, Game.server.lastCode(PHONE));
        Game.click(d, R.id.PhoneloginBtn);
        assertTrue(game.awaitResult(200));
        assertEquals(Game.server.account(PHONE).get("uid"), game.result(200).get("pfUid"));
    }

    @Test
    public void bindPromptAfterLoginBindsPhoneAndCloses() {
        // With the bind prompt on, a new account gets a PassportPhoneBind dialog right after its
        // 200.
        Game.server.setBindPrompt(true);
        Game game = Game.started();
        Game.click(Game.dialog(), R.id.qregBtn);
        assertTrue(game.awaitResult(200));
        String username = Passport.getInstance().lastUser();
        Dialog d = Game.dialog();
        assertTrue(d instanceof PassportPhoneBind);
        getCode(game, d);
        Game.type(d, R.id.etAuthCode, Game.server.lastCode(PHONE));
        Game.click(d, R.id.BindBtn);
        assertTrue(game.await(() -> "绑定成功".equals(Game.toast())));
        assertFalse(d.isShowing());
        assertEquals(PHONE, Game.server.account(username).get("phone"));

        // another new account: the bind prompt comes again and closeBtn closes it
        BELSANO.getInstance().switchAccount();
        Game.click(Game.dialog(), R.id.qregBtn);
        // The condition also requires an instance other than d, so the already closed first prompt
        // cannot satisfy the wait.
        assertTrue(game.await(() -> Game.dialog() instanceof PassportPhoneBind && Game.dialog() != d));
        Dialog again = Game.dialog();
        Game.click(again, R.id.closeBtn);
        assertFalse(again.isShowing());
        // Closing the prompt leaves the new account's phone field as an empty string on the
        // server.
        assertEquals("", Game.server.account(Passport.getInstance().lastUser()).get("phone"));
    }

    @Test
    public void phoneBoundElsewhereIsReplacedAfterConfirm() {
        Game.server.setBindPrompt(true);
        Game game = Game.started();
        // an account that already has the phone (phone login)
        Game.click(Game.dialog(), R.id.phoneRegBtn);
        Dialog d = Game.dialog();
        getCode(game, d);
        Game.type(d, R.id.etAuthCode, Game.server.lastCode(PHONE));
        Game.click(d, R.id.PhoneloginBtn);
        assertTrue(game.awaitResult(200));
        // This first account, made by phone login, already owns PHONE on the server.
        String owner = Game.server.account(PHONE).get("username");

        BELSANO.getInstance().switchAccount();
        Game.click(Game.dialog(), R.id.qregBtn);
        assertTrue(game.await(() -> Game.dialog() instanceof PassportPhoneBind));
        String username = Passport.getInstance().lastUser();
        Dialog bind = Game.dialog();
        getCode(game, bind);
        Game.type(bind, R.id.etAuthCode, Game.server.lastCode(PHONE));
        Game.click(bind, R.id.BindBtn);
        // Binding a phone that another account owns raises a confirmation alert instead of binding
        // at once.
        assertTrue(game.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该手机号已绑定其他账号，是否换绑到当前账号？", shadowOf(confirm).getMessage().toString());
        // Until the positive button is pressed, the phone still belongs to the first account.
        assertEquals(owner, Game.server.account(PHONE).get("username"));
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(game.await(() -> "绑定成功".equals(Game.toast())));
        assertFalse(bind.isShowing());
        assertEquals(PHONE, Game.server.account(username).get("phone"));
        // Confirming moves the phone: the new account holds it and the first account's phone field
        // becomes empty.
        assertEquals("", Game.server.account(owner).get("phone"));
    }

    /** Types the phone and asks for a code; the server has sent it. */
    private static void getCode(Game game, Dialog d) {
        Game.type(d, R.id.etPhoneNumber, PHONE);
        Game.click(d, R.id.btGetCode);
        // Three conditions together: the sent toast, a code the server recorded for PHONE, and the
        // get-code button disabled by its countdown.
        assertTrue(game.await(() -> "验证码已发送".equals(Game.toast()) && Game.server.lastCode(PHONE) != null
                && !((Button) d.findViewById(R.id.btGetCode)).isEnabled()));
    }

    private static String wrong(String code) {
        // Returns a code that never equals the real one: 000000 maps to 111111, and anything else
        // maps to 000000.
        return code.equals("000000") ? "111111" : "000000";
    }
}
