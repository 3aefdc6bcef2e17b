/*
 * Shows a draggable floating ball in a window over an Activity, slides it to the nearest side edge
 * when released, and tucks it half off-screen 2.5 s later. getInstance builds one shared instance
 * whose constructor inflates the view, gets the WindowManager, sets the layout params and installs
 * the touch listener, in that order, because later steps use the view and params. show posts a
 * runnable that makes up to 10 attempts, 500 ms apart, to get the Activity's window token and add
 * the view; close removes it. The static ISSHOW flag, mLayoutParams and the two handlers are
 * shared by the touch listener, the edge slide and the half-hide message.
 */
package ui.anew.com.myfloatview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.belsano.helper.NBUtilResource;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 悬浮窗口对象
 * 设置监听和开启显示的方法，隐藏，展示，结束的方法
 */
public class FloatingLayer {

    private static final String TAG = "FLOATINGLAYER";
    //用于手指是否在点击事件,防止在点击事件的时候拖动悬浮窗口
    private static final int TOUCH_TIME_THRESHOLD = 150;

    //静态单例对象
    private static FloatingLayer sFloatingLayer;

    //上下文对象
    private Context mContext;

    //布局参数
    private WindowManager.LayoutParams mLayoutParams;

    //窗口管理器
    private WindowManager mWindowManager;

    //上一次点击事件时间
    private long mLastTouchDownTime;

    //回调对象
    private FloatingLayerListener mListener;

    //延迟0.5s启动的Runnable
    private GetTokenRunnable mGetTokenRunnable;

    //用于延时添加浮窗及在主线程刷新布局的Handler
    private Handler mHandler = new Handler();

    //悬浮球View,屏幕的宽度和高度
    private View mPopView;
    /**
     * Screen size is read once in initLayoutParams and is used to clamp drags and to choose and
     * reach an edge.
     */
    private int mWidth;
    private int mHeight;

    //动画移动的时间间隔及轨迹
    private Timer mAnimationTimer;
    private AnimationTimerTask mAnimationTask;
    /**
     * Milliseconds between slide steps, so a ten-step slide takes about 160 ms.
     */
    private int mAnimationPeriodTime = 16;

    //判断悬浮窗是否显示
    public static boolean ISSHOW = false;

    //上一次触摸的屏幕坐标
    private float mPrevX;
    private float mPrevY;


    //延时获取Activity窗口token并添加浮窗的类，失败时重试
    class GetTokenRunnable implements Runnable {
        private Activity mActivity;
        /**
         * Counts failed attempts; after the tenth failure no further attempt is scheduled.
         */
        int count = 0;

        public GetTokenRunnable(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void run() {
            // mActivity is cleared after a successful add, so a later run of this same instance
            // does nothing.
            if (mActivity != null) {
                IBinder windowToken = null;
                try {
                    // The token stays null until the decor view is attached; an exception here
                    // also leaves it null and falls through to the retry path.
                    windowToken = mActivity.getWindow().getDecorView().getWindowToken();
                }catch (Exception e){

                }

                if(windowToken!=null) {
                    try {
                        // TYPE_APPLICATION_ATTACHED_DIALOG needs the parent window's token; if
                        // addView throws because that window is not ready, the catch treats it as
                        // a failed attempt.
                        mLayoutParams.token = windowToken;
                        mWindowManager.addView(mPopView, mLayoutParams);
                        ISSHOW = true;
                        if (mListener != null) {
                            mListener.onShow();
                        }
                        mActivity = null;
                        return;
                    } catch (Exception e) {
                    }
                }
                count ++;
                // The token is cleared so a failed attempt leaves no stale token in the shared
                // params.
                mLayoutParams.token = null;
                if (count < 10) {
                    if(mLayoutParams==null) return;
                    // Reposts the runnable stored by show, which is this same object, so count
                    // keeps growing across attempts.
                    mHandler.postDelayed(mGetTokenRunnable, 500);
                }
            }
        }
    }

    //贴边半隐藏相关的状态
    private static float stickRightWidth;
    private static boolean isNearLeft = true;
    private WindowManager.LayoutParams mHalfPopLayoutParams;
    /**
     * Message 1 means half-hide the ball; it is queued by sendMsgToHidePop and removed on touch
     * down and on close.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hidePop();
                    break;
            }
        }
    };

    /**
     * 动画移动的类
     */
    class AnimationTimerTask extends TimerTask {
        int mDestX;
        int mStepX;

