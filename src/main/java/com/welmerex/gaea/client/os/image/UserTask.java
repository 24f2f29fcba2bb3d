package com.welmerex.gaea.client.os.image;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A task in the manner of AsyncTask: doInBackground runs on a worker thread, onPreExecute and
 * onPostExecute on the main thread.
 */
public abstract class UserTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "UserTask");
		t.setDaemon(true);
		return t;
	});
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private volatile Status status_ = Status.PENDING;
	private volatile boolean cancelled_;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected final void publishProgress(final Progress... values) {
		MAIN.post(() -> onProgressUpdate(values));
	}

	public final Status getStatus() {
		return status_;
	}

	public final boolean isCancelled() {
		return cancelled_;
	}

	public final boolean cancel() {
		cancelled_ = true;
		return status_ != Status.FINISHED;
	}

	@SafeVarargs
	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		if (status_ != Status.PENDING)
			throw new IllegalStateException("task already " + status_);
		status_ = Status.RUNNING;
		onPreExecute();
		EXECUTOR.execute(() -> {
			Result r = null;
			try {
				r = doInBackground(params);
			} finally {
				final Result result = r;
				MAIN.post(() -> {
					status_ = Status.FINISHED;
					if (!cancelled_)
						onPostExecute(result);
				});
			}
		});
		return this;
	}
}
