/*
 * Uploads a bitmap as a PNG in a multipart POST. The request carries the same signed common
 * parameters as the app's other requests. The caller gets back the response body on HTTP 200, and
 * an empty string for any other status or any I/O error.
 */
package com.mivotia.cyy.customer.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 图片上传：multipart方式，带上与doPost相同的公共参数及签名
 */
public class UploadBitMap {
	private static final String LINE_END = "\r\n";

	/**
	 * @param isPhotograph true为拍照得到的缩略图，false为相册中的原图（过大时缩小）
	 * @return 服务器返回的字符串，出错时为空串
	 */
	public static String uploadFile(Bitmap bm, String url, String fileName,
			Context context, boolean isPhotograph) {
		// When the context is a BaseActivity, it is sent code 100 before the upload and code 101
		// after it, and both carry this same random id so the two signals can be paired.
		String nowuuid = UUID.randomUUID().toString();
		if (context instanceof BaseActivity) {
			((BaseActivity) context).sendProgress(100, nowuuid);
		}
		String responseStr = "";
		try {
			// Only album images are shrunk, and only when the longer side exceeds 640. For
			// example, 1280x960 gives a scale of 0.5, so the upload is 640x480.
			if (!isPhotograph && Math.max(bm.getWidth(), bm.getHeight()) > 640) {
				float scale = 640f / Math.max(bm.getWidth(), bm.getHeight());
				bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale),
						(int) (bm.getHeight() * scale), true);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

			Map<String, String> params = new TreeMap<String, String>();
			params.put("customerId", PublicComm.appUserId + "");
			params.put("os", RequestByHttpPost.os);
			params.put("timestamp", System.currentTimeMillis() + "");
			params.put("terminal", "customer");
			// 按参数名排序后拼接取值，再加token做摘要
			String sig_tmp = "";
			// TreeMap orders values by key: customerId, os, terminal, then timestamp. The
			// signature is the MD5 of those four values joined in that order, followed by the
			// token.
			for (String value : params.values()) {
				sig_tmp += value;
			}
			// The signature is added only after the loop, so it is never part of its own input.
			params.put("signature", PublicComm.stringToMD5(sig_tmp + RequestByHttpPost.token));

			String boundary = UUID.randomUUID().toString();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// Each parameter becomes its own form-data part, written in key order. The signature
			// is included as a part like the others.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				dos.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\""
						+ LINE_END + LINE_END + entry.getValue() + LINE_END).getBytes("UTF-8"));
			}
			// The image part is written last. It is followed by the closing boundary, which ends
			// with an extra "--".
			dos.write(("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\""
					+ LINE_END + "Content-Type: image/png" + LINE_END + LINE_END).getBytes("UTF-8"));
			dos.write(baos.toByteArray());
			dos.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			dos.flush();
			dos.close();
			// Any status other than 200 leaves responseStr empty, and the connection is still
			// disconnected.
			if (conn.getResponseCode() == 200) {
				responseStr = PublicComm.streamToString(conn.getInputStream());
			}
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (context instanceof BaseActivity) {
			((BaseActivity) context).sendProgress(101, nowuuid);
		}
		return responseStr;
	}
}
