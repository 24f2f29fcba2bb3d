/*
 * Fetches a picture by HTTP POST to the configured server and saves the response body as a .png
 * file in the tmp folder under the app root, returning that path or null. processHttpClientReq
 * creates a client from the shared timeout params and either registers an https scheme or sets a
 * proxy from the URL and APN settings. It then adds the headers built by getHttpHeader and posts a
 * body naming picUrl, and getHttpReponseHead supplies the response headers that decide how the
 * body is saved. The client, post, response and entity live in static fields that each call
 * overwrites, and every call shuts its client down at the end.
 */
package com.welmerex.gaea.client.core.conn;

import android.content.Context;

import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Log;
import com.welmerex.gaea.client.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * http 连接
 */
public class PictureHttpManager {
	private static DefaultHttpClient httpClient = null;
	private static HttpEntity httpEntry = null;
	private static HttpPost postMethod = null;
	private static HttpResponse response = null;
	/**
	 * Shared by every client: 15000 ms to connect, 10000 ms socket read timeout, and HTTP/1.0.
	 */
	static final HttpParams params = new BasicHttpParams();
	static {
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
	}

	private PictureHttpManager() {

	}

	/**
	 * The path is null when the server URL is empty, https setup fails, the content type maps to
	 * -1, 1 or 6, or a protocol or IO error occurs; for a non-200 status the initial null path is
	 * returned.
	 */
	public static String processHttpClientReq(HttpReqInfo httpReqInfo,
			int threadNumber, Context context) {
		String path = null;
		httpClient = new DefaultHttpClient(params);
		String urlStr = Global.getServerUrl(null);
		if (urlStr == null || "".equals(urlStr)) {
			return path;
		}

		HttpHost target = null;

		if (urlStr.startsWith("https://")) {
			// sslPort_ is parsed with 443 passed as the fallback to Utils.parseToInt; proxy
			// settings are not used on this branch.
			int port = Utils.parseToInt(
					Global.getOaSetInfo().sslPort_, 443);
			try {
				SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
				Scheme sch = new Scheme("https", sslFactory, port);
				httpClient.getConnectionManager().getSchemeRegistry()
						.register(sch);
			} catch (Exception e) {
				Log.e("HttpManager.processHttpClientReq 1:" + e.getMessage());
				return null;
			}
		} else {

			String proxyip = Global.getOaSetInfo().proxyip;
			int proxyport = Global.getOaSetInfo().proxyport;
			boolean proxyen = Global.getOaSetInfo().proxyenable;

			String model_ = Global.getGlobal().phoneModel_;

			// On an APN named exactly "wap", the configured proxy is turned off for models
			// containing MT810 or equal to OMS1_5, ignoring case.
			if (Global.apnname != null && "wap".equals(Global.apnname)
					&& model_ != null) {
				if ((model_.toUpperCase().contains("MT810") || "OMS1_5"
						.equalsIgnoreCase(model_))) {
					proxyen = false;
				}
			}

			// The proxy is both the default route and the explicit target, while the post keeps
			// the full server URL.
			if (proxyen) {
				HttpHost proxy = new HttpHost(proxyip, proxyport, "http");
				target = new HttpHost(proxyip, proxyport, "http");
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			} else {

				// Without a configured proxy, the APNs 3gwap and uniwap, in any case, route
				// through a fixed proxy host on port 80.
				if (Global.apnname != null && Global.apnname.length() > 0
						&& (Global.apnname.equalsIgnoreCase("3gwap")||Global.apnname.equalsIgnoreCase("uniwap")))//联通WAP
				{
					HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
					target = new HttpHost("10.0.0.172", 80, "http");
					httpClient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}
		}

		postMethod = new HttpPost(urlStr);
		HashMap<String, String> hm = getHttpHeader(httpReqInfo);

		// getHttpHeader always returns a new map, so this branch runs on every call that gets this
		// far.
		if (hm != null) {
			Iterator<Map.Entry<String, String>> iter = hm.entrySet()
					.iterator();

			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				postMethod.addHeader(entry.getKey(), entry.getValue());
			}

			try {

				// The body is three text fields, each ended by a zero byte; for picUrl "a.png" it
				// is "url:a.png", 0, "method:1", 0, "charset:GB2312", 0, with text bytes in the
				// platform default charset.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(("url:" + httpReqInfo.picUrl).getBytes());
				baos.write(0);
				baos.write(("method:1").getBytes());
				baos.write(0);
                baos.write(("charset:GB2312").getBytes());
                baos.write(0);
				ByteArrayEntity bae = new ByteArrayEntity(baos.toByteArray());
				postMethod.setEntity(bae);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {

				// The client keeps no cookie store; the session cookie is sent only as the Cookie
				// header from getHttpHeader.
				httpClient.setCookieStore(null);
				
				if (target != null) {
					response = httpClient.execute(target, postMethod);
				} else {
					response = httpClient.execute(postMethod);
				}

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					httpEntry = response.getEntity();

					// Header names are exact map keys, so these lookups match only the casing used
					// in the HTTP constants.
					HashMap<String, String> rsphead = getHttpReponseHead(response);
					String encodeType = rsphead.get(HTTP.CONTENT_ENCODING);
					String conttype = rsphead.get(HTTP.CONTENT_TYPE);
					int type = Utils.getContentType(conttype);
					switch (type) {
					case -1:
					case 6:
						return null;

					case 1:
						return null;

					default:
						// Any non-empty Content-Encoding is handled by FileUtil.gzipDecode while
						// writing the file; otherwise the stream is copied to the file unchanged.
						if (encodeType != null && encodeType.length() > 0) {
							InputStream in = httpEntry.getContent();
							// The name comes from the current time in milliseconds and always ends
							// in .png, whatever the content type.
							path = Global.getFileRootPath()
									+ "data/tmp" + "/"
									+ System.currentTimeMillis() + ".png";
							FileUtil.gzipDecode(in, path,
									9, null, 0, 0);
							in.close();
						} else {
							path = Global.getFileRootPath()
									+ "data/tmp" + "/"
									+ System.currentTimeMillis() + ".png";

							InputStream in = httpEntry.getContent();
							FileUtil.writeFileInputStream(in, path);
							in.close();
						}
						break;
					}
				}
			} catch (ClientProtocolException e1) {
				Log.e("PictureHttpManager: http connect Failed"
						+ e1.getMessage());
				return null;
			} catch (IOException e1) {
				Log.e("PictureHttpManager: http IOException "
						+ e1.getMessage());
				return null;
			} finally {
				// Runs on every exit, including the returns inside the switch, so the next call
				// must build a new client.
				httpClient.getParams().removeParameter(
						ConnRoutePNames.DEFAULT_PROXY);
				httpClient.getConnectionManager().shutdown();
			}
		}
		return path;
	}

