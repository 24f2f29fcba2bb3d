/*
 * Runs foreground HTTP requests one at a time. The two event handlers turn request and form-submit
 * events into HttpReqInfo records and queue them. A single worker thread takes each record, posts
 * it to the server with one retry, and either buffers the body, inflates it, or streams it into a
 * resumable cache file. It then dispatches a response event through the connect module on
 * Utils.openPageHander. The worker, cancel and interrupt paths share the static running and
 * cancelByuser flags, the current httpReqInfo, the body stream and the static progress dialog.
 * Interrupts record partial downloads in the download database so a later request can append to
 * the same cache file.
 */
package com.welmerex.gaea.client.core.conn;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.core.event.ConnentURLEvent;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.event.GaeaReqEvent;
import com.welmerex.gaea.client.core.event.GaeaRspEvent;
import com.welmerex.gaea.client.core.event.InterruptEvent;
import com.welmerex.gaea.client.core.event.OpenLinkEvent;
import com.welmerex.gaea.client.core.event.OpenPageEvent;
import com.welmerex.gaea.client.core.event.SubmitFormEvent;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.view.preview.PreviewManager;
import com.welmerex.gaea.client.manager.DownLoadInfoManager;
import com.welmerex.gaea.client.manager.OpenFileManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.LinkeHashMap;
import com.welmerex.gaea.client.os.SettingInfo;
import com.welmerex.gaea.client.os.UIbase;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Log;
import com.welmerex.gaea.client.util.StringUtil;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.xpush.manager.Services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Passes 3 to the ConnectManager constructor. The send path uses mHttpClient, params, postMethod,
 * requestURL, getResponse, addHttpHeader and the body builders, none of which are declared in this
 * class.
 */
public class ForeGroundConnectManager extends ConnectManager{

	/**
	 * Lazily created singleton. handleExitAppEvent and cancelHttpRequest set it back to null, so
	 * the next getInstance builds a fresh manager with its own worker thread.
	 */
	private static ForeGroundConnectManager fgInstance_ = null;
	
    /**
     * Response of the request in flight. It and httpEntry_ are set to null in the finally block of
     * processHttpClientReq.
     */
    private HttpResponse response_;
    private HttpEntity httpEntry_ = null;
    /**
     * Total used for progress: the entity's content length, or for a resumed download the total
     * size stored in the download database.
     */
    private int length = 0;
    /**
     * Bytes read so far in the in-memory paths. In the open-file download it starts at the size of
     * the file already on disk.
     */
    private int receivedlength = 0;
    /**
     * Body stream of the current response, kept as a field so the finally block and
     * cancelHttpRequest can close it.
     */
    private InputStream is = null;
    /**
     * Monitor held around every enqueue and around the worker's empty check and poll.
     */
    public Object[] lock = new Object[0];
    /**
     * Request the worker is currently processing. handleInterruptEvent compares its transaction id
     * with the interrupt's, and reads its hashMap_ and isOpenFile.
     */
    HttpReqInfo httpReqInfo = null;
    
    /**
     * True while a worker should keep looping. The worker clears it on an empty queue, an error or
     * an interrupt, and cancel clears it too. The two enqueue handlers start a new HttpTaskThread
     * whenever they find it false.
     */
    private boolean isRunThread_ = true;
    /**
     * FIFO of pending requests. It is unbounded, so add does not block the event handler.
     */
    private final LinkedBlockingQueue<HttpReqInfo> requestList_ = new LinkedBlockingQueue<HttpReqInfo>();
    /**
     * Indeterminate dialog used by command 10 requests in place of the progress bar. It is created
     * and dismissed inside runnables posted to Utils.openPageHander, and set back to null after
     * dismissal so the next command 10 request creates a new one.
     */
    public static ProgressDialog mProgressDialog;
    /**
     * Set at the start of processHttpClientReq and cleared on each exit path, including the
     * finally block. Exposed through isRunning.
     */
    private static boolean running = false;
	/**
	 * Set by cancelConnection so that processHttpClientReq skips the second send attempt and
	 * suppresses failure alerts. Each handler that sees it set resets it to false.
	 */
	private static boolean cancelByuser = false;
    private HttpTaskThread hThread_;

	/**
	 * File-backed body built when the request has special form data. It is reset to null at the
	 * start of every request.
	 */
	private FileEntity httpbody;
	
	public static ForeGroundConnectManager getInstance(){
		if(fgInstance_ == null){
			fgInstance_ = new ForeGroundConnectManager();
		}
		return fgInstance_;
	}
	
	/**
	 * Starts a worker at once. If the queue is still empty when that thread first checks, the
	 * thread clears isRunThread_ and ends, and the first enqueue then starts a new worker.
	 */
	public ForeGroundConnectManager(){
		super(3);
        if (hThread_ == null) {
            hThread_ = new HttpTaskThread();
        }

        if (!hThread_.isAlive()) {
            hThread_.start();
        }
    }
	
    public static boolean isRunning() {
        return running;
    }
    
    
	/**
	 * Converts a request event into an HttpReqInfo and stamps it with the context, a new
	 * transaction id, the server version and wParam_. It then queues the record and returns false
	 * without waiting; the response arrives later as an event dispatched by the worker.
	 */
	@Override
	public boolean handleHttpReqEvent(EventObj msg, Context context) {
		
		GaeaReqEvent httpRequest = (GaeaReqEvent)msg;

        HttpReqInfo reqInfo = ConnectUtil.convertHttpReqEvent(httpRequest);
        reqInfo.context = context;
        reqInfo.transId = getTransactionId();
        reqInfo.serverVersion_ = httpRequest.serverVersion_;

        reqInfo.wParam_ = httpRequest.wParam_;

		// For command 8 the payload's string form is also encoded as bytes (platform default
		// charset) into pData_. The failure handlers copy those bytes into their synthetic error
		// response, while spData_ keeps the original object and becomes the successful response's
		// pData_.
		if(httpRequest.pData_ != null){
			if(httpRequest.command_ == 8){
				reqInfo.pData_ = httpRequest.pData_.toString().getBytes();
			}
		}
		reqInfo.spData_ = httpRequest.pData_;
		
		synchronized (lock) {
			try {
				requestList_.add(reqInfo);
				
			} catch (Exception e) {
			}
			
		}
		
		// Restarts the worker if the last one stopped on an empty queue, an error, an interrupt or
		// a cancel. Otherwise the queued request would wait until some later call started a
		// thread.
		if (isRunThread_ == false) {
			hThread_ = new HttpTaskThread();
			isRunThread_ = true;
			hThread_.start();
		}
		
		return false;
	}

