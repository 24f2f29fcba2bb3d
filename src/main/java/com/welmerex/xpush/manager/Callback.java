package com.welmerex.xpush.manager;

import android.content.Context;

/** Receives the answer of a request: param is the WebResponse; it runs on a thread with a Looper. */
public interface Callback {
	void run(int arg1, int arg2, Object param, Context context);
}
