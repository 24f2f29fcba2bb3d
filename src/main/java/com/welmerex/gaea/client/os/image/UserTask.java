/*
 * A task may be executed once: its status goes from PENDING to RUNNING. The work runs on a shared
 * pool, and the result is posted to the main looper. There the status becomes FINISHED just before
 * onPostExecute runs.
 */
package com.welmerex.gaea.client.os.image;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A task in the manner of AsyncTask: doInBackground runs on a worker thread, onPostExecute on
 * the main thread.
 */
public abstract class UserTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * Daemon threads, so idle workers never keep the process's JVM from exiting.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "UserTask");
		t.setDaemon(true);
		return t;
	});
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private volatile Status status_ = Status.PENDING;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final Status getStatus() {
		return status_;
	}

	@SafeVarargs
	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		// A second execute, even after finishing, throws.
		if (status_ != Status.PENDING)
			throw new IllegalStateException("task already " + status_);
		status_ = Status.RUNNING;
		EXECUTOR.execute(() -> {
			Result r = null;
			try {
				r = doInBackground(params);
			} finally {
				final Result result = r;
				MAIN.post(() -> {
					status_ = Status.FINISHED;
					onPostExecute(result);
				});
			}
		});
		return this;
	}
}
