/*
 * Exposes an Ajax request object to scripts. The script constructor fills one AjaxValueInfo with
 * the URL, method, body, callbacks, JSON-parsed headers and a progress flag, and send() passes the
 * whole object to AjaxManager. The response getters and responseToFile/responseToXml read
 * mResponseText and mStatus from that same info, so before those are set they report "", -1, false
 * or null.
 */
package com.welmerex.gaea.client.html.js;

import com.welmerex.gaea.client.core.logic.AjaxManager;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.os.xml.DomElement;
import com.welmerex.gaea.client.os.xml.DomParser;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class JSAjaxValue extends ScriptableObject {

	private static final long serialVersionUID = -1322813710910679765L;
	/**
	 * Holds all request and response state for one Ajax object; the defaults (method "post",
	 * status -1, null response) are what the getters report until a response is stored.
	 */
	public class AjaxValueInfo {
		public AjaxValueInfo() {
		}
		public String mUrl = "";
		public String mData = "";
		public String mMethod = "post";
		public boolean isShowProcess = false;
		public Object mSuccessFunction = null;
		public Object mFailFunction = null;
		public HtmlPage mPage = null;

		public byte[] mResponseText = null;

		public int mStatus = -1;

		public HashMap mRequestHeader = new HashMap<String, String>();

		/**
		 * Plain key-to-value stores written by setStringData/setArrayData and read back by the
		 * matching getters; they are not otherwise used here.
		 */
		public HashMap mKeyData = new HashMap();

		public HashMap mKeyArrayData = new HashMap();
	}

	/**
	 * Ajax 属性
	 */
	public AjaxValueInfo ajaxInfo;

	public void jsConstructor(String url, String method, String data,
			Object successFunction, Object failFunction, String requestHeader,
			String isShowProgress) {
		// Only the first constructor call fills ajaxInfo; a second call on the same object changes
		// nothing.
		if (ajaxInfo == null) {
			ajaxInfo = new AjaxValueInfo();
			ajaxInfo.mPage = Utils.getPageButAlertPage();
			ajaxInfo.mUrl = url;
			ajaxInfo.mMethod = method;
			// The body always gets a "content:" prefix, e.g. data "a=1" becomes "content:a=1".
			ajaxInfo.mData = "content:" + data;
			ajaxInfo.mSuccessFunction = successFunction;
			if (Context.getUndefinedValue() != failFunction)
				ajaxInfo.mFailFunction = failFunction;
			// Rhino converts an omitted string argument to the text "undefined", so that text
			// means no headers were given; JSON such as {"Accept":"text/xml"} adds one header
			// entry, and malformed JSON only prints a stack trace.
			if (!"undefined".equals(requestHeader)) {
				try {
					JSONObject jsonData = new JSONObject(requestHeader);
					Iterator<String> it = jsonData.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value = jsonData.getString(key);
						ajaxInfo.mRequestHeader.put(key, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Any supplied value other than exactly "true" turns progress off.
			if (!"undefined".equals(isShowProgress))
				ajaxInfo.isShowProcess = "true".equals(isShowProgress);
		}
	}

	public String jsGet_responseText() {
		String xml = "";
		if (ajaxInfo.mResponseText != null)
			xml = new String(ajaxInfo.mResponseText);
		return xml;
	}

	public int jsGet_status() {
		return ajaxInfo.mStatus;
	}

	public String jsGet_objName() {
		return "exmobiajax";
	}

	public void jsFunction_send() {
		AjaxManager.getInstance().processAjaxReq(this);
	}

	public boolean jsFunction_responseToFile(String path) {
		boolean bsave = false;
		// A null or empty response writes nothing and returns false.
		if (ajaxInfo.mResponseText != null && ajaxInfo.mResponseText.length > 0) {
			// The path is resolved against the page's app id and location, then normalised:
			// "a//b\c.txt" becomes "a/b/c.txt".
			String filename_ = Utils.getFileFullPath(ajaxInfo.mPage.appid_,
					path, ajaxInfo.mPage.pageLocation_,
					ajaxInfo.mPage.pushidentifier_).replace("//", "/").replace(
					"\\", "/");

			int pIndex = filename_
					.lastIndexOf('/');
			// The parent directories are created first, so writing into a new folder can succeed.
			if (pIndex >= 0) {
				String filePath = filename_.substring(0, pIndex + 1);
				File file = new File(filePath);
				if (!file.exists())
					file.mkdirs();
			}
			bsave = FileUtil.writeFile(filename_,
					ajaxInfo.mResponseText);
		}
		return bsave;
	}

	public JSXMLDocumentValue jsFunction_responseToXml() {
		JSXMLDocumentValue retObj = null;
		// Returns null when there is no response or when the text does not parse as XML.
		if (ajaxInfo.mResponseText != null && ajaxInfo.mResponseText.length > 0) {
			DomElement rspDom = DomParser
					.parseXmlText(new String(ajaxInfo.mResponseText));
			if (rspDom != null) {
				// Builds the result through the script-side "XMLDocument" constructor in this
				// object's parent scope, handing it the parsed root.
				retObj = (JSXMLDocumentValue) JScript.js_context_.newObject(
						getParentScope(), "XMLDocument",
						new Object[] { rspDom });
			}
		}

		return retObj;
	}

	public void jsFunction_setStringData(String key, String value) {
		ajaxInfo.mKeyData.put(key, value);
		return;
	}

	public void jsFunction_setArrayData(String key, String value) {
		ajaxInfo.mKeyArrayData.put(key, value);
		return;
	}

	public String jsFunction_getStringData(String key) {
		return (String) ajaxInfo.mKeyData.get(key);
	}

	public Object jsFunction_getArrayData(String key) {
		return ajaxInfo.mKeyArrayData.get(key);
	}

	public String getClassName() {
		return "Ajax";
	}
}
