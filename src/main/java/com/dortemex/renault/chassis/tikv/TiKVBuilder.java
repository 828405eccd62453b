/*
 * Builds ChassisClientTiKV caches: the constructor registers a build function that turns the
 * builder's config into a ChassisClientTiKV, and getConfig lazily supplies a TiKVConfig.
 * redisClient stores a ready RawKVClient on that config, which the client constructor then uses
 * instead of asking TiKVConnManager.
 */
package com.dortemex.renault.chassis.tikv;

import com.dortemex.renault.common.RenaultLoggerFactory;
import com.dortemex.renault.remote.RemoteCacheBuilder;

import org.slf4j.Logger;
import org.tikv.raw.RawKVClient;

/**
 * tikv builder
 *
 */
public class TiKVBuilder<T extends RemoteCacheBuilder<T>> extends RemoteCacheBuilder<T> {

    /**
     * The logger to print message
     */
    private static final Logger logger = RenaultLoggerFactory.getLogger(TiKVBuilder.class);

    /**
     * Concrete self-typed subclass that closes the generic recursion, so chained setters return
     * TiKVBuilderImpl.
     */
    public static class TiKVBuilderImpl extends TiKVBuilder<TiKVBuilderImpl> {
    }

    public static TiKVBuilder.TiKVBuilderImpl createTiKVBuilder() {
        return new TiKVBuilderImpl();
    }

    protected TiKVBuilder() {

        logger.info("Create TiKVBuilder");
        buildFunc(config -> new ChassisClientTiKV<>((TiKVConfig)config));
    }

    @Override
    public TiKVConfig getConfig() {
        // Created on first access so setters always find a config; a config of another type set
        // elsewhere would fail the cast.
        if (this.config == null) {
            this.config = new TiKVConfig();
        }
        return (TiKVConfig) this.config;
    }

    /**
     * <p>Sets the tikv client to use.</p>
     *
     * @param tikvClient
     * @return
     */
    public T redisClient(RawKVClient tikvClient) {
        getConfig().setRawKVClient(tikvClient);
        return self();
    }
}
