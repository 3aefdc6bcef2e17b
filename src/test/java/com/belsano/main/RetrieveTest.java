/*
 * Walks the password-recovery and customer-service screens reached from the login dialog. askFor
 * enters an account on the recovery screen and waits for whichever dialog that account leads to:
 * PassportRetrievePwdA when nothing is bound, PassportRetrievePwdB when a phone or mail is.
 * sendCode, editPassword and login then carry the flow through code verification and the new
 * password. The flow ends with a fresh login checked against the server's uid. The support-button
 * tests set the server's support settings before start, then check whether Unicorn.lastSource was
 * set or a view intent was started.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsano.manifest.R;
import com.qiyukf.unicorn.api.Unicorn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Retrieve password, customer service from the retrieve screens. */
@RunWith(RobolectricTestRunner.class)
public class RetrieveTest {
    private static final String PHONE = "13900139000";

    @Before
    @After
    public void reset() {
        Game.server.reset();
    }

    @Test
    public void retrievePasswordByPhoneThenNewPasswordLogsIn() {
        // Phone login creates the account that owns PHONE; a mail is then set on the server for
        // that same account.
        Game game = Game.started();
        // an account with a bound phone (phone login) and a mail
        Game.click(Game.dialog(), R.id.phoneRegBtn);
        sendCode(game, Game.dialog(), R.id.etPhoneNumber, PHONE);
        Game.type(Game.dialog(), R.id.etAuthCode, Game.server.lastCode(PHONE));
        Game.click(Game.dialog(), R.id.PhoneloginBtn);
        assertTrue(game.awaitResult(200));
        String username = Game.server.account(PHONE).get("username");
        Game.server.setEmail(username, "ab@mail.example");
        BELSANO.getInstance().switchAccount();

        // With a phone bound, the account leads to PassportRetrievePwdB.
        Dialog b = askFor(game, username, PassportRetrievePwdB.class);
        // Masks keep the first three and last four digits, so 13900139000 becomes 139****9000, and
        // the mail keeps its first two characters before ***.
        assertEquals("139****9000", text(b, R.id.phoneTextv));
        assertEquals("ab***@mail.example", text(b, R.id.mailTextv));
        assertEquals(View.VISIBLE, b.findViewById(R.id.mailRelativeL).getVisibility());
        Game.click(b, R.id.phoneRelativeL);
        Dialog verify = Game.dialog();
        assertTrue(verify instanceof PassportRetrievePwdBVerify);
        assertEquals("手机号", text(verify, R.id.tvPhoneNumber));
        assertEquals("139****9000", text(verify, R.id.tvPhoneOrMail));
        sendCode(game, verify, R.id.etPhoneOrMail, PHONE);
        Game.type(verify, R.id.etAuthCode, Game.server.lastCode(PHONE));
        Game.click(verify, R.id.nextBtn);
        // A correct phone code moves on to the password editor.
        assertTrue(game.await(() -> Game.dialog() instanceof PassportEditPwd));

        Dialog edit = Game.dialog();
        LoginTest.toggles(edit, R.id.pwdToggleBtn1, R.id.EditPwdText1);
        LoginTest.toggles(edit, R.id.pwdToggleBtn2, R.id.EditPwdText2);
        editPassword(game, "newpass1");
        assertEquals("newpass1", Game.server.account(username).get("password"));
        login(game, username, "newpass1");
    }

    @Test
    public void nothingBoundLeadsToAMailOnlyToBAndWrongCodeIsRefused() {
        Game game = Game.started();
        LoginTest.account(game, "dave", "oldpass");
        Game.click(Game.dialog(), R.id.retrievePassTextV);
        Game.type(Game.dialog(), R.id.confirmAccountEditT, "nobody");
        Game.click(Game.dialog(), R.id.confirmAccountBtn);
        // An unknown account only gives a toast and leaves the recovery screen showing.
        assertTrue(game.await(() -> "账号不存在".equals(Game.toast())));
        assertTrue(Game.dialog() instanceof PassportRetrievePwd);
        // askFor starts by clicking 忘记密码 on the login dialog, so this click has to lead back
        // there.
        Game.click(Game.dialog(), R.id.retrievePwdRelativeL);

        // With no phone and no mail, the account gets PassportRetrievePwdA, whose back row returns
        // to the login dialog.
        askFor(game, "dave", PassportRetrievePwdA.class);
        Game.click(Game.dialog(), R.id.retrievePwdRelativeL);
        assertTrue(Game.dialog() instanceof PassportLogin);

        Game.server.setEmail("dave", "dave@mail.example");
        Dialog b = askFor(game, "dave", PassportRetrievePwdB.class);
        // With only a mail set, the phone row is GONE and the mail route is the only one left.
        assertEquals(View.GONE, b.findViewById(R.id.phoneRelativeL).getVisibility());
        assertEquals("da***@mail.example", text(b, R.id.mailTextv));
        Game.click(b, R.id.mailRelativeL);
        Dialog verify = Game.dialog();
        assertEquals("邮箱", text(verify, R.id.tvPhoneNumber));
        sendCode(game, verify, R.id.etPhoneOrMail, "dave@mail.example");
        String code = Game.server.lastCode("dave@mail.example");
        // 000000 becomes 111111 and anything else becomes 000000, so the typed code never matches.
        Game.type(verify, R.id.etAuthCode, code.equals("000000") ? "111111" : "000000");
        Game.click(verify, R.id.nextBtn);
        assertTrue(game.await(() -> "验证码错误".equals(Game.toast())));
        assertTrue(Game.dialog() == verify);
        Game.type(verify, R.id.etAuthCode, code);
        Game.click(verify, R.id.nextBtn);
        assertTrue(game.await(() -> Game.dialog() instanceof PassportEditPwd));
        editPassword(game, "newpass2");
        login(game, "dave", "newpass2");
    }

