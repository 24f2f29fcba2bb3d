package com.welmerex.xpush.manager;

import android.content.Context;
import android.os.Message;

/**
 * Base of the push modules held in Services.modules (shadows java.lang.Module in this package).
 * Events and timers are Messages on Services.eventHandler: what is the event number, arg1 the
 * destination module, arg2 the source module, obj the event object.
 */
public abstract class Module {

	/** Event number of a timer set with setTimer. */
	public static final int EVENT_TIMER = 1000;

	public static class DelayEvent {
		public Callback callback;
		public int arg1;
		public int arg2;
		public Object param;
	}

	public static class TimerEvent {
		public int timerId;
		public Object param;
	}

	public Module() {
	}

	public abstract int getModuleId();

	public void handleEvent(int srcModule, int eventNo, Object event, Context context) {
	}

	/** Delivers event 1000 with a TimerEvent to this module after delayMs. */
	public void setTimer(int timerId, Object param, int delayMs) {
		TimerEvent evt = new TimerEvent();
		evt.timerId = timerId;
		evt.param = param;
		asendDelay(getModuleId(), EVENT_TIMER, evt, delayMs);
	}

	public void asend(int dstModule, int eventNo, Object event) {
		asendDelay(dstModule, eventNo, event, 0);
	}

	public void asendDelay(int dstModule, int eventNo, Object event, int delayMs) {
		Message msg = Message.obtain();
		msg.what = eventNo;
		msg.arg1 = dstModule;
		msg.arg2 = getModuleId();
		msg.obj = event;
		Services.eventHandler.sendMessageDelayed(msg, delayMs);
	}
}
