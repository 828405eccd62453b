package com.dortemex.renault.chassis.tikv;

import com.dortemex.renault.Cache;
import com.dortemex.renault.common.exception.CacheParamException;

import java.util.SortedMap;

/**
 * Cache that can also read ordered key ranges from TiKV. Keys are strings, so scanned entries can
 * be returned sorted as a SortedMap.
 */
public interface ChassisClient<K extends String, V> extends Cache<K, V> {

    /**
     * Scan keys from tikv
     *
     * @param key : start scan key
     * @param limit : max keys limit, max supported size is {@link CacheConfig#batchSizeLimit}
     * @return
     * @throws CacheParamException
     */
    SortedMap<K, V> scan(K key, int limit) throws CacheParamException;

    /**
     * Scan keys from tikv
     *
     * @param startKey : start scan key
     * @param endKey : end scan key
     * @param limit : max keys limit, max supported size is {@link CacheConfig#batchSizeLimit}
     * @return
     * @throws CacheParamException
     */
    SortedMap<K, V> scan(K startKey, K endKey, int limit) throws CacheParamException;
}
