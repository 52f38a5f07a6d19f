/*
 * Vertical index strip of 27 characters. A touch at any height maps to one character. That
 * character is shown in an optional overlay TextView, and the optional ListView is scrolled to the
 * adapter's section for it. Lifting or cancelling the touch hides the overlay.
 */
package com.mivotia.cyy.customer.controls.atozchooser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 右侧字母索引条：按下时在浮层显示字母，并把列表滚动到该字母处，'!'表示列表顶部
 */
public class SideBar extends View {
	/**
	 * The first entry '!' stands for the top of the list. Both touch mapping and drawing split the
	 * height into LETTERS.length equal rows.
	 */
	private static final char[] LETTERS = "!ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView overlay;
	private ListView listView;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView overlay) {
		this.overlay = overlay;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: height 540 and y 70 give 70*27/540 = 3.5, truncated to 3, which is 'C'. Max(…,
		// 1) avoids division by zero before layout. Touches above or below the view are clamped to
		// the first or last entry.
		int idx = (int) (event.getY() * LETTERS.length / Math.max(getHeight(), 1));
		char letter = LETTERS[Math.max(0, Math.min(LETTERS.length - 1, idx))];
		// An up or cancel event only hides the overlay and does not scroll.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (overlay != null) {
				overlay.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		if (overlay != null) {
			overlay.setText(String.valueOf(letter));
			overlay.setVisibility(View.VISIBLE);
		}
		if (listView != null) {
			ListAdapter adapter = listView.getAdapter();
			// 列表有头部视图时，适配器被包装
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (adapter instanceof SectionIndexer) {
				// The char is passed as its integer code, so the adapter's getPositionForSection
				// must treat sections as character codes. A result of -1 means no match, and the
				// list stays where it is.
				int position = ((SectionIndexer) adapter).getPositionForSection(letter);
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		}
		// Returning true for every event keeps the move events of the same gesture coming to this
		// view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each character is centred horizontally in a row of height h. The text size is 80% of the
		// smaller of h and the width, and the baseline sits at 80% of the row.
		float h = (float) getHeight() / LETTERS.length;
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(Math.min(h * 0.8f, getWidth() * 0.8f));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, h * (i + 0.8f), paint);
		}
	}
}
