package com.zensarix.social.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A GridView that, once expanded, measures to the full height of its content, so that it can sit
 * inside a scrolling page.
 */
public class ExpandableGridView extends GridView {

	boolean mExpanded = false;

	public ExpandableGridView(Context zContext, AttributeSet zAttrs) {
		super(zContext, zAttrs);
	}

	public void setExpanded(boolean zExpanded) {
		mExpanded = zExpanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int zWidthMeasureSpec, int zHeightMeasureSpec) {
		if (mExpanded) {
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(zWidthMeasureSpec, expandSpec);
			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = getMeasuredHeight();
		} else {
			super.onMeasure(zWidthMeasureSpec, zHeightMeasureSpec);
		}
	}
}
