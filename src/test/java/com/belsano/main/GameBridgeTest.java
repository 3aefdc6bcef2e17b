package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import com.belsano.manifest.R;
import com.lufeifan.game.LFFSDK.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** The game page's edg:// calls reach the SDK; server and role go with the next pay order. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {

    @Test
    public void gamePageCallsReachTheSdkAndGoWithTheNextOrder() {
        Game game = Game.loggedIn();
        NB nb = NB.getInstance();
        String uid = nb.getPFUid();

        // The nickname is percent-encoded in the url; the stored role_name check shows it is kept
        // decoded. The new role's id is ROLE plus the platform uid, at level 1.
        assertTrue(game.page("edg://updateNick?{\"serverid\":\"s1\",\"nickname\":\"%E5%BC%A0%E4%B8%89\"}"));
        assertEquals("张三", SharedPrefsUtil.getValue(game.activity, "lffsdk_info", "role_name", ""));
        assertTrue(submitted("CREATE_ROLE"));
        assertEquals("s1", nb.getServerId());
        assertEquals("张三", nb.getRoleName());
        assertEquals("ROLE" + uid, nb.getRoleId());
        assertEquals("1", nb.getRoleLevel());
        assertFalse(nb.getRoleCreateTime().isEmpty());

        // the server is chosen by its (encoded) name; the role name comes from what updateNick kept
        assertTrue(game.page("edg://loginServer?{\"serverid\":\"s2\",\"servername\":\"%E4%B8%80%E5%8C%BA\"}"));
        assertTrue(submitted("SELECT_SERVER"));
        assertEquals("s2", nb.getServerId());
        assertEquals("一区", nb.getServerName());
        assertEquals("张三", nb.getRoleName());

        assertTrue(game.page("edg://updateLevel?{\"serverid\":\"s2\",\"nickname\":\"%E5%BC%A0%E4%B8%89\",\"level\":12}"));
        assertTrue(submitted("ROLE_LEVELUP"));
        assertEquals("12", nb.getRoleLevel());

        assertTrue(game.page("edg://goldArrived?{\"serverid\":\"s2\"}"));
        assertFalse(game.page("https://h5.lufeifan.example/ylyh/other.html"));

        // the next pay order carries them to the server
        assertTrue(game.page("edg://recharge?{\"amount\":6,\"serverid\":\"s2\",\"custom\":\"x\"}"));
        assertTrue(game.await(() -> shown(R.id.nbpay_submit) != null));
        Game.click(shown(R.id.nbpay_submit), R.id.nbpay_submit);
        WebView page = (WebView) shown(R.id.nbpay_webview).findViewById(R.id.nbpay_webview);
        // The order id is the sdk_order_id query parameter of the url the pay WebView loaded after
        // submit, and it is the key to the server's order record.
        String id = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("sdk_order_id");
        Map<String, String> order = Game.server.order(id);
        assertNotNull(order);
        assertEquals("s2", order.get("server_id"));
        assertEquals("一区", order.get("server_name"));
        assertEquals("张三", order.get("role_name"));
        assertEquals("12", order.get("role_level"));
        assertEquals("ROLE" + uid, order.get("role_id"));
    }

    /** BELSANO.submitServerAndRole was called with this type (its log names it; NB keeps only the values). */
    private static boolean submitted(String type) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BELSANO")) {
            if (item.msg.startsWith("submitServerAndRole:" + type + ",")) {
                // Clearing here means each later call only sees logs written after this match, so
                // a repeated type cannot be matched by an older entry.
                ShadowLog.clear();
                return true;
            }
        }
        return false;
    }

    /** The showing dialog that has this view. */
    private static Dialog shown(int id) {
        // Searches every dialog Robolectric recorded as shown, skipping any that have since been
        // dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }
}
