// Stand-in for the Baidu map SDK's MapView: a plain FrameLayout that owns a BaiduMap. It draws no
// tiles; a tap on it goes to the marker under the finger, and an open info window's view sits
// inside it at its map point, so its own views take clicks.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	boolean zoomControlsShown = true;
	private float tapX = -1, tapY = -1;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControlsShown = show;
	}

	/** Nothing to pause: the stand-in runs no renderer. */
	public void onPause() {
	}

	/** Nothing to resume: the stand-in runs no renderer. */
	public void onResume() {
	}

	/** Drops the markers and the info window. */
	public void onDestroy() {
		map.clear();
	}

	/** Width used by the projection: the view's, or the screen's before the first layout. */
	int mapWidth() {
		int w = getWidth();
		return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
	}

	/** Height used by the projection: the view's, or the screen's before the first layout. */
	int mapHeight() {
		int h = getHeight();
		return h > 0 ? h : getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			tapX = event.getX();
			tapY = event.getY();
			performClick();
		}
		return true;
	}

	/** A click at the point of the last touch: it hits a marker near that point. */
	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		return map.tap(tapX, tapY) || handled;
	}

	/** Places the info window's view centred on its point, bottom edge at the point plus its offset. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow window = map.infoWindow;
		if (window != null && window.view.getParent() == this) {
			Point p = map.getProjection().toScreenLocation(window.position);
			int w = window.view.getMeasuredWidth();
			int h = window.view.getMeasuredHeight();
			int l = p.x - w / 2;
			int b = p.y + window.yOffset;
			window.view.layout(l, b - h, l + w, b);
		}
	}
}
