/*
 * Keeps one process-wide map from String keys to values, created lazily with double-checked
 * locking on the class. removeByValue walks the ConcurrentHashMap's key set and deletes, during
 * that walk, every entry whose value equals the given object.
 */
package app.net.socket;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HandlerRegistry {
    private static volatile HandlerRegistry instance = null;
    private Map<String, Object> entries = new ConcurrentHashMap<String, Object>();

    public static HandlerRegistry getInstance() {
        if (instance == null) {
            synchronized (HandlerRegistry.class) {
                if (instance == null) {
                    instance = new HandlerRegistry();
                }
            }
        }

        return instance;
    }

    public void removeByValue(Object value) {
        if (this.entries != null) {
            Iterator<String> iterator = this.entries.keySet().iterator();
            while (iterator.hasNext()) {
                Object cur = iterator.next();
                // Each value is cast to Map before the equals test, so a value that is not a Map
                // throws ClassCastException here.
                Map<?, ?> tmp = (Map<?, ?>) this.entries.get(cur);
                if (value.equals(tmp)) {
                    this.entries.remove(cur);
                }
            }
        }
    }
}
