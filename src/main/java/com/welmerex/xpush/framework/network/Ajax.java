/*
 * Runs the push client's network requests: an HTTP GET or POST through Apache HttpClient, or a UDP
 * request–reply exchange. Each result comes back as a WebResponse whose statusCode holds either
 * the HTTP status or a local code. 1000 means a read timeout, 1001 a connection or socket failure,
 * 404 or 500 another failure, and gcancelCode a cancellation. A request to a URL ending in
 * "/poll", and every UDP request, clears the shared isPollConnetted flag when it finishes. A
 * failed poll or UDP request also stops BGForPushService and restarts BackgroundService. The
 * canceled flag is set once by cancel() and checked by both HTTP methods before they send
 * anything.
 */
package com.welmerex.xpush.framework.network;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.welmerex.gaea.client.os.Global;
import com.welmerex.xloc.location.Log;
import com.welmerex.xpush.BGForPushService;
import com.welmerex.xpush.BackgroundService;
import com.welmerex.xpush.manager.Services;
import com.welmerex.xpush.valueobj.WebResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

/**
 * One instance can be cancelled from another thread; after cancel() every later doGet or doPost on
 * the same instance returns gcancelCode without touching the network.
 */
public class Ajax {
	/**
	 * Static, so the flag is shared by all instances; the request methods here only ever reset it
	 * to false.
	 */
	public static boolean isPollConnetted = false;
	private boolean canceled = false;
	private DefaultHttpClient httpClient = null;
	private HttpGet ggetMethod = null;
	private HttpPost postMethod = null;
	/**
	 * Reported as the status code for cancelled requests; it stays 1002 unless cancel() supplies
	 * another value.
	 */
	private int gcancelCode = 1002;

