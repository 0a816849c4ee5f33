/*
 * An int-keyed map whose storage is chosen once, by wrap: a SparseArray for a capacity below 500,
 * a HashMap otherwise. The constructors are private, so wrap is the only way to build one. put and
 * get follow the wrapped collection, and get returns null for a missing key.
 */
package cn.ks.yun.android.util;

import android.util.SparseArray;

import java.util.HashMap;

public abstract class IntKeyMap<V>{
    
    /**
     * The capacity is ignored here; each subclass passes it on to its own collection.
     */
    private IntKeyMap(int capacity){
    }
    
    public abstract void put(int key, V value);
    public abstract V get(int key);
    
    /**
     * 创建一个IntKeyMap实例，容量小于500时使用SparseArray实现，否则使用HashMap实现。
     * @param capacity 初始容量
     * @return
     */
    public static <V>IntKeyMap<V> wrap(int capacity){
        // For example, wrap(499) gives a SparseArray and wrap(500) a HashMap.
        return capacity < 500 ? new SparseArrayImpl<V>(capacity) : new HashMapImpl<V>(capacity);
    }
    
    public static class SparseArrayImpl<V> extends IntKeyMap<V>{
        
        private SparseArray<V> mSparseArray;
        
        private SparseArrayImpl(int capacity) {
            super(capacity);
            
            mSparseArray = new SparseArray<V>(capacity);
        }

        @Override
        public void put(int key, V value) {
            mSparseArray.put(key, value);
        }

        @Override
        public V get(int key) {
            return mSparseArray.get(key);
        }
    }
    
    private static class HashMapImpl<V> extends IntKeyMap<V>{

        private HashMap<Integer, V> mHashMap;
        
        private HashMapImpl(int capacity) {
            super(capacity);

            // Keys are boxed to Integer on every put and get.
            mHashMap = new HashMap<Integer, V>(capacity);
        }

        @Override
        public void put(int key, V value) {
            mHashMap.put(key, value);
        }

        @Override
        public V get(int key) {
            return mHashMap.get(key);
        }
    }
}
