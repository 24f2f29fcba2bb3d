/*
 * Runs each GET or POST as a Request task on a cached thread pool and keeps it in a shared pending
 * list until it is answered. The worker's result races a delayed timeout check posted on the
 * request's Handler. Whichever reaches answer first wins, and the answered flag drops the other,
 * so each callback runs once. cancelAll only signals the Ajax objects, and their requests stay
 * pending until the worker answers.
 */
package com.welmerex.xpush.manager;

import android.os.Handler;
import android.os.Looper;

import com.welmerex.xpush.framework.network.Ajax;
import com.welmerex.xpush.valueobj.WebResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs push requests with Ajax on worker threads and hands each WebResponse to its Callback on the
 * Looper of Services.eventHandler (the main Looper before that exists). A request that outlives
 * its timeout is cancelled and answered with status 1000; cancelAll cancels every open request
 * (Ajax answers a cancelled one with 1002).
 */
public class AjaxMng extends Module {

	private final ExecutorService workers = Executors.newCachedThreadPool();
	/**
	 * Its own monitor is also the lock for every Request's answered flag.
	 */
	private final List<Request> pending = new ArrayList<Request>();

	private class Request implements Runnable {
		final Ajax ajax = new Ajax();
		final String url;
		final LinkedHashMap<String, String> headers;
		final String body;
		final boolean post;
		final boolean saveFile;
		final Callback callback;
		final Handler handler;
		boolean answered;

		Request(String url, LinkedHashMap<String, String> headers, String body, boolean post,
				boolean saveFile, Callback callback) {
			this.url = url;
			this.headers = headers;
			this.body = body;
			this.post = post;
			this.saveFile = saveFile;
			this.callback = callback;
			// The Looper is chosen when the request is built, so both the callback and the timeout
			// check run there.
			this.handler = new Handler(Services.eventHandler != null
					? Services.eventHandler.getLooper() : Looper.getMainLooper());
		}

		public void run() {
			WebResponse rsp;
			if (post) {
				rsp = ajax.doPost(url, headers, body, saveFile);
			} else if (Services.isUdppoll && url.endsWith("/poll")) {
				rsp = ajax.doGetUdp(url);
			} else {
				rsp = ajax.doGet(url, headers, saveFile, 0);
			}
			answer(rsp);
		}

		void timeout() {
			ajax.cancel(1000);
			WebResponse rsp = new WebResponse();
			rsp.statusCode = 1000;
			answer(rsp);
		}

		/**
		 * Checking and setting answered under the lock lets only the first call through. For
		 * example, with a timeout at 5 s, the 1000 response is delivered and the worker's reply at
		 * 7 s is dropped.
		 */
		void answer(final WebResponse rsp) {
			synchronized (pending) {
				if (answered) {
					return;
				}
				answered = true;
				pending.remove(this);
			}
			handler.post(new Runnable() {
				public void run() {
					// arg1 is this module's id, arg2 is always 0 and param is the WebResponse.
					callback.run(getModuleId(), 0, rsp, Services.context);
				}
			});
		}
	}

	public AjaxMng() {
	}

	@Override
	public int getModuleId() {
		return Services.MODULE_AJAX;
	}

	public void get(String url, LinkedHashMap<String, String> headers, boolean saveFile,
			Callback callback, int timeout) throws IOException {
		start(new Request(url, headers, null, false, saveFile, callback), timeout);
	}

	public void post(String url, LinkedHashMap<String, String> headers, String body,
			boolean saveFile, Callback callback, int timeout) {
		start(new Request(url, headers, body, true, saveFile, callback), timeout);
	}

	private void start(final Request req, int timeout) {
		synchronized (pending) {
			pending.add(req);
		}
		// The request is listed before the worker starts, so even a very fast answer finds it to
		// remove.
		workers.execute(req);
		// timeout is in milliseconds, as postDelayed takes it, and requests already answered are
		// skipped.
		req.handler.postDelayed(new Runnable() {
			public void run() {
				boolean open;
				synchronized (pending) {
					open = !req.answered;
				}
				if (open) {
					req.timeout();
				}
			}
		}, timeout);
	}

	public void cancelAll() {
		List<Request> open;
		synchronized (pending) {
			// A copy is taken so the cancels run outside the lock, which answer on worker threads
			// also needs.
			open = new ArrayList<Request>(pending);
		}
		for (Request req : open) {
			req.ajax.cancel(1002);
		}
	}

	public boolean isBusy() {
		synchronized (pending) {
			return !pending.isEmpty();
		}
	}
}
