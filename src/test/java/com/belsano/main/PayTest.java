/*
 * Runs recharges requested by the logged-in game page through the NBPay dialog, its pay method
 * list and the test server's pay pages. It checks the result codes handed to the game: 300 once
 * the server marks the order paid, and 301 when the pay is closed or fails. The server's pay
 * methods are set per test and put back to alipay and weixin after each. payPageEnds follows the
 * pay page's redirect over plain HTTP and hands the Location to the pay WebView's client, after
 * which that page's dialog must be gone.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsano.manifest.R;
import com.reyun.sdk.TrackingIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Recharge from the game page through the NBPay dialog and the server's pay pages; its branches. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * %d is the amount in whole units: an amount of 6 becomes an order_amount of 600 on the
     * server, as the alipay test checks.
     */
    private static final String RECHARGE = "edg://recharge?{\"amount\":%d,\"serverid\":\"s1\",\"custom\":\"x\"}";

    @After
    public void defaultPayMethods() {
        Game.server.setPayMethods("alipay", "weixin");
    }

    @Test
    public void rechargePaidWithAlipayGives300() {
        Game.server.setPayMethods("alipay", "unionpay", "weixin");
        Game game = Game.loggedIn();
        Dialog pay = recharge(game, 6);
        assertEquals("充值", text(pay, R.id.nbpay_goods_name));
        assertEquals("6.00元", text(pay, R.id.nbpay_amount));
        ListView methods = pay.findViewById(R.id.pay_method);
        assertEquals(2, methods.getAdapter().getCount()); // unionpay is left out
        // The rows keep the server's order among the methods shown, so alipay is first and weixin
        // second.
        assertEquals("支付宝", rowName(methods, 0));
        assertEquals("微信支付", rowName(methods, 1));

        Game.click(pay, R.id.nbpay_submit); // alipay, the first, is checked
        String url = shadowOf(payPage()).getLastLoadedUrl();
        // Alipay loads the server's pay page straight after submit, with the order id in the
        // query.
        assertTrue(url, url.startsWith(Game.server.url() + "/pf/alipay-new/?sdk_order_id="));
        String id = Uri.parse(url).getQueryParameter("sdk_order_id");
        assertEquals("600", Game.server.order(id).get("order_amount"));
        Game.server.markPaid(id);
        payPageEnds();

        assertEquals("充值成功", text(pay, R.id.nbpay_finish_title));
        // The 300 result's cpOrderId begins with SDK, while the tracker receives the server's
        // order id.
        assertTrue(game.awaitResult(300));
        assertTrue(game.result(300).get("cpOrderId").startsWith("SDK"));
        assertEquals(id, TrackingIO.paymentOrderId);
        Game.click(pay, R.id.nbpay_finish_btn);
        assertFalse(pay.isShowing());
        // The end of paying is awaited after the finish button, so that a later recharge can open.
        assertTrue(game.await(() -> !NB.getInstance().isPaying()));
    }

    @Test
    public void weixinFailPageLeadsBackToTheMethods() {
        Game game = Game.loggedIn();
        Dialog pay = recharge(game, 6);
        pickWeixin(pay);
        Game.click(pay, R.id.nbpay_submit);
        // NBPayWx asks the server for its pay url first
        assertTrue(game.await(() -> payPage() != null && shadowOf(payPage()).getLastLoadedUrl() != null));
        assertTrue(shadowOf(payPage()).getLastLoadedUrl().startsWith(Game.server.url() + "/pf/weixin/pay?"));
        payPageEnds(); // not paid

        // An unpaid redirect shows the failure page, whose button offers switching the method, and
        // no 300 or 301 is sent yet.
        assertEquals("充值失败", text(pay, R.id.nbpay_finish_title));
        assertEquals("切换支付方式", text(pay, R.id.nbpay_finish_btn));
        assertFalse(game.codes.contains(300) || game.codes.contains(301));
        Game.click(pay, R.id.nbpay_finish_btn);
        ListView methods = pay.findViewById(R.id.pay_method);
        assertEquals(2, methods.getAdapter().getCount());

        // The second submit's order is marked paid before its page ends, which this time gives
        // 300.
        Game.click(pay, R.id.nbpay_submit);
        Game.server.markPaid(Uri.parse(shadowOf(payPage()).getLastLoadedUrl()).getQueryParameter("sdk_order_id"));
        payPageEnds();
        assertTrue(game.awaitResult(300));
    }

    @Test
    public void weixinOrderInfoRefusedIsAPayFailure() {
        Game game = Game.loggedIn();
        Dialog pay = recharge(game, 6);
        pickWeixin(pay);
        Game.server.reset(); // the server no longer knows the order: order-info answers 404
        Game.click(pay, R.id.nbpay_submit);

        // A refused order-info request shows the order toast and the failure page; 301 comes once
        // that page is closed, and paying has ended by then.
        assertTrue(game.await(() -> "下单失败，请稍候再试".equals(Game.toast())));
        assertEquals("充值失败", text(pay, R.id.nbpay_finish_title));
        Game.click(pay, R.id.nbpay_finish_close);
        assertTrue(game.awaitResult(301));
        assertFalse(NB.getInstance().isPaying());
    }

    @Test
    public void pfMethodIsNotSupported() {
        Game.server.setPayMethods("pf");
        Game game = Game.loggedIn();
        Dialog pay = recharge(game, 6);
        Game.click(pay, R.id.nbpay_submit);
        // The pf method is rejected on submit with a toast, a 301 result and a closed dialog.
        assertEquals("暂不支持此支付方式，请联系客服.", Game.toast());
        assertTrue(game.awaitResult(301));
        assertFalse(pay.isShowing());
        assertFalse(NB.getInstance().isPaying());
    }

    @Test
    public void secondPayWaitsAndClosingGives301() {
        Game game = Game.loggedIn();
        Dialog pay = recharge(game, 6);
        // A second recharge during the first is answered only by the in-progress toast.
        assertTrue(game.page(String.format(RECHARGE, 12)));
        assertEquals("支付正在进行", Game.toast());

        Game.click(pay, R.id.nbpay_close);
        assertFalse(pay.isShowing());
        // Closing with nbpay_close gives 301, carrying an SDK order id, and ends the paying state.
        assertTrue(game.awaitResult(301));
        assertTrue(game.result(301).get("cpOrderId").startsWith("SDK"));
        assertFalse(NB.getInstance().isPaying());
        assertNotNull(recharge(game, 12)); // the next pay opens again
    }

    @Test
    public void refusedOrderAndPayBeforeLogin() {
        Game game = Game.loggedIn();
        // the server refuses an order of 0
        assertTrue(game.page(String.format(RECHARGE, 0)));
        assertTrue(game.awaitResult(301));
        assertEquals("订单创建失败，请稍候再试.", Game.toast());
        assertNull(shown(R.id.nbpay_submit));
        assertFalse(NB.getInstance().isPaying());

        // After logout, a recharge is refused locally with a login toast and hands no new result
        // to the game, as the unchanged code count shows.
        BELSANO.getInstance().logout();
        int results = game.codes.size();
        assertTrue(game.page(String.format(RECHARGE, 6)));
        assertEquals("请先登录帐号", Game.toast());
        assertNull(shown(R.id.nbpay_submit));
        assertEquals(results, game.codes.size());
    }

    /** The game page asks for a recharge; the NBPay dialog it opens. */
    private static Dialog recharge(Game game, int amount) {
        assertTrue(game.page(String.format(RECHARGE, amount)));
        // The dialog opens asynchronously, so it is awaited before being looked up.
        assertTrue(game.await(() -> shown(R.id.nbpay_submit) != null));
        return shown(R.id.nbpay_submit);
    }

    /** Picks weixin, the second pay method. */
    private static void pickWeixin(Dialog pay) {
        ListView methods = pay.findViewById(R.id.pay_method);
        // Clicks row 1 through the list's item-click path with a freshly built row view; the id
        // argument is 1 as well.
        methods.performItemClick(methods.getAdapter().getView(1, null, methods), 1, 1);
        shadowOf(Looper.getMainLooper()).idle(); // the list shows the pick
    }

    /** The showing pay page's WebView (NBPayAli / NBPayWx). */
    private static WebView payPage() {
        Dialog d = shown(R.id.nbpay_webview);
        return d == null ? null : (WebView) d.findViewById(R.id.nbpay_webview);
    }

    /** The server's pay page runs: the url it leads to goes to the pay WebView's client, as the WebView hands it. */
    private static void payPageEnds() {
        WebView page = payPage();
        // Redirects are not followed, so the Location header is the url the page would have sent
        // the WebView to.
        String location = Game.follow(shadowOf(page).getLastLoadedUrl());
        assertNotNull(location);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, location);
        // Handing that url to the client must dismiss the pay page's dialog.
        assertNull(payPage());
    }

    /** The showing dialog that has this view. */
    private static Dialog shown(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String rowName(ListView list, int i) {
        // Builds a fresh row view from the adapter and reads its method name from it.
        return text(list.getAdapter().getView(i, null, list), R.id.pay_method_name);
    }

    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
