package org.vudroid.pdfdroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in of the vudroid PDF viewer (a renderer, not rebuilt here): it shows which file it was
 * handed in the Intent's data, instead of drawing the PDF's pages.
 */
public class PdfViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText("PDF: " + getIntent().getData().getPath());
		setContentView(view);
	}

}
