package com.dortemex.renault.chassis.tikv;

import com.dortemex.renault.common.RenaultClientOptions;
import com.dortemex.renault.common.RenaultLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.tikv.common.TiConfiguration;
import org.tikv.common.TiSession;
import org.tikv.raw.RawKVClient;

public class TiKVConnManager {

    Logger logger = RenaultLoggerFactory.getLogger(TiKVConnManager.class);

    //cacheName-clusterName
    private Map<String, String> cacheCluster = new ConcurrentHashMap<>();

    //clusterName-Servers
    private Map<String, String> clusterServers = new ConcurrentHashMap<>();

    //clusterName-RawKVClient
    private Map<String, RawKVClient> clusterClientMap = new ConcurrentHashMap<>();

    //默认-单例
    private static final TiKVConnManager defaultManager = new TiKVConnManager();

    private TiKVConnManager() {
    }

    /**
     * 获取默认Manager。单例。
     *
     * @return TiKVConnManager
     */
    public static TiKVConnManager defaultManager() {
        return defaultManager;
    }

    /**
     * 根据servers获取一个tikv的client连接
     */
    public synchronized RawKVClient getRawKVClient(String cacheName, String clusterName, String servers, RenaultClientOptions clientOptions) {

        boolean sharedClient = clientOptions.isSharedClient();
        // A non-shared client is neither cached nor recorded against a cache name, so
        // removeAndClose never closes it.
        if (!sharedClient) {
            return createRawKVClient(servers);
        }

        RawKVClient client = null;

        //同集群、同servers，复用已有连接
        if (servers.equals(clusterServers.get(clusterName))) {
            client = clusterClientMap.get(clusterName);
        }

        //第一次建立连接
        if (client == null) {
            synchronized (this) {
                // Checked again under the lock so that two threads racing on the same cluster
                // create only one shared client. Other servers for the cluster get a new client.
                client = servers.equals(clusterServers.get(clusterName)) ? clusterClientMap.get(clusterName) : null;
                if (client == null) {
                    client = createRawKVClient(servers);
                    clusterClientMap.put(clusterName, client);
                    clusterServers.put(clusterName, servers);
                }
            }
        }

        // Records which cluster each cache uses, so a client is closed only after its last cache
        // is removed.
        cacheCluster.put(cacheName, clusterName);

        return client;
    }

    /**
     * 新建一个RawKVClient
     */
    private synchronized RawKVClient createRawKVClient(String servers) {
        // Converts the separator into the comma-separated form, e.g. "a:2379;~;b:2379" becomes
        // "a:2379,b:2379".
        servers = servers.replaceAll(";~;", ",");
        TiConfiguration conf = TiConfiguration.createRawDefault(servers);
        TiSession session = TiSession.create(conf);
        RawKVClient client = session.createRawClient();
        logger.info("TiKVConnManager.createRawKVClient success. {}", servers);
        return client;
    }

    /**
     * 释放一个Client
     */
    public synchronized void releaseClient(RawKVClient tikvClient) {
        for (Map.Entry<String, RawKVClient> entry : clusterClientMap.entrySet()) {
            // Closes the client only if it is the one stored for that cluster and no cache still
            // maps to the cluster, and drops it so the next request for the cluster builds a new one.
            if (!this.cacheCluster.values().contains(entry.getKey()) && tikvClient.equals(entry.getValue())) {
                tikvClient.close();
                clusterClientMap.remove(entry.getKey());
                clusterServers.remove(entry.getKey());
                logger.info("Closed TiKV Client for {}", entry.getKey());
            }
        }
    }

    /**
     * 释放客户端连接
     */
    public synchronized void removeAndClose(String cacheName) {
        logger.info("TiKVConnManager.removeAndClose. Start to close RawKVClient connection for {}", cacheName);

        //清除缓存
        String cluster = cacheCluster.remove(cacheName);
        // A cacheName that no shared getRawKVClient call registered has no cluster, and nothing to close.
        RawKVClient client = cluster == null ? null : clusterClientMap.get(cluster);
        //判断是否还有同集群缓存，如果没有则释放连接
        if (client != null && !cacheCluster.values().contains(cluster)) {
            //关闭连接，并移除，避免之后复用已关闭的连接
            client.close();
            // Both entries are dropped so the next request for this cluster builds a new client.
            clusterClientMap.remove(cluster);
            clusterServers.remove(cluster);
            logger.info("TiKVConnManager.removeAndClose. Closed RawKVClient for {}", cacheName);
        }
    }
}
