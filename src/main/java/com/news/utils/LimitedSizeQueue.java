/*
 * An ArrayList capped in size: add(K) appends, then removes elements from the front until only the
 * newest limit remain. getOldest reads index 0 and getYoungest reads the last index.
 */
package com.news.utils;

import java.util.ArrayList;

public class LimitedSizeQueue<K> extends ArrayList<K> {

    private int limit;

    public LimitedSizeQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(K k) {
        boolean r = super.add(k);
        if (size() > limit) {
            removeRange(0, size() - limit);
        }
        return r;
    }

    public K getOldest() {
        return get(0);
    }

    public K getYoungest() {
        return get(size() - 1);
    }
}
