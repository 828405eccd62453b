package com.dortemex.renault;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A cache. Each operation has a result form (upper case), which returns a CacheResult, and a value
 * form, which waits for that result and returns its value.
 */
public interface Cache<K, V> {

    CacheGetResult<V> GET(K key);

    MultiGetResult<V> MULTI_GET(Set<? extends K> keys);

    /**
     * An expireAfterWrite of 0 means the entry does not expire.
     */
    CacheResult SET(K key, V value, long expireAfterWrite, TimeUnit timeUnit);

    CacheResult MULTI_SET(Map<? extends K, ? extends V> map, long expireAfterWrite, TimeUnit timeUnit);

    CacheResult DELETE(K key);

    CacheResult MULTI_DELETE(Set<? extends K> keys);

    CacheResult SET_IF_ABSENT(K key, V value, long expireAfterWrite, TimeUnit timeUnit);

    CacheConfig config();

    void close();

    /**
     * Points the cache at another cluster.
     *
     * @return true when the cache uses the given cluster
     */
    boolean renewCluster(String clusterName, String servers);

    default V get(K key) {
        return GET(key).getValue();
    }

    default Map<K, V> multiGet(Set<? extends K> keys) {
        return MULTI_GET(keys).getValues();
    }

    /**
     * Sets a value that does not expire. It goes to SET directly, not through the expiry overload.
     */
    default boolean set(K key, V value) {
        return SET(key, value, 0, TimeUnit.MILLISECONDS).isSuccess();
    }

    default boolean set(K key, V value, long expireAfterWrite, TimeUnit timeUnit) {
        return SET(key, value, expireAfterWrite, timeUnit).isSuccess();
    }

    default boolean multiSet(Map<? extends K, ? extends V> map) {
        return MULTI_SET(map, 0, TimeUnit.MILLISECONDS).isSuccess();
    }

    default boolean multiSet(Map<? extends K, ? extends V> map, long expireAfterWrite, TimeUnit timeUnit) {
        return MULTI_SET(map, expireAfterWrite, timeUnit).isSuccess();
    }

    default boolean delete(K key) {
        return DELETE(key).isSuccess();
    }

    default boolean multiDelete(Set<? extends K> keys) {
        return MULTI_DELETE(keys).isSuccess();
    }

    default boolean setIfAbsent(K key, V value, long expireAfterWrite, TimeUnit timeUnit) {
        return SET_IF_ABSENT(key, value, expireAfterWrite, timeUnit).isSuccess();
    }

    /**
     * Returns the cached value, or loads, stores (with no expiry) and returns it when there is none.
     */
    default V computeIfAbsent(K key, Function<K, V> loader) {
        V value = get(key);
        if (value == null && (value = loader.apply(key)) != null) {
            set(key, value);
        }
        return value;
    }

    default V computeIfAbsent(K key, Function<K, V> loader, long expireAfterWrite, TimeUnit timeUnit) {
        V value = get(key);
        if (value == null && (value = loader.apply(key)) != null) {
            set(key, value, expireAfterWrite, timeUnit);
        }
        return value;
    }
}
