package com.dortemex.renault.common.exception;

/**
 * A cache can not be set up from its configuration.
 */
public class CacheConfigException extends CacheException {

    public CacheConfigException(String message) {
        super(message);
    }
}
