package com.welmerex.gaea.client.base.engine;

import android.content.Context;

import com.welmerex.gaea.client.base.engine.app.AppResponder;
import com.welmerex.gaea.client.base.engine.cache.Cache;
import com.welmerex.gaea.client.base.engine.view.HtmlPageViewAdapter;

import java.lang.reflect.Method;

/**
 * Reaches the page adapter, app responder and caches of the activity at hand. Every page host
 * (BaseActivity, PopPageActivity, GMapActivity, the desktops...) offers them through getters
 * named getPageAdapter, getAppResponder, getBitmapCache and getDrawableCache.
 */
public class EngineUtils {

    private static Object call(Object target, String getter) {
        if (target == null) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(getter);
            return m.invoke(target);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cache getCache(Context context, String cacheName) {
        Object cache = call(context, "get" + Character.toUpperCase(cacheName.charAt(0)) + cacheName.substring(1));
        return cache instanceof Cache ? (Cache) cache : null;
    }

    /** The page adapter of the activity, null when it has none. */
    public static HtmlPageViewAdapter getPageAdapter(Context context) {
        Object adapter = call(context, "getPageAdapter");
        return adapter instanceof HtmlPageViewAdapter ? (HtmlPageViewAdapter) adapter : null;
    }

    public static AppResponder getCurrentAppResponder(Context context) {
        Object responder = call(context, "getAppResponder");
        return responder instanceof AppResponder ? (AppResponder) responder : null;
    }

    public static Object getCacheValue(Context context, String cacheName, String key) {
        Cache cache = getCache(context, cacheName);
        return cache == null ? null : cache.get(key);
    }

    public static void putCacheValue(Context context, String cacheName, String key, Object value) {
        Cache cache = getCache(context, cacheName);
        if (cache != null) {
            cache.put(key, value);
        }
    }

    /** Empties the named caches of the adapter's activity. */
    public static void clearAllCache(HtmlPageViewAdapter adapter, String[] cacheNames) {
        for (String name : cacheNames) {
            Cache cache = getCache(adapter.getActivity(), name);
            if (cache != null) {
                cache.clear();
            }
        }
    }
}
