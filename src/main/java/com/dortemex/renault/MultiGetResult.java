/*
 * Result of a many-key read; getValues casts the data to a key-to-value map, or gives null when
 * the future failed.
 */
package com.dortemex.renault;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class MultiGetResult<V> extends CacheResult {

    public MultiGetResult(CompletableFuture<ResultData> future) {
        super(future);
    }

    public <K> Map<K, V> getValues() {
        return (Map<K, V>) getResultData().getData();
    }
}
