package com.dortemex.renault.remote;

import com.dortemex.renault.CacheConfig;
import com.dortemex.renault.common.RenaultClientOptions;

/**
 * The configuration of a cache on a remote cluster
 */
public class RemoteCacheConfig extends CacheConfig {

    private String clusterName;

    /**
     * The addresses of the cluster, separated by ";~;"
     */
    private String servers;

    private RenaultClientOptions clientOptions = new RenaultClientOptions();

    /**
     * The longest encoded value that may be stored
     */
    private int valueLengthLimit = Integer.MAX_VALUE;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getServers() {
        return servers;
    }

    public void setServers(String servers) {
        this.servers = servers;
    }

    public RenaultClientOptions getClientOptions() {
        return clientOptions;
    }

    public void setClientOptions(RenaultClientOptions clientOptions) {
        this.clientOptions = clientOptions;
    }

    public int getValueLengthLimit() {
        return valueLengthLimit;
    }
}
