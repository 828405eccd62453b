package com.dortemex.renault.autoconfigure;

import com.dortemex.renault.Cache;
import com.dortemex.renault.CacheBuilder;
import com.dortemex.renault.remote.RemoteCacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configured caches' builders by cache name, and the caches built from them.
 */
public class CacheContext {

    private final Map<String, CacheBuilder> cacheBuilders = new ConcurrentHashMap<>();

    private final Map<String, Cache> caches = new ConcurrentHashMap<>();

    public void putCacheBuilder(String cacheName, CacheBuilder cacheBuilder) {
        cacheBuilders.put(cacheName, cacheBuilder);
    }

    public RemoteCacheBuilder cloneRemoteCacheBuilder(String cacheName) {
        return ((RemoteCacheBuilder) cacheBuilders.get(cacheName)).clone();
    }

    /**
     * The cache of that name, built once from its builder, or null when none is configured.
     */
    public Cache getCache(String cacheName) {
        return caches.computeIfAbsent(cacheName, name -> {
            CacheBuilder cacheBuilder = cacheBuilders.get(name);
            return cacheBuilder == null ? null : cacheBuilder.buildCache();
        });
    }
}
