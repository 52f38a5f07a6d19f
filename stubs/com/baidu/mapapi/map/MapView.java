// Stand-in for the Baidu map SDK's MapView: a plain FrameLayout that owns a BaiduMap. It draws no
// tiles, only the markers' icons; a tap on it goes to the marker under the finger, a drag moves the
// map, and an open info window's view sits inside it at its map point, so its own views take clicks.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	boolean zoomControlsShown = true;
	private float downX, downY, tapX = -1, tapY = -1;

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
		// The flag is only stored; the stub draws no zoom buttons, unlike the Baidu MapView.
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

	/**
	 * A touch that moves farther than the touch slop drags the map: the point under the centre
	 * moves with the finger, at the same zoom. Any other touch is a tap where the finger lifts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX, dy = event.getY() - downY;
			// The map moves only when the finger lifts, and there is no pinch zoom, unlike the
			// Baidu MapView, which follows the finger and zooms on a pinch.
			if (Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				Point centre = new Point(Math.round(mapWidth() / 2f - dx), Math.round(mapHeight() / 2f - dy));
				map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(
						map.getProjection().fromScreenLocation(centre), map.status.zoom));
				return true;
			}
			tapX = event.getX();
			tapY = event.getY();
			performClick();
		}
		return true;
	}

	/** Draws the markers under the children, so an open info window stays on top. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		map.drawMarkers(canvas);
		super.dispatchDraw(canvas);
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