	/**
	 * Only the first call has any effect, because canceled is never reset. An in-flight post is
	 * aborted through postMethod, which doPost keeps in this field while its request runs.
	 */
	public void cancel(int cancelCode) {
		if (!canceled) {
			gcancelCode = cancelCode;
			canceled = true;
			try {
				if (ggetMethod != null)
					ggetMethod.abort();
				if (postMethod != null)
					postMethod.abort();
			} catch (Exception e) {
				// Abort failures are ignored so that the client shutdown below still runs.
				e.getMessage();
			}
			if (httpClient != null) {
				httpClient.getParams().removeParameter(
						ConnRoutePNames.DEFAULT_PROXY);
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Builds the UDP payload "imei#imsi#gaeaclient-android-<seriesNum>##<maxDocId>", with an empty
	 * field between the last two separators. A fixed fallback string replaces a missing or empty
	 * IMEI. The bytes use the platform default charset.
	 */
	private byte[] setUdpdate() {
		String esn = Global.getGlobal().imei_;
		if (esn == null || esn.length() == 0) {
			esn = "s00000000000004";
		}
		StringBuffer buffer = new StringBuffer(esn).append("#")
				.append(Global.getGlobal().imsi_).append("#")
				.append("gaeaclient-android-" + Global.getGlobal().seriesNum_)
				.append("#").append("#").append(Services.docMng.getMaxDocId());
		return buffer.toString().getBytes();
	}

	/**
	 * Sends one datagram and waits up to 40 seconds for a single reply. The HttpGet is used only
	 * to parse the host and port out of the URL.
	 */
	public WebResponse doGetUdp(String url) {
		WebResponse webResponse = new WebResponse();
		try {
			HttpGet getMethod = new HttpGet(url);
			DatagramSocket datagramSocket = new DatagramSocket();
			datagramSocket.setSoTimeout(40 * 1000);
			// 定义用来发送数据的数据报实例包。
			byte[] msgs = new byte[2000];
			// Replies longer than 2000 bytes are cut to fit this buffer.
			byte[] msgr = new byte[2000];
			DatagramPacket datagramPacketsent = new DatagramPacket(msgs,
					msgs.length);
			// 定义用来接收数据的数据报实例包。
			DatagramPacket datagramPacketreceive = new DatagramPacket(msgr,
					msgr.length);
			// 设置接收方的ip地址。
			try {
				datagramPacketsent.setAddress(InetAddress.getByName(getMethod
						.getURI().getHost()));
			} catch (UnknownHostException e) {
				Log.debugMessagePush("xpush----" + e.getMessage() );
				synchronized (this) {
					isPollConnetted = false;
				}
				return webResponse;
			}
			// 设置接收方的端口号。
			int port = getMethod.getURI().getPort() + 10000;
			Log.debugMessagePush("xpush----doGetUdp----port===" + port);
			datagramPacketsent.setPort(port);
			// 设置要发送的数据部分，即要传送的字符串变成字节数组。
			datagramPacketsent.setData(setUdpdate());
			// 开始发送
			datagramSocket.send(datagramPacketsent);
			datagramSocket.receive(datagramPacketreceive);
			// The whole 2000-byte buffer is decoded. The trim on the next step removes the
			// trailing zero bytes left after a shorter reply, because trim drops every char up to
			// a space.
			String result = new String(msgr, "utf-8");
			// 去掉字符串首尾的空白
			result = result.trim();
			webResponse.statusCode = 200;
			webResponse.body = result;
			webResponse.bodyLength = result != null ? result.length() : 0;

			System.out.println("服务器返回的数据 ： " + result);
			// 返回数据的接收方地址
			System.out.println(datagramPacketsent.getAddress());

			datagramSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, scan up to 100 running services. For each entry that is
			// BackgroundService or runs in this package's ":remote" process, cancel all requests,
			// stop BGForPushService and start BackgroundService with the relesseWakeLock extra.
			ActivityManager am = (ActivityManager) Services.context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> sv = am
					.getRunningServices(100);
			for (int i = 0, sz = sv.size(); i < sz; i++) {
				ActivityManager.RunningServiceInfo rs = sv.get(i);
				if (rs.service.toString().indexOf(
						"com.welmerex.xpush.BackgroundService") > 0 ||
						(Services.context.getApplicationInfo().packageName + ":remote").equals(rs.process)) {
			    	Services.ajaxMng.cancelAll();
					Intent intent = new Intent(Intent.ACTION_RUN);
					intent.setClass(Services.context, BGForPushService.class);
					intent.setAction("osboot");
					Services.context.stopService(intent);
					
					intent = new Intent(Intent.ACTION_RUN);
					intent.putExtra("relesseWakeLock", true);
					intent.setClass(Services.context, BackgroundService.class);
					intent.setAction("osboot");
					Services.context.startService(intent);
					
					Services.ajaxMng.cancelAll();
				}
			}
		}
		synchronized (this) {
			isPollConnetted = false;
		}
		return webResponse;
	}

	/**
	 * Performs a GET with 60 s connect and 120 s read timeouts. headers must not be null. If the
	 * request ends with code 1001 and time is positive, it is retried after waiting. A non-200
	 * status returns only the status and the headers.
	 */
	public WebResponse doGet(String url, 
					LinkedHashMap<String, String> headers, 
					boolean saveFile, int time) {
		HttpParams params = new BasicHttpParams();
		Log.debugMessagePush("xpush----doGet----url===" + url);
		HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
		HttpConnectionParams.setSoTimeout(params, 60 * 2 * 1000);
		DefaultHttpClient httpClientt = new DefaultHttpClient(params);
		WebResponse webResponse = new WebResponse();
		HttpGet getMethod = null;
		HttpHost target = null;
		try{
			getMethod = new HttpGet(url);
			Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				getMethod.addHeader(entry.getKey(), entry.getValue());
			}
			// The cancel check runs after the request is built but before any connection is made.
			if (canceled) {
				webResponse.statusCode = gcancelCode;
				return webResponse;
			}
			// A URL without a host, for example a relative one, is reported with the cancel code.
			if(getMethod.getURI().getHost() == null){
				webResponse.statusCode = gcancelCode;
				return webResponse;
			}
			String proxyip = Global.getOaSetInfo().proxyip;
			int proxyport = Global.getOaSetInfo().proxyport;
			boolean proxyen = Global.getOaSetInfo().proxyenable;
			String model_ = Global.getGlobal().phoneModel_;
			
			//special process for wap on these models
			if("wap".equals(Global.apnname) && ((model_!=null && model_.toUpperCase().contains("MT810")) || "OMS1_5".equalsIgnoreCase(model_))){
				proxyen = false;
			}

			if (proxyen) {
				target = new HttpHost(proxyip, proxyport, "http");
				httpClientt.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, target);
			} else if (Global.apnname != null && Global.apnname.length() > 0) {
				if (Global.apnname.equalsIgnoreCase("3gwap")
						|| Global.apnname.equalsIgnoreCase("uniwap")) {
					target = new HttpHost("10.0.0.172", 80, "http");
					httpClientt.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, target);
				}
			}
			
			HttpResponse response;
			if (target != null) {
				response = httpClientt.execute(target, getMethod);
			} else {
				response = httpClientt.execute(getMethod);
			}
			webResponse.statusCode = response.getStatusLine().getStatusCode();
			webResponse.headers = new LinkedHashMap<String, String>();

			Header[] rspHeaders = response.getAllHeaders();
			for (int i = 0; i < rspHeaders.length; i++) {
				// Header names are lowercased so that the lookups below match regardless of case.
				// For a repeated header name, only the last value is kept.
				webResponse.headers.put(rspHeaders[i].getName().toLowerCase(), rspHeaders[i].getValue());
			}
			if (webResponse.statusCode != 200) {
				return webResponse;
			}
			String contentLength = webResponse.headers.get("content-length");
			if (contentLength != null) {
				// A content-length that is not a number throws here, and the request is reported
				// as 404 by the generic handler.
				webResponse.bodyLength = Integer.parseInt(contentLength);
				if (webResponse.bodyLength == 0) {
					httpClientt.getConnectionManager().shutdown();
					return webResponse;
				}
			}
			// The body goes to a file for zip responses when saveFile is set, or for any URL
			// containing "/getdoc" or "/getDoc" past index 5.
			if ((saveFile && "application/zip".equals(webResponse.headers.get("content-type"))) ||
					url.indexOf("/getdoc") > 5 || url.indexOf("/getDoc") > 5){
				InputStream is = response.getEntity().getContent();
				String tmpfile = Global.getFileRootPath() + "xpush/tmp.download";
				if(url.indexOf("/getDoc") > 5)
					tmpfile = tmpfile  + url.substring(url.lastIndexOf("/") + 1);
				if(url.indexOf("/getdoc") > 5)
					tmpfile = tmpfile + url.substring(url.indexOf("id=") + 3); 
				File f = new File(tmpfile);
				if (f.exists())
					f.delete();
				webResponse.bodyLength = downloadStreamToFile(is, tmpfile);
				webResponse.bodyFilepath = tmpfile;
				is.close();
			} else{
				InputStream is = response.getEntity().getContent();
				int receivedLength = 0;
				ByteArrayBuffer buf = new ByteArrayBuffer(1024);
				byte[] data = new byte[1024];
				do {
					int num = is.read(data, 0, data.length);
					if (num == -1) {
						break;
					}
					buf.append(data, 0, num);
					receivedLength += num;
				} while (true);

				is.close();
				//如果收到了BOM头，把BOM头删除
				if(buf.length() > 3 && buf.byteAt(0) == (byte)0xef && buf.byteAt(1) == (byte)0xbb && buf.byteAt(2) == (byte)0xbf){
					webResponse.body = new String(buf.toByteArray(), 3, buf.length() - 3, "UTF-8");
				}else{
					webResponse.body = new String(buf.toByteArray(), "UTF-8");
				}
				webResponse.bodyLength = buf.length();
			}
		}catch (ClientProtocolException _ex) {
			Log.debugMessagePush("xpush----" + "http get fail ClientProtocolException" );
			webResponse.statusCode = 404;
		} catch (ConnectException _ex) {
			Log.debugMessagePush("xpush----" + "http get fail ConnectException" );
			webResponse.statusCode = 1001;
		} catch (SocketTimeoutException _ex) {
			Log.debugMessagePush("xpush----" + "http get fail SocketTimeoutException" );
			webResponse.statusCode = 1000;
		} catch (SocketException _ex) {
			Log.debugMessagePush("xpush----" + "http get fail SocketException" );
			webResponse.statusCode = 1001;
		} catch (ConnectTimeoutException _ex) {
			Log.debugMessagePush("xpush----" + "http get fail ConnectTimeoutException" );
			webResponse.statusCode = 1001;
		} catch(Exception ex){
			Log.debugMessagePush("xpush----" + ex.getMessage() );
			webResponse.statusCode = 404;
		} finally {
			// A poll restarts the background service on every outcome, success included, and stops
			// after the first matching service entry. cancelAll runs before the stop only when the
			// poll failed with 1001.
			if (url.endsWith("/poll")) {
				synchronized (this) {
					isPollConnetted = false;
				}
				ActivityManager am = (ActivityManager) Services.context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningServiceInfo> sv = am.getRunningServices(100);
				for (int i = 0, sz = sv.size(); i < sz; i++) {
					ActivityManager.RunningServiceInfo rs =sv.get(i);
					if (rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService") > 0 ||
							(Services.context.getApplicationInfo().packageName + ":remote").equals(rs.process)) {
						Intent intent = new Intent(Intent.ACTION_RUN);
						if(webResponse.statusCode == 1001){
							Services.ajaxMng.cancelAll();
						}
						intent.setClass(Services.context,
								BGForPushService.class);
						intent.setAction("osboot");
						Services.context.stopService(intent);
						intent = new Intent(Intent.ACTION_RUN);
						intent.putExtra("relesseWakeLock", true);
						intent.setClass(Services.context,
								BackgroundService.class);
						intent.setAction("osboot");
						Services.context.startService(intent);
						Services.ajaxMng.cancelAll();
						break;
					}
				}
			}
			httpClientt.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			httpClientt.getConnectionManager().shutdown();
			// Retries happen only for 1001 and never for polls. Each pass sleeps 30 s and calls
			// doGet again with time 0, so nested calls never loop. When the last allowed retry
			// still fails, one last attempt is made an hour later, also with time 0. With time=2,
			// attempts come at 30 s, 60 s and about 1 h 1 min.
			while (webResponse.statusCode == 1001 && time > 0 && !url.endsWith("/poll")) {
				time--;
				try {
					Thread.sleep(30 * 1000);
					Log.debugMessagePush("xpush----"	+ "============>Ajax.doget()------time=" + time );
					webResponse = doGet(url, headers, saveFile, 0);
					if (time == 0 && webResponse.statusCode == 1001) {
						Thread.sleep(60 * 60 * 1000);
						webResponse = doGet(url, headers, saveFile, 0);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return webResponse;
	}

	/**
	 * Performs a POST with a 15 s connect timeout and a 2,000,000 ms read timeout. Any non-200
	 * status returns without a body.
	 */
	public WebResponse doPost(String url,LinkedHashMap<String, String> headers,
					String body, boolean saveFile) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
		HttpConnectionParams.setSoTimeout(params, 2000000);
		postMethod = null;
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpHost target = null;
		// The request is stored in the field so that cancel() can abort it while execute() blocks.
		postMethod = new HttpPost(url);
		InputStreamEntity reqEntity;
		if (body != null) {
			byte[] bodyBytes;
			try {
				bodyBytes = body.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				bodyBytes = body.getBytes();
			}
			// The entity length is the encoded byte count, not the string length, so multi-byte
			// characters are sized correctly.
			reqEntity = new InputStreamEntity(new ByteArrayInputStream(bodyBytes), bodyBytes.length);
			postMethod.setEntity(reqEntity);
		}
		Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			postMethod.addHeader(entry.getKey(), entry.getValue());
		}
		WebResponse webResponse = new WebResponse();
		try {
			if (canceled) {
				webResponse.statusCode = gcancelCode;
				return webResponse;
			}
			
			String proxyip = Global.getOaSetInfo().proxyip;
			int proxyport = Global.getOaSetInfo().proxyport;
			boolean proxyen = Global.getOaSetInfo().proxyenable;
			String model_ = Global.getGlobal().phoneModel_;
			
			//special process for wap on these models
			if("wap".equals(Global.apnname) && ((model_!=null && model_.toUpperCase().contains("MT810")) || "OMS1_5".equalsIgnoreCase(model_))){
				proxyen = false;
			}

			if (proxyen) {
				target = new HttpHost(proxyip,proxyport, "http");
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, target);
			} else if(Global.apnname != null && Global.apnname.length() > 0) {
				// Unlike doGet, the "cmwap" APN also uses the fixed gateway here.
				if (Global.apnname.equalsIgnoreCase("cmwap")
					|| Global.apnname.equalsIgnoreCase("3gwap")
					|| Global.apnname.equalsIgnoreCase("uniwap")) {
					target = new HttpHost("10.0.0.172", 80, "http");
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, target);
				}
			}
			
			HttpResponse response;
			if (target != null) {
				response = httpClient.execute(target, postMethod);
			} else
				response = httpClient.execute(postMethod);
			
			webResponse.statusCode = response.getStatusLine().getStatusCode();
			webResponse.headers = new LinkedHashMap<String, String>();

			Header[] rspHeaders = response.getAllHeaders();
			for (int i = 0; i < rspHeaders.length; i++) {
				webResponse.headers.put(rspHeaders[i].getName().toLowerCase(),
						rspHeaders[i].getValue());
			}
			if (webResponse.statusCode == 200) {
				String contentLength = webResponse.headers.get("content-length");
				if (contentLength != null) {
					webResponse.bodyLength = Integer.parseInt(contentLength);
					if (webResponse.bodyLength == 0) {
						// The finally block still runs on this early return, so the connection
						// manager is shut down here too.
						return webResponse;
					}
				}
				if(saveFile){
					InputStream is = response.getEntity().getContent();
					// Without a per-URL suffix, every saved POST body, and every doGet zip
					// download that does not match the "/getdoc" or "/getDoc" rule, writes to the
					// same path and replaces the previous download.
					String tmpfile = Global.getFileRootPath() + "xpush/tmp.download";
					File f = new File(tmpfile);
					if (f.exists())
						f.delete();
					webResponse.bodyLength = downloadStreamToFile(is, tmpfile);
					webResponse.bodyFilepath = tmpfile;
					is.close();
				} else {
					InputStream is = response.getEntity().getContent();
					int receivedLength = 0;
					ByteArrayBuffer buf = new ByteArrayBuffer(1024); 
					byte[] data = new byte[1024];
					do {
						int num = is.read(data, 0, data.length);
						if (num == -1)
							break;
						buf.append(data, 0, num);
						receivedLength += num;
					} while (true);
					is.close();
					// Unlike doGet, a leading byte order mark is kept in the decoded body.
					webResponse.body = new String(buf.toByteArray(), "UTF-8");
					webResponse.bodyLength = buf.length();
				}
			}
		} catch (Exception e) {
			android.util.Log.e("Ajax", "http post fail", e);
			// An exception caused by cancel() aborting the request is reported with the cancel
			// code rather than 500.
			webResponse.statusCode = canceled ? gcancelCode : 500;
		} finally {
			// The field is cleared so that a later cancel() does not abort a request that has
			// already finished.
			postMethod = null;
			httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			httpClient.getConnectionManager().shutdown();
		}
		return webResponse;
	}


	/**
	 * Copies the stream to filepath in 2048-byte chunks and returns the number of bytes written.
	 * An existing file is truncated. Only the output stream is closed here, so the caller must
	 * close the input.
	 */
	private int downloadStreamToFile(InputStream is, String filepath) throws IOException {
		int totalDownload = 0;
		OutputStream os = null; 
		try{
			os = new FileOutputStream(new File(filepath));
			byte[] data = new byte[2048];
			do {
				int num = is.read(data, 0, data.length);
				if (num == -1)
					break;
				os.write(data, 0, num);
				totalDownload += num;
			} while (true);
		} finally{
			if (os != null){
				os.close();
			}
		}
		return totalDownload;
	}
}
