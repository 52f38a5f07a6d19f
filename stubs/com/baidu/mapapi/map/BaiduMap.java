// Stand-in for the Baidu map SDK's BaiduMap: the state behind a MapView. It keeps the centre and
// zoom, the markers, the user's location and the open info window, and calls the listeners; it
// draws no tiles, only the markers' icons.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	/** Told when the centre or zoom changes. */
	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	/** Told when a marker is tapped. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/** How near (pixels) a tap must be to a marker's point to hit it. */
	static final int TAP_SLOP = 20;

	final MapView view;
	volatile MapStatus status = new MapStatus(new LatLng(0, 0), 12);
	InfoWindow infoWindow;
	boolean myLocationEnabled;
	MyLocationData myLocationData;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection(this);
	private OnMapStatusChangeListener statusListener;
	private volatile OnMarkerClickListener markerListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Turns the user's location layer on or off. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The user's position for the location layer. */
	public void setMyLocationData(MyLocationData data) {
		// The data is only stored; the stub never draws a location layer, unlike the Baidu SDK.
		myLocationData = data;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	/**
	 * Moves the centre and zoom at once, then tells the listener on the main thread that the
	 * change has finished.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		final OnMapStatusChangeListener listener = statusListener;
		if (listener != null)
			listener.onMapStatusChangeStart(status);
		LatLng target = update.target != null ? update.target : status.target;
		final MapStatus now = new MapStatus(target, update.zoom);
		// The centre and zoom change at once, with no animation as in the Baidu SDK. The start
		// call comes synchronously, and the change and finish calls come later on the main thread.
		status = now;
		mainHandler.post(new Runnable() {
			public void run() {
				view.requestLayout();
				view.invalidate();
				if (listener != null) {
					listener.onMapStatusChange(now);
					listener.onMapStatusChangeFinish(now);
				}
			}
		});
	}

	/** Never null; it always reads the map's current centre, zoom and size. */
	public Projection getProjection() {
		return projection;
	}

	/** Adds a marker. Main thread only, like the map view it draws on. */
	public Marker addOverlay(MarkerOptions options) {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("BaiduMap.addOverlay called off the main thread");
		Marker marker = new Marker(options.position, options.icon);
		synchronized (markers) {
			markers.add(marker);
		}
		view.postInvalidate();
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	/** Removes all markers and the info window. Main thread only. */
	public void clear() {
		synchronized (markers) {
			markers.clear();
		}
		view.invalidate();
		if (infoWindow != null) {
			view.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	/** Shows the window's view inside the map at its point, replacing any open one. Main thread only. */
	public void showInfoWindow(InfoWindow window) {
		if (infoWindow != null)
			view.removeView(infoWindow.view);
		infoWindow = window;
		if (window.view.getParent() != null)
			((ViewGroup) window.view.getParent()).removeView(window.view);
		view.addView(window.view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	/** Draws each marker's icon with its bottom centre at the marker's point. */
	void drawMarkers(Canvas canvas) {
		synchronized (markers) {
			for (Marker m : markers) {
				Drawable icon = view.getContext().getDrawable(m.icon.resId);
				Point p = projection.toScreenLocation(m.getPosition());
				int w = icon.getIntrinsicWidth();
				icon.setBounds(p.x - w / 2, p.y - icon.getIntrinsicHeight(), p.x - w / 2 + w, p.y);
				icon.draw(canvas);
			}
		}
	}

	/** A tap at view point (x, y): the nearest marker within TAP_SLOP goes to the listener. */
	boolean tap(float x, float y) {
		Marker hit = null;
		double best = TAP_SLOP;
		synchronized (markers) {
			for (Marker m : markers) {
				Point p = projection.toScreenLocation(m.getPosition());
				double d = Math.hypot(p.x - x, p.y - y);
				if (d <= best) {
					best = d;
					hit = m;
				}
			}
		}
		OnMarkerClickListener listener = markerListener;
		return hit != null && listener != null && listener.onMarkerClick(hit);
	}
}
