/*
 * Shows a help screen whose header title comes from the launching intent, then reads the paired
 * device's firmware string from the local database to decide which help entries to make clickable.
 * The stored hex firmware value is looked up by the device address, decoded by
 * SysUtils.hexStr2Str, and a four-character slice of it becomes fw. Each help entry starts
 * HtmlContentHelpActivity with a page number and that fw value. Entries respond to taps only when
 * the decoded string has exactly 12 characters.
 */
package com.lanratra.ibraceletplus.sport9.theme.premier;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.BleFragmentActivity;
import com.lanratra.ibraceletplus.sport9.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.sport9.R;
import com.lanratra.ibraceletplus.sport9.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.sport9.util.SysUtils;

public class HtmlContentActivity extends BleFragmentActivity {
	
	private String title_name;
	
	private WebView wvContent;
	
	private String TAG = "User manual activity";
	
	private TextView user_manual_text;
	
	private TextView solution_Text1_text;
	
	private TextView solution_Text2_text;
	
	private TextView solution_Text3_text;
	
	/**
	 * Sent to the help page as is whenever the decoded firmware string does not give a
	 * replacement.
	 */
	private String fw = "S1__";

	private int type = 0;
	

	@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bStopService = false;
		
		// The launching intent must carry extras, because getString and getInt are called on them
		// with no null check.
		Bundle data = getIntent().getExtras();
		title_name = data.getString("title_name");
		type = data.getInt("type");
		
		setContentView(R.layout.activity_html_content);

		// Runs after setContentView and after title_name is read, since init looks up views in the
		// inflated layout and sets the title text.
		init();

		wvContent = (WebView) findViewById(R.id.wvContent);
		WebSettings webSettings = wvContent.getSettings();
		webSettings.setJavaScriptEnabled(true); // 支持JS
		webSettings.setSupportZoom(false); // 禁止缩放
		// The stored firmware value is kept as hex text and is decoded here before its length is
		// tested.
		String deviceInfo = SysUtils.hexStr2Str(getdeviceVersion());
		if(deviceInfo!=null){
			// Only a 12-character string is sliced; for any other length the click listeners are
			// never attached, so the four entries do nothing and fw keeps its default.
			if(deviceInfo.length()==12){
				// Takes characters 4 to 7; for example, a decoded "ABCDEFGHIJKL" gives fw "EFGH".
				fw = deviceInfo.substring(4, 8);
				user_manual_text = (TextView) findViewById(R.id.user_manual_text);
				solution_Text1_text = (TextView) findViewById(R.id.solution_Text1_text);
				solution_Text2_text = (TextView) findViewById(R.id.solution_Text2_text);
				solution_Text3_text = (TextView) findViewById(R.id.solution_Text3_text);
				user_manual_text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ShowPage(1);
					}
				});
				solution_Text1_text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ShowPage(2);
					}
				});
				solution_Text2_text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ShowPage(3);
					}
				});
				solution_Text3_text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ShowPage(4);
					}
				});
			}
		}
	}
	
	
	/**
	 * Pages 1 to 4 match the four entries, in order, and the receiving activity uses the number to
	 * pick both the title and the page address.
	 */
	protected void ShowPage(int type) {
		Intent intent = new Intent(HtmlContentActivity.this, HtmlContentHelpActivity.class);
		Bundle data = new Bundle();
		data.putInt("type", type);
    	data.putString("fw", fw);
		intent.putExtras(data);
		startActivity(intent);
	}

	/**
	 * The device address has its colons removed to form the key suffix, so "AA:BB:CC" is looked up
	 * as "device_fw_AABBCC"; an absent key returns the given default.
	 */
	public String getdeviceVersion() {
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String address = "";
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			address = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_" + address, "");
	}
	
	private void init() {
		LinearLayout llBack = (LinearLayout) this.findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText(title_name);
	}
}
