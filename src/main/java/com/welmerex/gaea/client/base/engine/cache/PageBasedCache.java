package com.welmerex.gaea.client.base.engine.cache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A window's image cache that records which pages use each entry; an entry goes when the last
 * page using it is cleaned, or when the cache is full (least recently used first).
 */
public class PageBasedCache implements Cache {

    private final int capacity_;
    private final LinkedHashMap<String, Object> values_ = new LinkedHashMap<String, Object>(16, 0.75f, true);
    private final LinkedHashMap<String, HashSet<String>> pages_ = new LinkedHashMap<String, HashSet<String>>();

    public PageBasedCache(int capacity) {
        capacity_ = capacity;
    }

    public synchronized boolean inCache(String key) {
        return key != null && values_.containsKey(key);
    }

    public synchronized Object get(String key) {
        return values_.get(key);
    }

    public synchronized void put(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        values_.put(key, value);
        if (!pages_.containsKey(key)) {
            pages_.put(key, new HashSet<String>());
        }
        if (values_.size() > capacity_) {
            String eldest = values_.keySet().iterator().next();
            remove(eldest);
        }
    }

    /** Stores an entry used by the page. */
    public synchronized void put(String key, Object value, String pageId) {
        put(key, value);
        put(key, pageId);
    }

    /** Records that the page uses the entry. */
    public synchronized void put(String key, String pageId) {
        HashSet<String> users = pages_.get(key);
        if (users != null && pageId != null) {
            users.add(pageId);
        }
    }

    public synchronized void remove(String key) {
        values_.remove(key);
        pages_.remove(key);
    }

    public synchronized void clear() {
        values_.clear();
        pages_.clear();
    }

    /** Forgets the page's use of every entry and drops the entries no page uses any more. */
    public synchronized void cleanCurrentPagedependence(String pageId) {
        Iterator<Map.Entry<String, HashSet<String>>> it = pages_.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HashSet<String>> e = it.next();
            e.getValue().remove(pageId);
            if (e.getValue().isEmpty()) {
                values_.remove(e.getKey());
                it.remove();
            }
        }
    }
}
