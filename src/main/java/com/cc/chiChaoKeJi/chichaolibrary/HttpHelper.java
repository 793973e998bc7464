/*
 * Blocking HTTP calls. sendGet builds a query URL and sendPost builds a form body, and both go
 * through one send routine. That routine returns the response body decoded with the given charset,
 * or returns null after logging any failure through CustomLogManager.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * @描述说明 简单的HTTP GET/POST请求，失败时返回null
 * 
 */
public class HttpHelper {

	/**
	 * 初始化网络配置；sendGet/sendPost不需要额外的初始化
	 */
	public static void InitConfig() {
	}

	/**
	 * GET请求，param为 a=1&b=2 形式的参数
	 */
	public static String sendGet(String url, String param, String charset) {
		// A blank param leaves the URL unchanged, so sendGet(u, "  ", c) requests u with no
		// trailing "?".
		String fullUrl = CommonMethodHelper.IsEmptyOrWhite(param) ? url : url + "?" + param;
		return send(fullUrl, null, charset);
	}

	/**
	 * POST请求，param作为表单内容发送
	 */
	public static String sendPost(String url, String param, String charset) {
		// Null is turned into an empty body, because send treats a non-null body as the signal to
		// use POST.
		return send(url, param == null ? "" : param, charset);
	}

	private static String send(String url, String body, String charset) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A null body means GET, which is HttpURLConnection's default method, so nothing needs
			// to be set for it.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(charset));
				out.close();
			}
			// The call fails with an IOException on error status codes, and it lands in the catch
			// below, which returns null.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int read;
			while ((read = in.read(bytes)) != -1) {
				buffer.write(bytes, 0, read);
			}
			in.close();
			// The whole response is buffered before decoding, so a multi-byte character split
			// across two 4096-byte reads still decodes correctly.
			return buffer.toString(charset);
		} catch (Exception exp) {
			CustomLogManager.LogWrite(exp);
			return null;
		} finally {
			// Runs on success and on failure alike, so the connection is released before either
			// return value is handed back.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
