/*
 * Covers the share dialog, phone binding through the server's page, and the bind calls made
 * without UI. share() calls the game-facing share method and returns the dialog it shows; pick()
 * clicks one platform and checks the last 420 and its plat extra. The page test posts the page's
 * own forms with post(), reading the redirect instead of following it. It then hands the page url
 * and the success url to the WebView's client to see which one ends the bind. The UI-less tests
 * call the bind methods directly and read the code, msg, data and is_bind_mobile extras of each
 * result.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belsano.manifest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Share, bind phone with the server's page, bind phone without UI. */
@RunWith(RobolectricTestRunner.class)
public class ShareBindTest {

    @Test
    public void shareShowsOnlyTheSetPlatformsAndCancelGives421() {
        Game game = Game.started();
        // Only platforms given a non-empty key show: weixin and weibo get one, qq gets an empty
        // key, and pyq and qzone are never set.
        BELSANO.getInstance().setWeixinShare("wx01");
        BELSANO.getInstance().setWeiboShare("wb01");
        BELSANO.getInstance().setQQShare("");
        Dialog d = share();
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_weixin).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_weibo).getVisibility());
        for (int id : new int[]{R.id.layout_pyq, R.id.layout_qq, R.id.layout_qzone}) {
            assertEquals(View.GONE, d.findViewById(id).getVisibility());
        }
        Game.click(d, R.id.btn_cancel);
        assertFalse(d.isShowing());
        // Cancel closes the dialog, and the newest code in the list is 421.
        assertEquals(Integer.valueOf(421), game.codes.get(game.codes.size() - 1));
    }

    @Test
    public void eachPlatformGoesToItsSdkAndGives420WithItsPlat() {
        Game game = Game.started();
        BELSANO b = BELSANO.getInstance();
        // wx01 and qq01 each serve two platforms, so each loop below varies only the scene or the
        // flag.
        b.setWeixinShare("wx01");
        b.setPyqShare("wx01");
        b.setWeiboShare("wb01");
        b.setQQShare("qq01");
        b.setQzoneShare("qq01");

        // WeChat open SDK: the request goes to WeChat's entry activity, scene 0 = chat, 1 = moments
        String[] plats = {"weixin", "pyq"};
        int[] layouts = {R.id.layout_weixin, R.id.layout_pyq};
        for (int i = 0; i < 2; i++) {
            pick(game, layouts[i], plats[i]);
            // These requests are read from activities started on the application, while the qq
            // ones below come from game.activity.
            Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.tencent.mm", wx.getComponent().getPackageName());
            assertEquals("weixin://sendreq?appid=wx01", wx.getStringExtra("_mmessage_content"));
            // The scene equals the loop index: 0 for weixin, 1 for pyq.
            assertEquals(i, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            assertEquals("https://game.example/share", wx.getStringExtra("_wxwebpageobject_webpageUrl"));
        }

        // no Weibo client here
        pick(game, R.id.layout_weibo, "weibo");
        assertEquals("分享失败，没有安装微博客户端", Game.toast());
        // Nothing is started when that client is absent; only the toast reports it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // QQ and Qzone through Tencent.shareToQQ: cflag 2 = QQ, 1 = Qzone
        plats = new String[]{"qq", "qzone"};
        layouts = new int[]{R.id.layout_qq, R.id.layout_qzone};
        for (int i = 0; i < 2; i++) {
            pick(game, layouts[i], plats[i]);
            Intent qq = shadowOf(game.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, qq.getAction());
            assertEquals("com.tencent.mobileqq", qq.getPackage());
            assertEquals("qq01", qq.getStringExtra("appId"));
            // 2 - i gives cflag 2 for qq and 1 for qzone.
            assertEquals(2 - i, qq.getIntExtra("cflag", 0));
            assertEquals("标题", qq.getStringExtra("title"));
            assertEquals("https://game.example/share", qq.getStringExtra("targetUrl"));
        }
    }

    @Test
    public void bindPhoneShowsTheServersPageAndItsSuccessGives307() throws Exception {
        String phone = "13800138001"; // a number no other test binds
        Game game = Game.loggedIn();
        String uid = NB.getInstance().getPFUid(), token = NB.getInstance().getNBToken();
        BELSANO.getInstance().bindPhone();
        // The latest dialog must hold the bind WebView, not merely exist.
        assertTrue(game.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.nbbindphone_webview) != null));
        Dialog d = ShadowDialog.getLatestDialog();
        WebView web = d.findViewById(R.id.nbbindphone_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page url is the server url plus the bind path, with the current uid and token as
        // query parameters.
        assertEquals(Game.server.url() + "/passport/mobile/bind-page?uid=" + uid + "&token=" + token, page);

        // the person sends a code and binds on the page
        String form = "uid=" + uid + "&token=" + token + "&mobile=" + phone;
        // Sending a code gives no redirect, so post returns null; the server now holds a code for
        // phone, which the bind form uses.
        assertNull(post(page, form + "&action=sendcode"));
        String success = post(page, form + "&action=bind&smscode=" + Game.server.lastCode(phone));
        assertTrue(success.endsWith("belsano_e9jGvY8C_success"));
        // the page itself stays in the WebView; its success url ends the bind
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page));
        assertFalse(game.codes.contains(307));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, success));
        assertTrue(game.codes.contains(307));
        assertFalse(d.isShowing());
        assertEquals(phone, Game.server.account(Passport.getInstance().lastUser()).get("phone"));
    }

    @Test
    public void bindWithoutUiGivesCodeBindAndCheckResults() {
        String phone = "13800138002"; // a number no other test binds
        Game game = Game.loggedIn();
        BELSANO b = BELSANO.getInstance();
        String uid = NB.getInstance().getPFUid(), token = NB.getInstance().getNBToken();

        b.bindMobileCheck(uid, token);
        // Before any binding, the check reports is_bind_mobile as 0.
        assertTrue(game.awaitResult(406));
        assertEquals("0", game.result(406).get("is_bind_mobile"));

        b.getAuthCode(phone, "");
        assertTrue(game.awaitResult(405));
        assertEquals("200", game.result(405).get("code"));
        assertEquals("验证码已发送", game.result(405).get("msg"));

        b.bindMobile(phone, "", Game.server.lastCode(phone));
        assertTrue(game.awaitResult(402));
        assertEquals("200", game.result(402).get("code"));
        assertEquals("绑定成功", game.result(402).get("msg"));

        // Clearing both lists makes the next awaitResult(406) and result(406) reflect only the
        // second check, not the first.
        game.codes.clear();
        game.extras.clear();
        b.bindMobileCheck(uid, token);
        assertTrue(game.awaitResult(406));
        Map<String, String> check = game.result(406);
        assertEquals("200", check.get("code"));
        assertEquals("1", check.get("is_bind_mobile"));
        // The bound number comes back masked inside data, so 13800138002 shows as 138****8002.
        assertTrue(check.get("data").contains("\"mobile\":\"138****8002\""));
    }

    @Test
    public void bindWithoutUiFailuresGive404_403_407() {
        String phone = "13800138003"; // a number no other test binds
        Game game = Game.loggedIn();
        BELSANO b = BELSANO.getInstance();

        // A five-digit number fails the format check and gives 404 carrying code 401.
        b.getAuthCode("12345", "");
        assertTrue(game.awaitResult(404));
        assertEquals("401", game.result(404).get("code"));
        assertEquals("手机号格式不正确", game.result(404).get("msg"));

        b.getAuthCode(phone, "");
        assertTrue(game.awaitResult(405));
        // The always-wrong code gives 403 carrying code 406.
        b.bindMobile(phone, "", "000000".equals(Game.server.lastCode(phone)) ? "111111" : "000000");
        assertTrue(game.awaitResult(403));
        assertEquals("406", game.result(403).get("code"));
        assertEquals("验证码错误", game.result(403).get("msg"));

        // A bad token gives 407 with an empty JSON object as data and an empty is_bind_mobile.
        b.bindMobileCheck(NB.getInstance().getPFUid(), "bad-token");
        assertTrue(game.awaitResult(407));
        Map<String, String> check = game.result(407);
        assertEquals("401", check.get("code"));
        assertEquals("登录已失效", check.get("msg"));
        assertEquals("{}", check.get("data"));
        assertEquals("", check.get("is_bind_mobile"));
    }

    /** share() as the game calls it; the dialog it shows. */
    private static Dialog share() {
        BELSANO.getInstance().share(1, "", Game.server.url() + "/share.png", "标题", "内容", "https://game.example/share");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** Shares, picks a platform and checks its 420. */
    private static void pick(Game game, int layout, String plat) {
        Dialog d = share();
        // Clicks the layout's first child; performClick returns true only when that child has a
        // click listener.
        assertTrue(((ViewGroup) d.findViewById(layout)).getChildAt(0).performClick());
        assertFalse(d.isShowing());
        // Reads the newest entries, because earlier picks in the same test left their own 420s and
        // plats.
        assertEquals(Integer.valueOf(420), game.codes.get(game.codes.size() - 1));
        assertEquals(plat, game.extras.get(game.extras.size() - 1).get("plat"));
    }

    /** A form the page posts to itself; the Location it redirects to (null when it shows the page again). */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header of the redirect itself can be read.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the exchange before the header is read.
        conn.getResponseCode();
        return conn.getHeaderField("Location");
    }
}
