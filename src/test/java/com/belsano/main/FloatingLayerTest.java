/*
 * Checks two services in an app started through Game. The first is that x5Init logs its
 * init-finished line under the BELSANO tag. The second is that the FloatingLayer singleton
 * attaches its pop view as one new window only after the main looper runs, ignores a second show,
 * toggles visibility, and detaches once on close. Window counts come from WindowManagerGlobal's
 * root names, so each count check is relative to the number taken before the first show.
 */
package com.belsano.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManagerGlobal;

import com.belsano.manifest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ui.anew.com.myfloatview.FloatingLayer;

/** X5 init, the public float window FloatingLayer. */
@RunWith(RobolectricTestRunner.class)
public class FloatingLayerTest {

    @Test
    public void x5InitRunsTheX5Environment() {
        Game game = Game.started();
        // Cleared so the awaited log line can only come from this x5Init call, not from the app's
        // own start.
        ShadowLog.clear();
        BELSANO.getInstance().x5Init(game.activity);
        assertTrue(game.await(() -> ShadowLog.getLogsForTag("BELSANO").stream()
                .anyMatch(l -> l.msg.equals("onViewInitFinished isfalse"))));
    }

    @Test
    public void floatingLayerShowsOnceHidesDisplaysAndCloses() {
        Game game = Game.started();
        List<String> calls = new ArrayList<>();
        FloatingLayer layer = FloatingLayer.getInstance(game.activity).setListener(new FloatingLayer.FloatingLayerListener() {
            public void onClose() { calls.add("close"); }
            public void onClick() { calls.add("click"); }
            public void onShow() { calls.add("show"); }
        });
        View view = popView(layer);
        // Baseline count taken while the login dialog from started() is already showing, so later
        // counts are compared with it rather than with a fixed number.
        int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
        layer.show(game.activity);
        // show does not attach at once; the view only attaches after the main looper advances.
        assertFalse(view.isAttachedToWindow());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(view.isAttachedToWindow());
        assertSame(view, view.getRootView());
        assertTrue(view.findViewById(R.id.pop) != null);
        assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
        // A second show while the layer is showing must add no window and fire no second onShow,
        // as the checks after the idle confirm.
        layer.show(game.activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
        assertEquals(List.of("show"), calls);

        layer.hide();
        assertEquals(View.INVISIBLE, view.getVisibility());
        layer.display();
        assertEquals(View.VISIBLE, view.getVisibility());

        layer.close();
        assertFalse(view.isAttachedToWindow());
        assertEquals(windows, WindowManagerGlobal.getInstance().getViewRootNames().length);
        assertEquals(List.of("show", "close"), calls);
        // Closing twice reports onClose once.
        layer.close();
        assertEquals(List.of("show", "close"), calls);
        // the half-hide that show() planned must not touch the closed window
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    private static View popView(FloatingLayer layer) {
        try {
            // mPopView is private; reflection reaches the layer's own view so its attachment and
            // visibility can be read directly.
            java.lang.reflect.Field f = FloatingLayer.class.getDeclaredField("mPopView");
            f.setAccessible(true);
            return (View) f.get(layer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
