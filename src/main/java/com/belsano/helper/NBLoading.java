/*
 * Keeps one blocking loading dialog on whichever activity NB currently reports. setLable stores
 * the text and returns the same instance so calls chain, as in setLable("...").show(); show reuses
 * the dialog while the activity is unchanged and otherwise rebuilds it; hide dismisses it only
 * while it is showing.
 */
package com.belsano.helper;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.belsano.main.NB;
import com.belsano.manifest.R;

/**
 * 加载中提示框（布局kprogresshud_hud），显示在NB当前的Activity上
 */
public class NBLoading {
    private static NBLoading sInstance;
    private Dialog mDialog;
    private Activity mActivity;
    private String mLable = "";

    private NBLoading() {
    }

    public static synchronized NBLoading getInstance() {
        if (sInstance == null) {
            sInstance = new NBLoading();
        }
        return sInstance;
    }

    public NBLoading setLable(String lable) {
        mLable = lable;
        return this;
    }

    public void show() {
        Activity activity = NB.getInstance().getActivity();
        // With no live activity, show does nothing, so a later hide has nothing to close.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The dialog is rebuilt when none exists or the activity changed, because a Dialog stays
        // bound to the context it was created with.
        if (mDialog == null || mActivity != activity) {
            hide();
            mActivity = activity;
            mDialog = new Dialog(activity, R.style.dialog_trans);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setCancelable(false);
            mDialog.setContentView(R.layout.kprogresshud_hud);
        }
        ((TextView) mDialog.findViewById(R.id.label)).setText(mLable);
        mDialog.show();
    }

    public void hide() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
