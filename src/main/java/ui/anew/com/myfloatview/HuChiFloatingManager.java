/*
 * Keeps one float-ball view and moves it between activities' content layouts. attach(activity)
 * looks up the android.R.id.content FrameLayout. attach(root) drops a ball built for another
 * context, creates one if needed, and re-parents it onto the root. detach removes it only from the
 * given root, while remove discards it so the next attach builds a fresh one.
 */
package ui.anew.com.myfloatview;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 悬浮球管理器（单例）：创建悬浮球，附着到Activity的内容布局或从中分离
 */
public class HuChiFloatingManager implements HuChiIFloatingManager {
    private static HuChiFloatingManager sInstance;
    private HuChiFloatView mFloatView;

    private HuChiFloatingManager() {
    }

    public static synchronized HuChiFloatingManager getInstance() {
        if (sInstance == null) {
            sInstance = new HuChiFloatingManager();
        }
        return sInstance;
    }

    @Override
    public void add(Context context) {
        // Does nothing when a ball exists, even if it was made for another context; attach checks
        // that first.
        if (mFloatView == null) {
            mFloatView = new HuChiFloatView(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.START;
            // New balls sit at the top-left, a third of the screen height down. On a
            // 1920-pixel-tall display the top margin is 640.
            params.topMargin = context.getResources().getDisplayMetrics().heightPixels / 3;
            mFloatView.setLayoutParams(params);
        }
    }

    @Override
    public void attach(Activity activity) {
        attach(getActivityRoot(activity));
    }

    @Override
    public void remove() {
        if (mFloatView != null && mFloatView.getParent() != null) {
            ((ViewGroup) mFloatView.getParent()).removeView(mFloatView);
        }
        mFloatView = null;
    }

    @Override
    public void detach(Activity activity) {
        detach(getActivityRoot(activity));
    }

    @Override
    public void attach(FrameLayout floatingRoot) {
        if (floatingRoot == null) {
            return;
        }
        // A View keeps the context it was built with, so a ball from an earlier activity is
        // discarded rather than moved.
        if (mFloatView != null && mFloatView.getContext() != floatingRoot.getContext()) {
            remove();
        }
        add(floatingRoot.getContext());
        // Already attached here, so nothing changes. addView on a view that has a parent throws,
        // which is why other parents are cleared first.
        if (mFloatView.getParent() == floatingRoot) {
            return;
        }
        if (mFloatView.getParent() != null) {
            ((ViewGroup) mFloatView.getParent()).removeView(mFloatView);
        }
        floatingRoot.addView(mFloatView);
    }

    @Override
    public void detach(FrameLayout floatingRoot) {
        if (mFloatView != null && floatingRoot != null && mFloatView.getParent() == floatingRoot) {
            floatingRoot.removeView(mFloatView);
        }
    }

    private FrameLayout getActivityRoot(Activity activity) {
        if (activity == null) {
            return null;
        }
        // A failed lookup or cast yields null, which attach and detach ignore.
        try {
            return (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        } catch (Exception e) {
            return null;
        }
    }
}
