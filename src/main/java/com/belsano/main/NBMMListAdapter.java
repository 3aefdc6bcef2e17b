/*
 * Feeds a list of NBMMItemResp entries into a list widget, inflating one nb_mm_item row per entry.
 * getView reuses recycled rows through a ViewHolder kept in the view's tag, loads icons with Glide
 * and shows or hides the red point. Row backgrounds depend on the shared NB instance's menu and
 * kefu indices, which are read again on every bind.
 */
package com.belsano.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsano.manifest.R;

import java.util.ArrayList;
import java.util.List;

public class NBMMListAdapter extends BaseAdapter {

	/**
	 * Replaced by the constructor's list; the adapter keeps that reference, so later changes to
	 * the caller's list are what it displays.
	 */
	private List<NBMMItemResp> listData = new ArrayList<NBMMItemResp>();
	private LayoutInflater mLayoutInflater;
	private Context context;

	public NBMMListAdapter(Context context, List<NBMMItemResp> listData) {
		this.context = context;
		this.listData = listData;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever entries move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv_name;
		ImageView iv_icon;
		ImageView iv_red_point;
		// Child views are looked up only for a newly inflated row; recycled rows read them back
		// from the tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.nb_mm_item, null);

			tv_name = (TextView) convertView.findViewById(R.id.mm_TextV);
			iv_icon = (ImageView) convertView.findViewById(R.id.mm_ImageV);
			iv_red_point = (ImageView) convertView.findViewById(R.id.mm_ImageRed);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvName = tv_name;
			viewHolder.ivIcon = iv_icon;
			viewHolder.ivRedPoint = iv_red_point;

			convertView.setTag(viewHolder);
		} else {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			tv_name = viewHolder.tvName;
			iv_icon = viewHolder.ivIcon;
			iv_red_point = viewHolder.ivRedPoint;
		}

		final NBMMItemResp menuChild = listData.get(position);
		tv_name.setText(menuChild.getName());
		Glide.with(context).load(menuChild.getIcon()).into(iv_icon);
		if (menuChild.isShowRedPoint()) {
			iv_red_point.setVisibility(View.VISIBLE);
			Glide.with(context).load(R.drawable.pop_red).into(iv_red_point);
		} else {
			// Set to GONE so that a recycled row which showed a dot earlier does not keep it.
			iv_red_point.setVisibility(View.GONE);
		}

		// The selected row gets the item color unless it is also the kefu row while a kefu app key
		// is set; for example, with menu index 2, kefu index 2 and a key set, row 2 keeps the
		// normal color.
		if (position == NB.getInstance().getMenuIndex()) {
			convertView.setBackgroundResource(R.color.nb_mm_listview_item);
			if (!NB.getInstance().getKefuAppkey().equals("")
					&& NB.getInstance().getKefuIndex() == position) {
				convertView.setBackgroundResource(R.color.nb_mm_listview);
			}
		} else {
			// Every other row is reset explicitly, because a recycled view may still carry the
			// selected color.
			convertView.setBackgroundResource(R.color.nb_mm_listview);
		}

		return convertView;
	}

	private final class ViewHolder {
		public TextView tvName;
		public ImageView ivIcon;
		public ImageView ivRedPoint;
	}
}
