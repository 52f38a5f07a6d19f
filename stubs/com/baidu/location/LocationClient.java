// Stand-in for the Baidu location SDK's LocationClient, a positioning device. The position comes
// from the system property "baidu.location" ("lat,lng" in degrees), by default the centre of
// Chengdu, 30.6636,104.0723. After start() it hands a fix to its listeners on the main thread, the
// first one second later (a device needs a moment for its first fix), then every scan span, until
// stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	/** The setting that holds the device's position. */
	static final String POSITION_PROPERTY = "baidu.location";
	static final String DEFAULT_POSITION = "30.6636,104.0723";
	/** How long after start() the first fix comes. */
	static final long FIRST_FIX_MS = 1000;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		public void run() {
			if (!started)
				return;
			// The position comes from a system property, not from GPS or network positioning as in
			// the Baidu SDK. Every fix has radius 0, and a malformed setting throws here.
			String[] pos = System.getProperty(POSITION_PROPERTY, DEFAULT_POSITION).split(",");
			BDLocation location = new BDLocation(Double.parseDouble(pos[0].trim()),
					Double.parseDouble(pos[1].trim()), 0f);
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
				l.onReceiveLocation(location);
			if (started && option.scanSpan >= 1000)
				mainHandler.postDelayed(this, option.scanSpan);
		}
	};

	/** The context is not needed: the position comes from the setting. */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Starts giving fixes; the first one comes FIRST_FIX_MS later. */
	public void start() {
		started = true;
		mainHandler.removeCallbacks(fix);
		mainHandler.postDelayed(fix, FIRST_FIX_MS);
	}

	/** Stops giving fixes. */
	public void stop() {
		started = false;
		mainHandler.removeCallbacks(fix);
	}
}