    @Test
    public void kefuButtonOpensQiYuWithAppkey() {
        Game.server.setKefu("qiyu-appkey", "");
        // Cleared so the assertion below can only pass on a source set by this click.
        Unicorn.lastSource = null;
        Game game = Game.started();
        Game.click(Game.dialog(), R.id.retrieveUserTextV);
        Dialog d = Game.dialog();
        assertTrue(d instanceof PassportRetrieveAccount);
        assertEquals(View.VISIBLE, d.findViewById(R.id.kefuBtn).getVisibility());
        Game.click(d, R.id.kefuBtn);
        // With an appkey, the button opens Unicorn with the game id in the product description and
        // starts no activity.
        assertEquals("game_id:" + ConstNB.GAME_ID, Unicorn.lastSource.productDetail.getDesc());
        assertNull(shadowOf(game.activity).getNextStartedActivity());
    }

    @Test
    public void kefuButtonOpensKefuUrlWithoutAppkey() {
        // Without an appkey but with a url, the button starts a view intent on that url carrying
        // game_id and sign, and leaves Unicorn untouched.
        Game.server.setKefu("", "https://kefu.example/chat");
        Unicorn.lastSource = null;
        Game game = Game.started();
        LoginTest.account(game, "erin", "pass");
        Dialog a = askFor(game, "erin", PassportRetrievePwdA.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.kefuBtn).getVisibility());
        Game.click(a, R.id.kefuBtn);
        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        assertTrue(url, url.startsWith("https://kefu.example/chat?"));
        assertTrue(url, url.contains("game_id=" + ConstNB.GAME_ID) && url.contains("sign="));
        assertNull(Unicorn.lastSource);
    }

    @Test
    public void kefuButtonHiddenWithoutAppkeyOrUrl() {
        Game game = Game.started();
        Game.click(Game.dialog(), R.id.retrieveUserTextV);
        // With neither setting, the button is INVISIBLE on both the account and password screens;
        // it is hidden but keeps its layout space.
        assertEquals(View.INVISIBLE, Game.dialog().findViewById(R.id.kefuBtn).getVisibility());
        Game.click(Game.dialog(), R.id.retrieveAccountRelativeL);
        LoginTest.account(game, "frank", "pass");
        Dialog a = askFor(game, "frank", PassportRetrievePwdA.class);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.kefuBtn).getVisibility());
    }

    /** From the login dialog: 忘记密码, the account, 确定; waits for the screen it leads to. */
    private static Dialog askFor(Game game, String account, Class<? extends Dialog> next) {
        Game.click(Game.dialog(), R.id.retrievePassTextV);
        Game.type(Game.dialog(), R.id.confirmAccountEditT, account);
        Game.click(Game.dialog(), R.id.confirmAccountBtn);
        // isInstance also accepts subclasses; the wait ends as soon as the current dialog is of
        // the expected kind.
        assertTrue(game.await(() -> next.isInstance(Game.dialog())));
        return Game.dialog();
    }

    private static void sendCode(Game game, Dialog d, int field, String target) {
        Game.type(d, field, target);
        Game.click(d, R.id.btGetCode);
        Button button = d.findViewById(R.id.btGetCode);
        // The server must have recorded a code for the target and the button must be disabled by
        // its countdown; the toast is checked only after this wait.
        assertTrue(game.await(() -> Game.server.lastCode(target) != null && !button.isEnabled()));
        assertEquals("验证码已发送", Game.toast());
    }

    /** On PassportEditPwd: differing passwords are refused, then the new one is set and the login dialog shows. */
    private static void editPassword(Game game, String password) {
        Dialog edit = Game.dialog();
        Game.type(edit, R.id.EditPwdText1, password);
        // A trailing x makes the fields differ; the refusal is checked without waiting, and the
        // editor must stay on screen.
        Game.type(edit, R.id.EditPwdText2, password + "x");
        Game.click(edit, R.id.verifyEditPwdBtn);
        assertEquals("输入密码不一致，请重新输入", Game.toast());
        assertTrue(Game.dialog() == edit);
        Game.type(edit, R.id.EditPwdText2, password);
        Game.click(edit, R.id.verifyEditPwdBtn);
        assertTrue(game.await(() -> Game.dialog() instanceof PassportLogin));
        assertEquals("密码修改成功", Game.toast());
    }

    private static void login(Game game, String username, String password) {
        // Only codes added after this count can satisfy the wait, so a 200 from an earlier login
        // in the same test does not pass it at once.
        int before = game.codes.size();
        Dialog d = Game.dialog();
        Game.type(d, R.id.username, username);
        Game.type(d, R.id.password, password);
        Game.click(d, R.id.loginBtn);
        BooleanSupplier loggedIn = () -> game.codes.subList(before, game.codes.size()).contains(200);
        assertTrue(game.await(loggedIn));
        // The logged-in uid must be the server's uid for that username, which ties the login to
        // the new password.
        assertEquals(Game.server.account(username).get("uid"), game.result(200).get("pfUid"));
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
