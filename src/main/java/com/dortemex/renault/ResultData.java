/*
 * Mutable outcome holder: onComplete sets all four fields at once and returns this for chaining,
 * and onError records FAIL with the error's toString as the message, no data and size 0.
 */
package com.dortemex.renault;

/**
 * What a cache operation ends with: its code, message, data and size in bytes.
 */
public class ResultData {

    private CacheResultCode resultCode;

    private String message;

    private Object data;

    private long size;

    /**
     * Overwrites every field, so a second call replaces the first outcome entirely.
     */
    public ResultData onComplete(CacheResultCode resultCode, String message, Object data, long size) {
        this.resultCode = resultCode;
        this.message = message;
        this.data = data;
        this.size = size;
        return this;
    }

    public ResultData onError(Throwable error) {
        return onComplete(CacheResultCode.FAIL, error.toString(), null, 0L);
    }

    public CacheResultCode getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public long getSize() {
        return size;
    }
}
