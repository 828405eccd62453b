/*
 * Registers a Spring bean named tikvAutoInit that sets up caches of the tikv type. For each cache,
 * initCache clones the remote builder from the shared cache context. It asks TiKVConnManager for a
 * RawKVClient using that builder's cluster name, servers and client options, then stores the
 * client on the config. The ChassisClientTiKV later built from that config uses this client rather
 * than fetching its own.
 */
package com.dortemex.renault.chassis.tikv;

import com.dortemex.renault.CacheBuilder;
import com.dortemex.renault.autoconfigure.CacheContext;
import com.dortemex.renault.autoconfigure.ConfigTree;
import com.dortemex.renault.autoconfigure.provider.DefaultConfigProvider;
import com.dortemex.renault.autoconfigure.remote.RemoteCacheAutoInit;
import com.dortemex.renault.common.RenaultClientOptions;
import com.dortemex.renault.remote.RemoteCacheBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.tikv.raw.RawKVClient;

/**
 * The autoconfigure spring configuration of tikv auto init
 *
 */
@Configuration
public class TiKVConfiguration {

    /**
     * The bean name of tikv auto init
     */
    public static final String AUTO_INIT_BEAN_NAME = "tikvAutoInit";

    @Bean(name = TiKVConfiguration.AUTO_INIT_BEAN_NAME)
    public TiKVAutoInit tikvAutoInit() {
        return new TiKVAutoInit();
    }

    public static class TiKVAutoInit extends RemoteCacheAutoInit {

        /**
         * Injected by Spring after construction, so it is available in initCache but not inside
         * the constructor.
         */
        @Autowired
        private DefaultConfigProvider defaultConfigProvider;

        public TiKVAutoInit() {
            super("tikv");
        }

        @Override
        protected CacheBuilder initCacheType() {
            return TiKVBuilder.createTiKVBuilder();
        }

        @Override
        protected CacheBuilder initCache(ConfigTree ct, String cacheName) {

            CacheContext cacheContext = defaultConfigProvider.getCacheContext();
            RemoteCacheBuilder remoteCacheBuilder = cacheContext.cloneRemoteCacheBuilder(cacheName);

            String cluster = remoteCacheBuilder.getConfig().getClusterName();
            String servers = remoteCacheBuilder.getConfig().getServers();
            RenaultClientOptions clientOptions =  remoteCacheBuilder.getConfig().getClientOptions();

            TiKVConnManager tikvConnManager = TiKVConnManager.defaultManager();
            // A null client is stored as-is; the ChassisClientTiKV constructor then asks the
            // manager again and fails with CacheConfigException if that also yields null.
            RawKVClient rawKVClient = tikvConnManager.getRawKVClient(cacheName, cluster, servers, clientOptions);

            // The cast requires the cloned builder to carry a TiKVConfig, as TiKVBuilder.getConfig
            // provides; any other config type throws ClassCastException.
            TiKVConfig tikvConfig = (TiKVConfig) remoteCacheBuilder.getConfig();
            tikvConfig.setRawKVClient(rawKVClient);

            return remoteCacheBuilder;
        }
    }
}
