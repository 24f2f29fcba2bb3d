package com.welmerex.gaea.client.os;

import java.util.ArrayList;

/** Ordered String pairs, as sent in a request; a key may repeat (e.g. a multi-value form field). */
public class LinkeHashMap {

    private final ArrayList<String> keys_ = new ArrayList<String>();
    private final ArrayList<String> values_ = new ArrayList<String>();

    public LinkeHashMap() {
    }

    /** Appends a pair. */
    public void add(String key, String value) {
        keys_.add(key);
        values_.add(value);
    }

    /** Replaces the value of the first pair with this key, or appends one. */
    public void put(String key, String value) {
        int i = indexOf(key);
        if (i < 0) {
            add(key, value);
        } else {
            values_.set(i, value);
        }
    }

    public int size() {
        return keys_.size();
    }

    public String getKey(int index) {
        return keys_.get(index);
    }

    public String getValue(int index) {
        return values_.get(index);
    }

    /** The value of the first pair with this key, or null. */
    public String getValueByKey(String key) {
        int i = indexOf(key);
        return i < 0 ? null : values_.get(i);
    }

    public boolean containsKey(String key) {
        return indexOf(key) >= 0;
    }

    private int indexOf(String key) {
        for (int i = 0; i < keys_.size(); i++) {
            String k = keys_.get(i);
            if (k == null ? key == null : k.equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