        public AnimationTimerTask() {
            // The edge is chosen by comparing x with mid-screen. With mWidth 1080, view width 100
            // and x 600: dest 980, step 48, and x reaches 936 after seven steps, then snaps to
            // 980. With x 300: dest 0, step -30, ten steps.
            if (mLayoutParams.x > (mWidth / 2)) {
                isNearLeft = false;
                mDestX = mWidth - mPopView.getWidth();
                mStepX = (mWidth - mLayoutParams.x) / 10;
            } else {
                isNearLeft = true;
                mDestX = 0;
                mStepX = -(mLayoutParams.x / 10);
            }
        }

        @Override
        public void run() {
            // Snapping when the step is zero (x under 10 px from the left edge) or when the
            // remaining distance fits in one step stops the slide from overshooting or never
            // ending.
            if (mStepX == 0 || Math.abs(mDestX - mLayoutParams.x) <= Math.abs(mStepX)) {
                mLayoutParams.x = mDestX;
            } else {
                mLayoutParams.x += mStepX;
            }
            try {
                // TimerTask runs on the Timer's own thread, so the layout update is posted to
                // mHandler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWindowManager.updateViewLayout(mPopView, mLayoutParams);
                    }
                });
            }catch (Exception e){
                Log.d(TAG,e.toString());
            }

