/*
 * Adapts a TiKV raw key-value client to the cache API: get, set, delete, their batch forms and two
 * forward scans. Each operation turns keys into final keys with buildFinalKey and encodes them as
 * UTF-8 ByteStrings. It then runs the TiKV call inside CompletableFuture.supplyAsync, wrapped by
 * executeCommandWithMonitor. A ResultData is created before the call; the future's handle step
 * either records the error on it and rethrows as CacheException, or completes it with a code,
 * value and byte size. The wrapped future is returned at once, and one shared RawKVClient sits in
 * a volatile field that renewCluster can swap while requests run.
 */
package com.dortemex.renault.chassis.tikv;

import com.dortemex.renault.CacheConfig;
import com.dortemex.renault.CacheGetResult;
import com.dortemex.renault.CacheResult;
import com.dortemex.renault.CacheResultCode;
import com.dortemex.renault.MultiGetResult;
import com.dortemex.renault.ResultData;
import com.dortemex.renault.common.ActionType;
import com.dortemex.renault.common.exception.CacheConfigException;
import com.dortemex.renault.common.exception.CacheException;
import com.dortemex.renault.common.exception.CacheParamException;
import com.dortemex.renault.monitor.ScheduledExecutor;
import com.dortemex.renault.remote.AbstractRemoteCache;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.tikv.kvproto.Kvrpcpb;
import org.tikv.raw.RawKVClient;

import shade.com.google.protobuf.ByteString;

