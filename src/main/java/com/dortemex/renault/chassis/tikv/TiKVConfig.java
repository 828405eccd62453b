package com.dortemex.renault.chassis.tikv;

import com.dortemex.renault.remote.RemoteCacheConfig;

import org.tikv.raw.RawKVClient;

/**
 * The util class helps to store/load tikv configuration
 *
 */
public class TiKVConfig<K, V> extends RemoteCacheConfig {
    /**
     * The tikv client
     */
    private RawKVClient rawKVClient;

    /**
     * The limit of put kv data length
     */
    private int valueLengthLimit = 50 * 1024 * 1024;

    /**
     * A client set here is used as-is by ChassisClientTiKV instead of one from the connection
     * manager.
     */
    public void setRawKVClient(RawKVClient rawKVClient) {
        this.rawKVClient = rawKVClient;
    }

    public RawKVClient getRawKVClient(){
        return this.rawKVClient;
    }

    public int getValueLengthLimit() {
        return valueLengthLimit;
    }

    /**
     * The default is 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    public void setValueLengthLimit(int valueLengthLimit) {
        this.valueLengthLimit = valueLengthLimit;
    }
}
