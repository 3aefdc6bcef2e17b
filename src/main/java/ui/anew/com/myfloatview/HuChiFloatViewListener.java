/*
 * Callbacks a floating ball view sends when tapped or removed.
 */
package ui.anew.com.myfloatview;

/**
 * 悬浮球View回调
 */
public interface HuChiFloatViewListener {
    void onClick(HuChiBaseFloatView view);//点击事件
    void onRemove(HuChiBaseFloatView view);
}
