package com.taldaro.android.stock.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageButton;

import com.taldaro.android.stock.activity.R;
import com.taldaro.android.stock.bean.PriceBean;

import java.lang.ref.WeakReference;

public class StockIsFavTask extends AsyncTask<PriceBean, Void, Boolean> {

	private WeakReference<ImageButton> viewReference;
	private WeakReference<Context> cxtReference;
	
	public StockIsFavTask(ImageButton view, Context cxt){
		this.viewReference = new WeakReference<ImageButton>(view);
		this.cxtReference = new WeakReference<Context>(cxt);
	}
	
	@Override
	protected Boolean doInBackground(PriceBean... params) {
        // Only the first argument is used. Running the task with no arguments throws.
        PriceBean stock = params[0];
		// The context may already be collected by this point: then there is no screen to check for.
		Context cxt = cxtReference.get();
		return cxt != null && NetWork.stockIsFav(stock.getFullId(), cxt);
	}

	@Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        
        // If the button has been collected before the result arrives, there is nothing to update.
        ImageButton view = viewReference.get();
        if (view == null) {
            return;
        }
        // A stock already in favourites shows the first image, and the button is disabled so it
        // cannot be added again.
        view.setImageResource(result?R.drawable.bg10:R.drawable.btn7);
		view.setEnabled(!result);
    }

}
