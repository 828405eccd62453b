package com.dortemex.renault;

import java.util.concurrent.CompletableFuture;

/**
 * The result of a cache operation, read once its future is done. The cache bounds the future by
 * its config's asyncResultTimeoutInMillis; a future that failed or timed out reads as FAIL.
 */
public class CacheResult {

    private final CompletableFuture<ResultData> future;

    public CacheResult(CompletableFuture<ResultData> future) {
        this.future = future;
    }

    public CacheResult(CacheResultCode resultCode, String message) {
        this(CompletableFuture.completedFuture(new ResultData().onComplete(resultCode, message, null, 0L)));
    }

    public CompletableFuture<ResultData> getFuture() {
        return future;
    }

    public boolean isSuccess() {
        return getResultCode() == CacheResultCode.SUCCESS;
    }

    public CacheResultCode getResultCode() {
        return getResultData().getResultCode();
    }

    public long getResultSize() {
        return getResultData().getSize();
    }

    protected ResultData getResultData() {
        try {
            return future.join();
        } catch (RuntimeException e) {
            return new ResultData().onError(e);
        }
    }
}
