/*
 * Loads one remote help page into a WebView, chosen by the page number and firmware code passed in
 * the intent extras. The title is set from the page number, and the address is built from the
 * firmware code, the app language string and the page number. If the loaded page's title looks
 * like a server error, the WebView switches to a language-default page of the same number. Page 4
 * always uses the default page.
 */
package com.lanratra.ibraceletplus.sport9.theme.premier;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.BleFragmentActivity;
import com.lanratra.ibraceletplus.sport9.R;

public class HtmlContentHelpActivity extends BleFragmentActivity {
	private WebView wvContent;
	private int type = 1;
	private String fw = "S1__";

	@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bStopService = false;
		setContentView(R.layout.activity_html_content_help);
		LinearLayout llBack = (LinearLayout) this.findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);

		wvContent = (WebView) findViewById(R.id.wvContent);
		WebSettings webSettings = wvContent.getSettings();
		webSettings.setJavaScriptEnabled(true); // 支持JS
		webSettings.setSupportZoom(false); // 禁止缩放

		Bundle data = getIntent().getExtras();
		type = data.getInt("type");
		// The value is used with toUpperCase, so the sender must always put a non-null "fw" extra.
		fw = data.getString("fw");
		switch (type) {
		case 1:
			tvTitle.setText(getResources().getString(R.string.user_manual));
			break;
		case 2:
			tvTitle.setText(getResources().getString(R.string.Solution_Text1));
			break;
		case 3:
			tvTitle.setText(getResources().getString(R.string.Solution_Text2));
			break;
		case 4:
			tvTitle.setText(getResources().getString(R.string.Solution_Text3));
			break;
		default:
			break;
		}
		// Only page 4 skips the firmware-specific address and goes straight to the default page.
		if (this.type == 4) {//只针对Solution_Text3有通用情况
			wvContent.loadUrl("http://download.vendor.example:8181/docs/9sport/swan_DEFAULT_"+getString(R.string.app_lang) + this.type);
		} else {
			// The firmware code is upper-cased and "+" is replaced by "PLUS", so "ab+c" becomes
			// "ABPLUSC", followed by "_", the app_lang string and the page number.
			wvContent.loadUrl("http://download.vendor.example:8181/docs/9sport/swan_" + fw.toUpperCase().replace("+","PLUS")+"_"+ getString(R.string.app_lang) + this.type);
		}
		wvContent.setWebViewClient(new WebViewClient() {
			// Returning true after loading the URL here keeps followed links inside this WebView
			// instead of handing them to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		wvContent.setWebChromeClient(new WebChromeClient() {
			public void onReceivedTitle(WebView view, String title) {
				Log.i("onReceivedTitle", "onReceivedTitle=" + title);
				// The fallback runs only when the current URL is not already a default page, so a
				// failing default page cannot cause an endless reload loop.
				if ((title.contains("服务器异常") || title.contains("Error") || title.contains("404") || title.contains("500"))
						&& !String.valueOf(view.getUrl()).contains("swan_DEFAULT_")) {
					// The blank page is loaded first, before the default address.
					view.loadUrl("about:blank");
					view.loadUrl("http://download.vendor.example:8181/docs/9sport/swan_DEFAULT_"+getString(R.string.app_lang) + type);
					Log.i("onReceivedTitle", "type=" + type);
				}
				super.onReceivedTitle(view, title);
			}
		});
	}
}
