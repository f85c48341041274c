/*
 * Renders ranking rows for PriceBean and FlowBean items in the list_rank layout and colors the
 * change value red or green by its sign, with the mapping chosen by NetWork.red_rise. The
 * constructor scans the list once and records the index of the first item for each market code or
 * flow type. getView shows a section header with a name and a "more" link only at those indexes,
 * so a group that reappears after another group gets no second header. Tapping a header or a
 * concept row opens RankDetailActivity with a type. Tapping the cells of the listed stock rankings
 * opens StockDetailActivity with a new PriceBean carrying an exchange-prefixed id.
 */
package com.taldaro.android.stock.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldaro.android.stock.activity.R;
import com.taldaro.android.stock.activity.RankDetailActivity;
import com.taldaro.android.stock.activity.StockDetailActivity;
import com.taldaro.android.stock.bean.AHBean;
import com.taldaro.android.stock.bean.FlowBean;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.NetWork;

import java.util.HashMap;
import java.util.List;

/**
 * Header positions come from the list as it was when the adapter was built, because section_items
 * is filled only in the constructor.
 */
public class RankAdapter<T> extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<T> list;

	private ColorStateList red, green;
	/**
	 * Maps a group key to the first list index of that group; the key is a PriceBean market code,
	 * a FlowBean type, or the fixed key "AH" for every AHBean item.
	 */
	private HashMap<String, Integer> section_items;

	public RankAdapter(Context context, List<T> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		red = context.getResources().getColorStateList(R.color.red);
		green = context.getResources().getColorStateList(R.color.green);

		section_items = new HashMap<String, Integer>();
		// Must run after list is assigned, since it reads the list to find the header positions.
		setSectionItems();

	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < 0)
			return null;
		T t = list.get(position);

		if (t instanceof PriceBean) {
			final PriceBean bean = (PriceBean) t;
			ViewHolder viewHolder = null;
			if (null == convertView) {

				convertView = inflater.inflate(R.layout.list_rank, null);

				viewHolder = new ViewHolder();
				viewHolder.layout_section = (LinearLayout) convertView
						.findViewById(R.id.layout_section);
				viewHolder.tv_section_name = (TextView) convertView
						.findViewById(R.id.tv_section_name);
				viewHolder.tv_section_more = (TextView) convertView
						.findViewById(R.id.tv_section_more);
				viewHolder.tv_stock_name = (TextView) convertView
						.findViewById(R.id.tv_stock_name);
				viewHolder.tv_stock_code = (TextView) convertView
						.findViewById(R.id.tv_stock_code);
				viewHolder.tv_stock_price = (TextView) convertView
						.findViewById(R.id.tv_stock_price);
				viewHolder.tv_stock_other = (TextView) convertView
						.findViewById(R.id.tv_stock_other);
				viewHolder.section_more = (ImageView) convertView
						.findViewById(R.id.section_more);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				// A recycled row may carry a header, hidden cells or click listeners from another
				// item; these are reset so every bind starts from the same state.
				viewHolder.layout_section.setVisibility(View.GONE);
				viewHolder.tv_stock_name.setVisibility(View.VISIBLE);
				viewHolder.tv_stock_code.setVisibility(View.VISIBLE);

				// 消除旧数据
				convertView.setOnClickListener(null);
				viewHolder.tv_stock_name.setOnClickListener(null);
				viewHolder.tv_stock_code.setOnClickListener(null);
				viewHolder.tv_stock_price.setOnClickListener(null);
				viewHolder.tv_stock_other.setOnClickListener(null);
			}

			viewHolder.tv_stock_name.setText(bean.getName());
			viewHolder.tv_stock_code.setText(bean.getCode());

			// The rate and price are shown with two decimals; a rate of 1.5 shows "+1.50%". A zero
			// rate gets no sign and is drawn black.
			float now_price = NetWork.String2Float(bean.getNowPrice());
			viewHolder.tv_stock_price.setText(String.format("%.2f",
					now_price));

			float zdf = NetWork.String2Float(bean.getRate());
			boolean red_rise = NetWork.red_rise(context);//涨跌颜色
			// With red_rise true a positive rate is drawn red and a negative one green; with it
			// false the colors swap.
			if (zdf > 0)
				viewHolder.tv_stock_other.setTextColor(red_rise ? red : green);
			else if (zdf < 0)
				viewHolder.tv_stock_other.setTextColor(red_rise ? green : red);
			else
				viewHolder.tv_stock_other.setTextColor(Color.BLACK);
			viewHolder.tv_stock_other.setText((zdf > 0 ? "+" : "")
					+ String.format("%.2f", zdf) + "%");

			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, StockDetailActivity.class);
					// The full id gets an SH prefix when the code starts with 6 or 9 and SZ
					// otherwise, so "600000" becomes "SH600000" and "000001" becomes "SZ000001";
					// only name, code and full id are copied.
					PriceBean sb = new PriceBean();
					sb.setName(bean.getName());
					sb.setCode(bean.getCode());
					sb.setFullId(((bean.getCode().startsWith("6") || bean
							.getCode().startsWith("9")) ? "SH" : "SZ")
							+ bean.getCode());
					intent.putExtra(StockDetailActivity.PRICE_BEAN, sb);
					context.startActivity(intent);

				}
			};

			// An empty name or code hides its cell; the reset on reuse makes it visible again for
			// the next item.
			if (TextUtils.isEmpty(bean.getName()))
				viewHolder.tv_stock_name.setVisibility(View.GONE);
			if (TextUtils.isEmpty(bean.getCode()))
				viewHolder.tv_stock_code.setVisibility(View.GONE);

			final String type = bean.getMarketCode();

			// hs.contains(type) tests whether the code is a substring of this text, so "zfb" or
			// "cjtz" match while "gnzfb" or "lcg" do not; codes outside both branches leave the
			// row without click listeners.
			String hs = " zfb , dfb , hslb , zhenfb , lxsz , cjtz ";
			if ("gnzfb".equals(type)) {
				// Concept rows open the ranking detail for that concept by its name rather than
				// the stock detail.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								RankDetailActivity.class);
						intent.putExtra(RankDetailActivity.TYPE, bean.getName());
						context.startActivity(intent);
					}
				});
			} else if (hs.contains(type)) {
				viewHolder.tv_stock_name.setOnClickListener(onClickListener);
				viewHolder.tv_stock_code.setOnClickListener(onClickListener);
				viewHolder.tv_stock_price.setOnClickListener(onClickListener);
				viewHolder.tv_stock_other.setOnClickListener(onClickListener);
			} 

			// Only the first item of each group shows the header; both the "more" text and the
			// arrow open RankDetailActivity with the group's code.
			if (isSectionItem(position)) {

				viewHolder.layout_section.setVisibility(View.VISIBLE);

				// 板块more
				View.OnClickListener more = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								RankDetailActivity.class);
						intent.putExtra(RankDetailActivity.TYPE, type);
						context.startActivity(intent);
					}
				};
				viewHolder.tv_section_more.setOnClickListener(more);
				viewHolder.section_more.setOnClickListener(more);

				// A code not listed here leaves tv_section_name unchanged from its previous bind
				// or its layout default.
				if ("gnzfb".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.gnzfb));
				else if ("zfb".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.zfb));
				else if ("dfb".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.dfb));
				else if ("hslb".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.hslb));
				else if ("zhenfb".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.zhenfb));
				else if ("lxsz".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.lxsz));
				else if ("cjtz".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.cjtz));
				else if ("lcg".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.lcg));
				else if ("gqg".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.gqg));
				else if ("hcg".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.hcg));
				else if ("cyb".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.cyb));
				else if ("zggng".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.zggng));
				else if ("njs".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.njs));
				else if ("mjs".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.mjs));
				else if ("nsdk".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.nsdk));
			}

		} else if (t instanceof FlowBean) {
			final FlowBean bean = (FlowBean) t;
			ViewHolder viewHolder = null;
			if (null == convertView) {

				convertView = inflater.inflate(R.layout.list_rank, null);

				viewHolder = new ViewHolder();
				viewHolder.layout_section = (LinearLayout) convertView
						.findViewById(R.id.layout_section);
				viewHolder.layout_section_zjlx = (LinearLayout) convertView
						.findViewById(R.id.layout_section_zjlx);
				viewHolder.tv_section_name = (TextView) convertView
						.findViewById(R.id.tv_section_name);
				viewHolder.tv_section_more = (TextView) convertView
						.findViewById(R.id.tv_section_more);
				viewHolder.tv_stock_name = (TextView) convertView
						.findViewById(R.id.tv_stock_name);
				viewHolder.tv_stock_code = (TextView) convertView
						.findViewById(R.id.tv_stock_code);
				viewHolder.tv_stock_price = (TextView) convertView
						.findViewById(R.id.tv_stock_price);
				viewHolder.tv_stock_other = (TextView) convertView
						.findViewById(R.id.tv_stock_other);
				viewHolder.section_more = (ImageView) convertView
						.findViewById(R.id.section_more);

				convertView.setTag(viewHolder);
			} else {
				// Both header layouts are hidden and the code cell is made visible again, because
				// a recycled row may have been a header or had no code.
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.layout_section.setVisibility(View.GONE);
				viewHolder.layout_section_zjlx.setVisibility(View.GONE);

				viewHolder.tv_stock_code.setVisibility(View.VISIBLE);
			}

			viewHolder.tv_stock_name.setText(bean.getName());
			viewHolder.tv_stock_price.setText(bean.getFlow().trim());
			boolean red_rise = NetWork.red_rise(context);

			// For flow rows the change value comes from getNowPrice and shows two decimals with no
			// percent sign, so -0.5 shows "-0.50" and 1.2 shows "+1.20".
			float zdf = NetWork.String2Float(bean.getNowPrice());
			if (zdf > 0)
				viewHolder.tv_stock_other.setTextColor(red_rise ? red : green);
			else if (zdf < 0)
				viewHolder.tv_stock_other.setTextColor(red_rise ? green : red);
			else
				viewHolder.tv_stock_other.setTextColor(Color.BLACK);

			viewHolder.tv_stock_other.setText((zdf > 0 ? "+" : "")
					+ String.format("%.2f", zdf));

			if (TextUtils.isEmpty(bean.getCode()))
				viewHolder.tv_stock_code.setVisibility(View.GONE);
			else
				viewHolder.tv_stock_code.setText(bean.getCode());

			final String type = bean.getType();
			// Flow headers also show the extra layout_section_zjlx block, which price headers
			// never touch.
			if (isSectionItem(position)) {
				viewHolder.layout_section.setVisibility(View.VISIBLE);
				viewHolder.layout_section_zjlx.setVisibility(View.VISIBLE);

				// 板块more
				View.OnClickListener more = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								RankDetailActivity.class);
						intent.putExtra(RankDetailActivity.TYPE, type);
						context.startActivity(intent);
					}
				};
				viewHolder.tv_section_more.setOnClickListener(more);
				viewHolder.section_more.setOnClickListener(more);

				if ("sczjlx".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.sczjlx));
				else if ("ggzjlr".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.ggzjlr));
				else if ("ggzjlc".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.ggzjlc));
				else if ("gglryd".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.gglryd));
				else if ("gglcyd".equals(type))
					viewHolder.tv_section_name.setText(context
							.getString(R.string.gglcyd));
			}
		}

		return convertView;
	}

	// 获取列表中应被标记的位置
	private void setSectionItems() {
		// Keeps only the first index per key, because containsKey skips later items of a group;
		// market codes [zfb, zfb, dfb] give {zfb=0, dfb=2}.
		for (int i = 0; i < list.size(); i++) {

			T t = list.get(i);
			if (t instanceof PriceBean) {
				PriceBean bean = (PriceBean) t;
				if (!section_items.containsKey(bean.getMarketCode())) {
					section_items.put(bean.getMarketCode(), i);
				}
			} else if (t instanceof AHBean) {
				if (!section_items.containsKey("AH")) {
					section_items.put("AH", i);
				}
			} else if (t instanceof FlowBean) {
				FlowBean bean = (FlowBean) t;
				if (!section_items.containsKey(bean.getType())) {
					section_items.put(bean.getType(), i);
				}
			}
		}
	}

	// 判断是否是标记的位置
	private boolean isSectionItem(int position) {
		// A position is a header when it is the stored first index of any group; containsValue
		// scans every entry on each call.
		return section_items.containsValue(position);
	}

	/**
	 * The PriceBean branch never looks up layout_section_zjlx, so that field is filled only in
	 * rows first inflated for a FlowBean.
	 */
	class ViewHolder {
		LinearLayout layout_section;
		LinearLayout layout_section_zjlx;
		TextView tv_section_name;
		TextView tv_section_more;

		TextView tv_stock_name;
		TextView tv_stock_code;
		TextView tv_stock_price;
		TextView tv_stock_other;
		ImageView section_more;
	}
}
