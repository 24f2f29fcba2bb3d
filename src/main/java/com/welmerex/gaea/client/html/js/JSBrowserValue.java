/*
 * Script wrapper around one BrowserView: setView caches the typed view, and the property getters
 * and navigation functions forward to it. loadUrl and loadData accept one or two arguments. With
 * one argument the view loads the URL or HTML itself. With two, loadUrl reads the content here,
 * over a URL connection for paths containing "http:/", "https:/" or "cache@" and otherwise from a
 * local file path supplied by the view. It then hands the text and the base URL to the view's
 * base-URL data load.
 */
package com.welmerex.gaea.client.html.js;

import android.util.Log;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.view.BrowserView;
import com.welmerex.gaea.client.html.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JSBrowserValue extends JSCtrlValue {

	private static final long serialVersionUID = -8780686488363014032L;
	private BrowserView browserView;

	/**
	 * Must run before any other member, because every member dereferences browserView; the cast
	 * fails for a view that is not a BrowserView.
	 */
	public void setView(View view_) {
		super.setView(view_);
		this.browserView = (BrowserView)view_;
	}

	/**
	 * Creates the web view only once; the page only supplies the Android context.
	 */
	public void setHtmlpage(HtmlPage page) {
		if(this.browserView.webview == null)
			browserView.getJsView(page.context);
	}

	public String jsGet_id() {
		return this.browserView.getID();
	}

	public String jsGet_name() {
		return this.browserView.getName();
	}

	public String jsGet_url() {
		return this.browserView.loadUrl;
	}

	public String jsGet_baseurl() {
		return this.browserView.baseUrl;
	}

	public boolean jsGet_islink() {
		return this.browserView.isLink;
	}

	public void jsSet_islink(boolean islink) {
		this.browserView.isLink = islink;
	}

	public void jsFunction_setZoomSize(int zoomsize) {
		// Only -2 to 2 pass through; any other level resets to 0, e.g. 5 becomes 0.
		switch (zoomsize) {
		case -2:
		case -1:
		case 0:
		case 1:
		case 2:
			this.browserView.setZoomSize(zoomsize);
			break;

		default:
			this.browserView.setZoomSize(0);
			break;
		}
	}

	private void jsLoadData(String htmlcontent) {
		// Null or empty HTML is ignored; the two-argument form has no such check.
		if (htmlcontent != null && htmlcontent.length() > 0)
			this.browserView.setLoadData(htmlcontent);
	}

	private void jsLoadData(String htmlcontent, String urlpath) {
		this.browserView.setBaseUrlLoadData(htmlcontent, urlpath);
	}

	public void jsLoadUrl(String url) {
		if (url != null && url.length() > 0)
			this.browserView.setLoadUrl(url);
	}

	/**
	 * When the content cannot be read, doGetConnect returns null and nothing is loaded.
	 */
	public void jsLoadUrl(String url, String baseUrl) {
		String urlConnect = doGetConnect(url);
		if(urlConnect != null){
			jsLoadData(urlConnect,baseUrl);
		}
		
		return;
	}
	private String doGetConnect(String path) {
		String result = null;
		// This is a substring test, not a prefix test, so a path with "http:/" anywhere takes the
		// URL branch.
		if (path.contains("http:/") || path.contains("https:/") || path.contains("cache@")) {
			InputStream in = null;
			InputStreamReader inputStreamReader = null;
			try {
				URL url_ = new URL(path);
				URLConnection urlconn = url_.openConnection();
				in = urlconn.getInputStream();
				inputStreamReader = new InputStreamReader(in);
				BufferedReader bf = new BufferedReader(inputStreamReader);
				StringBuffer sb = new StringBuffer();
				String line = null;
				while ((line = bf.readLine()) != null) {
					// Every line gets a '\n', so CRLF endings become LF and the text always ends
					// with a newline.
					sb.append(line).append('\n');
				}
				result = sb.toString();
				result = new String(result.getBytes(), "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(in != null)
						in.close();
				if(inputStreamReader != null)
					inputStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// The view maps the path to a local file; a missing file leaves the result null.
			String urlPath = this.browserView.getUrlPath(path);
			File file = new File(urlPath);
			if (file.exists()) {
				InputStream in = null;
				InputStreamReader inputStreamReader = null;
				try {
					in = new FileInputStream(file);
					inputStreamReader = new InputStreamReader(in);
					BufferedReader bf = new BufferedReader(inputStreamReader);
					StringBuffer sb = new StringBuffer();
					String line = null;
					while ((line = bf.readLine()) != null) {
						sb.append(line).append('\n');
					}
					result = sb.toString();
					result = new String(result.getBytes(), "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if(in != null)
							in.close();
					if(inputStreamReader != null)
						inputStreamReader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (result != null)
			Log.v("result==", result);
		return result;
	}

	public void jsFunction_forward() {
		this.browserView.setForward();
	}

	public void jsFunction_back() {
		this.browserView.setBack();
	}

	public void jsFunction_stop() {
		this.browserView.setStop();
	}

	public void jsFunction_refresh() {
		this.browserView.setRefresh();
	}

	/**
	 * Uses Rhino's variable-argument signature so one script name can take either one or two
	 * arguments; other counts do nothing, and each argument is converted with toString.
	 */
	public static void jsFunction_loadUrl(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		if (args.length == 1) {
			((JSBrowserValue) thisObj).jsLoadUrl(args[0].toString());
		} else if (args.length == 2) {
			((JSBrowserValue) thisObj).jsLoadUrl(args[0].toString(), args[1]
					.toString());
		}
	}

	public static void jsFunction_loadData(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		if (args.length == 1) {
			((JSBrowserValue) thisObj).jsLoadData(args[0].toString());
		} else if (args.length == 2) {
			((JSBrowserValue) thisObj).jsLoadData(args[0].toString(), args[1]
					.toString());
		}
	}
	
	public void jsFunction_setCookie(String domin, String cookie) {
		browserView.setJSCookie(domin, cookie);
	}

	public String getClassName() {
		return "JSBrowserValue";
	}

	public String jsGet_objName() {
		return "browser";
	}

	public Object jsGet_style() {
		return super.jsGet_style();
	}

}
