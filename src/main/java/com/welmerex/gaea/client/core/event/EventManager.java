/*
 * Keeps a registry of modules keyed by a short id and delivers events to them on the Android main
 * thread. The constructor registers modules 0 and 2, and init adds module 1 only when nothing is
 * registered under that id yet, then calls init on every registered module. postEvent finds the
 * module by id and runs its handleEvent directly when called on the main looper, otherwise it
 * posts the call there. exit forwards to every module.
 */
package com.welmerex.gaea.client.core.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welmerex.gaea.client.core.conn.HttpConnectModule;
import com.welmerex.gaea.client.core.view.WinManagerModule;

import java.util.HashMap;

/**
 * The event bus: modules by id (0 windows, 1 http, 2 script commands) and event delivery on the main thread.
 */
public class EventManager {

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still produce a
     * single instance.
     */
    private static EventManager instance_;

    private final HashMap<Short, Module> modules_ = new HashMap<Short, Module>();
    private Handler handler_;

    public static synchronized EventManager getInstance() {
        if (instance_ == null) {
            instance_ = new EventManager();
        }
        return instance_;
    }

    private EventManager() {
        registerModule((short) 0, new WinManagerModule());
        registerModule((short) 2, new ScriptModule());
    }

    public void init(Context context) {
        EventObj.initDirs();
        // Module 1 is created here rather than in the constructor, so a module 1 registered before
        // init is kept and not replaced.
        if (modules_.get((short) 1) == null) {
            registerModule((short) 1, new HttpConnectModule());
        }
        for (Module m : modules_.values()) {
            m.init(context);
        }
    }

    public void registerModule(short id, Module module) {
        modules_.put(id, module);
    }

    public Module getModule(short id) {
        return modules_.get(id);
    }

    /** Hands the event to the module: at once on the main thread, otherwise posted to it. */
    public void postEvent(int moduleId, final EventObj event, final Context context) {
        final Module module = modules_.get((short) moduleId);
        // Unknown module ids and null events are dropped without notice.
        if (module == null || event == null) {
            return;
        }
        // On the main thread the event is handled before postEvent returns; from other threads it
        // runs later, in the order posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            module.handleEvent(event, context);
        } else {
            // The main-looper Handler is made on the first off-thread post and reused after that.
            if (handler_ == null) {
                handler_ = new Handler(Looper.getMainLooper());
            }
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    module.handleEvent(event, context);
                }
            });
        }
    }

    public void exit(Context context) {
        for (Module m : modules_.values()) {
            m.exit(context);
        }
    }
}