	/**
	 * function for get Http Header
	 * 
	 */
	private static HashMap<String, String> getHttpHeader(HttpReqInfo httpReqInfo) {
		// A new map is built on every call; only screen sizes go in without adjustment, unlike the
		// 1 used by ConnectUtil.
		HashMap<String, String> hashMap = new HashMap<String, String>();

		String imsi = Global.getGlobal().imsi_;
		// imsi and msisdn fall back to fixed strings only when empty and the phone model contains
		// "sdk"; otherwise a missing value is put into the map as is.
		if ((imsi == null || imsi.length() == 0)
				&& Global.getGlobal().phoneModel_.toLowerCase().contains("sdk")) {
			imsi = "100000000000004";
		}

		String imei = Global.getGlobal().imei_;
		if (imei == null || imei.length() == 0) {
			imei = "s00000000000004";
		}

		String msisdn = Global.getOaSetInfo().userPhoneNum_;
		if ((msisdn == null || msisdn.length() == 0)
				&& Global.getGlobal().phoneModel_.toLowerCase().contains("sdk")) {
			msisdn = "13000000004";
		}

		String name = Global.getOaSetInfo().userName_;
		String ec = Global.getOaSetInfo().ec_;
		String osVersion = Global.getGlobal().osVersion_;
		String softversion = Global.softVersion_;

		String platFormId = Global.getGlobal().getPhoneModel();
		String clientid = Global.getGlobal().seriesNum_;

		String screenwidth = String.valueOf(Global.screenWidth_);
		String screenheight = String.valueOf(Global.screenHeight_);

		// Re-reading UTF-8 bytes as ISO-8859-1 turns each byte into one char, so a character that
		// takes three UTF-8 bytes becomes three chars and passes through the header byte for byte.
		try {
			if (msisdn != null)
				msisdn = new String(msisdn.getBytes("UTF-8"), "ISO-8859-1");
			if (ec != null)
				ec = new String(ec.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		hashMap.put("User-Agent", "GAEA-Client");
		hashMap.put("Accept-Encoding", "gzip");
		hashMap.put("Connection", "keep-alive");
		if (Global.getGlobal().setCookie_ != null
				&& Global.getGlobal().setCookie_.length() > 0) {
			hashMap.put("Cookie", Global.getGlobal().setCookie_);
		}
		hashMap.put("imsi", imsi);
		hashMap.put("esn", imei);
		hashMap.put("msisdn", msisdn);
		// A non-empty name is sent base64-encoded under "$name"; otherwise an empty "name" header
		// is sent instead.
		if (name != null && name.length() > 0) {
			hashMap.put("$name", Utils.base64Encode(name));
		} else {
			hashMap.put("name", "");
		}
		if (ec != null && ec.length() > 0) {
			hashMap.put("$ec", Utils.base64Encode(ec));
		}
		hashMap.put("os", "android");
		hashMap.put("osversion", osVersion);

		hashMap.put("platformid", platFormId);
		hashMap.put("clientid", "gaeaclient-android-" + clientid);
		hashMap.put("clientversion", softversion);
		hashMap.put("screenwidth", screenwidth);
		hashMap.put("screenheight", screenheight);

		if(httpReqInfo.pushidentifier_.length() > 0){
			hashMap.put("pushidentifier", httpReqInfo.pushidentifier_);
		}

		// Command 6 sends cmd URLREQ and 9 sends DOWNLOAD; any other command sends no cmd header.
		if (httpReqInfo.command_ == 6) {
			hashMap.put("cmd", "URLREQ");
		}

		if (httpReqInfo.command_ == 9) {
			hashMap.put("cmd", "DOWNLOAD");
		}

		hashMap.put("appid", httpReqInfo.appid_);

		return hashMap;
	}

	/**
	 * 此函数返回HttpReponseHead中的HashMap形式保存
	 */
	public static HashMap<String, String> getHttpReponseHead(
			HttpResponse response) {
		// When a header name repeats, put keeps only its last value.
		HashMap<String, String> hm = new HashMap<String, String>();
		org.apache.http.Header[] headers = response.getAllHeaders();
		for (int i = 0; i < headers.length; i++) {
			hm.put(headers[i].getName(), headers[i].getValue());
		}
		return hm;
	}
}
