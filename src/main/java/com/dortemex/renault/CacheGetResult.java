/*
 * Result of a one-key read; getValue casts the finished data to V, giving null for an absent key
 * or a failed future.
 */
package com.dortemex.renault;

import java.util.concurrent.CompletableFuture;

public class CacheGetResult<V> extends CacheResult {

    public CacheGetResult(CompletableFuture<ResultData> future) {
        super(future);
    }

    public CacheGetResult(CacheResultCode resultCode) {
        super(resultCode, null);
    }

    public V getValue() {
        return (V) getResultData().getData();
    }
}
