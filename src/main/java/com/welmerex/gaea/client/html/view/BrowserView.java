/*
 * WebView control inside a page. The WebView is made lazily by getJsView and made again when
 * getView gets a different Context. Content is either HTML text in loadData_, with an optional
 * base, or the address in loadUrl. Each setter stores its value and calls show, which loads it
 * only if the WebView exists; values set earlier are loaded when the WebView is first made.
 * Navigation calls act only on an existing WebView, and release destroys it.
 */
package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.os.Global;


/**
 * browser: a WebView inside the page showing a URL (src/value) or HTML text; with islink set,
 * links followed inside it stay in it, otherwise they open as page links.
 */
public class BrowserView extends View {

	public WebView webview;
	public String loadUrl = "";
	public String baseUrl = "";
	public boolean isLink = true;
	/**
	 * When non-null, show loads this HTML instead of loadUrl. setLoadUrl clears it; setLoadData
	 * leaves loadUrl as it is.
	 */
	private String loadData_;
	private int zoom_;

	public BrowserView(Element pElem) {
		super(pElem);
		// Starts from an attribute looked up through attr, with the control's value as the
		// default. islink defaults to true.
		loadUrl = attr(202, value_);
		isLink = getAttributes().getAttribute_Bool("islink", true);
	}

	public String getID() {
		return id_;
	}

	public String getName() {
		return name_;
	}

	/** The WebView, made on first use. */
	public WebView getJsView(Context context) {
		if (webview == null) {
			webview = new WebView(context);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setBuiltInZoomControls(true);
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (isLink)
						return false;
					openLink(url, target_, view.getContext());
					return true;
				}
			});
			// Loads any content set before the WebView existed.
			show();
		}
		return webview;
	}

	private void show() {
		if (webview == null)
			return;
		if (loadData_ != null)
			webview.loadDataWithBaseURL(baseUrl.length() > 0 ? toUrl(baseUrl) : null, loadData_, "text/html", "utf-8", null);
		else if (loadUrl.length() > 0)
			webview.loadUrl(toUrl(loadUrl));
	}

	/** A page path as a URL the WebView can load (local files as file:// URLs). */
	private String toUrl(String url) {
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:") || url.startsWith("about:"))
			return url;
		return "file://" + getLocalPath(url);
	}

	@Override
	public android.view.View getView(Context context) {
		// A WebView stays tied to the context it was made with. For a new context, the old one is
		// detached from its parent and a new one is made.
		if (webview != null && webview.getContext() != context) {
			if (webview.getParent() != null)
				((ViewGroup) webview.getParent()).removeView(webview);
			webview = null;
		}
		WebView w = getJsView(context);
		applyStyle(w);
		return w;
	}

	@Override
	protected int defaultWidth() {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParam() {
		super.getLayoutParam();
		// Also replaces MATCH_PARENT and WRAP_CONTENT, which are negative. For example, a
		// screenDrawH of 1600 gives a height of 800.
		if (layoutParams_.height <= 0)
			layoutParams_.height = Global.screenDrawH / 2;
		return layoutParams_;
	}

	@Override
	public String getValue() {
		// Returns the URL even while HTML text from setLoadData is shown.
		return loadUrl;
	}

	@Override
	public void setValue(String value) {
		setLoadUrl(value);
	}

	public void setZoomSize(int zoom) {
		zoom_ = zoom;
		// Each step is 25 percent around 100, so zoom 2 gives 150 and zoom -1 gives 75.
		if (webview != null)
			webview.setInitialScale(100 + 25 * zoom_);
	}

	public void setLoadData(String html) {
		loadData_ = html;
		// Clears the base, so relative links in this HTML resolve against none.
		baseUrl = "";
		show();
	}

	public void setBaseUrlLoadData(String html, String base) {
		loadData_ = html;
		baseUrl = base == null ? "" : base;
		show();
	}

	public void setLoadUrl(String url) {
		// null becomes "", which show skips, so the WebView keeps its current page.
		loadUrl = url == null ? "" : url;
		loadData_ = null;
		show();
	}

	public void setForward() {
		if (webview != null && webview.canGoForward())
			webview.goForward();
	}

	public void setBack() {
		if (webview != null && webview.canGoBack())
			webview.goBack();
	}

	public void setStop() {
		if (webview != null)
			webview.stopLoading();
	}

	public void setRefresh() {
		if (webview != null)
			webview.reload();
	}

	/**
	 * Cookies go to the process-wide CookieManager, not to this WebView alone.
	 */
	public void setJSCookie(String domain, String cookie) {
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		cm.setCookie(domain, cookie);
	}

	@Override
	public void release() {
		// Cleared after destroy, so a later getView makes a new WebView.
		if (webview != null)
			webview.destroy();
		webview = null;
		super.release();
	}
}
