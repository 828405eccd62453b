package com.dortemex.renault.common.exception;

/**
 * Unchecked, so that it can be thrown inside the operations' lambdas.
 */
public class CacheException extends RuntimeException {

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public CacheException(Throwable cause) {
        super(cause);
    }
}
