/*
 * A LinearLayout that draws a selector bitmap over one child and slides it left or right to
 * another child. mNowRect is where the bitmap is drawn and mEndRect is the target. doWork moves
 * mNowRect one step toward the target each time a frame is drawn, using mSyn as a handshake with
 * onDraw. The loop stops when ReachRect snaps the rectangle onto the target.
 */
package com.taldaro.android.stock.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.taldaro.android.stock.activity.R;

public class ButtonLayout extends LinearLayout {
	private Bitmap mSelecter;
	private Context mContext;
	private Rect mNowRect;
	private Rect mEndRect;
	/**
	 * onDraw sets this after each frame and work clears it after each step, so the selector moves
	 * at most once per drawn frame.
	 */
	private volatile boolean mSyn = false;
	/**
	 * Pixels moved per step.
	 */
	private static final short SPEED = 15;
	public volatile boolean mIsStop = false;
	public ButtonLayout(Context context) {
		super(context);
		init(context);
	}
	public ButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		mSelecter = BitmapFactory
				.decodeResource(mContext.getResources(), R.drawable.bg5);
		mNowRect = new Rect();
		mEndRect = new Rect();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The selector starts over the first child, so the layout must have at least one child; a
		// later relayout keeps it where doWork moved it.
		if (mNowRect.isEmpty()) {
			getChildAt(0).getHitRect(mNowRect);
		}
	}
	
	/**
	 * This blocks in work until the target is reached, and each step waits for onDraw, so it must
	 * be called from a thread other than the one that draws. If the right edges are already equal,
	 * nothing moves.
	 */
	public void doWork(View v){
		v.getHitRect(mEndRect);
		if(mNowRect.right < mEndRect.right){
			RunForword rf = new RunForword(){
				public void run() {
					mNowRect.left += SPEED;
					mNowRect.right += SPEED;
					// With right edges 100 to 180, the steps give 115, 130 ... 175, then 190; 190
					// ≥ 180, so the rectangle snaps to the target edges.
					if(mNowRect.right >= mEndRect.right){
						ReachRect();
					}
				}
			};
			work(rf);
		}else if(mNowRect.right > mEndRect.right){
			RunForword rf = new RunForword(){
				public void run() {
					mNowRect.left -= SPEED;
					mNowRect.right -= SPEED;
					if(mNowRect.right <= mEndRect.right){
						ReachRect();
					}
				}
			};
			work(rf);
		}
	}
	
	private void work(RunForword rf){
		mIsStop = false;
		while(!mIsStop){
			if(mSyn){
				rf.run();
				mSyn = false;
				postInvalidate();
			}
		}
	}
	
	/**
	 * 重合指定rect
	 */
	private void ReachRect(){
		mNowRect.left = mEndRect.left;
		mNowRect.right = mEndRect.right;
		mIsStop = true;
	}
	
	public interface RunForword{
		public void run();
	}
	
	/**
	 * Holds the time of the last draw; onDraw logs the gap since then under the tag "times".
	 */
	long time = System.currentTimeMillis();
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		time = System.currentTimeMillis() - time;
        Log.i("times",time+"");
        canvas.drawBitmap(mSelecter, null, mNowRect, new Paint());
        time = System.currentTimeMillis();
        mSyn = true;
	}

}
