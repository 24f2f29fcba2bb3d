package com.welmerex.gaea.client.manager;

import com.welmerex.gaea.client.common.AppManager;
import com.welmerex.gaea.client.view.WidgetItem;

import java.util.ArrayList;

/**
 * The app switcher's two lists: 1 the installed apps that are not running, 2 the running apps
 * (left through go home, with a snapshot in data/tmp/&lt;id&gt;.png), newest first.
 */
public class SwitchAppManager {
    private static SwitchAppManager instance;
    private final ArrayList<WidgetItem> idle = new ArrayList<WidgetItem>();
    private final ArrayList<WidgetItem> running = new ArrayList<WidgetItem>();

    public static synchronized SwitchAppManager getInstance() {
        if (instance == null) {
            instance = new SwitchAppManager();
        }
        return instance;
    }

    private ArrayList<WidgetItem> list(int kind) {
        return kind == 2 ? running : idle;
    }

    /** Starts over: every installed app can be opened, none is running. */
    public void searchInstalledWidget() {
        running.clear();
        idle.clear();
        idle.addAll(AppManager.getInstance().getInstalledWidgets());
    }

    /** Brings list 1 in line with the installed apps: those not running; drops running apps no longer installed. */
    public void comparsionList() {
        ArrayList<WidgetItem> installed = AppManager.getInstance().getInstalledWidgets();
        for (int i = running.size() - 1; i >= 0; i--) {
            if (indexOf(installed, running.get(i).id) < 0) {
                running.remove(i);
            }
        }
        idle.clear();
        for (WidgetItem w : installed) {
            if (indexOf(running, w.id) < 0) {
                idle.add(w);
            }
        }
    }

    private static int indexOf(ArrayList<WidgetItem> l, String id) {
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).id.equalsIgnoreCase(id)) {
                return i;
            }
        }
        return -1;
    }

    public int getCount(int kind) {
        return list(kind).size();
    }

    public WidgetItem getItem(int position, int kind) {
        ArrayList<WidgetItem> l = list(kind);
        return position >= 0 && position < l.size() ? l.get(position) : null;
    }

    /** Adds the app at the end of list kind unless it is there. */
    public void add(int kind, WidgetItem item) {
        if (item != null && indexOf(list(kind), item.id) < 0) {
            list(kind).add(item);
        }
    }

    /** Puts the app first in list kind (the most recent). */
    public void addNewAppList(int kind, WidgetItem item) {
        if (item == null) {
            return;
        }
        remove(kind, item);
        list(kind).add(0, item);
    }

    public void remove(int kind, WidgetItem item) {
        if (item != null) {
            remove(list(kind), item.id);
        }
    }

    /** Forgets app id in both lists (it was uninstalled or closed for good). */
    public void removeById(String id) {
        remove(running, id);
        remove(idle, id);
    }

    private static void remove(ArrayList<WidgetItem> l, String id) {
        int i = indexOf(l, id);
        if (i >= 0) {
            l.remove(i);
        }
    }
}
