/*
 * Checks ChassisClient against the TiKVStandIn of StandInTestBase. It covers round trips of single
 * and batch writes, deletes, ordered scans, calls refused for their arguments, computeIfAbsent
 * loading once, and a cache built on a given RawKVClient. Each test uses its own cache name on the
 * one per-class standIn.
 */
package com.dortemex.renault.chassis.tikv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortemex.renault.CacheGetResult;
import com.dortemex.renault.CacheResultCode;
import com.dortemex.renault.MultiGetResult;
import com.dortemex.renault.common.exception.CacheParamException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.tikv.raw.RawKVClient;

class ChassisClientTiKVTest extends StandInTestBase {

    @Test
    void setThenGetGivesEachValueBack() {
        ChassisClient<String, Object> cache = buildCache("get", standIn);
        assertTrue(cache.set("name", "Ann"));
        assertTrue(cache.set("age", 42));
        assertTrue(cache.set("tags", new ArrayList<>(List.of("a", "b"))));
        assertEquals("Ann", cache.get("name"));
        assertEquals(42, cache.get("age"));
        assertEquals(List.of("a", "b"), cache.get("tags"));
        // An absent key is a successful read with a null value, not a FAIL, so absence and errors
        // stay apart.
        CacheGetResult<Object> missing = cache.GET("never-set");
        assertTrue(missing.isSuccess());
        assertNull(missing.getValue());
    }

    @Test
    void multiSetThenMultiGetGivesTheValuesBack() {
        ChassisClient<String, Object> cache = buildCache("multi", standIn);
        assertTrue(cache.multiSet(Map.of("a", 1, "b", 2, "c", 3)));
        MultiGetResult<Object> result = cache.MULTI_GET(Set.of("a", "b", "c", "never-set"));
        // A key never set is read successfully as null, so every key succeeds.
        assertEquals(CacheResultCode.SUCCESS, result.getResultCode());
        // A HashMap is needed because Map.of rejects null values and the absent key must map to
        // null.
        Map<String, Object> expected = new HashMap<>(Map.of("a", 1, "b", 2, "c", 3));
        expected.put("never-set", null);
        assertEquals(expected, result.getValues());
    }

    @Test
    void deletedKeysAreGone() {
        ChassisClient<String, Object> cache = buildCache("delete", standIn);
        cache.multiSet(Map.of("a", 1, "b", 2, "c", 3));
        assertTrue(cache.delete("a"));
        assertNull(cache.get("a"));
        assertTrue(cache.multiDelete(Set.of("b", "c")));
        Map<String, Object> gone = new HashMap<>();
        gone.put("b", null);
        gone.put("c", null);
        // Deleted keys come back mapped to null rather than being left out of the map.
        assertEquals(gone, cache.multiGet(Set.of("b", "c")));
    }

    @Test
    void scanGivesTheCallersKeysInOrder() {
        ChassisClient<String, Object> cache = buildCache("scan", standIn);
        cache.multiSet(Map.of("k1", "v1", "k2", "v2", "k3", "v3", "k4", "v4", "k5", "v5"));
        // From k2 inclusive, a limit of 2 gives k2 and k3; copying the keySet into a list checks
        // their order.
        assertEquals(List.of("k2", "k3"), new ArrayList<>(cache.scan("k2", 2).keySet()));
        // The end key is excluded, so k2 to k5 gives k2, k3 and k4. Map equality ignores order, so
        // only the line above checks it.
        assertEquals(new TreeMap<>(Map.of("k2", "v2", "k3", "v3", "k4", "v4")), cache.scan("k2", "k5", 10));
    }

    @Test
    void refusedCallsSendNothing() {
        ChassisClient<String, Object> cache = buildCache("refused", standIn);
        // 101 is one past the default batch limit of 100.
        assertThrows(CacheParamException.class, () -> cache.scan("a", 101));
        assertThrows(CacheParamException.class, () -> cache.scan("a", "b", 101));
        assertThrows(CacheParamException.class, () -> cache.scan(null, 10));
        assertThrows(CacheParamException.class, () -> cache.scan("a", null, 10));
        // Every write form refuses a nonzero expiry, here 1 second. computeIfAbsent first reads k
        // as null and runs the loader, then throws in set.
        assertThrows(CacheParamException.class, () -> cache.set("k", "v", 1, TimeUnit.SECONDS));
        assertThrows(CacheParamException.class, () -> cache.multiSet(Map.of("k", "v"), 1, TimeUnit.SECONDS));
        assertThrows(CacheParamException.class, () -> cache.computeIfAbsent("k", key -> "v", 1, TimeUnit.SECONDS));
        assertThrows(CacheParamException.class, () -> cache.setIfAbsent("k", "v", 1, TimeUnit.SECONDS));
        ((TiKVConfig) cache.config()).setValueLengthLimit(10);
        // The 21-character string encodes to more than 10 bytes, so both the single and the batch
        // write are refused.
        assertThrows(CacheParamException.class, () -> cache.set("k", "longer than ten bytes"));
        assertThrows(CacheParamException.class, () -> cache.multiSet(Map.of("k", "longer than ten bytes")));
        // No refused call stored anything, so k is still absent.
        assertNull(cache.get("k"));
    }

    @Test
    void computeIfAbsentLoadsAMissingKeyOnce() {
        ChassisClient<String, Object> cache = buildCache("compute", standIn);
        AtomicInteger loads = new AtomicInteger();
        // Each load yields a distinct string, so a second load would show up as "k loaded 2".
        Function<String, Object> loader = key -> key + " loaded " + loads.incrementAndGet();
        assertEquals("k loaded 1", cache.computeIfAbsent("k", loader));
        assertEquals("k loaded 1", cache.computeIfAbsent("k", loader));
        // A new cache of the same name reads the value, so it was stored on the cluster, not held
        // in the first object.
        assertEquals("k loaded 1", buildCache("compute", standIn).get("k"));
        assertEquals(1, loads.get());
    }

    @Test
    void aGivenClientIsUsed() throws Exception {
        // Built straight from the TiKV library, apart from any cache.
        RawKVClient client = rawClient(standIn);
        // No servers are set, so the cache works only through the given client.
        ChassisClient<String, Object> cache = (ChassisClient<String, Object>) TiKVBuilder.createTiKVBuilder()
            .cacheName("given").redisClient(client).buildCache();
        // The cache holds the very client passed in, found through reflection.
        assertSame(client, clientOf(cache));
        assertTrue(cache.set("k", "v"));
        assertEquals("v", cache.get("k"));
    }
}
