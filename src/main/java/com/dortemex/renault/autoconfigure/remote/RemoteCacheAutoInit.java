/*
 * When Spring calls afterPropertiesSet after injection, it walks the cache names under
 * renault.remote. and keeps those whose type equals this subclass's typeName. For each one it
 * registers a builder in the shared cache context. The subclass supplies a fresh builder of its
 * type, then a second builder derived from the registered one, which replaces it under the same
 * name.
 */
package com.dortemex.renault.autoconfigure.remote;

import com.dortemex.renault.CacheBuilder;
import com.dortemex.renault.autoconfigure.CacheContext;
import com.dortemex.renault.autoconfigure.ConfigTree;
import com.dortemex.renault.autoconfigure.provider.DefaultConfigProvider;
import com.dortemex.renault.common.RenaultClientOptions;
import com.dortemex.renault.remote.RemoteCacheBuilder;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Prepares the builder of each remote cache of its type, configured as
 * renault.remote.{cacheName}.type, .clusterName, .servers and .sharedClient (true by default).
 */
public abstract class RemoteCacheAutoInit implements InitializingBean {

    public static final String PREFIX = "renault.remote.";

    @Autowired
    private ConfigurableEnvironment environment;

    @Autowired
    private DefaultConfigProvider defaultConfigProvider;

    private final String typeName;

    protected RemoteCacheAutoInit(String typeName) {
        this.typeName = typeName;
    }

    /**
     * A new builder of this type
     */
    protected abstract CacheBuilder initCacheType();

    /**
     * The builder that the cache is built from, made from the one in the cache context
     */
    protected abstract CacheBuilder initCache(ConfigTree ct, String cacheName);

    @Override
    public void afterPropertiesSet() {
        ConfigTree remote = new ConfigTree(environment, PREFIX);
        CacheContext cacheContext = defaultConfigProvider.getCacheContext();
        // Names come sorted and once each; renault.remote.users.type and
        // renault.remote.users.servers both give users.
        for (String cacheName : remote.directChildKeys()) {
            ConfigTree ct = remote.subTree(cacheName);
            // A missing type reads as null and never equals typeName, so untyped caches are
            // skipped.
            if (!typeName.equals(ct.getProperty("type", null))) {
                continue;
            }
            RenaultClientOptions clientOptions = new RenaultClientOptions();
            // parseBoolean is true only for "true" in any letter case, so a value such as "yes"
            // turns sharing off.
            clientOptions.setSharedClient(Boolean.parseBoolean(ct.getProperty("sharedClient", "true")));
            RemoteCacheBuilder builder = (RemoteCacheBuilder) initCacheType();
            builder.cacheName(cacheName).clusterName(ct.getProperty("clusterName", null))
                .servers(ct.getProperty("servers", null)).clientOptions(clientOptions);
            // This put must come first, since initCache makes its builder from the one in the
            // context; the next put overwrites it.
            cacheContext.putCacheBuilder(cacheName, builder);
            cacheContext.putCacheBuilder(cacheName, initCache(ct, cacheName));
        }
    }
}
