/*
 * A keyed pool of queues held in a SparseArray. put creates a queue for a non-negative key on
 * first use and ignores negative keys. poll returns null for a negative key, an unknown key or an
 * empty queue.
 */
package com.media.mediasdk.core.media.store;

import android.util.SparseArray;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 一个分段缓冲回收池 {@link SparseArray#indexOfKey(int)},加快查询速度
 */
class Recycler<T> {
    private SparseArray<LinkedBlockingQueue<T>> datas = new SparseArray<>();

    public void put(int k, T t) {
        if (k >= 0) {
            if (datas.indexOfKey(k) < 0) {
                datas.append(k, new LinkedBlockingQueue<T>());
            }
            datas.get(k).add(t);
        }
    }

    public T poll(int k) {
        T ret = null;
        if (k >= 0 && datas.indexOfKey(k) >= 0) {
            ret = datas.get(k).poll();
        }
        return ret;
    }

    public void clear() {
        datas.clear();
    }
}
