package com.dortemex.renault.chassis.tikv;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortemex.renault.Cache;
import com.dortemex.renault.common.RenaultClientOptions;
import com.dortemex.renault.remote.RemoteCacheConfig;

import org.junit.jupiter.api.Test;

import shade.com.google.protobuf.ByteString;
import tikvstub.TiKVStandIn;

class TiKVLifecycleTest extends StandInTestBase {

    @Test
    void renewClusterMovesTheCacheToTheOtherCluster() throws Exception {
        TiKVStandIn other = new TiKVStandIn(0);
        try {
            ChassisClient<String, Object> cache = buildCache("renew", standIn);
            RemoteCacheConfig config = (RemoteCacheConfig) cache.config();
            Object firstClient = clientOf(cache);
            assertTrue(cache.set("k", "first"));

            // Renewing to the name and servers the cache already has still returns true, and it
            // keeps the very same client object.
            assertTrue(cache.renewCluster(config.getClusterName(), standIn.getServers()));
            assertSame(firstClient, clientOf(cache));

            long start = System.currentTimeMillis();
            assertTrue(cache.renewCluster("renewed", other.getServers()));
            // The old client is released only after the wait for requests still using it.
            assertTrue(System.currentTimeMillis() - start >= config.getAsyncResultTimeoutInMillis());
            assertEquals("renewed", config.getClusterName());
            assertEquals(other.getServers(), config.getServers());
            // The other cluster starts empty, so the value written before the switch is not found
            // there.
            assertNull(cache.get("k"));
            assertTrue(cache.set("k", "second"));
            assertEquals("second", cache.get("k"));
            assertFalse(rawClient(other).get(ByteString.copyFromUtf8("renew_k")).isEmpty());
            // The released client left the manager, so its first cluster gets a new one.
            ChassisClient<String, Object> back = buildCache("renew", standIn);
            assertNotSame(firstClient, clientOf(back));
            // The first cluster still holds its value, because renewing swaps clients and moves no
            // data.
            assertEquals("first", back.get("k"));

            // The same cluster name with other servers moves the cache to those servers.
            assertTrue(cache.renewCluster("renewed", standIn.getServers()));
            assertEquals(standIn.getServers(), config.getServers());
            assertEquals("first", cache.get("k"));
        } finally {
            other.close();
        }
    }

    @Test
    void aSharedClientGoesWithTheLastCacheOfItsCluster() throws Exception {
        TiKVStandIn own = new TiKVStandIn(0);
        try {
            Cache<String, Object> first = buildCache("first", own);
            Cache<String, Object> second = buildCache("second", own);
            assertSame(clientOf(first), clientOf(second));

            first.close();
            assertTrue(second.set("k", "v"));
            assertEquals("v", second.get("k"));

            second.close();
            Cache<String, Object> third = buildCache("third", own);
            assertNotSame(clientOf(second), clientOf(third));

            RenaultClientOptions notShared = new RenaultClientOptions();
            notShared.setSharedClient(false);
            // With sharedClient false the builder gives this cache a client of its own. Closing it
            // leaves the shared client of third in use, which fourth then picks up.
            Cache<String, Object> alone = builder("alone", own).clientOptions(notShared).buildCache();
            assertNotSame(clientOf(third), clientOf(alone));
            alone.close();
            assertSame(clientOf(third), clientOf(buildCache("fourth", own)));
        } finally {
            own.close();
        }
    }

    @Test
    void aCacheWithAGivenClientCloses() {
        // The cache is built around the client from rawClient instead of from cluster settings,
        // and closing it is expected not to throw.
        Cache<String, Object> cache = TiKVBuilder.createTiKVBuilder().cacheName("given-close").redisClient(rawClient(standIn)).buildCache();
        assertDoesNotThrow(cache::close);
    }
}
