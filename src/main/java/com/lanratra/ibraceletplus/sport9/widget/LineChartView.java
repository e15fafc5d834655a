/*
 * An empty View subclass that draws nothing. Only the two-argument constructor exists, so it is
 * created by inflating a layout.
 */
package com.lanratra.ibraceletplus.sport9.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The workout screen's speed chart; the screen keeps a reference of this type but shows none.
 */
public class LineChartView extends View {
	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