            // Cancelling the Timer ends its thread, so each release creates a new Timer.
            if (mLayoutParams.x == mDestX) {
                mAnimationTask.cancel();
                mAnimationTimer.cancel();
            }
        }
    }

    /**
     * 供外部调用的方法，获取实例化的对象
     *
     * @param context
     * @return
     */
    public static FloatingLayer getInstance(Context context) {
        // Only the first caller's context is used; contexts passed later are ignored.
        if (sFloatingLayer == null) {
            synchronized (FloatingLayer.class) {
                if (sFloatingLayer == null) {
                    sFloatingLayer = new FloatingLayer(context);
                }
            }
        }
        return sFloatingLayer;
    }

    /**
     * 实例化该单例对象必须调用
     *
     * @param context
     */
    private FloatingLayer(Context context) {
        // initDrag must run last because it attaches to mPopView and reads mLayoutParams.
        mContext = context;
        initView();
        initWindowManager();
        initLayoutParams();
        initDrag();
    }

    /**
     * 加载悬浮球布局
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is looked up by resource name through NBUtilResource.
        mPopView = inflater.inflate(NBUtilResource.getId(mContext, "layout", "huchi_floating_view"), null);
    }

    /**
     * 初始化windowManager
     */
    private void initWindowManager() {
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 设置布局
     */
    private void initLayoutParams() {
        mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        mHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        // FLAG_NOT_FOCUSABLE leaves key input with the Activity; FLAG_LAYOUT_NO_LIMITS lets x go
        // negative for the left half-hidden position.
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.x = 0;
        // Starts at the left edge two-thirds down; the integer division runs first, e.g. 1920 / 6
        // * 4 = 1280.
        mLayoutParams.y = mContext.getResources().getDisplayMetrics().heightPixels / 6 * 4;
    }

    /**
     * 设置触屏拖动的监听
     */
    private void initDrag() {
        mPopView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The down time feeds isOnClickEvent; any pending half-hide and any
                        // running slide are cancelled so the ball does not move under the finger.
                        mLastTouchDownTime = System.currentTimeMillis();
                        handler.removeMessages(1);
                        if (mAnimationTimer != null) {
                            mAnimationTimer.cancel();
                        }
                        mPrevX = motionEvent.getRawX();
                        mPrevY = motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used so each delta is measured from the
                        // previous event and does not depend on where the view itself sits.
                        float dx = motionEvent.getRawX() - mPrevX;
                        float dy = motionEvent.getRawY() - mPrevY;
                        mLayoutParams.x += dx;
                        mLayoutParams.y += dy;
                        mPrevX = motionEvent.getRawX();
                        mPrevY = motionEvent.getRawY();
                        // Keeps x within [0, mWidth - view width] and y within [0, mHeight - twice
                        // the view height].
                        if (mLayoutParams.x < 0) {
                            mLayoutParams.x = 0;
                        }
                        if (mLayoutParams.x > (mWidth - mPopView.getWidth())) {
                            mLayoutParams.x = mWidth - mPopView.getWidth();
                        }

                        if (mLayoutParams.y < 0) {
                            mLayoutParams.y = 0;
                        }
                        if (mLayoutParams.y > (mHeight - mPopView.getHeight()*2)) {
                            mLayoutParams.y = mHeight- mPopView.getHeight()*2;
                        }
                        try {
                            mWindowManager.updateViewLayout(mPopView, mLayoutParams);
                        }catch (Exception e){
                            Log.d(TAG,e.toString());
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        // A click is judged only by press length under 150 ms, not by distance
                        // moved, so a quick drag also counts as a click.
                        if (isOnClickEvent()) {
                            if (mListener != null) {
                                mListener.onClick();
                            }
                        }
                        // When the ball is still at the recorded right half-hidden x, moving it
                        // left by half its width brings it back fully on screen, and the slide is
                        // skipped. The left half-hidden position has no such branch; there the
                        // slide brings x back to 0.
                        if(mLayoutParams.x == stickRightWidth) {
                            mLayoutParams.x = mLayoutParams.x - mPopView.getWidth() / 2;
                            mWindowManager.updateViewLayout(mPopView, mLayoutParams);
                            sendMsgToHidePop();
                            break;
                        }
                        // A cancelled Timer cannot schedule again, so each release needs a new
                        // one.
                        mAnimationTimer = new Timer();
                        mAnimationTask = new AnimationTimerTask();
                        mAnimationTimer.schedule(mAnimationTask, 0, mAnimationPeriodTime);
                        sendMsgToHidePop();
                        break;
                }
                // Returning false leaves the event unconsumed, so it continues to the view's own
                // handling.
                return false;
            }
        });
    }

    /**
     * 判断手指是否在点击事件
     *
     * @return
     */
    protected boolean isOnClickEvent() {
        return System.currentTimeMillis() - mLastTouchDownTime < TOUCH_TIME_THRESHOLD;
    }

    /**
     * 显示浮窗
     *
     * @param activity
     */
    public void show(Activity activity) {
        // The 500 ms delay gives the Activity time to attach its window before the first token
        // attempt.
        if (!ISSHOW) {
            mGetTokenRunnable = new GetTokenRunnable(activity);
            mHandler.postDelayed(mGetTokenRunnable, 500);
            // The half-hide is queued at show as well, so an untouched ball tucks away 2.5 s after
            // being shown.
            sendMsgToHidePop();
        }
    }

    /**
     * 关闭浮窗
     */
    public void close() {
        try {
            if (ISSHOW) {
                // The pending half-hide is removed first so hidePop does not update a removed
                // view.
                handler.removeMessages(1);
                mWindowManager.removeViewImmediate(mPopView);
                ISSHOW = false;
                if (mListener != null) {
                    mListener.onClose();
                }
            }
        }catch (Exception e){
            Log.d(TAG,e.toString());
        }

    }

    /**
     * 隐藏浮窗
     */
    public void hide() {
        if(mPopView !=null) {
            Log.d("XCC", "hide ");
            // INVISIBLE keeps the window attached, so display can show it again without another
            // add.
            mPopView.setVisibility(View.INVISIBLE);
        }else{
            Log.d("XCC", "null_hide" );
        }

    }

    /**
     * 显示浮窗，当隐藏后，想要再用
     */
    public void display() {
        if(mPopView !=null) {
            mPopView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置监听
     *
     * @param listener
     * @return
     */
    public FloatingLayer setListener(FloatingLayerListener listener) {
        // The listener is stored only once the singleton exists; the singleton is returned for
        // call chaining.
        if (sFloatingLayer != null) {
            mListener = listener;
        }
        return sFloatingLayer;
    }

    /**
     * 回调监听
     */
    public interface FloatingLayerListener {
        void onClose();

        void onClick();

        void onShow();
    }

    /**
     * 延时将悬浮球半隐藏到屏幕边缘
     */

    private void sendMsgToHidePop() {
        // what = 1 matches the handler's half-hide case; every call queues its own message, and
        // removeMessages(1) clears all of them.
        Message mymsg = new Message();
        mymsg.what = 1;
        handler.sendMessageDelayed(mymsg, 2500);
    }

    private void hidePop() {
        // This assigns the same object, not a copy, so the new x persists in mLayoutParams and the
        // next drag starts from it.
        mHalfPopLayoutParams = mLayoutParams;
        if (isNearLeft) {
            mHalfPopLayoutParams.x = -(mPopView.getWidth() / 2);
        } else {
            // From the snapped right position mWidth - width this gives mWidth - width / 2, which
            // is recorded so a tap can bring the ball back.
            mHalfPopLayoutParams.x = mLayoutParams.x + mPopView.getWidth() / 2;
            stickRightWidth = mHalfPopLayoutParams.x;
        }
        mWindowManager.updateViewLayout(mPopView, mHalfPopLayoutParams);
    }
}
