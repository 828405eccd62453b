package com.dortemex.renault.common;

/**
 * Options of the client that a remote cache talks through
 */
public class RenaultClientOptions {

    /**
     * Caches of one cluster share one client unless this is false
     */
    private boolean sharedClient = true;

    public boolean isSharedClient() {
        return sharedClient;
    }

    public void setSharedClient(boolean sharedClient) {
        this.sharedClient = sharedClient;
    }
}
