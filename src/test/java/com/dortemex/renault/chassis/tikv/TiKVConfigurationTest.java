package com.dortemex.renault.chassis.tikv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortemex.renault.Cache;
import com.dortemex.renault.autoconfigure.CacheContext;
import com.dortemex.renault.autoconfigure.provider.DefaultConfigProvider;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class TiKVConfigurationTest extends StandInTestBase {

    /**
     * No component scan: the TiKV configuration comes from the auto-configuration imports alone.
     */
    @EnableAutoConfiguration
    static class Application {
    }

    @Test
    void springBootBuildsTheConfiguredTiKVCaches() throws Exception {
        String servers = standIn.getServers();
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class).properties(
                "renault.remote.users.type=tikv", "renault.remote.users.clusterName=spring", "renault.remote.users.servers=" + servers,
                "renault.remote.orders.type=tikv", "renault.remote.orders.clusterName=spring", "renault.remote.orders.servers=" + servers,
                "renault.remote.other.type=redis", "renault.remote.other.servers=" + servers).run()) {
            CacheContext cacheContext = context.getBean(DefaultConfigProvider.class).getCacheContext();
            Cache<String, Object> users = cacheContext.getCache("users");
            Cache<String, Object> orders = cacheContext.getCache("orders");
            assertInstanceOf(ChassisClientTiKV.class, users);
            assertSame(clientOf(users), clientOf(orders));
            // The redis entry points at the same servers, but this context is expected to give no
            // cache for it.
            assertNull(cacheContext.getCache("other"));

            assertTrue(users.set("k", "a user"));
            assertEquals("a user", users.get("k"));
            // Keys carry their cache name as a prefix, as the raw key renew_k in TiKVLifecycleTest
            // shows, so the shared client stores the k of users apart from the k of orders.
            assertNull(orders.get("k"));
        }
    }
}
