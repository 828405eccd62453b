/*
 * Test base holding one TiKVStandIn per test class in a static field. Its helpers build caches
 * pointed at its servers, open a raw TiKV client on them, and read a cache's client field by
 * reflection.
 */
package com.dortemex.renault.chassis.tikv;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.tikv.common.TiConfiguration;
import org.tikv.common.TiSession;
import org.tikv.raw.RawKVClient;

import tikvstub.TiKVStandIn;

/**
 * Starts a TiKV stand-in on a free loopback port for each test class.
 */
abstract class StandInTestBase {

    static TiKVStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new TiKVStandIn(0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.close();
    }

    static TiKVBuilder.TiKVBuilderImpl builder(String cacheName, TiKVStandIn on) {
        // The cluster name is derived from the servers, so every cache built on one standIn gets
        // the same cluster name.
        return TiKVBuilder.createTiKVBuilder().cacheName(cacheName).clusterName("cluster-" + on.getServers()).servers(on.getServers());
    }

    static ChassisClient<String, Object> buildCache(String cacheName, TiKVStandIn on) {
        return (ChassisClient<String, Object>) builder(cacheName, on).buildCache();
    }

    static RawKVClient rawClient(TiKVStandIn on) {
        return TiSession.create(TiConfiguration.createRawDefault(on.getServers())).createRawClient();
    }

    /**
     * The RawKVClient that a cache talks through
     */
    static Object clientOf(Object cache) throws Exception {
        // getDeclaredField looks only at ChassisClientTiKV itself, so the field must be declared
        // there, not inherited.
        Field client = ChassisClientTiKV.class.getDeclaredField("client");
        client.setAccessible(true);
        return client.get(cache);
    }
}