	/**
	 * Builds a command 7 form-submission request straight from the SubmitFormEvent fields, without
	 * going through ConnectUtil. It then queues the request and restarts the worker the same way
	 * handleHttpReqEvent does.
	 */
	@Override
    public boolean handleSubmitReqEvent(EventObj msg, Context context) {
		SubmitFormEvent subMitFormEvent = (SubmitFormEvent) msg;

        HttpReqInfo reqInfo = new HttpReqInfo();
        reqInfo.context = context;
        reqInfo.transId = getTransactionId();
        reqInfo.command_ = 7;
        reqInfo.appid_ = subMitFormEvent.appId_;
        reqInfo.formData_ = subMitFormEvent.formData_;
        reqInfo.specialFormData_ = subMitFormEvent.specialFormData_;
        reqInfo.srcModule_ = subMitFormEvent.srcModule_;
		reqInfo.dlgid_ = subMitFormEvent.dlgid_;
		reqInfo.pushidentifier_ = subMitFormEvent.pushidentifier_;
		synchronized (lock) {
			try {
				requestList_.add(reqInfo);
				
			} catch (Exception e) {
			}
			
		}
		if (isRunThread_ == false) {
			hThread_ = new HttpTaskThread();
			isRunThread_ = true;
			hThread_.start();
		}

        return false;
	}

	@Override
	public boolean handleInterruptEvent(EventObj msg) {
		
		InterruptEvent interruptEvent = (InterruptEvent)msg;
		
				// Only an interrupt whose transaction id matches the request in flight is acted
				// on; interrupts for queued or finished requests are ignored. The stored
				// Integer-like transId is narrowed to short for the comparison.
				if (httpReqInfo != null && interruptEvent.transId_ == httpReqInfo.transId.shortValue()) {
					handleInterruptEvent(msg, httpReqInfo);
				}
				
		return false;
	}
	