public class ChassisClientTiKV<K extends String, V> extends AbstractRemoteCache<K, V>
    implements ChassisClient<K, V> {

    /**
     * Kept with its TiKV type so config() can return it and renewCluster can write the new cluster
     * name and servers back onto it.
     */
    private TiKVConfig<K, V> config;
    /**
     * The tikv raw client
     */
    private volatile RawKVClient client = null;

    /**
     * Both functions come from the configured serializer: writes encode values with valueEncoder,
     * and gets and scans decode stored bytes with valueDecoder, so the two must agree on one byte
     * format.
     */
    private Function<Object, byte[]> valueEncoder;
    private Function<byte[], Object> valueDecoder;

    public ChassisClientTiKV(TiKVConfig<K,V> config) {
        super(config);
        this.config = config;

        // Fetched once here; the functions obtained now stay in use for the whole life of this
        // instance.
        this.valueEncoder = config.getSerializer().encoderToByte();
        this.valueDecoder = config.getSerializer().decoderFromByte();

        // If the customer implements rawKVClient yourself, use that directly.
        client = config.getRawKVClient();

        // If it is not implemented by the customer, it is created according to the cluster name.
        if (client==null){
            // With no client on the config, one is obtained from the shared TiKVConnManager keyed
            // by cache name, using cluster name, servers and client options; close and
            // renewCluster go through the same manager.
            client = TiKVConnManager.defaultManager().getRawKVClient(config.getCacheName(), config.getClusterName(), config.getServers(), config.getClientOptions());
        }

        // Either source may yield null; construction fails here with CacheConfigException instead
        // of failing on the first request.
        if(client==null) {
            throw new CacheConfigException("Create tikv client failed, please check your configuration.");
        }
        logger.info("Created ChassisClientTiKV for {}", config.getCacheName());
    }

    /**
     * Returns null for every class passed in.
     */
    public Object unwrap(Class clazz) {
        return null;
    }

    @Override
    public CacheConfig config() {
        return this.config;
    }

    @Override
    public void close() {
        // The config is marked not alive before the connection is released.
        config.setAlive(false);
        // A client that is not shared is closed directly; a shared client, or a null one, is
        // instead handed to the manager's removeAndClose under this cache name.
        if (client != null && !config.getClientOptions().isSharedClient()) {
            client.close();
        }else {
            TiKVConnManager.defaultManager().removeAndClose(config.getCacheName());
        }
    }

    /**
     * Rebuilds the tikv client for the given cluster and servers.
     *
     * @param clusterName will use to obtain tikv client
     * @param servers will use to build new client
     * @return true when the client is in place
     * @throws CacheException
     */
    @Override
    public boolean renewCluster(String clusterName, String servers) throws CacheException{
        logger.info("Start to create new redisClient for {}", config.getCacheName());

        // Same servers and cluster name as the current config means nothing is swapped and true is
        // returned; servers must not be null, since equals is called on it first.
        if (servers.equals(config.getServers()) && clusterName.equals(config.getClusterName())) {
            logger.info("No changes found, do not renew Cluster for {}", config.getCacheName());
            return true;
        }

        // The manager may hand back the very client already in use, which the equals check below
        // treats as no change.
        final RawKVClient newClient = TiKVConnManager.defaultManager().getRawKVClient(config.getCacheName(), clusterName, servers, config.getClientOptions());

        if (newClient == null) {
            throw new CacheConfigException("newClient is null, please check servers are reachable");
        } else if (newClient.equals(client)) {
            logger.info("Tikv client is the same, do not replace it for {}", config.getCacheName());
            return true;
        }

        // The config is updated first, then the volatile field is switched, so new requests read
        // the new client while requests already running keep the old reference they captured.
        final RawKVClient oldClient = client;
        config.setClusterName(clusterName);
        config.setServers(servers);
        client = newClient;
        logger.info("Switch new tikv client success for {}", config.getCacheName());

        // release old client after all pending requests is completed.
        try {
            // Blocks the caller for the configured async result timeout so requests started on the
            // old client can finish before it is released; e.g. with 500 ms configured,
            // renewCluster returns no sooner than 500 ms after the swap.
            TimeUnit.MILLISECONDS.sleep(config.getAsyncResultTimeoutInMillis());
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt cuts the wait short but restores the interrupt flag, and the old client
            // is still released below.
            Thread.currentThread().interrupt();
        }
        TiKVConnManager.defaultManager().releaseClient(oldClient);
        return true;
    }

    @Override
    protected CacheGetResult do_GET(K key) throws CacheParamException {
        String finalKey = buildFinalKey(key);
        final ByteString byteStringKey = strToByteString(finalKey);
        final ResultData resultData = new ResultData();
        // The work is passed as a lambda together with cache name, action name, the shared
        // ResultData and the keys to monitor; the cast relies on the lambda returning a
        // CacheGetResult.
        return (CacheGetResult) executeCommandWithMonitor(() -> {
            CompletableFuture future = CompletableFuture.supplyAsync(() -> {
                return client.get(byteStringKey);
            }).handle((byteStringValue, ex) -> {
                // Throwing inside handle completes the returned future exceptionally with a
                // CacheException wrapping the cause; the error log is submitted to the scheduled
                // executor rather than written on the handling thread.
                if (ex != null) {
                    ScheduledExecutor.defaultExecutor().execute(() -> logError(ActionType.TIKV_GET, key, ex));
                    resultData.onError(ex);
                    throw new CacheException(ex);
                } else if (byteStringValue != null) {
                    byte[] byteValue = byteStringValue.toByteArray();
                    V objectValue = (V) this.valueDecoder.apply(byteValue);
                    return resultData.onComplete(CacheResultCode.SUCCESS, null, objectValue, byteValue.length);
                }
                // A key with no value is still SUCCESS, with a null value and size 0, so callers
                // detect a miss by the value rather than the code.
                return resultData.onComplete(CacheResultCode.SUCCESS, null, null,0L);
            });
            return new CacheGetResult<>(future);
        }, config().getCacheName(), ActionType.TIKV_GET.name(), resultData, new String[]{finalKey});
    }

    @Override
    protected MultiGetResult do_MULTI_GET(Set<? extends K> keys) throws CacheParamException {

        // Final keys are built here only for the monitor; the async step calls do_GET with the
        // original keys, which builds each final key again.
        String[] finalKeys = new String[keys.size()];
        int i = 0;
        for (K key : keys) {
            String finalKey = buildFinalKey(key);
            finalKeys[i++] = finalKey;
        }

        final ResultData resultData = new ResultData();
        return (MultiGetResult) executeCommandWithMonitor(() -> {
            CompletableFuture future = CompletableFuture.supplyAsync(() -> {
                Map<K, CacheGetResult<V>> resultMap = new HashMap<>(keys.size());
                for (K each : keys) {
                    CacheGetResult getResult;
                    try {
                        // Each key goes through do_GET, so each counts as its own monitored
                        // TIKV_GET; an exception thrown while setting one up becomes a FAIL entry
                        // instead of failing the batch.
                        getResult = do_GET(each);
                    } catch (Exception e) {
                        getResult = new CacheGetResult(CacheResultCode.FAIL);
                    }
                    resultMap.put(each, getResult);
                }
                return resultMap;
            }).handle((rawResults, error) -> {
                Map<K, CacheGetResult<V>> resultMap = rawResults;
                if (error != null) {
                    ScheduledExecutor.defaultExecutor().execute(() -> logError(ActionType.TIKV_MULTI_GET, "keys("+keys.size()+")", error));
                    resultData.onError(error);
                    throw new CacheException(error);
                }

                // Only successful entries are copied into the value map and added to size, so
                // failed keys are absent from the returned values.
                int successCount = 0;
                int size = 0;
                Map<K, V> resultDataMap = new HashMap<>();
                for (Map.Entry<K, CacheGetResult<V>> entry : resultMap.entrySet()) {
                    if (entry.getValue().isSuccess()) {
                        successCount++;
                        size += entry.getValue().getResultSize();
                        V objectValue = entry.getValue().getValue();
                        resultDataMap.put(entry.getKey(), objectValue);
                    }
                }
                // All keys succeeding gives SUCCESS, none gives FAIL, otherwise PART_SUCCESS; e.g.
                // 3 keys with 2 succeeding gives PART_SUCCESS. An empty key set is 0 of 0, which
                // matches the first branch and gives SUCCESS.
                if (successCount == resultMap.size()) {
                    return resultData.onComplete(CacheResultCode.SUCCESS, null, resultDataMap, size);
                } else if (successCount == 0) {
                    return resultData.onComplete(CacheResultCode.FAIL, null, resultDataMap, size);
                } else {
                    return resultData.onComplete(CacheResultCode.PART_SUCCESS, null, resultDataMap, size);
                }
            });
            return new MultiGetResult<>(future);
        }, config().getCacheName(), ActionType.TIKV_MULTI_GET.name(), resultData, finalKeys);
    }

    @Override
    protected CacheResult do_SET(K key, V value, long expireAfterWrite, TimeUnit timeUnit) throws CacheParamException {
        String finalKey = buildFinalKey(key);
        final ByteString byteStringKey = strToByteString(finalKey);
        // Encoding and checkValueSize run on the calling thread before any request, so anything
        // they throw reaches the caller directly rather than through the future.
        final byte[] byteValue = this.valueEncoder.apply(value);

        checkValueSize(byteValue);

        final ResultData resultData = new ResultData();
        return executeCommandWithMonitor(() -> {
            CompletableFuture future = CompletableFuture.supplyAsync(() -> {
                ByteString byteStringValue = ByteString.copyFrom(byteValue);
                client.put(byteStringKey, byteStringValue);

                return CacheResultCode.SUCCESS;
            }).handle((resultCode, ex) -> {
                if (ex != null) {
                    ScheduledExecutor.defaultExecutor().execute(() -> logError(ActionType.TIKV_SET, key, ex));
                    resultData.onError(ex);
                    throw new CacheException(ex);
                } else {
                    // A successful write reports size 0; the written byte length is not recorded
                    // in the result.
                    return resultData.onComplete(CacheResultCode.SUCCESS, null, null, 0L);
                }
            });
            return new CacheGetResult<>(future);
        }, config().getCacheName(), ActionType.TIKV_SET.name(), resultData, new String[]{finalKey});
    }

    @Override
    protected CacheResult do_MULTI_SET(Map<? extends K, ? extends V> map, long expireAfterWrite, TimeUnit timeUnit) throws CacheParamException {
        int i = 0;
        // Each monitor entry is the final key with the encoded length after '@'; e.g. final key k1
        // with a 12-byte value gives k1@12.
        String[] finalKeys = new String[map.size()];
        Map<ByteString, ByteString> kvMap = new HashMap<>();
        // Every value is encoded and checked before the batch is sent, so an exception from any
        // entry reaches the caller before batchPut is called.
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            String finalKey = buildFinalKey(entry.getKey());
            ByteString byteStringKey = strToByteString(finalKey);

            byte[] byteValue = this.valueEncoder.apply(entry.getValue());
            checkValueSize(byteValue);

            ByteString byteStringValue = ByteString.copyFrom(byteValue);
            finalKeys[i++] = finalKey+"@"+byteValue.length;
            kvMap.put(byteStringKey, byteStringValue);
        }

        final ResultData resultData = new ResultData();
        return executeCommandWithMonitor(() -> {
            CompletableFuture future = CompletableFuture.supplyAsync(() -> {
                // All pairs go to TiKV in one batchPut call, unlike multi-get and multi-delete,
                // which loop over single-key operations.
                client.batchPut(kvMap);
                return CacheResultCode.SUCCESS;
            }).handle((resultCode, ex) -> {
                if (ex != null) {
                    ScheduledExecutor.defaultExecutor().execute(() -> logError(ActionType.TIKV_MULTI_SET, "map("+map.size()+")", ex));
                    resultData.onError(ex);
                    throw new CacheException(ex);
                } else {
                    return resultData.onComplete(CacheResultCode.SUCCESS, null, null, 0L);
                }
            });
            return new CacheGetResult<>(future);
        }, config().getCacheName(), ActionType.TIKV_MULTI_SET.name(), resultData, finalKeys);
    }

    @Override
    protected CacheResult do_DELETE(K key) throws CacheParamException {
        String finalKey = buildFinalKey(key);
        final ByteString byteStringKey = strToByteString(finalKey);
        final ResultData resultData = new ResultData();
        return executeCommandWithMonitor(() -> {
            CompletableFuture future = CompletableFuture.supplyAsync(() ->{
                client.delete(byteStringKey);
                return CacheResultCode.SUCCESS;
            }).handle((resultCode, ex) -> {
                if (ex != null) {
                    ScheduledExecutor.defaultExecutor().execute(() -> logError(ActionType.TIKV_DELETE, key, ex));
                    resultData.onError(ex);
                    throw new CacheException(ex);
                } else {
                    return resultData.onComplete(CacheResultCode.SUCCESS, null, null,0L);
                }
            });
            return new CacheGetResult<>(future);
        }, config().getCacheName(), ActionType.TIKV_DELETE.name(), resultData, new String[]{finalKey});
    }

    @Override
    protected CacheResult do_MULTI_DELETE(Set<? extends K> keys) throws CacheParamException {
        String[] finalKeys = new String[keys.size()];
        int i = 0;
        for (K key : keys) {
            String finalKey = buildFinalKey(key);
            finalKeys[i++] = finalKey;
        }

        final ResultData resultData = new ResultData();
        return executeCommandWithMonitor(() ->{
            CompletableFuture future = CompletableFuture.supplyAsync(() -> {
                Map<K, CacheResult> resultMap = new HashMap<>(keys.size());
                for (K each : keys) {
                    CacheResult deleteResult;
                    try {
                        // Each key is deleted through do_DELETE and monitored separately; an
                        // exception thrown while setting one up becomes a FAIL result carrying the
                        // exception message.
                        deleteResult = do_DELETE(each);
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        deleteResult = new CacheResult(CacheResultCode.FAIL, msg);
                    }
                    resultMap.put(each, deleteResult);
                }
                return resultMap;
            }).handle((resultMap, ex) -> {
                if (ex != null) {
                    ScheduledExecutor.defaultExecutor().execute(() -> logError(ActionType.TIKV_MULTI_DELETE, "keys("+keys.size()+")", ex));
                    resultData.onError(ex);
                    throw new CacheException(ex);
                }
                // Counted as in multi-get, but the per-key result map itself becomes the value and
                // the size is 0.
                int successCount = 0;
                for (Map.Entry<K, CacheResult> entry : resultMap.entrySet()) {
                    if (entry.getValue().isSuccess()) {
                        successCount++;
                    }
                }
                if (successCount == resultMap.size()) {
                    return resultData.onComplete(CacheResultCode.SUCCESS, null, resultMap, 0L);
                } else if (successCount == 0) {
                    return resultData.onComplete(CacheResultCode.FAIL, null, resultMap, 0L);
                } else {
                    return resultData.onComplete(CacheResultCode.PART_SUCCESS, null, resultMap, 0L);
                }
            });
            // Wrapped as a plain CacheResult, not a MultiGetResult.
            return new CacheResult(future);
        }, config().getCacheName(), ActionType.TIKV_MULTI_DELETE.name(), resultData, finalKeys);
    }

    @Override
    public SortedMap<K, V> scan(K key, int limit) throws CacheParamException {
        // The cast to SortedMap holds because the scan completes with a TreeMap of real keys.
        MultiGetResult cacheResult = SCAN(key, limit);
        return (SortedMap) cacheResult.getValues();
    }

    /**
     * ChassisClient::
     *  1.tikv非事务型scan，只实现正向的scan。
     *  2.结果按key排序，以SortedMap<K, V>返回。
     *
     * @param key : start key
     * @param limit : max keys limit, max supported size is {@link CacheConfig#batchSizeLimit}
     * @return
     * @throws CacheParamException
     */
    public MultiGetResult SCAN(K key, int limit) throws CacheParamException {
        // A null key or a limit rejected by checkLimit against the configured batch size limit
        // fails before any request is sent.
        checkNotNull(key, "key must not be null");
        checkLimit(limit, "SCAN, limit cannot exceed " + config().getBatchSizeLimit());

        return do_SCAN(key, limit);
    }

    private MultiGetResult do_SCAN(K start, int limit) throws CacheParamException{

        String startKey = buildFinalKey(start);
        ByteString byteStringStartKey = strToByteString(startKey);

        // cfn_start_key-limit
        String msg = startKey + "-" + limit;

        // The message, e.g. final key abc with limit 10 giving abc-10, names the scan both in the
        // error log and as the monitor key.
        ResultData resultData = new ResultData();
        return (MultiGetResult) executeCommandWithMonitor(() -> {
            CompletableFuture future = CompletableFuture.supplyAsync(() -> {
                // Forward raw scan starting at the start key, returning at most limit pairs.
                return client.scan(byteStringStartKey, limit);
            }).handle((kvPairList, ex) -> {
                if (ex != null) {
                    ScheduledExecutor.defaultExecutor().execute(() -> logError(ActionType.TIKV_SCAN, msg, ex));
                    resultData.onError(ex);
                    throw new CacheException(ex);
                }
                // Stored keys are mapped back to caller keys with parseRealKey and ordered by the
                // TreeMap's natural String order; two stored keys parsing to the same real key
                // keep only the last value.
                SortedMap<K, V> scanned = new TreeMap<>();
                for (Kvrpcpb.KvPair kvPair : kvPairList) {
                    K realKey = (K)parseRealKey(kvPair.getKey().toStringUtf8());
                    V value = (V) this.valueDecoder.apply(kvPair.getValue().toByteArray());
                    scanned.put(realKey, value);
                }
                // Scans report size 0 whatever the decoded values weigh.
                return resultData.onComplete(CacheResultCode.SUCCESS, null, scanned,0L);
            });
            return new MultiGetResult<>(future);
        }, config().getCacheName(), ActionType.TIKV_SCAN.name(), resultData, new String[]{msg});
    }

    @Override
    public SortedMap<K, V> scan(K startKey, K endKey, int limit) throws CacheParamException {
        MultiGetResult cacheResult = SCAN(startKey, endKey, limit);
        return (SortedMap) cacheResult.getValues();
    }

    /**
     * ChassisClient::
     *  1.tikv非事务型scan，只实现正向的scan（按起始值和结束值）。
     *  2.结果按key排序，以SortedMap<K, V>返回。
     *
     * @param startKey : start key
     * @param endKey : end key
     * @param limit : max keys limit, max supported size is {@link CacheConfig#batchSizeLimit}
     * @return
     * @throws CacheParamException
     */
    public MultiGetResult SCAN(K startKey, K endKey, int limit) throws CacheParamException {
        checkNotNull(startKey, "startKey must not be null");
        checkNotNull(endKey, "endKey must not be null");
        checkLimit(limit, "SCAN, limit size cannot exceed " + config().getBatchSizeLimit());

        return do_SCAN(startKey, endKey, limit);
    }

    private MultiGetResult do_SCAN(K startKey, K endKey, int limit) throws CacheParamException {

        String finalStartKey = buildFinalKey(startKey);
        String finalEndKey = buildFinalKey(endKey);

        ByteString byteStringStartKey = strToByteString(finalStartKey);
        ByteString byteStringEndKey = strToByteString(finalEndKey);

        // cfn_start->cfn_end-limit
        String msg = finalStartKey + "->" + finalEndKey + "-" + limit;

        // The message joins both final keys and the limit; e.g. final keys a and z with limit 5
        // give a->z-5.
        ResultData resultData = new ResultData();
        return (MultiGetResult) executeCommandWithMonitor(() -> {
            CompletableFuture future = CompletableFuture.supplyAsync(() -> {
                // The range form bounds the scan by the end key as well as by the limit.
                return client.scan(byteStringStartKey, byteStringEndKey, limit);
            }).handle((kvPairList, ex) -> {
                if (ex != null) {
                    ScheduledExecutor.defaultExecutor().execute(() -> logError(ActionType.TIKV_SCAN2, msg, ex));
                    resultData.onError(ex);
                    throw new CacheException(ex);
                }
                SortedMap<K, V> scanned = new TreeMap<>();
                for (Kvrpcpb.KvPair kvPair : kvPairList) {
                    K realKey = (K)parseRealKey(kvPair.getKey().toStringUtf8());
                    V value = (V) this.valueDecoder.apply(kvPair.getValue().toByteArray());
                    scanned.put(realKey, value);
                }
                return resultData.onComplete(CacheResultCode.SUCCESS, null, scanned,0L);
            });
            return new MultiGetResult<>(future);
        }, config().getCacheName(), ActionType.TIKV_SCAN2.name(), resultData, new String[]{msg});
    }

    private ByteString strToByteString(String stringValue) throws CacheParamException {
        // A null string is rejected here before encoding.
        checkNotNull(stringValue, "stringValue must not be null");
        byte[] byteKey;
        try{
            // Every JVM supports UTF-8, so the catch below is not reached in practice.
            byteKey = stringValue.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CacheParamException("ChassisClientTiKV.strToByteString encode failed", e);
        }
        return ByteString.copyFrom(byteKey);
    }

    @Override
    protected CacheResult do_SET_IF_ABSENT(K key, V value, long expireAfterWrite, TimeUnit timeUnit) throws CacheParamException {
        // Conditional writes are refused with CacheParamException.
        throw new CacheParamException("SET_IF_ABSENT is not supported for " + this.getClass() + "");
    }

    @Override
    public boolean set(K key, V value, long expireAfterWrite, TimeUnit timeUnit) throws CacheParamException {
        // Writes with an expiry are refused with CacheParamException; TiKV puts made by this class
        // carry no expiry.
        throw new CacheParamException("ExpireTime is not supported for " + this.getClass() + "");
    }

    @Override
    public boolean multiSet(Map<? extends K, ? extends V> map, long expireAfterWrite, TimeUnit timeUnit) throws CacheParamException {
        // Batch writes with an expiry are refused the same way.
        throw new CacheParamException("ExpireTime is not supported for " + this.getClass() + "");
    }

    @Override
    public V computeIfAbsent(K key, Function<K, V> loader, long expireAfterWrite, TimeUnit timeUnit) throws CacheParamException {
        // Loading with an expiry is refused as well, before the loader is ever called.
        throw new CacheParamException("ExpireTime is not supported for " + this.getClass() + "");
    }
}
