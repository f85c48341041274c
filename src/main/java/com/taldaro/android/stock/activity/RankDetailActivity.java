/*
 * Shows one ranked stock list, chosen by a type code passed in the starting Intent, and fetches
 * its rows from a SOAP web service with ksoap2. A refresh (onRefresh) builds a request into the
 * shared rpc and envelope fields and runs mTasks on a new thread, which parses the reply into the
 * list field and messages mHandler. On the UI thread, mHandler then wraps that list in a new
 * RankDetailAdapter. For types that get a list footer, tapping it runs doGetMore, which builds the
 * request for the next page and hands it to a GetMoreTask that appends the parsed rows to the
 * adapter it captured. A horizontal swipe to the right closes the screen.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.android.stock.R;
import com.taldaro.android.stock.bean.FlowBean;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.PullSTCNService;
import com.taldaro.android.stock.view.PullDownListView;
import com.taldaro.android.stock.view.PullDownListView.OnRefreshListener;

import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Acts as its own gesture listener for the list's touch stream and as the pull-down view's refresh
 * listener.
 */
public class RankDetailActivity extends Activity implements OnGestureListener ,OnRefreshListener{
	private GestureDetector mGestureDetector;
	/**
	 * Intent extra key holding the list type code; a row of a "gnzfb" list reuses it to open a
	 * nested list named after that row.
	 */
	public static final String TYPE = "type";
	private String type;
	private ListView lv_home;
	private TextView tv_title,tv_now_price,tv_rate;
	private PullDownListView mPullDownView;
	private View mListFooter;
	private RankDetailAdapter rAdapter;
	/**
	 * Rows parsed by the refresh thread; written off the UI thread and read on it when mHandler
	 * builds a new adapter.
	 */
	private List list;
	/**
	 * Envelope and request of the latest refresh; onRefresh sets both before starting mTasks,
	 * which reads them.
	 */
	private SoapSerializationEnvelope envelope;	
	private SoapObject rpc;
	/**
	 * Page number sent with load-more requests; 1 is the first page, which a refresh loads.
	 */
	private int page = 1;
	private ProgressBar loadMoreGIF;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank_detail);
		initUI();
		mPullDownView.scrollToUpdate(true);
	}

	private void initUI() {
		// getExtras() is dereferenced directly, so the activity must be started with the TYPE
		// extra present.
		type = getIntent().getExtras().getString(TYPE);
		mPullDownView = (PullDownListView) findViewById(R.id.include1).findViewById(R.id.pulldownview);
		mPullDownView.setRefreshListener(this);
		mPullDownView.setMore(false);
		lv_home = mPullDownView.mListView;
		mGestureDetector = new GestureDetector(this, this);
		// Returning false leaves the event to the list, so it still scrolls and takes taps while
		// the detector only watches for flings.
		lv_home.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);				
				return false;
			}
		});
		
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_now_price=(TextView)findViewById(R.id.tv_now_price);
		tv_rate=(TextView)findViewById(R.id.tv_rate);
		// Each known code picks a title string, and a few also relabel the header columns; the
		// same chain is repeated in onRefresh.
		if("gnzfb".equals(type)){
			tv_title.setText(R.string.gnzfb);
		}else if("zfb".equals(type)){
			tv_title.setText(R.string.zfb);
		}else if("dfb".equals(type)){
			tv_title.setText(R.string.dfb);
		}else if("hslb".equals(type)){
			tv_title.setText(R.string.hslb);
			tv_rate.setText(R.string.hsl);
		}else if("zhenfb".equals(type)){
			tv_title.setText(R.string.zhenfb);
			tv_rate.setText(R.string.zf);
		}else if("lxsz".equals(type)){
			tv_title.setText(R.string.lxsz);
		}else if("cjtz".equals(type)){
			tv_title.setText(R.string.cjtz);
		}else if("lcg".equals(type)){
			tv_title.setText(R.string.lcg);
		}else if("gqg".equals(type)){
			tv_title.setText(R.string.gqg);
		}else if("hcg".equals(type)){
			tv_title.setText(R.string.hcg);
		}else if("cyb".equals(type)){
			tv_title.setText(R.string.cyb);
		}else if("zggng".equals(type)){
			tv_title.setText(R.string.zggng);
		}else if("njs".equals(type)){
			tv_title.setText(R.string.njs);
		}else if("mjs".equals(type)){
			tv_title.setText(R.string.mjs);
		}else if("nsdk".equals(type)){
			tv_title.setText(R.string.nsdk);
		}else if("sczjlx".equals(type)){
			tv_title.setText(R.string.sczjlx);
			tv_now_price.setText(R.string.zxj);
			tv_rate.setText(R.string.zjll);
		}else if("ggzjlr".equals(type)){
			tv_title.setText(R.string.ggzjlr);
			tv_now_price.setText(R.string.zxj);
			tv_rate.setText(R.string.zjll);
		}else if("ggzjlc".equals(type)){
			tv_title.setText(R.string.ggzjlc);
			tv_now_price.setText(R.string.zxj);
			tv_rate.setText(R.string.zjll);
		}else if("gglryd".equals(type)){
			tv_title.setText(R.string.gglryd);
			tv_now_price.setText(R.string.zxj);
			tv_rate.setText(R.string.zjll);
		}else if("gglcyd".equals(type)){
			tv_title.setText(R.string.gglcyd);
			tv_now_price.setText(R.string.zxj);
			tv_rate.setText(R.string.zjll);
		}else{
			// An unknown code, such as a row name passed from a "gnzfb" list, is shown as the
			// title itself.
			tv_title.setText(type);
		}
	}
	
	public void goBack(View v) {
		this.finish();
	}
	
	public void searchStock(View v) {
		Intent intent = new Intent(this, SearchStockActivity.class);
		startActivity(intent);
	}

	/**
	 * Created as a field with the no-argument constructor, so it binds to the Looper of the thread
	 * that builds the activity, and handleMessage runs there.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// arg1 carries the outcome: -1 is a failed call, and 0 is a parsed list waiting in the
			// list field.
			switch (msg.arg1) {
			case -1:				
				mPullDownView.onRefreshComplete();
				break;
			case 0:
				// The footer is added only once; for types that setupListFooter skips, mListFooter
				// stays null and the check simply repeats on each refresh.
				if(mListFooter==null){
					setupListFooter();
				}
				// A new adapter is built rather than notifying the old one, because the adapter
				// copies the list reference when it is constructed.
				rAdapter = new RankDetailAdapter();
				lv_home.setAdapter(rAdapter);
				mPullDownView.onRefreshComplete();
				break;
			}
		}
	};

	private Runnable mTasks = new Runnable() {
		public void run() {
			// This worker thread gets its own Looper; Looper.loop() returns once quitLooperLater
			// quits it after the result is posted, so the thread ends.
			Looper.prepare();
			String SERVICE_URL = "http://service.taldaro.com/ws/StockDetailService";
			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;
			try {
				// The SOAP action is made from the request's namespace and method name joined by
				// "#".
				ht.call(rpc.getNamespace() + "#" + rpc.getName(), envelope);
				String strResult = ((SoapObject) envelope.bodyIn)
						.getProperty(0).toString();
				Log.i("rank", strResult);
				// The parser is chosen by type group; any code not named here, such as a row name,
				// is parsed like the first group.
				if("gnzfb".equals(type)||"zfb".equals(type)||"dfb".equals(type)||"hslb".equals(type)||"zhenfb".equals(type)||"lxsz".equals(type)
						||"cjtz".equals(type)){
					list = PullSTCNService.readHSZDFMore(strResult);
				}else if("lcg".equals(type)||"gqg".equals(type)||"hcg".equals(type)||"cyb".equals(type)){
					list = PullSTCNService.readHKZDFMore(strResult);
				}else if("zggng".equals(type)){
					list = PullSTCNService.readUSCNGNGZDFMore(strResult);
				}else if("njs".equals(type)||"mjs".equals(type)||"nsdk".equals(type)){
					list = PullSTCNService.readUSZDFMore(strResult);
				}else if("sczjlx".equals(type)||"ggzjlr".equals(type)||"ggzjlc".equals(type)||"gglryd".equals(type)||"gglcyd".equals(type)){
					list = PullSTCNService.readFlowMore(strResult);
				}else{
					list = PullSTCNService.readHSZDFMore(strResult);
				}

				// obtainMessage() leaves arg1 at 0, which selects the success branch in mHandler.
				mHandler.sendMessage(mHandler.obtainMessage());
			} catch (Exception e) {
				e.printStackTrace();
				// On failure, only the refresh indicator is stopped, and the adapter already shown
				// stays in place.
				Message msg = mHandler.obtainMessage();
				msg.arg1 = -1;
				mHandler.sendMessage(msg);
			}
			NetWork.quitLooperLater();
			Looper.loop();
		};
	};

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			// x坐标移动距离大于200 y坐标移动距离小于150 x坐标移动速率大于100
			if ((e2.getX() - e1.getX()) > 200 && Math.abs(e2.getY() - e1.getY()) < 150 
					&& Math.abs(velocityX)> 100) {
				// Example: a swipe from x=40 to x=300 (260 > 200) that drifts 30 on y (< 150) at
				// 800 px/s closes the screen, while a leftward swipe fails the first test because
				// the difference is negative.
				this.finish();
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always returns true; the value is not used, because the touch listener ignores the
		// detector's result.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Draws PriceBean and FlowBean rows with one shared layout and holder; items is fixed when the
	 * adapter is built.
	 */
	class RankDetailAdapter<T> extends BaseAdapter {
		private LayoutInflater inflater;
		private ColorStateList red,green;
		// 建立时的列表：刷新时工作线程换掉的list字段要等到新的适配器才显示
		private List items = list;

		public RankDetailAdapter() {
			this.inflater = getLayoutInflater();
			red=getResources().getColorStateList(R.color.red);
			green=getResources().getColorStateList(R.color.green);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Negative positions get no view; any other position must lie inside items, or get()
			// throws.
			if (position < 0)
				return null;
			Object object = items.get(position);
			if (object instanceof PriceBean) {
				final PriceBean bean=(PriceBean) object;
				final  ViewHolder holder;
				// New rows inflate the layout once and cache their four TextViews in the tag.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.stock_price_item,null);
					holder = new ViewHolder();
					holder.tv_stock_name = (TextView) convertView.findViewById(R.id.tv_stock_name);
					holder.tv_stock_code = (TextView) convertView.findViewById(R.id.tv_stock_code);
					holder.tv_stock_price = (TextView) convertView.findViewById(R.id.tv_stock_price);
					holder.tv_stock_other = (TextView) convertView.findViewById(R.id.tv_stock_other);
					convertView.setTag(holder);
				} else {
					// A recycled row may have had its name or code hidden by an earlier bean, so
					// both are made visible again before binding.
					holder = (ViewHolder) convertView.getTag();
					holder.tv_stock_name.setVisibility(View.VISIBLE);
					holder.tv_stock_code.setVisibility(View.VISIBLE);
				}
				OnClickListener onClickListener=new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RankDetailActivity.this,StockDetailActivity.class);
						PriceBean priceBean=new PriceBean();
						priceBean.setName(bean.getName());
						priceBean.setCode(bean.getCode());
						// The detail screen gets a full id built from the code's first digit:
						// "600000" becomes "SH600000", and "000001" becomes "SZ000001".
						if(bean.getCode().startsWith("6")||bean.getCode().startsWith("9")){
							priceBean.setFullId("SH"+bean.getCode());
						}else{
							priceBean.setFullId("SZ"+bean.getCode());
						}
						intent.putExtra(StockDetailActivity.PRICE_BEAN, priceBean);
						startActivity(intent);
					}
				};
				// hs.contains(type) is a substring test against this space-separated string, so
				// for example "zfb" and "cjtz" match.
				String hs=" zfb , dfb , hslb , zhenfb , lxsz , cjtz ";
				// In a "gnzfb" list, tapping a row opens another RankDetailActivity whose type is
				// the row's name, which the else branches then use as title and request parameter.
				if("gnzfb".equals(type)){
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(RankDetailActivity.this,RankDetailActivity.class);
							intent.putExtra(RankDetailActivity.TYPE, bean.getName());
							startActivity(intent);
						}
					});
				}else if(hs.contains(type)){
					holder.tv_stock_name.setOnClickListener(onClickListener);
					holder.tv_stock_code.setOnClickListener(onClickListener);
					holder.tv_stock_price.setOnClickListener(onClickListener);
					holder.tv_stock_other.setOnClickListener(onClickListener);
				}
				holder.tv_stock_name.setText(bean.getName());
				holder.tv_stock_code.setText(bean.getCode());
				// Price text is the parsed value to two decimals, such as "12.5" shown as "12.50".
				float now_price=NetWork.String2Float(bean.getNowPrice());
				holder.tv_stock_price.setText(String.format("%.2f", now_price));
				float rate=NetWork.String2Float(bean.getRate());
				// The user setting from NetWork.red_rise decides whether rises are red and falls
				// green or the reverse; a zero rate is black.
				boolean red_rise=NetWork.red_rise(RankDetailActivity.this);
				if(rate>0){
					holder.tv_stock_other.setTextColor(red_rise?red:green);
				} else if(rate<0){
					holder.tv_stock_other.setTextColor(red_rise?green:red);
				}else{
					holder.tv_stock_other.setTextColor(Color.BLACK);
				}
				// Example: a rate of 1.234 shows as "+1.23%" and -0.5 as "-0.50%", with the minus
				// sign coming from String.format.
				holder.tv_stock_other.setText((rate>0 ? "+" : "")+ String.format("%.2f", rate)+"%");

				// Empty name or code fields are hidden instead of being shown as blank space.
				if(TextUtils.isEmpty(bean.getName())){
					holder.tv_stock_name.setVisibility(View.GONE);
				}
				if(TextUtils.isEmpty(bean.getCode())){
					holder.tv_stock_code.setVisibility(View.GONE);
				}
			} else if(object instanceof FlowBean) {
				final FlowBean bean=(FlowBean) object;
				final  ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.stock_price_item,null);
					holder = new ViewHolder();
					holder.tv_stock_name = (TextView) convertView.findViewById(R.id.tv_stock_name);
					holder.tv_stock_code = (TextView) convertView.findViewById(R.id.tv_stock_code);
					holder.tv_stock_price = (TextView) convertView.findViewById(R.id.tv_stock_price);
					holder.tv_stock_other = (TextView) convertView.findViewById(R.id.tv_stock_other);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					holder.tv_stock_code.setVisibility(View.VISIBLE);
				}
				holder.tv_stock_name.setText(bean.getName());
				// Flow rows put the trimmed flow text in the price column and the signed now-price
				// value, without a percent sign, in the last column.
				holder.tv_stock_price.setText(bean.getFlow().trim());
				boolean red_rise=NetWork.red_rise(RankDetailActivity.this);
				float now_price=NetWork.String2Float(bean.getNowPrice());
				if(now_price>0){
					holder.tv_stock_other.setTextColor(red_rise?red:green);
				} else if(now_price<0){
					holder.tv_stock_other.setTextColor(red_rise?green:red);
				}else{
					holder.tv_stock_other.setTextColor(Color.BLACK);
				}
				// Example: a now price of 3.4 shows as "+3.40" in the rise colour, and 0 shows as
				// "0.00" in black.
				holder.tv_stock_other.setText((now_price>0 ? "+" : "")+ String.format("%.2f", now_price));
				if(TextUtils.isEmpty(bean.getCode())){
					holder.tv_stock_code.setVisibility(View.GONE);
				}else{
					holder.tv_stock_code.setText(bean.getCode());
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView tv_stock_name;
			TextView tv_stock_code;
			TextView tv_stock_price;
			TextView tv_stock_other;
		}
	}
	
	@Override
	public void onRefresh() {
		if (NetWork.checkActiveNetwork(this)) {
			// A refresh always starts over at page 1, so a later load-more asks for page 2.
			page=1;
			if("gnzfb".equals(type)){
				tv_title.setText(R.string.gnzfb);
				// All requests share one namespace; the method name and the values of in0 to in3
				// are set per type, with in3 carrying the page number, which here is always 1.
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
				rpc.addProperty("in0","0");
				rpc.addProperty("in1","");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("zfb".equals(type)){
				tv_title.setText(R.string.zfb);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
				rpc.addProperty("in0","1");
				rpc.addProperty("in1","");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("dfb".equals(type)){
				tv_title.setText(R.string.dfb);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
				rpc.addProperty("in0","2");
				rpc.addProperty("in1","");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("hslb".equals(type)){
				tv_title.setText(R.string.hslb);
				tv_rate.setText(R.string.hsl);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
				rpc.addProperty("in0","3");
				rpc.addProperty("in1","");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("zhenfb".equals(type)){
				tv_title.setText(R.string.zhenfb);
				tv_rate.setText(R.string.zf);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
				rpc.addProperty("in0","4");
				rpc.addProperty("in1","");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("lxsz".equals(type)){
				tv_title.setText(R.string.lxsz);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
				rpc.addProperty("in0","5");
				rpc.addProperty("in1","");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("cjtz".equals(type)){
				tv_title.setText(R.string.cjtz);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
				rpc.addProperty("in0","6");
				rpc.addProperty("in1","");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("lcg".equals(type)){
				tv_title.setText(R.string.lcg);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hkzdfmore");
				rpc.addProperty("in0","0");
			}else if("gqg".equals(type)){
				tv_title.setText(R.string.gqg);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hkzdfmore");
				rpc.addProperty("in0","1");
			}else if("hcg".equals(type)){
				tv_title.setText(R.string.hcg);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hkzdfmore");
				rpc.addProperty("in0","2");
			}else if("cyb".equals(type)){
				tv_title.setText(R.string.cyb);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hkzdfmore");
				rpc.addProperty("in0","3");
			}else if("zggng".equals(type)){
				tv_title.setText(R.string.zggng);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "uscngngzdfmore");
				rpc.addProperty("in0","10");
				rpc.addProperty("in1","1");
			}else if("njs".equals(type)){
				tv_title.setText(R.string.njs);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "uszdfmore");
				rpc.addProperty("in0","0");
			}else if("mjs".equals(type)){
				tv_title.setText(R.string.mjs);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "uszdfmore");
				rpc.addProperty("in0","1");
			}else if("nsdk".equals(type)){
				tv_title.setText(R.string.nsdk);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "uszdfmore");
				rpc.addProperty("in0","2");
			}else if("sczjlx".equals(type)){
				tv_title.setText(R.string.sczjlx);
				tv_now_price.setText(R.string.zjll);
				tv_rate.setText(R.string.zxj);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "zjllzdfmore");
				rpc.addProperty("in0","0");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("ggzjlr".equals(type)){
				tv_title.setText(R.string.ggzjlr);
				tv_now_price.setText(R.string.zjll);
				tv_rate.setText(R.string.zxj);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "zjllzdfmore");
				rpc.addProperty("in0","1");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("ggzjlc".equals(type)){
				tv_title.setText(R.string.ggzjlc);
				tv_now_price.setText(R.string.zjll);
				tv_rate.setText(R.string.zxj);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "zjllzdfmore");
				rpc.addProperty("in0","2");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("gglryd".equals(type)){
				tv_title.setText(R.string.gglryd);
				tv_now_price.setText(R.string.zjll);
				tv_rate.setText(R.string.zxj);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "zjllzdfmore");
				rpc.addProperty("in0","3");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else if("gglcyd".equals(type)){
				tv_title.setText(R.string.gglcyd);
				tv_now_price.setText(R.string.zjll);
				tv_rate.setText(R.string.zxj);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "zjllzdfmore");
				rpc.addProperty("in0","4");
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}else{
				tv_title.setText(type);
				rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
				rpc.addProperty("in0","0");
				// An unrecognised type is sent as in1, so a nested list requests rows for that
				// name.
				rpc.addProperty("in1",type);
				rpc.addProperty("in2","10");
				rpc.addProperty("in3","1");
			}
			// The envelope is built only after rpc is set, because mTasks reads both fields as
			// soon as the thread starts.
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			// A new thread is started for each refresh; nothing here stops an earlier one that is
			// still running.
			new Thread(mTasks).start();
		} else {
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setupListFooter() {
		// These types get no footer, so they can be refreshed but never load more pages.
		if("lcg".equals(type)||"gqg".equals(type)||"hcg".equals(type)||"cyb".equals(type)||"njs".equals(type)
				||"mjs".equals(type)||"nsdk".equals(type)||"sczjlx".equals(type)){
			return;
		}
		mListFooter = View.inflate(this, R.layout.listview_footer, null);
		lv_home.addFooterView(mListFooter, null, false);
		mListFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreGIF.setVisibility(View.VISIBLE);
				doGetMore();
			}
		});
		loadMoreGIF = (ProgressBar) findViewById(R.id.rectangleProgressBar);
	}
	
	private GetMoreTask mGetMoreTask;

	/**
	 * Builds the next-page request for the current type, storing it in rpc, and starts a
	 * GetMoreTask unless one is already running.
	 */
	private void doGetMore() {
		// page is incremented before the request is built; a tap that starts no load and a
		// failed load give it back. It goes back to 1 in onRefresh.
		page++;
		// The branches mirror onRefresh for the footered types, with in3 (or in1 for "zggng") set
		// to the new page number; an unrecognised type is again sent as in1.
		if("gnzfb".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
			rpc.addProperty("in0","0");
			rpc.addProperty("in1","");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else if("zfb".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
			rpc.addProperty("in0","1");
			rpc.addProperty("in1","");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else if("dfb".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
			rpc.addProperty("in0","2");
			rpc.addProperty("in1","");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else if("hslb".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
			rpc.addProperty("in0","3");
			rpc.addProperty("in1","");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else if("zhenfb".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
			rpc.addProperty("in0","4");
			rpc.addProperty("in1","");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else if("lxsz".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
			rpc.addProperty("in0","5");
			rpc.addProperty("in1","");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else if("cjtz".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
			rpc.addProperty("in0","6");
			rpc.addProperty("in1","");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else if("zggng".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "uscngngzdfmore");
			rpc.addProperty("in0","10");
			rpc.addProperty("in1",String.valueOf(page));
		}else if("ggzjlr".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "zjllzdfmore");
			rpc.addProperty("in0","1");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else if("ggzjlc".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "zjllzdfmore");
			rpc.addProperty("in0","2");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else if("gglryd".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "zjllzdfmore");
			rpc.addProperty("in0","3");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else if("gglcyd".equals(type)){
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "zjllzdfmore");
			rpc.addProperty("in0","4");
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}else{
			rpc = new SoapObject("http://stockDetail.service.taldaro.com", "hszdfmore");
			rpc.addProperty("in0","0");
			rpc.addProperty("in1",type);
			rpc.addProperty("in2","10");
			rpc.addProperty("in3",String.valueOf(page));
		}
		
		// Only one page load runs at a time; a tap while a load is running is ignored and gives
		// page back. The running load keeps the rpc it was made with.
		if (mGetMoreTask == null
				|| mGetMoreTask.getStatus() != Status.RUNNING) {
			mGetMoreTask = new GetMoreTask();
			mGetMoreTask.execute();
		} else {
			page--;
		}
	}
	
	/**
	 * Loads one further page off the UI thread and appends it on the UI thread.
	 */
	class GetMoreTask extends AsyncTask<Void, Integer, List> {
		// The request doGetMore built and the adapter shown when this load was made; a refresh
		// meanwhile replaces the fields, not these.
		private SoapObject rpc = RankDetailActivity.this.rpc;
		private RankDetailAdapter adapter = rAdapter;

		@Override
		protected List doInBackground(Void... params) {
			String SERVICE_URL = "http://service.taldaro.com/ws/StockDetailService";
			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;
			List list=null;
			try {
				// A fresh envelope of its own is built for each page, so the refresh thread's
				// envelope field is left alone.
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				ht.call(rpc.getNamespace() + "#" + rpc.getName(), envelope);
				String strResult = ((SoapObject) envelope.bodyIn)
						.getProperty(0).toString();
				Log.i("rank"+page, strResult);
				// Parser choice: the first group and any unnamed type use readHSZDFMore, "zggng"
				// uses its own parser, and the four flow types use readFlowMore.
				if(!"gnzfb".equals(type)&&!"zfb".equals(type)&&!"dfb".equals(type)&&!"hslb".equals(type)&&!"zhenfb".equals(type)
						&&!"lxsz".equals(type)&&!"cjtz".equals(type)){
					if("zggng".equals(type)){
						list = PullSTCNService.readUSCNGNGZDFMore(strResult);
					}else if("ggzjlr".equals(type)||"ggzjlc".equals(type)||"gglryd".equals(type)||"gglcyd".equals(type)){
						list = PullSTCNService.readFlowMore(strResult);
					}else{
						list = PullSTCNService.readHSZDFMore(strResult);
					}
				}else{
					list = PullSTCNService.readHSZDFMore(strResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		@Override
		protected void onPostExecute(List result) {
			// The footer spinner is hidden whether the load succeeded or failed.
			loadMoreGIF.setVisibility(View.GONE);
			if (result != null) {
				// Appends into the list of the adapter this load was made for, so a list that a
				// refresh has loaded meanwhile gets no page of the old one.
				adapter.items.addAll(result);
				adapter.notifyDataSetChanged();
			} else {
				// A null result is a failed call; the parsers return an empty list, not null. page
				// is given back so a retry asks for the same page.
				page--;
				Toast.makeText(RankDetailActivity.this,
						R.string.list_no_more, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
