/*
 * Shows a full-window, tap-to-close guide for one permission-setting type. The type extra picks
 * which layout resource id to read from the intent, and that layout is inflated into ll_main.
 * ll_main is then sized to the screen width and an adjusted height. If no resource id is supplied
 * for the type, the activity finishes at once.
 */
package com.lanratra.ibraceletplus.sport9.theme.premier;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.CommonAttributes;
import com.lanratra.ibraceletplus.sport9.R;
import com.lanratra.ibraceletplus.sport9.util.SysUtils;

public class PermissionGuideDetailActivity extends Activity{

	private LinearLayout ll_main;
	
	private int screenWidth;

	private int screenHeight;
	
	private TextView tv_findapp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView, or the framework throws.
		super.onCreate(savedInstanceState);
		
		/**
         * Set the window of this app don't show title
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /**
         * Set the layout of this app
         */
		setContentView(R.layout.activity_perssionsetting_detail);
		
		DisplayMetrics dm = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(dm);
		 screenWidth = dm.widthPixels;
		 screenHeight = dm.heightPixels;
		 
		 
		// With a navigation bar, the measured height is replaced by a fixed value. For example, a
		// measured 1200 becomes 1184 and a measured 1920 becomes 1812. Without a navigation bar,
		// the measured height is kept.
		boolean hasNavBar = SysUtils.hasNavBar(getApplicationContext());		
		if (screenHeight < 1280) {
			if(hasNavBar){
				screenHeight = 1184;
			}
		} else {
			if(hasNavBar){
				screenHeight = 1812;
			}
		}
		
		// Each guide type reads its own extra key; an unknown type or a missing key leaves resId
		// at -1.
		int guideType = getIntent().getIntExtra("type", -1);
		int resId = -1;
		if (guideType == CommonAttributes.GUIDE_TYPE_BOOTCOMPLETED) {
			resId = getIntent().getIntExtra("resId_bootcompleted", -1);
		}else if (guideType == CommonAttributes.GUIDE_TYPE_TRUST) {
			resId = getIntent().getIntExtra("resId_trust", -1);
		}else if (guideType == CommonAttributes.GUIDE_TYPE_PROTECETED) {
			resId = getIntent().getIntExtra("resId_protected", -1);
		}else if (guideType == CommonAttributes.GUIDE_TYPE_BACKGROUNDPROCESS) {
			resId = getIntent().getIntExtra("resId_backgroundprocess", -1);
		}
		// A -1 result means there is nothing to show, so the else branch closes the screen.
		if (resId != -1) {
		    View child = getLayoutInflater().inflate(resId,null);
		    ll_main = (LinearLayout) findViewById(R.id.ll_main);
		    // Tapping anywhere on the guide closes it.
		    ll_main.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					PermissionGuideDetailActivity.this.finish();
				}
			});
		    
		    
		    // Explicit pixel sizes override the MATCH_PARENT values given to the constructor.
		    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		    params.height = screenHeight;
		    params.width = screenWidth;
		    ll_main.setLayoutParams(params);
		    
		    ll_main.addView(child);
		    LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		    child.setLayoutParams(childParams);
		    // The inflated text is treated as a format pattern filled with the app name. Any
		    // exception leaves that text exactly as inflated.
		    try {
				tv_findapp = (TextView) child.findViewById(R.id.tv_findapp);
				if (null != tv_findapp) {
					tv_findapp.setText(String.format(tv_findapp.getText().toString(), this.getResources().getString(R.string.app_name)));
				}
				TextView tvFindApp2 = (TextView) child.findViewById(R.id.tvFindApp2);
				if (null != tvFindApp2) {
					tvFindApp2.setText(String.format(tvFindApp2.getText().toString(), this.getResources().getString(R.string.app_name)));
				}
			} catch (Exception e) {
			}
		}else{
			this.finish();
		}
	}
}
