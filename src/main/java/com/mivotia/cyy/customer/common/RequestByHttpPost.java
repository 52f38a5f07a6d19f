/*
 * Handles the app's network work: getHttpBitmap fetches an image over HttpURLConnection,
 * optionally downsampled, and doPost sends a signed UTF-8 form POST through the client from
 * HttpClientHelper. doPost adds customerId from PublicComm.appUserId, os, timestamp and terminal
 * to the caller's map, then signs the values with PublicComm.stringToMD5. It brackets the request
 * with sendProgress calls on a BaseActivity context. It returns the body on status 200, TIME_OUT
 * on a connect timeout and an empty string otherwise.
 */
package com.mivotia.cyy.customer.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求相关基础参数 采用httpclient方式请求
 * 
 */
public class RequestByHttpPost {
	// 超时错误关键字

	public static String TIME_OUT = "操作超时";
	// 网络请求相关参数
	// 签名用token
	static String token = "YOUR_SIGNATURE_TOKEN";
	public static String os = "android";

	/**
	 * 获取网络图片,压缩
	 * 
	 * @param url
	 * @return
	 */
	public static Bitmap getHttpBitmap(String url, Context context, int zoom) {
		URL myFileURL;
		Bitmap bitmap = null;
		try {
			myFileURL = new URL(url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myFileURL
					.openConnection();
			// 设置连接超时时间为6000毫秒
			conn.setConnectTimeout(6000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			// 不使用缓存
			conn.setUseCaches(false);
			// 得到数据流
			InputStream is = conn.getInputStream();
			// 解析得到图片
			BitmapFactory.Options options = new BitmapFactory.Options();

			// 完整解析图片，而不只是获取图片的头部信息
			options.inJustDecodeBounds = false;
			// inSampleSize表示缩略图大小为原始图片大小的几分之一；
			options.inSampleSize = zoom;

			// inSampleSize shrinks each side by zoom, so zoom 2 turns an 800x600 image into
			// 400x300; a failed connection or read leaves the result null.
			Bitmap decoded = BitmapFactory.decodeStream(is, null, options);
			// 关闭数据流
			is.close();
			bitmap = decoded;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	/**
	 * 获取网络图片
	 * 
	 * @param url
	 * @return
	 */
	public static Bitmap getHttpBitmap(String url, Context context) {
		URL myFileURL;
		Bitmap bitmap = null;
		try {
			myFileURL = new URL(url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myFileURL
					.openConnection();
			// 设置连接超时时间为6000毫秒
			conn.setConnectTimeout(6000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			// 不使用缓存
			conn.setUseCaches(false);
			// 得到数据流
			InputStream is = conn.getInputStream();
			// 解析得到图片
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// 完整解析图片，而不只是获取图片的头部信息
			options.inJustDecodeBounds = false;

			Bitmap decoded = BitmapFactory.decodeStream(is, null, options);
			// 关闭数据流
			is.close();
			bitmap = decoded;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	/**
	 * 利用HttpClient post方式向指定URL发送请求，并带有返回提示，便于界面动画的开启与关闭
	 * 
	 * @param params
	 *            POST的参数
	 * @param context
	 *            调用map请求的Activity，是为了动画的设置与返回
	 * @param serverurl
	 *            URL地址
	 * @return 返回字符串
	 */
	public static String doPost(final Map<String, String> params,
			final String serverurl, Context context) {
		String responseStr = "";
		// The same random id goes to both sendProgress calls of this request: 100 before the
		// request and 101 after it, on the normal path and in the catch block.
		String nowuuid = UUID.randomUUID().toString();
		try {
			// 开启显示动画
			if (null != context) {
				BaseActivity mContext = (BaseActivity) context;
				mContext.sendProgress(100, nowuuid);
			}

			// 其他参数设置
			String timestamp = System.currentTimeMillis() + "";
			// These keys overwrite any same-named entries in the caller's map, which must
			// therefore be mutable.
			params.put("customerId", PublicComm.appUserId + "");
			params.put("os", os);
			params.put("timestamp", timestamp);
			params.put("terminal", "customer");
			// 请求参数列表
			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			// 参数排序，获取key排列集合
			if (params != null && !params.isEmpty()) {

				Object[] tmp = params.keySet().toArray();
				// Only the key order used for the signature is sorted; the form pairs below follow
				// the map's own iteration order.
				Arrays.sort(tmp);
				for (Map.Entry<String, String> entry : params.entrySet()) {
					NameValuePair key = new BasicNameValuePair(entry.getKey(),
							entry.getValue());
					paramPairs.add(key);
				}
				// 摘要
				String sig_tmp = "";
				// Values are joined in sorted key order with no separator, then the token is
				// appended and the whole is hashed. With only the four added keys and user id 5,
				// the input is 5androidcustomer, then the timestamp digits, then the token.
				for (Object object : tmp) {
					sig_tmp += (params.get(object));
				}
				sig_tmp += (token);
				// The signature pair is added after hashing, so it is not part of its own input.
				paramPairs.add(new BasicNameValuePair("signature", PublicComm
						.stringToMD5(sig_tmp)));
			}

			// 创建HttpPost
			HttpPost httpPost = new HttpPost(serverurl);
			HttpEntity entity = new UrlEncodedFormEntity(paramPairs, "UTF-8");
			// 参数设置到HttpPost并请求数据
			httpPost.setEntity(entity);
			HttpClient httpClient = HttpClientHelper.getHttpClient();
			// Connect and read timeouts of 30 seconds are set on the client's params on every
			// call, before execute.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30000);
			try{
			// 发出请求
			HttpResponse httpResp = httpClient.execute(httpPost);
			// 解析返回的内容
			if (httpResp.getStatusLine().getStatusCode() == 200) {
				responseStr = EntityUtils.toString(httpResp.getEntity(),
						"UTF-8");
				Log.i("HttpPost", "HttpPost方式请求成功，返回数据如下：");
				Log.i("result", responseStr);
			} else {
				Log.i("HttpPost", "HttpPost方式请求失败");
			}
			}catch (ConnectTimeoutException e) {
				// Only a connect timeout yields TIME_OUT; a read timeout or any other failure
				// reaches the outer catch and returns an empty string.
				responseStr = TIME_OUT;
			}
			// 关闭显示动画
			if (null != context) {
				BaseActivity mContext = (BaseActivity) context;
				mContext.sendProgress(101, nowuuid);
			}
		} catch (Exception e) {
			if (null != context) {
				BaseActivity mContext = (BaseActivity) context;
				mContext.sendProgress(101, nowuuid);
			}
			responseStr = "";
		}
		return responseStr;
	}
}
