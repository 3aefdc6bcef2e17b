/*
 * Moves the view with the finger while keeping it inside its parent, and fades it to half opacity
 * three seconds after a touch ends. onTouchEvent records the down point and view position, then
 * places the view at that position plus the finger's screen delta, marking the gesture as a drag
 * past a 10-pixel slop; isOnClickEvent reports whether it stayed within.
 */
package ui.anew.com.myfloatview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 可拖动的悬浮球基类：跟随手指移动，不超出父布局；闲置一段时间后变为半透明
 */
public class HuChiBaseFloatView extends FrameLayout {
    private static final int SWITCH_DELAY = 3000;
    private static final int CLICK_SLOP = 10;

    private float mDownRawX;
    private float mDownRawY;
    private float mStartX;
    private float mStartY;
    private boolean mMoved;

    private final Runnable mSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            setAlpha(0.5f);
        }
    };

    public HuChiBaseFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(mSwitchRunnable);
                setAlpha(1f);
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mStartX = getX();
                mStartY = getY();
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are screen-based and do not shift as the view moves, so start
                // plus finger delta stays stable.
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                // Once either axis passes 10 px, e.g. dx 6 and dy -12, the gesture stays a drag
                // until the next down.
                if (Math.abs(dx) > CLICK_SLOP || Math.abs(dy) > CLICK_SLOP) {
                    mMoved = true;
                }
                drag(mStartX + dx, mStartY + dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                timeToSwitch();
                break;
        }
        return true;
    }

    /**
     * 移动到(x, y)，限制在父布局内
     */
    protected void drag(float x, float y) {
        View parent = (View) getParent();
        if (parent != null) {
            // Clamps to 0 through parent size minus own size: parent 1080, view 120 and x 1000
            // give 960; x -30 gives 0.
            x = Math.max(0, Math.min(x, parent.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, parent.getHeight() - getHeight()));
        }
        setX(x);
        setY(y);
    }

    /**
     * 手指没有拖动即为点击
     */
    protected boolean isOnClickEvent() {
        return !mMoved;
    }

    /**
     * 点击后恢复不透明，重新计时
     */
    protected void dealClickEvent() {
        setAlpha(1f);
        timeToSwitch();
    }

    /**
     * 闲置后切换为半透明
     */
    protected void timeToSwitch() {
        // Removing first keeps a single pending fade, so each call restarts the 3-second wait.
        removeCallbacks(mSwitchRunnable);
        postDelayed(mSwitchRunnable, SWITCH_DELAY);
    }
}
