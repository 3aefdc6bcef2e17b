package com.belsano.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsano.helper.NBUtils;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.belsano.manifest.R;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.Unicorn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import ui.anew.com.myfloatview.HuChiFloatView;

/** Float ball and user menu, customer service (QiYu). */
@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {
    /**
     * Menu entry urls point at the test server, so a loaded page can be matched by its prefix.
     */
    private static final String HOST = Game.server.url();
    private HttpServer imageHost;

    /**
     * Runs before and after every test, because Unicorn's fields are static: a value left by one
     * test would decide the next test's null checks.
     */
    @Before
    @After
    public void clean() {
        Game.server.reset();
        Unicorn.appKey = null;
        Unicorn.unreadListener = null;
        Unicorn.userInfo = null;
        Unicorn.lastSource = null;
        Unicorn.lastTitle = null;
        // stop(0) returns without waiting for open exchanges.
        if (imageHost != null) imageHost.stop(0);
    }

    @Test
    public void ballDragsAndItsTapOpensTheMenuWithTheEntriesPages() throws Exception {
        // Each entry is a name, a url and a flag. Only the third entry's flag is "1".
        Game.server.setMenu("用户中心", HOST + "/mm/user", "0", "礼包", HOST + "/mm/gift", "0",
                "客服", HOST + "/mm/kefu", "1");
        Game game = Game.loggedIn();
        HuChiFloatView ball = ball(game);
        float x = ball.getX(), y = ball.getY();
        // A drag of (100, 50) must move the ball by exactly that much and must not open the menu.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        Thread.sleep(200); // a finger that drags is down longer than a tap
        touch(ball, MotionEvent.ACTION_MOVE, 110, 60);
        touch(ball, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(x + 100, ball.getX(), 0.1);
        assertEquals(y + 50, ball.getY(), 0.1);
        assertNull(menu());

        tap(ball);
        LeftPopupWindows menu = menu();
        assertTrue(menu.isShowing());
        ListView list = menu.getContentView().findViewById(R.id.mm_ListV);
        WebView web = menu.getContentView().findViewById(R.id.mm_WebV);
        assertTrue(list.getAdapter() instanceof NBMMListAdapter);
        // One row per entry, three in all.
        assertEquals(3, list.getChildCount());
        assertEquals("礼包", ((TextView) list.getChildAt(1).findViewById(R.id.mm_TextV)).getText().toString());
        // the first entry's page, with the user's uid and token
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith(HOST + "/mm/user?"));
        // The "&" on both sides makes the uid and the token middle parameters, so a longer value
        // that only starts with them won't match.
        assertTrue(url.contains("&uid=" + NB.getInstance().getPFUid() + "&"));
        assertTrue(url.contains("&token=" + NB.getInstance().getNBToken() + "&"));

        pick(list, 1);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(HOST + "/mm/gift?"));
        assertEquals(1, NB.getInstance().getMenuIndex());
        // The picked row takes 0xFF444444 and the other rows keep 0xFF2B2B2B.
        assertEquals(0xFF444444, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(0xFF2B2B2B, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        // without a kefu appkey QiYu isn't started and the customer service entry shows its page
        assertNull(Unicorn.appKey);
        assertNull(Unicorn.unreadListener);
        pick(list, 2);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(HOST + "/mm/kefu?"));
        assertNull(Unicorn.lastSource);
    }

    @Test
    public void ballFollowsTheLifecycleAndShowsThePopImage() throws Exception {
        Game.server.setPopUrl(imageUrl());
        Game game = Game.loggedIn();
        HuChiFloatView ball = ball(game);
        // made on the first start, before the init answer: no pop url yet, so the fallback image
        assertEquals(R.drawable.nb_wm_img_move, shadowOf(pop(ball).getDrawable()).getCreatedFromResId());

        // the menu doesn't animate while the app goes away and comes back, and does again 200 ms after
        BELSANO.getInstance().startMM();
        LeftPopupWindows menu = menu();
        game.controller.pause();
        assertEquals(0, menu.getAnimationStyle());
        game.controller.resume();
        assertEquals(0, menu.getAnimationStyle());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(R.style.AnimationLeftFade, menu.getAnimationStyle());
        menu.dismiss();

        // Stopping detaches the ball, and coming back reattaches that same instance instead of
        // making a new one.
        game.controller.pause().stop();
        assertNull(ball.getParent());
        game.controller.restart().start().resume();
        assertSame(ball, ball(game));

        // Logout detaches the ball and forgets it, so it isn't found again.
        BELSANO.getInstance().logout();
        assertNull(ball.getParent());
        assertNull(ball(game));
        // the next start makes a new ball, now with the pop url of the init answer
        game.controller.pause().stop();
        game.controller.restart().start().resume();
        HuChiFloatView next = ball(game);
        assertNotNull(next);
        // Glide loads over loopback off the main thread, so the drawable type is polled.
        assertTrue(game.await(() -> pop(next).getDrawable() instanceof GlideDrawable));

        game.controller.pause().stop().destroy();
        assertNull(next.getParent());
    }

    @Test
    public void kefuAppkeyStartsQiYuWhoseUnreadCountShowsRedPoints() {
        Game.server.setKefu("key01", "");
        Game game = Game.loggedIn();
        assertEquals("key01", Unicorn.appKey);
        assertEquals(NB.getInstance().getPFUid(), Unicorn.userInfo.userId);
        HuChiFloatView ball = ball(game);
        View ballRed = ball.findViewById(R.id.barRed);
        tap(ball);
        ListView list = menu().getContentView().findViewById(R.id.mm_ListV);
        int kefu = NB.getInstance().getKefuIndex();
        assertEquals(1, kefu); // the default menu: 用户中心, 联系客服

        Unicorn.unreadListener.onUnreadCountChange(2);
        // The unread change reaches the views only once the main looper runs.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, ballRed.getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(kefu).findViewById(R.id.mm_ImageRed).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.mm_ImageRed).getVisibility());
        Unicorn.unreadListener.onUnreadCountChange(0);
        assertEquals(View.GONE, ballRed.getVisibility());

        // the kefu entry opens QiYu with the app, the game and the user, and its red point goes
        WebView web = menu().getContentView().findViewById(R.id.mm_WebV);
        // Kept before the pick, to show that opening QiYu loads no page in the menu.
        String page = shadowOf(web).getLastLoadedUrl();
        pick(list, kefu);
        ProductDetail product = Unicorn.lastSource.productDetail;
        assertEquals(NBUtils.getAppName(game.activity) + NBUtils.getVersion(game.activity), product.getTitle());
        assertEquals("game_id:" + ConstNB.GAME_ID, product.getDesc());
        assertEquals("uid:" + NB.getInstance().getPFUid(), product.getNote());
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, list.getChildAt(kefu).findViewById(R.id.mm_ImageRed).getVisibility());

        // a QiYu notification brings the app back with this intent: the chat opens
        Unicorn.lastSource = null;
        game.controller.newIntent(new Intent().putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN", "msg"));
        assertNotNull(Unicorn.lastSource);
        assertEquals("返回", Unicorn.lastTitle);
        // The notification extra must be gone from the activity's intent once it has been handled.
        assertFalse(game.activity.getIntent().hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN"));
    }

    /**
     * The first HuChiFloatView under the content view, or null when none is attached.
     */
    private static HuChiFloatView ball(Game game) {
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof HuChiFloatView) return (HuChiFloatView) content.getChildAt(i);
        }
        return null;
    }

    private static ImageView pop(HuChiFloatView ball) {
        return ball.findViewById(R.id.pop);
    }

    /** The user menu the ball opened (BELSANO keeps it). */
    private static LeftPopupWindows menu() {
        try {
            // The field name must match BELSANO's field; after a rename this throws
            // AssertionError.
            java.lang.reflect.Field f = BELSANO.class.getDeclaredField("leftPopupWindows");
            f.setAccessible(true);
            return (LeftPopupWindows) f.get(BELSANO.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Down and up at the same point with no pause, so it is a tap and not a drag. The idle runs
     * whatever the tap posted.
     */
    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(getMainLooper()).idle();
    }

    private static void pick(ListView list, int position) {
        // The row id passed is the position.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(getMainLooper()).idle();
    }

    /** A PNG served on loopback, as an image host would serve the pop image. */
    private String imageUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG ignores the quality argument.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port. Backlog 0 means the system default.
        imageHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        imageHost.createContext("/pop.png", ex -> {
            // The length is sent exactly, so the client reads the whole body.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        imageHost.start();
        return "http://127.0.0.1:" + imageHost.getAddress().getPort() + "/pop.png";
    }
}
