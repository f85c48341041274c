/*
 * Lets the user choose one of three text sizes, 17, 20 or 23, saved as the int "textsize" in the
 * app's private SharedPreferences. onCreate reads the current value through NetWork.textsize and
 * shows the mark image for the matching size. Each size method writes its value only when it
 * differs from the current one, shows its own mark, hides the other two and updates size, which
 * later calls compare against. A rightward fling closes the screen.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.taldaro.android.stock.util.NetWork;

/**
 * 字号设置界面
 */
public class TextSizeActivity extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Starts at the middle size, but onCreate replaces it with the stored value before any click
	 * can compare against it.
	 */
	private int size = 20;
	private ImageView img_small_size, img_middle_size, img_big_size;
	// 标记所选字号

	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_textsize);
		mGestureDetector = new GestureDetector(this, this);// 手势检测
		// Touches on the decor view go to the detector, and returning false leaves the event
		// unconsumed for normal handling.
		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);// 捕捉屏幕点击操作
				return false;
			}
		});
		img_small_size = (ImageView) findViewById(R.id.img_small_size);
		img_middle_size = (ImageView) findViewById(R.id.img_middle_size);
		img_big_size = (ImageView) findViewById(R.id.img_big_size);

		size = NetWork.textsize(this);// 获取当前字号

		// A stored value other than 17, 20 or 23 sets no mark visible here.
		switch (size) {// 该字号对应标志设置为显示
		case 17:
			img_small_size.setVisibility(View.VISIBLE);
			break;
		case 20:
			img_middle_size.setVisibility(View.VISIBLE);
			break;
		case 23:
			img_big_size.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void goBack(View v) {
		finish();
	}

	// 设置为大字号
	public void bigSize(View v) {
		// A second tap on the size already chosen writes nothing. commit writes synchronously, so
		// the value is stored before the marks change.
		if (size != 23) {
			SharedPreferences sp = getSharedPreferences("com.taldaro.android.stock", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("textsize", 23);
			editor.commit();
			img_big_size.setVisibility(View.VISIBLE);
			img_middle_size.setVisibility(View.GONE);
			img_small_size.setVisibility(View.GONE);
			size = 23;
		}
	}

	// 设置为中字号
	public void middleSize(View v) {
		// Same steps as bigSize for 20: store, show only the middle mark, and update size.
		if (size != 20) {
			SharedPreferences sp = getSharedPreferences("com.taldaro.android.stock", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("textsize", 20);
			editor.commit();
			img_big_size.setVisibility(View.GONE);
			img_middle_size.setVisibility(View.VISIBLE);
			img_small_size.setVisibility(View.GONE);
			size = 20;
		}
	}

	// 设置为小字号
	public void smallSize(View v) {
		// Same steps for 17; for example, going from 23 to 17 hides the big mark and shows the
		// small one.
		if (size != 17) {
			SharedPreferences sp = getSharedPreferences("com.taldaro.android.stock", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("textsize", 17);
			editor.commit();
			img_big_size.setVisibility(View.GONE);
			img_middle_size.setVisibility(View.GONE);
			img_small_size.setVisibility(View.VISIBLE);
			size = 17;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Uses the same thresholds as the other screens: over 200 px to the right, under 150 px
		// vertical drift, and more than 100 px/s horizontally.
		if ((e2.getX() - e1.getX() > 200)
				&& (Math.abs(e2.getY() - e1.getY()) < 150)
				&& Math.abs(velocityX) > 100) {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		}
		return true;
	}

	// 按下事件
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	// 滚动事件
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	// 长按事件
	@Override
	public void onLongPress(MotionEvent e) {
	}

	// 触屏事件
	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
