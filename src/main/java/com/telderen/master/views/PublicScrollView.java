/*
 * Horizontal scroll view that exposes the protected computeHorizontalScrollOffset, which
 * OrderSummaryLayout compares against tile positions.
 */
package com.telderen.master.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class PublicScrollView extends HorizontalScrollView {
	
	
	public PublicScrollView(Context context) {
		super(context);
	}

	public PublicScrollView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public PublicScrollView(Context context, AttributeSet attr,
			int defStyle) {
		super(context, attr, defStyle);
	}

	public int getScrollOffset() {
		return computeHorizontalScrollOffset();
	}
}
