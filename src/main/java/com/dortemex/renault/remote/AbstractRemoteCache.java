/*
 * Base for caches on a remote cluster: every public upper-case operation forwards unchanged to its
 * do_ method. The helpers give subclasses key prefixing, argument checks that throw
 * CacheParamException, error logging and a command wrapper. The wrapper puts the config's timeout
 * on the command's own future, so a slow result later reads as FAIL through CacheResult.
 */
package com.dortemex.renault.remote;

import com.dortemex.renault.Cache;
import com.dortemex.renault.CacheGetResult;
import com.dortemex.renault.CacheResult;
import com.dortemex.renault.MultiGetResult;
import com.dortemex.renault.ResultData;
import com.dortemex.renault.common.ActionType;
import com.dortemex.renault.common.RenaultLoggerFactory;
import com.dortemex.renault.common.exception.CacheParamException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * A cache on a remote cluster. The public operations hand on to the do_* methods of the subclass.
 * Keys are stored under the cache name as a prefix: key k of cache c is stored as "c_k".
 */
public abstract class AbstractRemoteCache<K, V> implements Cache<K, V> {

    /**
     * Named after the runtime subclass, so log lines show the concrete cache class.
     */
    protected final Logger logger = RenaultLoggerFactory.getLogger(getClass());

    private final RemoteCacheConfig config;

    public AbstractRemoteCache(RemoteCacheConfig config) {
        this.config = config;
    }

    protected abstract CacheGetResult<V> do_GET(K key);

    protected abstract MultiGetResult<V> do_MULTI_GET(Set<? extends K> keys);

    protected abstract CacheResult do_SET(K key, V value, long expireAfterWrite, TimeUnit timeUnit);

    protected abstract CacheResult do_MULTI_SET(Map<? extends K, ? extends V> map, long expireAfterWrite, TimeUnit timeUnit);

    protected abstract CacheResult do_DELETE(K key);

    protected abstract CacheResult do_MULTI_DELETE(Set<? extends K> keys);

    protected abstract CacheResult do_SET_IF_ABSENT(K key, V value, long expireAfterWrite, TimeUnit timeUnit);

    @Override
    public CacheGetResult<V> GET(K key) {
        return do_GET(key);
    }

    @Override
    public MultiGetResult<V> MULTI_GET(Set<? extends K> keys) {
        return do_MULTI_GET(keys);
    }

    @Override
    public CacheResult SET(K key, V value, long expireAfterWrite, TimeUnit timeUnit) {
        return do_SET(key, value, expireAfterWrite, timeUnit);
    }

    @Override
    public CacheResult MULTI_SET(Map<? extends K, ? extends V> map, long expireAfterWrite, TimeUnit timeUnit) {
        return do_MULTI_SET(map, expireAfterWrite, timeUnit);
    }

    @Override
    public CacheResult DELETE(K key) {
        return do_DELETE(key);
    }

    @Override
    public CacheResult MULTI_DELETE(Set<? extends K> keys) {
        return do_MULTI_DELETE(keys);
    }

    @Override
    public CacheResult SET_IF_ABSENT(K key, V value, long expireAfterWrite, TimeUnit timeUnit) {
        return do_SET_IF_ABSENT(key, value, expireAfterWrite, timeUnit);
    }

    /**
     * Cache users with key u1 gives users_u1; the key goes in through its toString, and a null key
     * gives users_null.
     */
    protected String buildFinalKey(Object key) {
        return config.getCacheName() + "_" + key;
    }

    /**
     * Drops as many characters as the prefix has: users_ is 6 long, so users_u1 gives u1. The
     * prefix itself is not compared, and a string shorter than it throws
     * StringIndexOutOfBoundsException.
     */
    protected String parseRealKey(String finalKey) {
        return finalKey.substring(buildFinalKey("").length());
    }

    protected void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new CacheParamException(message);
        }
    }

    /**
     * A count equal to the limit passes: with the default of 100, 100 keys are allowed and 101 are
     * refused.
     */
    protected void checkLimit(int limit, String message) {
        if (limit > config.getBatchSizeLimit()) {
            throw new CacheParamException(message);
        }
    }

    /**
     * The limit defaults to Integer.MAX_VALUE, so this refuses nothing until the limit is lowered;
     * with 10, an 11-byte value is refused.
     */
    protected void checkValueSize(byte[] value) {
        if (value.length > config.getValueLengthLimit()) {
            throw new CacheParamException("Value length " + value.length + " exceeds the limit " + config.getValueLengthLimit());
        }
    }

    protected void logError(ActionType action, Object key, Throwable error) {
        // SLF4J takes the trailing Throwable as the exception, so its stack trace is logged after
        // the three placeholders are filled.
        logger.error("{} failed for {} of {}", action, key, config.getCacheName(), error);
    }

    /**
     * Runs the command, bounds its result by asyncResultTimeoutInMillis, and logs the action once
     * the result is done.
     */
    protected CacheResult executeCommandWithMonitor(Supplier<CacheResult> command, String cacheName, String actionName, ResultData resultData, String[] keys) {
        // Taken before the command runs, so the logged time covers the command's synchronous part
        // as well as the wait.
        long start = System.currentTimeMillis();
        CacheResult result = command.get();
        // orTimeout completes this same future with a TimeoutException once the bound passes (1000
        // ms by default), so callers joining it get FAIL. The debug line is written on any
        // completion, the timeout included.
        result.getFuture().orTimeout(config.getAsyncResultTimeoutInMillis(), TimeUnit.MILLISECONDS)
            .whenComplete((data, error) -> logger.debug("{} {} {}: {} {}, size {}, {} ms", actionName, cacheName, keys,
                resultData.getResultCode(), resultData.getMessage(), resultData.getSize(), System.currentTimeMillis() - start));
        return result;
    }
}
