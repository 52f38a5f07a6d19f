/*
 * Lazily creates one HttpClient shared by the whole process, backed by a pooling connection
 * manager so several threads can send requests at the same time.
 */
package com.mivotia.cyy.customer.common;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * 全局共用的HttpClient，多线程同时请求
 */
public class HttpClientHelper {
	private static HttpClient httpClient;

	/**
	 * Synchronized so that two threads calling at once cannot each build their own client; every
	 * later call returns the same instance.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
			cm.setDefaultMaxPerRoute(20);
			httpClient = new DefaultHttpClient(cm);
		}
		return httpClient;
	}
}
