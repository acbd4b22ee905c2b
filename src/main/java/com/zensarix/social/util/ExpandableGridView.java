package com.zensarix.social.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
			// GridView sizes its rows by single tiles (the first, and each row's last), so every
			// tile is given the tallest tile's height and each shows whole.
			View[] tiles = new View[getCount()];
			int tallest = 0;
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = getAdapter().getView(i, null, this);
				tiles[i].measure(MeasureSpec.makeMeasureSpec(getColumnWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				tallest = Math.max(tallest, tiles[i].getMeasuredHeight());
			}
			for (View tile : tiles) {
				if (tile.getLayoutParams() == null)
					tile.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, tallest));
				else
					tile.getLayoutParams().height = tallest;
			}
			super.onMeasure(zWidthMeasureSpec, expandSpec);
			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = getMeasuredHeight();
		} else {
			super.onMeasure(zWidthMeasureSpec, zHeightMeasureSpec);
		}
	}
}
