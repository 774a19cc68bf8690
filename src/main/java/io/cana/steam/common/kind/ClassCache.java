/*
 * Resolves classes by name with Class.forName, caching each result in a static concurrent map
 * shared by all callers.
 */
package io.cana.steam.common.kind;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按类名查找类，找到后缓存.
 */
public class ClassCache {

    private static final Map<String, Class<?>> CACHE = new ConcurrentHashMap<>();

    public static Class<?> find(final String name) {
        return CACHE.computeIfAbsent(name, key -> {
            try {
                return Class.forName(key);
            } catch (ClassNotFoundException e) {
                // A failed name is not cached, so later calls retry it.
                throw new IllegalArgumentException("No class named " + key, e);
            }
        });
    }
}
