/*
 * A floating ball view built on HuChiBaseFloatView that inflates the ball layout and loads its
 * image with Glide from BELSANO's pop URL, falling back to a bundled drawable. A short tap runs
 * dealClickEvent and, unless it comes too soon after the last accepted tap, calls
 * BELSANO.getInstance().startMM() and hides the red marker. The two image views are kept in static
 * fields so the static ImageViewVisible and ImageViewGone can toggle the marker from outside.
 */
package ui.anew.com.myfloatview;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belsano.main.BELSANO;
import com.belsano.manifest.R;

/**
 * 悬浮球View
 */
public class HuChiFloatView extends HuChiBaseFloatView {

    //用于手指是否在点击事件,防止在点击事件的时候拖动悬浮窗口
    private static final int TOUCH_TIME_THRESHOLD = 150;
    private long mLastTouchDownTime;
    /**
     * These static fields point to the views of the most recently built instance.
     */
    private  static ImageView barRed ;
    private  static ImageView pop ;
    private long lastClickTime;

    public HuChiFloatView(Context context) {
        super(context, null);
        inflate(context, R.layout.huchi_floating_view, this);
        timeToSwitch();
        barRed = (ImageView) findViewById(R.id.barRed);
        pop = (ImageView) findViewById(R.id.pop);
        Glide.with(context).load(BELSANO.getInstance().getPopUrl()).error(R.drawable.nb_wm_img_move).into(pop);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class sees every event before the click check here.
        super.onTouchEvent(event);
        if (event == null)
            return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mLastTouchDownTime = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A tap is an up event less than 150 ms after down; dealClickEvent runs on every
                // tap, while startMM is further filtered by isFastDoubleClick.
                if (isOnClickEvent()) {
                    dealClickEvent();
                    if (!isFastDoubleClick()) {
                        Log.d("BELSANO -->HuChiFloatView","点击悬浮球");
                        BELSANO.getInstance().startMM();
                        ImageViewGone();
                    }
                }
                break;
            }
        }
        // Every event is reported as consumed.
        return true;
    }


    /**
     * lastClickTime moves only on accepted taps. With taps at 0, 300 and 600 ms, the one at 300 is
     * rejected (300 < 500) and the one at 600 is accepted (600 - 0).
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        if ( time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
    public static void ImageViewVisible(){
        if(barRed!=null){
            barRed.setVisibility(View.VISIBLE);
        }
    }
    public static void ImageViewGone(){
        if(barRed!=null){
            barRed.setVisibility(View.GONE);
        }
    }
    // 是否是点击事件
    @Override
    protected boolean isOnClickEvent() {
        return System.currentTimeMillis() - mLastTouchDownTime < TOUCH_TIME_THRESHOLD;
    }
}
