package com.dortemex.renault;

/**
 * Builds a cache from its configuration.
 */
public interface CacheBuilder {

    Cache buildCache();
}
