/*
 * Fluent, self-typed builder for remote caches: each setter writes into the config that getConfig
 * returns, and buildCache hands that config to the function given through buildFunc. buildFunc
 * must be set first, since buildCache calls it without a check.
 */
package com.dortemex.renault.remote;

import com.dortemex.renault.Cache;
import com.dortemex.renault.CacheBuilder;
import com.dortemex.renault.common.RenaultClientOptions;
import com.dortemex.renault.common.exception.CacheException;

import java.util.function.Function;

/**
 * Builds a remote cache. Subclasses create the config, of their own type, in getConfig.
 */
public abstract class RemoteCacheBuilder<T extends RemoteCacheBuilder<T>> implements CacheBuilder, Cloneable {

    protected RemoteCacheConfig config;

    private Function<RemoteCacheConfig, Cache> buildFunc;

    public abstract RemoteCacheConfig getConfig();

    public T buildFunc(Function<RemoteCacheConfig, Cache> buildFunc) {
        this.buildFunc = buildFunc;
        return self();
    }

    /**
     * Unchecked cast; it is correct when a subclass names itself as T, as in Impl extends
     * RemoteCacheBuilder<Impl>.
     */
    protected T self() {
        return (T) this;
    }

    public T cacheName(String cacheName) {
        getConfig().setCacheName(cacheName);
        return self();
    }

    public T clusterName(String clusterName) {
        getConfig().setClusterName(clusterName);
        return self();
    }

    public T servers(String servers) {
        getConfig().setServers(servers);
        return self();
    }

    public T clientOptions(RenaultClientOptions clientOptions) {
        getConfig().setClientOptions(clientOptions);
        return self();
    }

    @Override
    public Cache buildCache() {
        return buildFunc.apply(getConfig());
    }

    /**
     * A copy with a copy of the config, so that changes to either config stay its own.
     */
    @Override
    public RemoteCacheBuilder<T> clone() {
        try {
            // Field-by-field copy, so buildFunc stays shared between the two builders.
            RemoteCacheBuilder<T> copy = (RemoteCacheBuilder<T>) super.clone();
            // CacheConfig.clone is shallow too, so the two configs still share the Serializer and
            // the RenaultClientOptions object.
            copy.config = (RemoteCacheConfig) getConfig().clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new CacheException(e);
        }
    }
}
