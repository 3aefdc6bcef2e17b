/*
 * Shows a full-screen popup with the menu list on the left and a WebView on the right that loads
 * the selected item's page. The list and NB share one menu list. On construction the popup
 * registers itself with NB, reopens the last selected index if it still fits, and shows at the
 * left edge. Selecting the customer-service item clears its red dot and, when a kefu appkey is
 * set, opens customer service instead of loading a page.
 */
package com.belsano.main;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belsano.manifest.R;

/**
 * 悬浮球点开的用户菜单（布局nb_mm）：左侧菜单列表，右侧显示所选菜单的页面
 */
public class LeftPopupWindows extends PopupWindow {
    private NBMMListAdapter mAdapter;
    private WebView mWebView;

    public LeftPopupWindows(Activity context, View parent) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.nb_mm, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimationLeftFade);

        mWebView = (WebView) view.findViewById(R.id.mm_WebV);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());

        ListView listView = (ListView) view.findViewById(R.id.mm_ListV);
        // The adapter reads NB's own menu list, so flipping an item's red-point flag and calling
        // notifyDataSetChanged redraws it.
        mAdapter = new NBMMListAdapter(context, NB.getInstance().getMenu());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                select(position);
            }
        });
        view.findViewById(R.id.mm_im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        NB.getInstance().setLeftPopupWindows(this);
        // The saved index can outlive a re-init that shrank the menu. For example, index 3 with 2
        // items is skipped and the page stays blank.
        if (NB.getInstance().getMenuIndex() < mAdapter.getCount()) {
            select(NB.getInstance().getMenuIndex());
        }
        // Falls back to the activity's decor view when no anchor view is given.
        showAtLocation(parent != null ? parent : context.getWindow().getDecorView(), Gravity.LEFT, 0, 0);
    }

    /**
     * 选中菜单项：客服项在有七鱼appkey时打开七鱼客服，其余显示菜单页面
     */
    private void select(int position) {
        NB nb = NB.getInstance();
        if (position == nb.getKefuIndex()) {
            nb.getMenu().get(position).setShowRedPoint(false);
            // With an empty appkey the customer-service item falls through and loads its URL like
            // any other item.
            if (!nb.getKefuAppkey().equals("")) {
                BELSANO.getInstance().QiYuonClick();
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
        // The index is stored in NB so the next popup reopens this page. getUrl adds the uid,
        // token and common signed parameters.
        nb.setMenuIndex(position);
        mWebView.loadUrl(nb.getUrl(nb.getMenuUrl(position), ""));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 客服有未读消息时显示红点
     */
    public void showKefuRed() {
        int kefuIndex = NB.getInstance().getKefuIndex();
        // The index is -1 when no menu item was flagged as customer service, and then nothing is
        // marked.
        if (kefuIndex >= 0) {
            NB.getInstance().getMenu().get(kefuIndex).setShowRedPoint(true);
            mAdapter.notifyDataSetChanged();
        }
    }
}
