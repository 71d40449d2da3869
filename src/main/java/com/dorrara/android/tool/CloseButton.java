/*
 * A fixed-size dialog button whose background, label and 8 dp white text are set once; dp2px turns
 * the 30 dp SIZE into pixels for its RelativeLayout params.
 */
package com.dorrara.android.tool;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorrara.android.R;

/**
 * The close button of the dialogs: a 30 dp square showing R.drawable.close.
 */
public class CloseButton extends Button {
	static final int SIZE = 30;
	
	public CloseButton(Context context) {
		super(context);
		setBackgroundResource(R.drawable.close);
		setText(R.string.sns_close);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
		setPadding(0, 0, 0, 0);
		setLayoutParams(new RelativeLayout.LayoutParams(dp2px(SIZE), dp2px(SIZE)));
	}
	
	public int dp2px(int dp) {
		// The cast truncates, so at density 2.625 the 30 dp SIZE becomes 78 px rather than 79.
		return (int)(dp * getResources().getDisplayMetrics().density);
	}
}
