/*
 * Builds its content in code rather than from a layout resource: a horizontal row holding a
 * ProgressBar and a TextView. setTips can change that text at any time after construction.
 */
package com.lanratra.ibraceletplus.sport9.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a line of text, shown while the app waits for the band.
 */
public class LoadingDialog extends Dialog {
	private TextView tvTips;

	public LoadingDialog(Context context) {
		super(context);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// it once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		// Padding values are raw pixels, not dp.
		layout.setPadding(32, 32, 32, 32);
		layout.addView(new ProgressBar(context));
		tvTips = new TextView(context);
		tvTips.setPadding(24, 0, 0, 0);
		layout.addView(tvTips);
		setContentView(layout);
	}

	public void setTips(String tips) {
		tvTips.setText(tips);
	}
}
