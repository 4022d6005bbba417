/*
 * Keeps one process-wide map from a device key to a string value and notifies registered listeners
 * of each add, replace or removal. On removal it also clears a cookie tied to that key. put, get
 * and remove go to the HashMap, and the previous value it returns decides which private notify
 * method runs. Each notify method hands the whole map and the key to every listener in
 * registration order, after the map has already changed.
 */
package com.zalvovan.cache;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.CookieHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkExtensionCache {
    public interface CacheEventListener {
        void notifyElementPut(Map<String, Object> cache, String exDomain);
        void notifyElementUpdated(Map<String, Object> cache, String exDomain);
        void notifyElementRemoved(Map<String, Object> cache, String exDomain);
    }

    private Map<String, Object> cache = new HashMap<String, Object>();

    /**
     * Listeners added through registerListener, notified of puts, updates and removals.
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
     * Live key view of the backing map: removing a key through it skips both the cookie clearing
     * in remove and every listener event.
     */
    public Set<String> keySet() {
        if (null == this.cache)
            return null;

        return this.cache.keySet();
    }

    public String put(String device_uuid, String exDomain) {
        if (null == this.cache)
            return null;

        // Storing null still counts as a new entry later: when the key held null the map returns
        // null, so put("a", null) followed by put("a", "x") fires two put events and no update.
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
        // Both a missing key and a key mapped to null end here, so neither clears a cookie nor
        // notifies listeners.
        if (null == old_data)
            return null;

        if (old_data instanceof String) {
            // 해당 키로 설정한 쿠키를 삭제한다
            CookieHelper.clearZalvovanCookie(
                    ActivityManager.getInstance().getApplicationContext(),
                    device_uuid
            );

            // Listeners are told only after the cookie call returns; if that call throws, the
            // entry is already gone from the map but no remove event is sent.
            notifyElementRemoved(device_uuid);

            return (String) old_data;

        } else {
            return null;
        }
    }

    private static class NetworkExtensionCacheHolder {
        /**
         * Created when getInstance first loads the holder class, which the JVM initialises once,
         * giving lazy single construction without locking.
         */
        static final NetworkExtensionCache instance = new NetworkExtensionCache();
    }

    public static NetworkExtensionCache getInstance() {
        return NetworkExtensionCacheHolder.instance;
    }

    private NetworkExtensionCache() { }
}
