/*
 * Keeps one process-wide map from a device key to a string value and tells registered listeners
 * when an entry is added, replaced or removed. put, get and remove go straight to the HashMap. The
 * previous value the map returns decides which private notify method runs, and that method hands
 * the whole map and the key to every listener in registration order. Listeners run after the map
 * has changed, so they see its new state.
 */
package com.zalvovan.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogExtensionCache {
    public interface CacheEventListener {
        void notifyElementPut(Map<String, Object> cache, String exDomain);
        void notifyElementUpdated(Map<String, Object> cache, String exDomain);
        void notifyElementRemoved(Map<String, Object> cache, String exDomain);
    }

    private Map<String, Object> cache = new HashMap<String, Object>();

    /**
     * Listeners are kept in the order they were added, and duplicates are allowed, so a listener
     * registered twice is notified twice for each change.
     */
    private List<CacheEventListener> cacheEventListenerList = new ArrayList<CacheEventListener>();

    /**
     * 이벤트 리스너를 등록한다
     *
     * @param listener CacheEventListener
     */
    public void registerListener(CacheEventListener listener) {
        if(null == this.cacheEventListenerList)
            return;

        this.cacheEventListenerList.add(listener);
    }

    /**
     * 이벤트 리스너에게 추가를 알린다
     *
     * @param key 캐시 키
     */
    private void notifyElementPut(String key) {
        if (null == this.cacheEventListenerList)
            return;

        for (CacheEventListener l : this.cacheEventListenerList) {
            l.notifyElementPut(this.cache, key);
        }
    }

    /**
     * 이벤트 리스너에게 삭제를 알린다
     *
     * @param key 캐시 키
     */
    private void notifyElementRemoved(String key) {
        if (null == this.cacheEventListenerList)
            return;

        for (CacheEventListener l : this.cacheEventListenerList) {
            l.notifyElementRemoved(this.cache, key);
        }
    }

    /**
     * 이벤트 리스너에게 업데이트를 알린다
     *
     * @param key 캐시 키
     */
    private void notifyElementUpdated(String key) {
        if (null == this.cacheEventListenerList)
            return;
        
        for(CacheEventListener l : this.cacheEventListenerList) {
            l.notifyElementUpdated(this.cache, key);
        }
    }

    /**
     * Returns the HashMap's live key view, so later puts and removes show up in it, and removing a
     * key through it drops the entry without any listener being told.
     */
    public Set<String> keySet() {
        if (null == this.cache)
            return null;

        return this.cache.keySet();
    }

    public String put(String device_uuid, String exDomain) {
        if (null == this.cache)
            return null;

        // The map's return value picks the event: null means there was no previous value, or the
        // key held null, and gives a put event. A previous string gives an update event. For
        // example, put("a","x") then put("a","y") fires put, then update, and returns "x".
        Object old_data = this.cache.put(device_uuid, exDomain);
        if (null == old_data) {
            notifyElementPut(device_uuid);

            return null;

        } else if (old_data instanceof String) {
            notifyElementUpdated(device_uuid);

            return (String) old_data;

        } else {
            return null;
        }
    }

    public String get(String device_uuid) {
        if (null == this.cache)
            return null;

        Object data = this.cache.get(device_uuid);
        if (null == data)
            return null;

        if (data instanceof String) {
            return (String) data;

        } else {
            return null;
        }
    }

    public String remove(String device_uuid) {
        if (null == this.cache)
            return null;

        Object old_data = this.cache.remove(device_uuid);
        // A missing key and a key mapped to null both return here without notifying anyone.
        if (null == old_data)
            return null;

        if (old_data instanceof String) {
            notifyElementRemoved(device_uuid);

            return (String) old_data;

        } else {
            return null;
        }
    }

    private static class LogExtensionCacheHolder {
        /**
         * Built when getInstance first touches the holder class, which the JVM initialises once,
         * so construction is lazy and happens a single time without locking.
         */
        static final LogExtensionCache instance = new LogExtensionCache();
    }

    public static LogExtensionCache getInstance() {
        return LogExtensionCacheHolder.instance;
    }

    private LogExtensionCache() { }
}
