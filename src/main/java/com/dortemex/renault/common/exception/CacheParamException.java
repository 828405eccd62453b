package com.dortemex.renault.common.exception;

/**
 * A call is refused for its arguments before anything is sent.
 */
public class CacheParamException extends CacheException {

    public CacheParamException(String message) {
        super(message);
    }

    public CacheParamException(String message, Throwable cause) {
        super(message, cause);
    }
}
