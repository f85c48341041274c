/*
 * Binds a list of BulletinBean or HotTagBean items to list rows. The row layout depends on each
 * item's runtime type and, for bulletins, on the bulletinType given at construction. Rows are
 * recycled through a ViewHolder kept in the view tag. Tapping a bulletin opens NewsDetailActivity
 * with the bean; tapping a tag opens CommentActivity with its name. When hasImage is set,
 * thumbnails come from NetWork's local bitmap store first; on a miss, DownloadImageTask fetches
 * them and sets the bitmap only if the ImageView's tag still holds the same URL.
 */
package com.taldaro.android.stock.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldaro.android.stock.activity.CommentActivity;
import com.taldaro.android.stock.activity.NewsDetailActivity;
import com.taldaro.android.stock.activity.R;
import com.taldaro.android.stock.bean.BulletinBean;
import com.taldaro.android.stock.bean.HotTagBean;
import com.taldaro.android.stock.util.NetWork;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * getView handles only BulletinBean and HotTagBean items; for any other element type it returns
 * convertView as it was passed in.
 */
public class BulletinAdapter<T> extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<T> list;

	/**
	 * Only affects rows with bulletinType -1; when false, a reused row keeps list_img hidden and
	 * the placeholder and download steps are skipped.
	 */
	private boolean hasImage = false;// listview有图片时显示
	/**
	 * -1 selects the list_bulletin layout with title, abstract and reply count, and any other
	 * value selects list_stock_news with time and stock abbreviation; the value is also copied
	 * into each bean before it is sent to NewsDetailActivity.
	 */
	private int bulletinType = 0;

	public BulletinAdapter(Context context, List<T> list, boolean hasImage,
			int type) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.hasImage = hasImage;
		this.bulletinType = type;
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
		// A negative position yields no view instead of reaching list.get with an invalid index.
		if (position < 0)
			return null;
		T t = list.get(position);

		if (t instanceof BulletinBean) {
			final BulletinBean bean = (BulletinBean) t;
			if (bulletinType == -1) {
				ViewHolder viewHolder = null;
				if (convertView != null) {
					viewHolder = (ViewHolder) convertView.getTag();
					// A recycled row's image is hidden first and shown again below only when
					// hasImage is true, so a previous item's picture cannot stay visible.
					viewHolder.list_img.setVisibility(View.GONE);
				} else {
					convertView = inflater.inflate(R.layout.list_bulletin, null);

					viewHolder = new ViewHolder();
					viewHolder.list_img = (ImageView) convertView
							.findViewById(R.id.list_img);
					viewHolder.tv_title = (TextView) convertView
							.findViewById(R.id.tv_title);
					viewHolder.tv_abstract = (TextView) convertView
							.findViewById(R.id.tv_abstract);
					viewHolder.tv_reply = (TextView) convertView
							.findViewById(R.id.tv_reply);
					convertView.setTag(viewHolder);
				}
				viewHolder.tv_title.setText(bean.getTitle());
				String abs = decodeEntities(bean.getAbstract());
				// Abstracts over 30 characters are cut to 30 plus "...", so a 45-character
				// abstract shows 33 characters; trim runs after the cut, so leading spaces count
				// toward the 30.
				if (abs.length() > 30) {
					abs = abs.substring(0, 30) + "...";
				}
				viewHolder.tv_abstract.setText(abs.trim());
				viewHolder.tv_reply.setText(bean.getReply() + "评论");
				if (hasImage) {// 有图
					viewHolder.list_img.setVisibility(View.VISIBLE);
					// The placeholder and the URL tag are set before any lookup, so a late
					// download started for this row's previous item sees a different tag and does
					// not overwrite this picture.
					viewHolder.list_img
							.setImageResource(R.drawable.loading_placeholder);
					viewHolder.list_img.setTag("http://upload.newsimages.example/" + bean.getImage());

					// A bitmap already in the local store is shown at once; only a miss starts a
					// background download.
					Bitmap bitmap = NetWork.getLocalBitmap("http://upload.newsimages.example/"
							+ bean.getImage());
					if (bitmap == null) {
						DownloadImageTask newTask = new DownloadImageTask(
								viewHolder.list_img, "http://upload.newsimages.example/"
										+ bean.getImage());
						newTask.execute();
					} else {
						viewHolder.list_img.setImageBitmap(bitmap);
					}
				}

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(context,
								NewsDetailActivity.class);
						// The type is written onto the bean because only the bean travels in the
						// Intent extra.
						bean.setBulletinType(bulletinType);
						intent.putExtra(NewsDetailActivity.BULLETIN, bean);
						context.startActivity(intent);
					}
				});
			} else {
				ViewHolder viewHolder = null;
				if (convertView != null) {
					viewHolder = (ViewHolder) convertView.getTag();

				} else {
					convertView = inflater.inflate(R.layout.list_stock_news,
							null);

					viewHolder = new ViewHolder();
					viewHolder.tv_title = (TextView) convertView
							.findViewById(R.id.tv_title);
					viewHolder.tv_time = (TextView) convertView
							.findViewById(R.id.tv_time);
					viewHolder.tv_stock_name = (TextView) convertView
							.findViewById(R.id.tv_stock_name);
					convertView.setTag(viewHolder);
				}
				viewHolder.tv_title.setText(bean.getTitle());
				viewHolder.tv_time.setText(bean.getPubtime());
				viewHolder.tv_stock_name.setText("[" + bean.getStockAbbr()
						+ "]");

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								NewsDetailActivity.class);
						bean.setBulletinType(bulletinType);
						intent.putExtra(NewsDetailActivity.BULLETIN, bean);
						context.startActivity(intent);
					}
				});
			}

		} else if (t instanceof HotTagBean) {
			final HotTagBean bean = (HotTagBean) t;
			// Tag rows reuse the list_bulletin layout but look up their views on every call
			// instead of using a ViewHolder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_bulletin, null);
			}
			TextView tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			TextView tv_abstract = (TextView) convertView
					.findViewById(R.id.tv_abstract);
			TextView tv_reply = (TextView) convertView
					.findViewById(R.id.tv_reply);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CommentActivity.class);
					intent.putExtra(CommentActivity.TAG, bean.getName());
					context.startActivity(intent);
				}
			});

			tv_title.setText(bean.getName());
			tv_reply.setText(bean.getTopic_count() + "评论");
			String des = decodeEntities(bean.getMemo());
			// Memos keep up to 50 characters and then "...", so a 60-character memo shows 53.
			if (des.length() > 50) {
				des = des.substring(0, 50) + "...";
			}
			tv_abstract.setText(des);
		}

		return convertView;
	}

	// 转换 &ldquo; &rdquo; &nbsp; 为对应字符
	public String decodeEntities(String res) {
		// replaceAll reads its first argument as a regex, but these entity names hold no special
		// characters and match literally; other entities stay as they are, and a null argument
		// throws NullPointerException.
		res = res.replaceAll("&ldquo;", "“");
		res = res.replaceAll("&rdquo;", "”");
		res = res.replaceAll("&nbsp;", " ");
		return res;
	}

	class ViewHolder {
		ImageView list_img;
		TextView tv_title;
		TextView tv_abstract;
		TextView tv_reply;
		TextView tv_time;
		TextView tv_stock_name;
	}

	/**
	 * Holds the ImageView only through a weak reference, so a pending download does not keep a
	 * discarded row alive; url records which item the request was made for.
	 */
	class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private WeakReference<ImageView> viewReference;
		private String url;

		public DownloadImageTask(ImageView view, String url) {
			this.viewReference = new WeakReference<ImageView>(view);
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... unused) {
			Bitmap image = null;
			ImageView view = viewReference.get();
			// Skips the work when the view is gone or has been rebound to another URL; the local
			// store is checked again because another task may have filled it since the row was
			// bound.
			if (view != null && ((String) view.getTag()).equals(url)) {
				image = NetWork.getLocalBitmap(url);
				if (image == null) {
					Log.i("pic", url);
					image = NetWork.getBitmap(url);
				}
			}
			return image;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			if (bitmap != null) {
				ImageView view = viewReference.get();
				// Each downloaded bitmap is stored locally even if the row has moved on, so a
				// later bind of that item finds it without downloading again.
				NetWork.setLocalBitmap(url, bitmap);
				if (view != null && ((String) view.getTag()).equals(url)) {
					view.setImageBitmap(bitmap);
				} else {
					this.cancel(true);
				}
			} else {
				this.cancel(true);
			}

			super.onPostExecute(bitmap);
		}

	}
}
