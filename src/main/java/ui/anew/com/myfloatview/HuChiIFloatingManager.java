/*
 * Operations to create and remove a floating ball view and to attach it to, or detach it from, an
 * Activity or a given FrameLayout.
 */
package ui.anew.com.myfloatview;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

/**
 * 悬浮球View管理器接口
 */
public interface HuChiIFloatingManager {
    void add(Context context);//创建悬浮球View

    void attach(Activity activity);//把悬浮球View附着到Activity

    void remove();//移除悬浮球View

    void detach(Activity activity);//把悬浮球View从Activity分离

    void attach(FrameLayout floatingRoot);//把悬浮球View附着到指定布局

    void detach(FrameLayout floatingRoot);//把悬浮球View从指定布局分离
}
