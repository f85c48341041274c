/*
 * A sliding tab marker drawn with the bg5 background. setLP must be called before an animation
 * ends, because onAnimationEnd lays the view out at mLP.leftMargin.
 */
package com.taldaro.android.stock.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.taldaro.android.stock.activity.R;

public class TabView extends View {

	public FrameLayout.LayoutParams mLP;

	public TabView(Context context) {
		super(context);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg5));
	}
	
	/**
	 * 设置滑块的LayoutParams
	 * @param lp
	 */
	public void setLP(FrameLayout.LayoutParams lp){
		mLP = lp;
	}

	protected void onAnimationStart() {
		super.onAnimationStart();
		setVisibility(INVISIBLE);
	}

	protected void onAnimationEnd() {
		super.onAnimationEnd();
		clearAnimation();
		// This keeps the current top, bottom and measured width, and moves only the horizontal
		// position to the stored left margin.
		layout(mLP.leftMargin,
				getTop(),
				mLP.leftMargin + getMeasuredWidth(),
				getBottom());
		setVisibility(VISIBLE);
	}
	
}
