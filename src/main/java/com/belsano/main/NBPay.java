/*
 * Shows a full-screen payment sheet for one order. start turns the server's pay config into a list
 * of selectable methods, shows the goods name and amount, and hands the order to NBPayAli or
 * NBPayWx when the user submits. The result comes back through an internal callback, which swaps
 * the dialog content to a success or failure screen. Exits report to the caller's NBResult with
 * the order id, amount and goods id. Dismissing the dialog clears NB's paying flag. The adapter
 * and the click handlers share mPayMethods, and its "checked" entries decide which method is
 * submitted.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtilResource;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
class NBPay {
    private final String TAG = "NBPay";

    /**
     * Static, so every instance uses the activity passed to the most recent constructor call to
     * inflate views and start payments.
     */
    private static Activity sContext;
    /**
     * Created on the first start and kept for later calls, such as the retry from the failure
     * screen, which only swap its content view.
     */
    private Dialog mPayDialog;  // 支付模态框
    private NBPayInfo mPayInfo; // 支付所需的用户传入的充值信息的对象
    /**
     * Read for the "pay" method array, sdk_order_amount in hundredths, sdk_order_id and
     * pf_goods_id.
     */
    private JSONObject mSdkPayInfo; // SDK接服务端接口获取的支付信息
    private NBResult mBelsanoResult;      // SDK返回给main的数据

    // 支持的支付方式
    private Set<String> mSupportAllPayMethodNames = new HashSet<>(Arrays.asList("pf", "alipay", "weixin"));
    /**
     * One map per offered method, with keys method, name, intro, img (a drawable id) and checked;
     * each start rebuilds it, and the adapter and click handlers read it.
     */
    private List<Map<String, Object>> mPayMethods = new ArrayList<>();

    // 内部类：适配器
    private class PayAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Set only inside getView, to the last rendered row whose checked flag is true, so it
         * tracks the selection only once rows have been rendered.
         */
        private int currChecked;

        public PayAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mPayMethods.size();
        }

        @Override
        public Object getItem(int position) {
            return mPayMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Only a fresh row is inflated and its child views cached in a holder; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.pay_method, null);
                holder.img = (ImageView) convertView.findViewById(R.id.pay_method_img);
                holder.name = (TextView) convertView.findViewById(R.id.pay_method_name);
                holder.intro = (TextView) convertView.findViewById(R.id.pay_method_intro);
                holder.radioBtn = (RadioButton) convertView.findViewById(R.id.pay_method_radio);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 记录当前的选中项
            Boolean isChecked = (Boolean) mPayMethods.get(position).get("checked");
            // Rendering a row has this side effect, and submit relies on it to learn the selected
            // position.
            if (isChecked) {
                currChecked = position;
            }

            // img holds the id from NBUtilResource.getId, boxed in the map, so the cast unboxes it
            // back to a resource id.
            holder.img.setImageResource((int)mPayMethods.get(position).get("img"));
            holder.name.setText((String)mPayMethods.get(position).get("name"));
            holder.intro.setText((String)mPayMethods.get(position).get("intro"));
            holder.radioBtn.setChecked(isChecked);

            return convertView;
        }

        public int getCurrChecked() {
            return currChecked;
        }
    }

    private final class ViewHolder {
        public ImageView img;
        public TextView name;
        public TextView intro;
        public RadioButton radioBtn;
    }

    protected NBPay(Activity context, NBPayInfo payInfo, JSONObject sdkPayInfo, NBResult belsanoResult) {
        this.mSdkPayInfo = sdkPayInfo;
        this.mPayInfo = payInfo;
        sContext = context;
        this.mBelsanoResult = belsanoResult;
    }

    // 显示充值列表
    protected void start() {
        NBUtils.log(TAG, "NBPay开始");

        // 获取可用的支付方式
        JSONArray payConfigs = mSdkPayInfo.optJSONArray("pay");
        // Cleared because the retry button calls start again on this instance, and the old rows
        // would otherwise stay in the list.
        mPayMethods.clear();
        for (int i = 0; i < payConfigs.length(); i++) {
            try {
                JSONObject payConfig = payConfigs.optJSONObject(i);
                String method = payConfig.optString("method");
                // 只保留支持的支付方式，第一个为默认选中项
                if (mSupportAllPayMethodNames.contains(method)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("method", method);
                    map.put("name", payConfig.optString("name"));
                    map.put("intro", payConfig.optString("intro"));
                    map.put("img", NBUtilResource.getId(sContext, "drawable", "pay_icon_" + method));
                    // True only for the first kept entry, since the list is still empty then; for
                    // configs card, alipay, weixin, card is dropped and alipay becomes the
                    // default.
                    map.put("checked", mPayMethods.size() == 0);
                    mPayMethods.add(map);
                }
            } catch (Exception e) {
                // A bad element is logged by its index and skipped; for example, a non-object
                // element makes payConfig null and the resulting exception lands here.
                NBUtils.log(TAG, "支付配置错误，忽略此支付项:" + i);
                e.printStackTrace();
            }
        }

        // 设置支付方式列表
        LayoutInflater inflater = LayoutInflater.from(sContext);
        final View view = inflater.inflate(R.layout.nbpay, null);
        TextView goodsNameTextView = (TextView)view.findViewById(R.id.nbpay_goods_name);
        goodsNameTextView.setText(mPayInfo.getGoodsName());

        TextView amountTextView = (TextView)view.findViewById(R.id.nbpay_amount);
        // The amount is an integer in hundredths, so 1990 becomes 19.9 and prints as 19.90元, and a
        // missing key prints 0.00元.
        amountTextView.setText(String.format("%.2f元", mSdkPayInfo.optInt("sdk_order_amount") / 100.0));

        ListView payMethodView = (ListView)view.findViewById(R.id.pay_method);
        final PayAdapter adapter = new PayAdapter(sContext);
        payMethodView.setAdapter(adapter);
        payMethodView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        payMethodView.setDivider(new ColorDrawable(Color.GRAY));
        payMethodView.setDividerHeight(1);

        // 按所有子项高度之和设置列表高度
        int totalHeight = 0;
        // Measures each row unconstrained and sums the heights, then adds one divider between each
        // pair; three 60px rows with 1px dividers give 180 + 2 = 182. These getView calls also set
        // the adapter's currChecked before setItemChecked below reads it.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, payMethodView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度

        }
        ViewGroup.LayoutParams params = payMethodView.getLayoutParams();
        totalHeight += payMethodView.getDividerHeight() * (adapter.getCount() - 1);
        params.height = totalHeight;
        payMethodView.setLayoutParams(params);

        // Marks the default row checked in the ListView's own single-choice state.
        payMethodView.setItemChecked(adapter.getCurrChecked(), true);
        payMethodView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // All flags are cleared before the tapped one is set, so only one row is checked;
                // notifyDataSetChanged re-renders the rows, which moves currChecked to the tapped
                // position.
                for (int i = 0; i < mPayMethods.size(); i++) {
                    mPayMethods.get(i).put("checked", false);
                }
                mPayMethods.get(position).put("checked", true);
                adapter.notifyDataSetChanged();
            }
        });

        //关闭按钮
        view.findViewById(R.id.nbpay_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing fires the listener set when the dialog was created, which clears NB's
                // paying flag; 306 then goes to the caller with the order fields.
                mPayDialog.dismiss();
                Map<String, String> payData = new HashMap<String, String>();
                payData.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                payData.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                payData.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));
                mBelsanoResult.onResult(306, payData);
            }
        });

        // 定义支付的回调
        final NBResult nbpayResult = new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> result) {
                switch (nbResultCode) {
                    case 304:
                    showNBPaySuccess(result);
                    break;
                    case 306:
                    break;
                    default:
                    // 其他结果均视为支付失败
                    showNBPayFailed(result);
                    break;
                }
            }
        };

        // 提交支付按钮
        view.findViewById(R.id.nbpay_submit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The method comes from the adapter's currChecked row, not from the ListView's
                // checked position.
                String method = (String)mPayMethods.get(adapter.getCurrChecked()).get("method");
                NBUtils.log(TAG, "NBPay:选择支付方式：" + method);

                // 支付宝
                if (method.equals("alipay")) {
                    // Each submit builds a new payment object, which opens its own dialog over
                    // this one.
                    new NBPayAli(sContext).start(mPayInfo, mSdkPayInfo, nbpayResult);
                    // 微信
                } else if (method.equals("weixin")) {
                    new NBPayWx(sContext).start(mPayInfo, mSdkPayInfo, nbpayResult);
                    // 未处理的情况
                } else {
                    // Any other kept method, such as pf, closes the sheet and reports 302 with the
                    // order fields.
                    mPayDialog.dismiss();
                    Map<String, String> payData = new HashMap<String, String>();
                    payData.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                    payData.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                    payData.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));
                    mBelsanoResult.onResult(302, payData);
                }
            }
        });

        // 显示模态框
        if (mPayDialog == null) {
            // First start: a title-less dialog sized to the display's pixel width and height. The
            // dismiss listener is attached only here, and it stays in effect for every later
            // content swap.
            DisplayMetrics metric = new DisplayMetrics();
            sContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
            mPayDialog = new Dialog(sContext, R.style.FullScreen);
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(view);
            mPayDialog.getWindow().setLayout(metric.widthPixels, metric.heightPixels);
            mPayDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    NB.getInstance().setPaying(false);
                }
            });
            mPayDialog.show();
        } else {
            // Later starts leave the dialog open and only replace its content.
            mPayDialog.setContentView(view);
        }

        final ScrollView sv = (ScrollView) view.findViewById(R.id.nbpay_scrollview);
        sv.smoothScrollTo(0, 20);
    }

    // 支付成功
    private void showNBPaySuccess(Map<String, String> result) {
        // Both close controls on this screen only dismiss. The caller gets 304 as soon as the
        // screen is set, not when the user leaves it.
        View finishView = LayoutInflater.from(sContext).inflate(R.layout.nbpay_finish, null);
        finishView.findViewById(R.id.nbpay_finish_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPayDialog.dismiss();
            }
        });

        ImageView finishIcon = (ImageView)finishView.findViewById(R.id.nbpay_finish_icon);
        finishIcon.setImageResource(R.drawable.icon_yes);

        TextView finishTitle = (TextView)finishView.findViewById(R.id.nbpay_finish_title);
        finishTitle.setText("充值成功");
        finishTitle.setTextColor(Color.GREEN);

        TextView finishIntro = (TextView)finishView.findViewById(R.id.nbpay_finish_intro);
        finishIntro.setText("如超过5分钟仍未到帐，请尝试重新登录游戏");

        Button finishBtn = (Button)finishView.findViewById(R.id.nbpay_finish_btn);
        finishBtn.setText("返回游戏");
        finishBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPayDialog.dismiss();
            }
        });
        // Replaces the method list inside the same dialog, so dismissing it still clears the
        // paying flag.
        mPayDialog.setContentView(finishView);

        Map<String, String> payData = new HashMap<String, String>();
        payData.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
        payData.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
        payData.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));
        mBelsanoResult.onResult(304, payData);
    }

    // 支付失败
    private void showNBPayFailed(Map<String, String> result) {
        // The failure screen reports 305 only through its close control.
        View finishView = LayoutInflater.from(sContext).inflate(R.layout.nbpay_finish, null);
        finishView.findViewById(R.id.nbpay_finish_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPayDialog.dismiss();

                Map<String, String> payData = new HashMap<String, String>();
                payData.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                payData.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                payData.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));
                mBelsanoResult.onResult(305, payData);
            }
        });

        ImageView finishIcon = (ImageView)finishView.findViewById(R.id.nbpay_finish_icon);
        finishIcon.setImageResource(R.drawable.icon_no);

        TextView finishTitle = (TextView)finishView.findViewById(R.id.nbpay_finish_title);
        finishTitle.setText("充值失败");
        finishTitle.setTextColor(Color.RED);

        TextView finishIntro = (TextView)finishView.findViewById(R.id.nbpay_finish_intro);
        finishIntro.setText("如支付平台已扣费，请勿重复发起支付");

        TextView finishExtra = (TextView)finishView.findViewById(R.id.nbpay_finish_extra);
        finishExtra.setText("仍有问题，请联系客服");

        Button finishBtn = (Button)finishView.findViewById(R.id.nbpay_finish_btn);
        finishBtn.setText("切换支付方式");
        finishBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reruns start, which rebuilds the method list from the same server info and puts
                // it back into the existing dialog without reporting to the caller.
                NBPay.this.start();
            }
        });

        mPayDialog.setContentView(finishView);
    }
}
