// Stand-in for the Baidu map SDK's SDKInitializer: remembers the application context that the
// screens hand it before they inflate a MapView.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	/** The application context of the last initialize call, or null before it. */
	static Context appContext;

	/** Keeps the application context; the stand-in map needs no other set-up. */
	public static void initialize(Context context) {
		// This only keeps the context, whereas the Baidu SDK also starts its map engine here.
		appContext = context.getApplicationContext();
	}
}
