package com.dortemex.renault.autoconfigure.provider;

import com.dortemex.renault.autoconfigure.CacheContext;

/**
 * The bean that holds the application's cache context
 */
public class DefaultConfigProvider {

    private final CacheContext cacheContext = new CacheContext();

    public CacheContext getCacheContext() {
        return cacheContext;
    }
}