	/**
	 * Saves resume state for an interrupted download. Each case rebuilds the cache key and file
	 * path that the matching download branch of processHttpClientReq uses, so the two must stay in
	 * step. With a database entry, the entry is updated with the file's current length, or deleted
	 * if the file is gone. Without one, an entry carrying the request's total size is inserted,
	 * but only for a non-empty file.
	 */
	private void handleInterruptEvent(EventObj msg, HttpReqInfo info) {

		switch (info.command_) {
		case 4:
				StringBuffer url = new StringBuffer(100);
				SettingInfo oaset = Global.getOaSetInfo();
				// The key joins ip, '_', port, a fixed text, '_' and the version, with no
				// separator after the port. For example, host "h", port "80" and version "3" give
				// "h_80gaeaclientdownload_3". The cache file is named by the MD5 of the lowercased
				// key plus ".zip".
				url.append(oaset.ip_).append('_').append(oaset.port_).append("gaeaclientdownload").append('_').append(info.serverVersion_);
				String urlKey = url.toString();
				// The type tag "1" here, "2" in the app case and "0" in the open-file case must
				// match the tags processHttpClientReq uses when it reads and writes the same
				// entries.
				DownLoadDataInfo data = DownLoadConnectManager.getInstance().getCacheFile(urlKey, "1");
				String cachePath = EventObj.DOWNLOAD_CACHE_CLIENTDIR + Utils.md5(urlKey.toLowerCase()) + ".zip";
				if (data != null) {
					File fi = new File(cachePath);
					if (fi.exists()) {
						int len = (int)fi.length();
						DownLoadConnectManager.getInstance().upDateDataBase(urlKey, len, data.totalSize_);
					} else {
						DownLoadConnectManager.getInstance().deleteData(urlKey);
					}
				} else {
					File fi = new File(cachePath);
					if (fi.exists() && fi.length() > 0) {
						DownLoadConnectManager.getInstance().insertDataBase(info.transId.shortValue(), urlKey, "1", cachePath, info.fileTotalSize_);
					}
				}
			break;
		case 2:
				StringBuffer url2 = new StringBuffer(100);
				SettingInfo oaset2 = Global.getOaSetInfo();
				// The appid is read from the httpReqInfo field rather than from info. The only
				// caller passes that same field, after matching its transaction id.
				String appid = httpReqInfo.hashMap_.getValueByKey("appid");
				url2.append(oaset2.ip_).append('_').append(oaset2.port_).append(appid).append('_').append(info.appVersion_);
				String urlKey2 = url2.toString();
				DownLoadDataInfo data2 = DownLoadConnectManager.getInstance().getCacheFile(urlKey2, "2");
				String cachePath2 = EventObj.DOWNLOAD_CACHE_APPDIR + Utils.md5(urlKey2.toLowerCase()) + ".zip";
				if (data2 != null) {
					File fi = new File(cachePath2);
					if (fi.exists()) {
						int len = (int)fi.length();
						DownLoadConnectManager.getInstance().upDateDataBase(urlKey2, len, data2.totalSize_);
					}  else {
						DownLoadConnectManager.getInstance().deleteData(urlKey2);
					}
				} else {
					File fi = new File(cachePath2);
					if (fi.exists() && fi.length() > 0) {
						DownLoadConnectManager.getInstance().insertDataBase(info.transId.shortValue(), urlKey2, "2", cachePath2, info.fileTotalSize_);
					}
				}
			break;
		case 9:
			// The open-file case keys on the url form field and uses a ".data" file in the normal
			// cache directory. It is skipped unless the request was marked isOpenFile.
			if (httpReqInfo.isOpenFile) {
				String urlKey3 = info.formData_.getValueByKey("url");
				DownLoadDataInfo data3 = DownLoadConnectManager.getInstance().getCacheFile(urlKey3, "0");
				String cachePath3 = EventObj.DOWNLOAD_CACHE_NORMALDIR + Utils.md5(urlKey3.toLowerCase()) + ".data";
				if (data3 != null) {
					File fi = new File(cachePath3);
					if (fi.exists()) {
						int len = (int)fi.length();
						DownLoadConnectManager.getInstance().upDateDataBase(urlKey3, len, data3.totalSize_);
					}  else {
						DownLoadConnectManager.getInstance().deleteData(urlKey3);
					}
				} else {
					File fi = new File(cachePath3);
					if (fi.exists() && fi.length() > 0) {
						DownLoadConnectManager.getInstance().insertDataBase(info.transId.shortValue(), urlKey3, "0", cachePath3, info.fileTotalSize_);
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Aborts the current exchange. It marks the cancel as user-initiated, shuts down the old
	 * client's connection manager and replaces the client with a new DefaultHttpClient built from
	 * the same params. It also aborts the pending post, interrupts the worker and clears both
	 * running flags.
	 */
	@Override
	public void cancelConnection() {
		cancelByuser = true;
		if (mHttpClient != null) {
			mHttpClient.getConnectionManager().shutdown();
			mHttpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
		// A new client is required because a client whose connection manager has been shut down
		// cannot send again.
		mHttpClient = new DefaultHttpClient(params);
		if (postMethod != null) {
			postMethod.abort();
		}
		postMethod = null;
		// An interrupt that arrives during the worker's 300 ms sleep ends its loop. The post abort
		// above is what ends a send already in progress.
		if (hThread_ != null) {
			if (hThread_.isAlive()) {
				hThread_.interrupt();
				hThread_ = null;
			}
		}
		

		running = false;
		isRunThread_ = false;
		
		// Clears lastLink on the active page of the active window. Windows with either of the two
		// setting app ids return early and keep their page state.
		WinManagerModule homeWmg = (WinManagerModule)EventManager.getInstance().getModule((short) 0);
		Window win = homeWmg.getActiveWindow();
		if(win!=null){
			if(win.appId_.equals("home_gaea_setting@welmerex") || win.appId_.equals("home_gaea_setting_pad@welmerex")){
				return ;
			}
			
			HtmlPage page = win.getActivePage();
			if (page != null) {
				page.lastLink = null;
			}
		}
	}
	
	/** Android 端的 HTTP 请求都在这段代码进行处理，包括Post 方式的普通请求，
	 *  文件下载等。Post 请求的表单数据在这个方法中填充
	 */
	@Override
	public void processHttpClientReq(HttpReqInfo httpReqInfo, Context context) {
		// Resetting cancelByuser at the start means a cancel of an earlier request cannot suppress
		// this request's retry or alerts.
		running = true;
		cancelByuser = false;
		Log.i("start to process http req=" + System.currentTimeMillis());

		cancelByuser = false;

        // Every request posts to the global server URL, except command 16, which goes to the
        // preview server.
        String url = Global.getServerUrl(null);
		if (httpReqInfo.command_ == 16) {
			url = Global.getPreviewServer();
		}

		// Command 10 requests skip every progress-bar update in this method and use
		// mProgressDialog instead.
		if(httpReqInfo.command_ != 10){
			Utils.updatedProgressBar(1, 20, 0, context, httpReqInfo.transId.shortValue());
		}

		ForeGroundConnectManager.getInstance().addHttpHeader(httpReqInfo);
		
		
		httpbody = null;
		ByteArrayEntity httpentity = null;
		// A non-empty specialFormData_ selects a file-backed body from addFileHttpBody; otherwise
		// the form goes into an in-memory byte entity. The same size test later picks which of the
		// two bodies is sent.
		int size = httpReqInfo.specialFormData_.size();
		
		if(size > 0){
			
			httpbody = ConnectManager.addFileHttpBody(httpReqInfo,context);
		}else{
			httpentity = ConnectManager.addNormalHttpBody(httpReqInfo,context);
		}
		
		if(httpReqInfo.command_ != 10){
			Utils.updatedProgressBar(3, 0, 0, context);
		}
		
		// The dialog is only created when none exists. Creation is posted to the UI handler
		// because views cannot be touched from the worker thread, and the request goes ahead
		// without waiting for the dialog to show.
		if (httpReqInfo.command_ == 10 && mProgressDialog == null) {
			
			Utils.openPageHander.post(new Runnable() {
				
				@Override
				public void run() {
					mProgressDialog = (ProgressDialog) onCreateDialog(true, context);
					if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				}
			});
			
		}

		try {
				int res = 0;
				// Each send is tried once with the last argument true. If that returns non-zero,
				// it is tried once more with false, unless the user cancelled or the result was
				// -2. Example: a first result of 1 with no cancel leads to a second attempt; a
				// first result of -2 does not.
				if (size > 0) {

					res = requestURL("post", url, null, httpbody, true);
					if (res != 0 && (!cancelByuser && res != -2)) {
						res = requestURL("post", url, null, httpbody, false);
					}

				} else {

					res = requestURL("post", url, null, httpentity, true);
					if (res != 0 && (!cancelByuser && res != -2)) {
						res = requestURL("post", url, null, httpentity, false);
					}
				}
				
				// A non-zero result or a null response is handled here as a connection failure,
				// without any exception being thrown.
				response_ = getResponse();
				
				if(res != 0 || response_==null){					
					if(httpReqInfo.command_ != 10){
						Utils.updatedProgressBar(6, 0, 0, context);
					}
					
					// On a failed first connect (command 12), isFirstConnect_ is cleared so this
					// branch runs once. If a special app is loading, its launch is marked failed
					// and the connect-fail alert is shown with the "script:enterappfailed" action.
					// Otherwise the original event is handed back to the connect module.
					if(httpReqInfo.command_ == 12 && HttpConnectModule.isFirstConnect_){

						HttpConnectModule.isFirstConnect_ = false;
						
						if (Global.getGlobal().specifiedAppid_.length() > 0 && Global.getGlobal().isSpecialAppLoading) {
						    Global.getGlobal().isEnterSpecialAppFailed = true;
						    
						    String RES_MSG_TIP = StringUtil.getResourceString("res_msg_tip", context);
						    String RES_MSG_CONNECTFAIL = StringUtil.getResourceString("res_msg_connectfail", context);
						    Utils.showAlert(UIbase.AlertType.ALERT_ERROR, RES_MSG_TIP, RES_MSG_CONNECTFAIL, "script:enterappfailed", context, null);
						} else {
							pHttpConnectModule_.handleEvent(
									(EventObj) httpReqInfo.pEvent_, context);
						} 
						return;
					} 
					
					// For command 10 the dialog is dismissed and the original event is resent with
					// aSend(1, …). It is cast to ConnentURLEvent or OpenLinkEvent according to
					// isHomepageUseNet_, and pEvent_ is cleared afterwards.
					if(httpReqInfo.command_ == 10){
						Utils.openPageHander.post(new Runnable() {
							
							@Override
							public void run() {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
								if (httpReqInfo.isHomepageUseNet_) {
									ConnentURLEvent event = (ConnentURLEvent) httpReqInfo.pEvent_;
									HttpConnectModule.getInstance().aSend(1, event, context);
								} else {
									OpenLinkEvent event = (OpenLinkEvent) httpReqInfo.pEvent_;
									HttpConnectModule.getInstance().aSend(1, event, context);
								}
								
								httpReqInfo.pEvent_ = null;
							}
						});
						running = false;
					}

					return;
					
				}
				
				if(httpReqInfo.command_ != 10){
					Utils.updatedProgressBar(7, 60, 0, context);
				}
				
				// The header values read below all come from this map: Content-Type,
				// Content-Encoding, orglen, filepreview, force, cid, pageId, Set-Cookie and
				// license.
				httpEntry_ = response_.getEntity();
				HashMap<String, String> rspHeaders = getHttpReponseHead(response_);
				
				byte[] strByte = null;
                String tempfile = null;
                
				is = httpEntry_.getContent();
				// getContentLength is negative when the server sent no length. That negative value
				// then passes the in-memory size test below.
				length = (int) httpEntry_.getContentLength();
				String encodeType = rspHeaders.get("Content-Encoding");
				
				
				// The response event is created before the body is read because its ct_ chooses
				// the open-file, command 6 and preview branches.
				GaeaRspEvent httpRsp = new GaeaRspEvent();	
				httpRsp.ct_ = Utils.getContentType(rspHeaders.get("Content-Type"));
				httpRsp.resultcode_ = response_.getStatusLine().getStatusCode();
				httpRsp.command_ = httpReqInfo.command_;
				
				// Any non-empty Content-Encoding is treated as gzip. The orglen header gives the
				// uncompressed size; a missing or unparsable value leaves gzipSize at -1.
				if (encodeType != null && encodeType.length() > 0) {
					//gzip compress
					String originSize = rspHeaders.get("orglen");
					long gzipSize = -1;
					try{
						if (originSize != null) {
							gzipSize = Long.parseLong(originSize);
						}
					}catch (Exception e) {
						Log.e("ForeGroundConnectManager.processHttpClientReq 2: " + e.getMessage());
					}
					
				    
					// Small bodies are inflated in memory and large ones are streamed to a file.
					// Example: length 30,000 with orglen 150,000 stays in memory, while length
					// 60,000 or orglen 300,000 goes to a file. An unknown length of -1 with no
					// orglen stays in memory.
					if((length < 51200) && (gzipSize < 204800)) {
						//in memory					    
					    byte[] data = new byte[4096];
					    int n = 0;
						ByteArrayBuffer buf = new ByteArrayBuffer(4096);
						receivedlength = 0;
						while ((n = is.read(data)) != -1) {
						    buf.append(data, 0, n);
						    receivedlength += n;
					    }
						data = null;
						strByte = FileUtil.gzipDecode(buf.toByteArray());

						// A failed decode ends the request with no response event; only the
						// finally block's cleanup runs.
						if (strByte == null) {
							// decode failed
							Log.e("ForeGroundConnectManager: Gzip decode Failed");
							running = false;
							return;
						}

					} else {
						//in file
						String fileName = getFileName(rspHeaders,httpReqInfo.downloadFilename_, httpReqInfo.command_);
						// For command 5 the file name is first resolved to a full path by
						// FileUtil.getFilePath. A null result from the decoder is only logged, so
						// the response then carries neither a body nor a file name.
						if (httpReqInfo.command_ == 5) {
							fileName = FileUtil.getFilePath(fileName);
						}
						tempfile = FileUtil.gzipDecode(is, fileName,
								httpReqInfo.command_, context, (int) gzipSize, length);
						if (tempfile == null) {
							Log.e("ForeGroundConnectManager write content to file failed");
						}
					}
					
				} else {
					// Uncompressed command 2 downloads into the app cache and resumes when it can.
					// If the cache file exists and the database holds an entry for its key, the
					// stored total replaces the content length and new bytes are appended after
					// those on disk. An existing file with no entry is deleted and recreated.
					// Example: a stored total of 1,000,000 with 400,000 bytes on disk starts
					// progress at 400,000 of 1,000,000.
					if (httpReqInfo.command_ == 2) {
						StringBuffer downloadUrl = new StringBuffer(100);
						SettingInfo oaset = Global.getOaSetInfo();
						String appid = httpReqInfo.hashMap_.getValueByKey("appid");
						downloadUrl.append(oaset.ip_).append('_').append(oaset.port_).append(appid).append('_').append(httpReqInfo.appVersion_);
						String urlKey = downloadUrl.toString();
						
						String cachePath = EventObj.DOWNLOAD_CACHE_APPDIR + Utils.md5(urlKey.toLowerCase()) + ".zip";
						
						int receivedSize = 0;
						File fi = new File(cachePath);
						if (!fi.exists()) {
							
							if(!fi.createNewFile())
							{
								running = false;
								return;
							}
							
						} else {
							DownLoadDataInfo dataInfo = DownLoadConnectManager.getInstance().getCacheFile(urlKey, "2");
							if (dataInfo != null) {
								length = dataInfo.totalSize_;
								receivedSize = (int)fi.length();
							} else {
								fi.delete();
								if(!fi.createNewFile())
								{
									running = false;
									return;
								}
							}
						}
						// fileTotalSize_ is recorded before streaming so that the catch block
						// below and handleInterruptEvent can store the total alongside the partial
						// file.
						httpReqInfo.fileTotalSize_ = length;
						FileOutputStream os = null;
						
		                try {
		                    // Append mode keeps the bytes from an earlier attempt and writes new
		                    // data after them.
		                    os = new FileOutputStream(fi,true);
		                    byte[] data = new byte[4096];
							int n, total = receivedSize;
							while ((n = is.read(data)) != -1) {
								os.write(data, 0, n);
								total += n;
								Utils.updatedProgressBar(7, total, length, context, httpReqInfo.transId.shortValue());
							}
							tempfile = cachePath;
                        } catch (Exception e) {
                            // 下载中断时记录已下载部分，以便续传
                            running = false;
                            // On a failure mid-stream, a non-empty partial file is recorded under
                            // type "2" for a later resume. The exception is then rethrown so the
                            // outer handlers run the failure UI.
                            if (fi.exists() && fi.length() > 0) {
                                DownLoadConnectManager.getInstance().insertDataBase(httpReqInfo.transId.shortValue(), urlKey, "2", cachePath, httpReqInfo.fileTotalSize_);
                            }
                            throw e;
                        } finally {
     						if (os != null)
     							os.close();
     					}
						
						
					} else if (httpReqInfo.command_ == 4) {
						// Command 4 runs the same resumable download into the client cache under
						// type "1". When complete, the file is renamed to a fixed apk path under
						// the file root, replacing any existing file, and the database entry is
						// deleted since nothing is left to resume.
						StringBuffer downloadUrl = new StringBuffer(100);
						SettingInfo oaset = Global.getOaSetInfo();
						downloadUrl.append(oaset.ip_).append('_').append(oaset.port_).append("gaeaclientdownload").append('_').append(httpReqInfo.serverVersion_);
						String urlKey = downloadUrl.toString();
						
						String cachePath = EventObj.DOWNLOAD_CACHE_CLIENTDIR + Utils.md5(urlKey.toLowerCase()) + ".zip";
						
						int receivedSize = 0;
						File fi = new File(cachePath);
						if (!fi.exists()) {
							
							if(!fi.createNewFile())
							{
								running = false;
								return;
							}
							
						} else {
							DownLoadDataInfo dataInfo = DownLoadConnectManager.getInstance().getCacheFile(urlKey, "1");
							if (dataInfo != null) {
								length = dataInfo.totalSize_;
								receivedSize = (int)fi.length();
							} else {
								fi.delete();
								if(!fi.createNewFile())
								{
									running = false;
									return;
								}
							}
						}
						httpReqInfo.fileTotalSize_ = length;
						FileOutputStream os = null;
						
		                try {
		                    os = new FileOutputStream(fi,true);
		                    byte[] data = new byte[4096];
							// The counter starts at the bytes already on disk, so progress covers
							// the whole file rather than only this attempt.
							int n, total = receivedSize;
							while ((n = is.read(data)) != -1) {
								os.write(data, 0, n);
								total += n;
								Utils.updatedProgressBar(7, total, length, context, httpReqInfo.transId.shortValue());
							}
							data = null;
							String apkPath = Global.getFileRootPath() + "ExMobi.apk";
							File destFile = new File(apkPath);
							// If the old apk cannot be deleted, the method returns without a
							// response event; the finally block still closes the stream and clears
							// running.
							if (destFile.exists()) {
								if (! destFile.delete()) {
									return;
								}
							}
							tempfile = apkPath;
							fi.renameTo( destFile);
							DownLoadConnectManager.getInstance().deleteData(urlKey);
                        } catch (Exception e) {
                            // 下载中断时记录已下载部分，以便续传
                            running = false;
                            if (fi.exists() && fi.length() > 0) {
                                DownLoadConnectManager.getInstance().insertDataBase(httpReqInfo.transId.shortValue(), urlKey, "1", cachePath, httpReqInfo.fileTotalSize_);
                            }
                            throw e;
                        } finally {
     						if (os != null)
     							os.close();
     					}
						
						
					} else if (httpReqInfo.isOpenFile && httpReqInfo.command_ == 9) {
		                //如果是大文件下载则 需要 判断ct_, 调用生成临时文件的逻辑  filename
                        if(httpRsp.ct_ == 5 )
                        {
                            // Command 9 with isOpenFile and content type 5 is a resumable download
                            // keyed by the url form field into the normal cache. It is moved into
                            // the open-file cache under its final name once complete.
                            String urlKey = httpReqInfo.formData_.getValueByKey("url");
                            String  cachePath= EventObj.DOWNLOAD_CACHE_NORMALDIR + Utils.md5(urlKey.toLowerCase()) + ".data";
                            receivedlength = 0;
                            File fi = new File(cachePath);
							if (!fi.exists()) {
								
								if(!fi.createNewFile()){
		                          running = false;
		                          return;
								}
								
							} else {
								DownLoadDataInfo dataInfo = DownLoadConnectManager.getInstance().getCacheFile(urlKey, "0");
								if (dataInfo != null) {
									length = dataInfo.totalSize_;
									receivedlength = (int)fi.length();
								} else {
									fi.delete();
									if(!fi.createNewFile()){
			                          running = false;
			                          return;
									}
								}
							}
							
							httpReqInfo.fileTotalSize_ = length;
							// The placeholder "TEMP.DATA", which the command 6 branch below sets,
							// is replaced by a name taken from the response headers. Either name
							// is then passed through DownLoadInfoManager.getFileNameIfFileExist
							// before use.
							if (httpReqInfo.downloadFilename_.equals("TEMP.DATA")) {
								httpReqInfo.downloadFilename_ = getFileName(rspHeaders, httpReqInfo.downloadFilename_, httpReqInfo.command_);
								httpReqInfo.downloadFilename_ = DownLoadInfoManager.getFileNameIfFileExist(httpReqInfo.downloadFilename_);
							} else {
								httpReqInfo.downloadFilename_ = DownLoadInfoManager.getFileNameIfFileExist(httpReqInfo.downloadFilename_);
							}
							FileOutputStream os = null;
							 
		                    try {
		                        // Partial-data bookkeeping mirrors the app and client downloads:
		                        // append after existing bytes, and record a non-empty partial file
		                        // under type "0" if streaming fails.
		                        os = new FileOutputStream(fi, true);
		                        
		                        byte[] data = new byte[4096];
	                            int n, receivedlength2 = receivedlength;
	    						while ((n = is.read(data)) != -1) {
	    							os.write(data, 0, n);
	    							
	    							receivedlength2 += n;
	    							Utils.updatedProgressBar(7, receivedlength2,
	    									length, context, httpReqInfo.transId.shortValue());
	    						}
	    						os.close();
	    						data = null;
	    						
	    						String filePath = EventObj.OPEN_CACHEDIR + httpReqInfo.downloadFilename_;
	    						File destFile = new File(filePath);
	    						// The final name can come from response headers, so the
	    						// destination must resolve inside OPEN_CACHEDIR. A name such as
	    						// "../x" resolves outside it, and the request ends without a
	    						// response.
	    						if (!isInsideDir(EventObj.OPEN_CACHEDIR, destFile)) {
	    							running = false;
	    							return;
	    						}
	    						if (destFile.exists()) {
	    							if (! destFile.delete()) {
	    								running = false;
	    								return;
	    							}
	    						}
	    						// After the rename, the resume entry is deleted and the finished
	    						// file is registered with OpenFileManager under its url. The path
	    						// becomes the response's tmpFilename_.
	    						fi.renameTo(destFile );
	    						DownLoadConnectManager.getInstance().deleteData(urlKey);

	    						// 下载完成，插入缓存列表
	    						OpenFileManager.getInstance().insertDataBase(urlKey, filePath);

	    						tempfile = filePath;
	    						android.util.Log.i(DownLoadConnectManager.class.getName(), "tempfile=" + tempfile );
		                    	
		                    }
		                    catch (Exception e) {
		                        // 下载中断时记录已下载部分，以便续传
		                        running = false;
		                        if (fi.exists() && fi.length() > 0) {
		                            DownLoadConnectManager.getInstance().insertDataBase(httpReqInfo.transId.shortValue(), urlKey, "0", cachePath, httpReqInfo.fileTotalSize_);
		                        }
		                        throw e;
		                    }  finally {
		    					if (os != null)
		    						os.close();
		                    }
	      				
                        } else if( httpRsp.ct_ == 6 ||   httpRsp.ct_ == 1)
	                    {
	                            //先读取全部的内容再统一处理事件
	                            //先获取InputStream，用ByteArrayBuffer 流。
	                            byte[] data = new byte[4096];
	                            // For content type 6 or 1, the body is read fully into memory and
	                            // dispatched right here on the worker thread. This skips the
	                            // shared tail, so no transId, cookie, license or header fields are
	                            // set on the event.
	                            int n=0;
	                            ByteArrayBuffer buf = new ByteArrayBuffer(4096);
	                            receivedlength = 0;
	                            while ((n = is.read(data)) != -1) {
	                                buf.append(data, 0, n);
	                                receivedlength += n;
	                            }
	                            is.close();
	                            strByte =buf.toByteArray();
	                            data = null;
	                            buf = null; 
	                            if(strByte!=null){
	                                httpRsp.httpBody = strByte;
	                            }
	                            strByte =null;
	                          
	                            pHttpConnectModule_.dispatchHttpRespEvent(httpRsp, context);
	                            running = false;
	                            return;
	                    }
					}else if(httpReqInfo.command_ == 6 && httpRsp.ct_ == 5){

						// A command 6 request answered with content type 5 becomes a new command 9
						// request with the same appid, parameters, form data and source module and
						// the "TEMP.DATA" name. That request is handed to the connect module, and
						// the current request ends without its own response.
						Utils.updatedProgressBar(5, 0, 0, context);
						
						GaeaReqEvent httpReq = new GaeaReqEvent(
								httpReqInfo.appid_,
								9);

						httpReq.hashMap_ = httpReqInfo.hashMap_;
						httpReq.formData_ = httpReqInfo.formData_;
						httpReq.downloadFilename_="TEMP.DATA";
						httpReq.srcModule_ = httpReqInfo.srcModule_;
						pHttpConnectModule_.handleHttpReqEvent(httpReq,context);
						running = false;
						return ;
						
					}else {                    	
                      // Default branch: any command other than 16 is buffered in memory, with byte
                      // progress for all but command 10.
                      if(httpReqInfo.command_ != 16){
	                            //先读取全部的内容再统一处理事件
	                            //先获取InputStream，用ByteArrayBuffer 流。
	                            byte[] data = new byte[4096];
	                            int n=0;
	                            ByteArrayBuffer buf = new ByteArrayBuffer(4096);
	                            receivedlength =0 ;
	                            while ((n = is.read(data)) != -1) {
	                                buf.append(data, 0, n);
	                                receivedlength += n;

									if(httpReqInfo.command_ != 10){
										Utils.updatedProgressBar(7, receivedlength, length, context);
									}
	                            }
	                            strByte =buf.toByteArray();
	                            data = null;
	                            buf = null;
                            }else {
                                // Command 16 with content type 1 decodes the body with the
                                // platform default charset. It sends that text as an OpenPageEvent
                                // with target_ 1 and isNewWindow_ false through aSend(0, …); no
                                // response event follows.
                                if(httpRsp.ct_ == 1)
                                {
                                    // 先获取InputStream，用ByteArrayBuffer 流。
                                    byte[] data = new byte[4096];
                                    int n=0;
                                    ByteArrayBuffer buf = new ByteArrayBuffer(4096);
                                    receivedlength = 0;
                                    while ((n = is.read(data)) != -1) {
                                        buf.append(data, 0, n);
                                        receivedlength += n;
                                    }
                                    is.close();
                                    strByte =buf.toByteArray();
                                    data = null;
                                    buf = null;
                                    if(strByte!=null){
                                        httpRsp.httpBody = strByte;
                                    }
                                    strByte =null;

                                    String xml = new String(httpRsp.httpBody);
									OpenPageEvent event=new OpenPageEvent();
									event.xhtml_ = xml;
									event.target_ = 1;
									event.isNewWindow_ = false;
                                    pHttpConnectModule_.aSend(0, event, context);
                                    running = false;
                                    return;
                                }else {
                                    String httphead = rspHeaders.get("filepreview");

                                    // 返回预览头时，将预览文件保存到本地并记录到预览缓存表
                                    String ContentTpye = rspHeaders.get("Content-Type");
                                    // The preview file is saved only for text/plain, text/xml,
                                    // text/html* or image* content. Any other type leaves both
                                    // strByte and tempfile null, so the response carries no body.
                                    if(ContentTpye != null &&(ContentTpye.equalsIgnoreCase("text/plain")
                                                                                                                ||ContentTpye.startsWith("image")    //image
                                                                                                                ||ContentTpye.startsWith("text/html")
                                                                                                                ||ContentTpye.equalsIgnoreCase("text/xml")
                                                              ))
                                    {
                                        // preview file

                                        LinkeHashMap pairs = httpReqInfo.hashMap_;
                                        String proUrl  = pairs.getValueByKey("url");
                                        String fileMd5_  = pairs.getValueByKey("md5");
                                        String proPageNum  = pairs.getValueByKey("pagenum");
                                        String proPath = pairs.getValueByKey("path");
                                        String target = pairs.getValueByKey("target");

                                        // Entries 0 to 3 of the parsed filepreview header are
                                        // stored below as totalpage, switchtype, previewtype and
                                        // datatype, so the parse must yield at least four values.
                                        String[] headValue = PreviewManager.getInstance().parseDataInfo(httphead);

                                        
                                        StringBuffer sb = new StringBuffer();
                                        // Returns the local path for the preview file and appends
                                        // the preview file name to sb, which is stored under
                                        // previewfilename.
                                        String preFilePath = PreviewManager.getInstance().processPreviewFileRsp( 
									 																																	httpReqInfo.appid_ ,
									 																																	httpReqInfo.htmlPageUniqueIdentifier_,
									 																																	sb,headValue 
									 																																	,proUrl  ,
									 																																	fileMd5_ , 
									 																																	proPageNum,
									 																																	proPath);
                                        
                                        
										httpReqInfo.hashMap_.add("htmlPageUniqueIdentifier", httpReqInfo.htmlPageUniqueIdentifier_);
										httpReqInfo.hashMap_.add("currentpage", proPageNum);
										httpReqInfo.hashMap_.add("totalpage", headValue[0]);
										httpReqInfo.hashMap_.add("previewtype", headValue[2]);
										httpReqInfo.hashMap_.add("switchtype", headValue[1]);
										httpReqInfo.hashMap_.add("datatype", headValue[3]);
										httpReqInfo.hashMap_.add("previewfilename", sb.toString());
										httpReqInfo.hashMap_.add("target", target);
										
										// A null or empty path ends the request with no response
										// event. The parameters above have already been added to
										// the request's hashMap_ by then.
										if(preFilePath==null){
	                                    	 return ;
	                                     }
	                                     if(preFilePath.length()<=0){
	                                    	 return ;
	                                     }
										
										
                                        // The body is streamed into the preview file and then
                                        // recorded in the preview cache together with its url,
                                        // page, type values, path and md5.
                                        FileOutputStream os = new FileOutputStream(preFilePath);
                                        try {
                                            byte[] data = new byte[4096];
                                            int n, total = 0;
                                            while ((n = is.read(data)) != -1) {
                                                os.write(data, 0, n);
                                                total += n;
                                             
												Utils.updatedProgressBar(7, total, length, context);
                                            }
                                            os.close();
                                            data = null;
                                        } catch (IOException e) {
                                            throw e;
                                        }catch (Exception e) {
                                            throw e;
                                        } finally {
                                            os.close();
                                        }


                                        PreviewManager.getInstance().insertDataBase2(preFilePath , proUrl , proPageNum ,headValue[0] ,headValue[2] , headValue[1],proPath ,fileMd5_,headValue[3] );

                                        tempfile = preFilePath;
                                    }
                                } 
                            }
							
							
							
						
						
					}
				}

				// Shared tail for the buffered and file results: close the stream, push full
				// progress, then copy the request's routing fields onto the response.
				is.close();

				
				Utils.updatedProgressBar(7, length, length, context);
				httpRsp.dlgid_ = httpReqInfo.dlgid_;
				httpRsp.transId = httpReqInfo.transId;
				httpRsp.pEvent_ = httpReqInfo.pEvent_;
				httpRsp.isHomepageUseNet_ = httpReqInfo.isHomepageUseNet_;
				httpRsp.srcModule_ = httpReqInfo.srcModule_;
				httpRsp.pData_ = httpReqInfo.spData_;

				// A missing or non-numeric force header becomes -99999.
				httpRsp.isForceUpdate_ = Utils.parseToInt(rspHeaders.get("force"), -99999);
				httpRsp.cid_ = rspHeaders.get("cid");
				httpRsp.pageId_ = rspHeaders.get("pageId");
				httpRsp.appId_ = httpReqInfo.appid_;
				httpRsp.wParam_ = httpReqInfo.wParam_;
				
				httpRsp.isOpenFile = httpReqInfo.isOpenFile;
				httpRsp.isBackGroundPreview_ = httpReqInfo.isBackGroundPreview_;
				
				// Only one body form travels with the response: in-memory bytes when read,
				// otherwise the temp file path, which may itself be null.
				if(strByte !=null){
				    httpRsp.httpBody = strByte;
				}else{
					httpRsp.tmpFilename_ = tempfile;
				}
				
				// Preview responses carry the request's parameters, including the page and type
				// entries added in the preview branch.
				if (httpReqInfo.command_ == 16) {
					httpRsp.hashMap_ = httpReqInfo.hashMap_;
				}
				
				/*若是cookie，更新到服务器的设置中去。*/
				String cookie = rspHeaders.get("Set-Cookie");
				long sysTime  = System.currentTimeMillis();
				// The Set-Cookie value is cut at the first ';', so "sid=abc; Path=/" stores
				// "sid=abc". A value without ';', or one starting with it, stores and pushes
				// nothing. With no header at all, the existing cookie is pushed again with the
				// current time.
				if(cookie !=null  && cookie.length()>0 ){
					int pos = cookie.indexOf(";");
					if(pos >0){
						Global.getGlobal().setCookie_ = cookie.substring(0, pos);
						if(Global.getGlobal().setCookie_!=null){
							Services.docMng.updatePushCookie(Global.getGlobal().setCookie_,sysTime);
						}
					}
				}else{
					Services.docMng.updatePushCookie(Global.getGlobal().setCookie_,sysTime);
				}
				
				/*若是license，更新到Global的license_。*/
				String license = rspHeaders.get("license");
				// A non-empty license header replaces the global license; an empty or missing one
				// keeps the old value.
				if(license != null && license.length()>0){
					Global.getGlobal().license_ = license;
				}
				
				if(strByte != null || tempfile != null){
					strByte = null;
                    tempfile = null;
				}
				
				if(httpReqInfo.command_ != 10){
					Utils.updatedProgressBar(5, 0, 0, context);
				}
				
				Log.i("start to process http rsp=" + System.currentTimeMillis());
				running = false;
				// running is cleared before the dispatch is posted. The response is dispatched on
				// the UI thread, after the command 10 dialog has been dismissed.
				Utils.openPageHander.post(new Runnable() {
					
					@Override
					public void run() {
						if (httpReqInfo.command_ == 10) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
						}
						/** dispatch event on the main thread */
						pHttpConnectModule_.dispatchHttpRespEvent(httpRsp, context);
					}
				});
		} catch(org.apache.http.client.ClientProtocolException cpnp){
			// ClientProtocolException and SocketTimeoutException are IOException subclasses, so
			// they have to be caught before the IOException clause. On a protocol failure, command
			// 10 gets the alert below and command 8 gets a synthetic error response.
			System.out.println("##############################ClientProtocolException"+cpnp.getMessage());
			
			if(httpReqInfo.command_ != 10){
				Utils.updatedProgressBar(6, 0, 0, context);
			}

			if (httpReqInfo.command_ == 10
					&& mProgressDialog != null) {
				
				Utils.openPageHander.post(new Runnable() {
					
					@Override
					public void run() {

						// If a dialog exists but is not showing, it is simply dropped with no
						// alert. Otherwise it is dismissed and the connect-fail alert is shown,
						// unless the user cancelled, in which case the cancel flag is consumed
						// instead.
						if (mProgressDialog != null && !mProgressDialog.isShowing()) {
							mProgressDialog = null;
						} else {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
							String RES_MSG_TIP = StringUtil.getResourceString("res_msg_tip", context);
						    String RES_MSG_CONNECTFAIL = StringUtil.getResourceString("res_msg_connectfail", context);
						    if (!cancelByuser) {
						    Utils.showAlert(UIbase.AlertType.ALERT_ERROR, RES_MSG_TIP, RES_MSG_CONNECTFAIL, "", context, null);
			
						    } else {
						    	cancelByuser = false;
						    }
						}
					}
				});

			} else if (httpReqInfo.command_ == 8) {
				// Command 8 callers receive a synthetic response with ct_ -1, status 404, their
				// dlgid_ and their byte payload, sent through aSend(2, …).
				GaeaRspEvent event = new GaeaRspEvent();
				event.dlgid_ = httpReqInfo.dlgid_;
				event.command_ = httpReqInfo.command_;
				event.pData_ = httpReqInfo.pData_;
				event.ct_ = -1;
				event.resultcode_ = HttpStatus.SC_NOT_FOUND;

				HttpConnectModule.getInstance().aSend(2, event, context);
			}
			//处理异常消息...
			Log.e("ForeGroundConnectManager.processHttpClientReq 3: http connect Failed " + cpnp.getMessage());

			running = false;
		} catch (java.net.SocketTimeoutException tione){
			// A timeout is handled like a protocol failure, except that an existing dialog is
			// always dismissed before the alert check.
			System.out.println("##############################SocketTimeoutException"+tione.getMessage());
			// 处理异常消息	
			running = false;

			if(httpReqInfo.command_ != 10){
				Utils.updatedProgressBar(6, 0, 0, context);
			}

			if (httpReqInfo.command_ == 10
					&& mProgressDialog != null) {

				Utils.openPageHander.post(new Runnable() {
					
					@Override
					public void run() {

						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						String RES_MSG_TIP = StringUtil.getResourceString("res_msg_tip", context);
					    String RES_MSG_CONNECTFAIL = StringUtil.getResourceString("res_msg_connectfail", context);
					    if (!cancelByuser) {
					    Utils.showAlert(UIbase.AlertType.ALERT_ERROR, RES_MSG_TIP, RES_MSG_CONNECTFAIL, "", context, null);
					    } else {
					    	cancelByuser = false;
					    }
					}
				});

			} else if (httpReqInfo.command_ == 8) {
				GaeaRspEvent event = new GaeaRspEvent();
				event.dlgid_ = httpReqInfo.dlgid_;
				event.command_ = httpReqInfo.command_;
				event.pData_ = httpReqInfo.pData_;
				event.ct_ = -1;
				event.resultcode_ = HttpStatus.SC_NOT_FOUND;

				HttpConnectModule.getInstance().aSend(2, event, context);
			}

			Log.e("ForeGroundConnectManager.processHttpClientReq 4: http connect Failed " + tione.getMessage());
		}  
		catch (IOException ioe) {
			// Handles all other I/O errors, including the download failures rethrown above. Apart
			// from the cancel check, it follows the same paths as the not-connected case earlier:
			// first-connect handling, command 10 resend, and the command 8 error response.
			ioe.printStackTrace();
			System.out.println("##############################IOException"+ioe.getMessage());
			
			// A user cancel returns without any failure UI and resets the flag; the finally block
			// still runs.
			if( cancelByuser){
				cancelByuser=false;
				return;
			}
			
			running = false;
			if(httpReqInfo.command_ != 10){
				Utils.updatedProgressBar(6, 0, 0, context);
			}

			if(httpReqInfo.command_ == 12 && HttpConnectModule.isFirstConnect_){
				HttpConnectModule.isFirstConnect_ = false;
				
				if (Global.getGlobal().specifiedAppid_.length() > 0 && Global.getGlobal().isSpecialAppLoading) {
				    Global.getGlobal().isEnterSpecialAppFailed = true;
				    
				    String RES_MSG_TIP = StringUtil.getResourceString("res_msg_tip", context);
				    String RES_MSG_CONNECTFAIL = StringUtil.getResourceString("res_msg_connectfail", context);
				    Utils.showAlert(UIbase.AlertType.ALERT_ERROR, RES_MSG_TIP, RES_MSG_CONNECTFAIL, "script:enterappfailed", context, null);
				} else {
					pHttpConnectModule_.handleEvent((EventObj) httpReqInfo.pEvent_, context);
				}
					
				
			} else if (httpReqInfo.command_ == 10) {
				Utils.openPageHander.post(new Runnable() {
					
					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						if (httpReqInfo.isHomepageUseNet_) {
							ConnentURLEvent event = (ConnentURLEvent) httpReqInfo.pEvent_;
							HttpConnectModule.getInstance().aSend(1, event, context);
						} else {
							OpenLinkEvent event = (OpenLinkEvent) httpReqInfo.pEvent_;
							HttpConnectModule.getInstance().aSend(1, event, context);
						}
						
						httpReqInfo.pEvent_ = null;
					}
				});
			} else if (httpReqInfo.command_ == 8) {
				GaeaRspEvent event = new GaeaRspEvent();
				event.dlgid_ = httpReqInfo.dlgid_;
				event.command_ = httpReqInfo.command_;
				event.pData_ = httpReqInfo.pData_;
				event.ct_ = -1;
				event.resultcode_ = HttpStatus.SC_NOT_FOUND;

				HttpConnectModule.getInstance().aSend(2, event, context);
			}
			
			Log.e("ForeGroundConnectManager.processHttpClientReq 5:" + ioe.getMessage());
		}
		catch(java.lang.Exception e){
			// Any other exception takes the same paths as an IOException, but without the
			// user-cancel check.
			System.out.println("##############################Exception"+e.getMessage());
			running = false;
			if(httpReqInfo.command_ != 10){
				Utils.updatedProgressBar(6, 0, 0, context);
			}
			if(httpReqInfo.command_ == 12 && HttpConnectModule.isFirstConnect_){
				HttpConnectModule.isFirstConnect_ = false;
				
				if (Global.getGlobal().specifiedAppid_.length() > 0 && Global.getGlobal().isSpecialAppLoading) {
				    Global.getGlobal().isEnterSpecialAppFailed = true;
				    
				    String RES_MSG_TIP = StringUtil.getResourceString("res_msg_tip", context);
				    String RES_MSG_CONNECTFAIL = StringUtil.getResourceString("res_msg_connectfail", context);
				    Utils.showAlert(UIbase.AlertType.ALERT_ERROR, RES_MSG_TIP, RES_MSG_CONNECTFAIL, "script:enterappfailed", context, null);
				} else {
					pHttpConnectModule_.handleEvent((EventObj) httpReqInfo.pEvent_, context);
				}
			} else if (httpReqInfo.command_ == 10) {
				Utils.openPageHander.post(new Runnable() {
					
					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						if (httpReqInfo.isHomepageUseNet_) {
							ConnentURLEvent event = (ConnentURLEvent) httpReqInfo.pEvent_;
							HttpConnectModule.getInstance().aSend(1, event, context);
						} else {
							OpenLinkEvent event = (OpenLinkEvent) httpReqInfo.pEvent_;
							HttpConnectModule.getInstance().aSend(1, event, context);
						}
						
						httpReqInfo.pEvent_ = null;
					}
				});
			} else if (httpReqInfo.command_ == 8) {
				GaeaRspEvent event = new GaeaRspEvent();
				event.dlgid_ = httpReqInfo.dlgid_;
				event.command_ = httpReqInfo.command_;
				event.pData_ = httpReqInfo.pData_;
				event.ct_ = -1;
				event.resultcode_ = HttpStatus.SC_NOT_FOUND;

				HttpConnectModule.getInstance().aSend(2, event, context);
			}
			
			Log.e("ForeGroundConnectManager.processHttpClientReq 6:" + e.getMessage());
		}
		finally {
			
			// Runs on every exit from the try, including the early returns and the successful
			// dispatch. It closes the stream, drops the response references and clears running.
			if(httpReqInfo.command_ != 10){
				Utils.updatedProgressBar(5, 0, 0, context);
			}
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
			
			response_ = null;
			httpEntry_ = null;
			running = false;
		}

	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the test. A
	 * trailing separator is added to the base, so for base "/data/cache" a sibling such as
	 * "/data/cacheX/f" fails. Throws IOException if a path cannot be canonicalized.
	 */
	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Lets the worker finish its current request and then stop, and drops the singleton so a later
	 * getInstance creates a new manager.
	 */
	@Override
	public void handleExitAppEvent() {
		isRunThread_ = false;
        fgInstance_ = null;
        
	}
	
	/**
	 * Description: 取消当前连接
	 */
	public void cancelHttpRequest( Context context ){
		// Cancels the exchange through cancelConnection, drops the singleton and closes the
		// current response stream. A printed stack trace is the only result if closing fails.
		cancelConnection();
		running = false;
		isRunThread_ = false;
		fgInstance_ = null;
		 if(is != null )
		 {
			 try {
				 is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
		 
	}

	/**
	 * Worker that processes queued requests one at a time in FIFO order, pausing 300 ms after each
	 * one.
	 */
	class HttpTaskThread extends Thread
	{
		
		public HttpTaskThread(){
		}

		@Override
		public void run()
		{
			while (isRunThread_) {
				
				try {
					synchronized (lock) {
						// An empty queue ends the thread rather than blocking on it. isRunThread_
						// is cleared first, which the enqueue handlers check before starting a new
						// worker.
						if (requestList_.peek() == null) {
							isRunThread_ = false;
							break;
						}
						
						// Stored in the shared field so handleInterruptEvent can tell which
						// request is in flight.
						httpReqInfo = requestList_.poll();
					}
					
					
					if(httpReqInfo != null)
					{
						if(httpReqInfo.command_ != 10){
							Utils.updatedProgressBar(16, 0, 0,httpReqInfo.context,httpReqInfo.transId.shortValue());
						}
						
						processHttpClientReq(httpReqInfo, httpReqInfo.context);	
						
					}
					
				} catch (Exception e) {
					Log.e("ForeGroundConnectManager.TaskThread 0: TaskThread run exception " + e.getMessage());
					
					isRunThread_ = false;
					break;
				}

				// The pause is where an interrupt from cancelConnection most directly ends the
				// loop, through InterruptedException.
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Log.e("ForeGroundConnectManager.TaskThread 1: TaskThread sleep exception " + e.getMessage());
					isRunThread_ = false;
					break;
				}
			}
			
			
			
		}

	}
	
	
	/**
	 * Builds, but does not show, an indeterminate ProgressDialog with the info icon, the tip title
	 * and the enter-app message. isCancel sets whether the user can cancel it.
	 * processHttpClientReq calls it only from a runnable posted to the UI handler.
	 */
	public static Dialog onCreateDialog(final boolean isCancel, final Context context) {

		String RES_MSG_ENTERAPP = StringUtil.getResourceString("res_msg_enterapp", context);

		// Created as a Dialog and cast back to ProgressDialog for each setter; the caller casts
		// the result again.
		Dialog dialog = new ProgressDialog(context);
	
		((ProgressDialog) dialog).setIcon(R.drawable.msgbox_info);
		((ProgressDialog) dialog).setTitle(R.string.res_msg_tip);
		((ProgressDialog) dialog).setMessage(RES_MSG_ENTERAPP);
		((ProgressDialog) dialog).setIndeterminate(true);
		((ProgressDialog) dialog).setCancelable(isCancel);
		
		
		return dialog;
	}
}
