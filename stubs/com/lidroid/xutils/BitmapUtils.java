// Stand-in for xUtils' BitmapUtils: a small working replacement of its image loader. display()
// downloads the image off the main thread and shows it on the main thread; a failed load leaves
// the view as it was.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The last url asked for each view, so a recycled list row shows only its latest image. */
	private final Map<View, String> wanted = new WeakHashMap<View, String>();

	public BitmapUtils(Context context) {
		this.context = context;
	}

	/** Loads the image at url and sets it as the view's background (an ImageView's image). */
	public void display(final View view, final String url) {
		synchronized (wanted) {
			wanted.put(view, url);
		}
		// Each call starts a new thread, and nothing is cached in memory or on disk, unlike
		// xUtils' BitmapUtils, which caches images and uses a thread pool.
		new Thread() {
			public void run() {
				final Bitmap bm = load(url);
				if (bm == null)
					return;
				mainHandler.post(new Runnable() {
					public void run() {
						synchronized (wanted) {
							if (!url.equals(wanted.get(view)))
								return;
						}
						if (view instanceof ImageView)
							((ImageView) view).setImageBitmap(bm);
						else
							view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bm));
					}
				});
			}
		}.start();
	}

	/** The decoded image, or null when it cannot be fetched or decoded. */
	private static Bitmap load(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
