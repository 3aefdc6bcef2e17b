/*
 * On every global layout of the Activity's content child, compares the visible window bottom with
 * the last one seen and sets the child's height to the visible area or back to MATCH_PARENT.
 */
package com.caldelor.game.ylyh;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏游戏弹出软键盘时，把内容布局缩到可见区域，使输入框不被键盘挡住
 */
public class InputMethodHelper {
    private final View mChildOfContent;
    private final ViewGroup.LayoutParams mLayoutParams;
    private int mUsableHeightPrevious;

    /**
     * Call after setContentView so android.R.id.content has a child; the registered listener keeps
     * the otherwise unreferenced instance alive.
     */
    public static void assistActivity(Activity activity) {
        new InputMethodHelper(activity);
    }

    private InputMethodHelper(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mLayoutParams = mChildOfContent.getLayoutParams();
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom;
        // requestLayout below triggers another global layout; this check turns that repeat pass
        // into a no-op.
        if (usableHeightNow != mUsableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A shrink over a quarter of the root height counts as a keyboard: root 1920 and
            // bottom 1100 give 820 > 480, so height becomes 1100; bottom 1800 gives 120, restoring
            // MATCH_PARENT.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // 键盘弹出
                mLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }
}
