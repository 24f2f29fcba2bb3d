package com.welmerex.gaea.client.base.engine.cache;

/**
 * A keyed in-memory cache of images.
 */
public interface Cache {

    boolean inCache(String key);

    Object get(String key);

    void put(String key, Object value);

    void remove(String key);

    void clear();
}
