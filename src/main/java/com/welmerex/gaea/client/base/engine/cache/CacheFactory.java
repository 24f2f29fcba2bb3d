/*
 * Builds the bitmap and the drawable cache, both as the same size-bounded LRU cache.
 */
package com.welmerex.gaea.client.base.engine.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the per-activity bitmap and drawable caches: least recently used entries go first.
 */
public class CacheFactory {

    public static Cache getBitmapCache(int capacity) {
        return new LruCache(capacity);
    }

    public static Cache getDrawableCache(int capacity) {
        return new LruCache(capacity);
    }

    static class LruCache implements Cache {
        private final LinkedHashMap<String, Object> map_;

        LruCache(final int capacity) {
            // Access order (the true argument) moves an entry to the end on each get or put, and
            // removeEldestEntry drops the front entry once the size passes capacity. With capacity
            // 2, put a, put b, get a, put c leaves a and c.
            map_ = new LinkedHashMap<String, Object>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                    return size() > capacity;
                }
            };
        }

        public synchronized boolean inCache(String key) {
            return key != null && map_.containsKey(key);
        }

        public synchronized Object get(String key) {
            return map_.get(key);
        }

        /**
         * Null keys and values are not stored, so a null from get means the key is absent.
         */
        public synchronized void put(String key, Object value) {
            if (key != null && value != null) {
                map_.put(key, value);
            }
        }

        public synchronized void remove(String key) {
            map_.remove(key);
        }

        public synchronized void clear() {
            map_.clear();
        }
    }
}
