/*
 * Serves a minimal PD and raw key-value gRPC endpoint from one in-memory sorted map, so the caches
 * can be tested without a cluster.
 */
package tikvstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.tikv.kvproto.Kvrpcpb;
import org.tikv.kvproto.Metapb;
import org.tikv.kvproto.PDGrpc;
import org.tikv.kvproto.Pdpb;
import org.tikv.kvproto.TikvGrpc;

import shade.com.google.protobuf.ByteString;
import shade.io.grpc.Server;
import shade.io.grpc.netty.NettyServerBuilder;
import shade.io.grpc.stub.StreamObserver;

/**
 * A stand-in for a TiKV cluster, for tests and tries on this machine only: not TiKV. One loopback
 * port answers as the PD (one member, one region holding every key, one store at this same port)
 * and as that store's raw API (get, put, batch put, delete, scan), kept in memory, keys ordered as
 * unsigned bytes. Start it with a port as its argument (default 2379); port 0 takes a free one.
 */
public class TiKVStandIn {

    private final NavigableMap<ByteString, ByteString> data = new ConcurrentSkipListMap<>(ByteString.unsignedLexicographicalComparator());

    private final Server server;

    public TiKVStandIn(int port) throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            .maxInboundMessageSize(Integer.MAX_VALUE).addService(new Pd()).addService(new Kv()).build().start();
    }

    public String getServers() {
        return "127.0.0.1:" + server.getPort();
    }

    public void close() {
        server.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        TiKVStandIn standIn = new TiKVStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2379);
        System.out.println("TiKV stand-in listening on " + standIn.getServers());
        standIn.server.awaitTermination();
    }

    private static <T> void reply(StreamObserver<T> observer, T response) {
        observer.onNext(response);
        observer.onCompleted();
    }

    private class Pd extends PDGrpc.PDImplBase {

        private final Pdpb.ResponseHeader header = Pdpb.ResponseHeader.newBuilder().setClusterId(1).build();

        @Override
        public void getMembers(Pdpb.GetMembersRequest request, StreamObserver<Pdpb.GetMembersResponse> observer) {
            Pdpb.Member leader = Pdpb.Member.newBuilder().setName("stand-in").setMemberId(1)
                .addClientUrls("http://" + getServers()).build();
            reply(observer, Pdpb.GetMembersResponse.newBuilder().setHeader(header).setLeader(leader).addMembers(leader).build());
        }

        /**
         * Every key gets region 1 on store 1 here. TiKV differs: its PD answers with the region
         * that holds the requested key.
         */
        @Override
        public void getRegion(Pdpb.GetRegionRequest request, StreamObserver<Pdpb.GetRegionResponse> observer) {
            Metapb.Peer peer = Metapb.Peer.newBuilder().setId(1).setStoreId(1).build();
            Metapb.Region region = Metapb.Region.newBuilder().setId(1).addPeers(peer)
                .setRegionEpoch(Metapb.RegionEpoch.newBuilder().setConfVer(1).setVersion(1)).build();
            reply(observer, Pdpb.GetRegionResponse.newBuilder().setHeader(header).setRegion(region).setLeader(peer).build());
        }

        @Override
        public void getStore(Pdpb.GetStoreRequest request, StreamObserver<Pdpb.GetStoreResponse> observer) {
            Metapb.Store store = Metapb.Store.newBuilder().setId(1).setAddress(getServers())
                .setState(Metapb.StoreState.Up).setVersion("4.0.0").build();
            reply(observer, Pdpb.GetStoreResponse.newBuilder().setHeader(header).setStore(store).build());
        }
    }

    private class Kv extends TikvGrpc.TikvImplBase {

        /**
         * The column family in requests is ignored here, so all raw calls share one key space.
         * TiKV keeps column families apart.
         */
        @Override
        public void rawGet(Kvrpcpb.RawGetRequest request, StreamObserver<Kvrpcpb.RawGetResponse> observer) {
            ByteString value = data.get(request.getKey());
            reply(observer, value == null ? Kvrpcpb.RawGetResponse.newBuilder().setNotFound(true).build()
                : Kvrpcpb.RawGetResponse.newBuilder().setValue(value).build());
        }

        @Override
        public void rawPut(Kvrpcpb.RawPutRequest request, StreamObserver<Kvrpcpb.RawPutResponse> observer) {
            data.put(request.getKey(), request.getValue());
            reply(observer, Kvrpcpb.RawPutResponse.getDefaultInstance());
        }

        @Override
        public void rawBatchPut(Kvrpcpb.RawBatchPutRequest request, StreamObserver<Kvrpcpb.RawBatchPutResponse> observer) {
            for (Kvrpcpb.KvPair pair : request.getPairsList()) {
                data.put(pair.getKey(), pair.getValue());
            }
            reply(observer, Kvrpcpb.RawBatchPutResponse.getDefaultInstance());
        }

        @Override
        public void rawDelete(Kvrpcpb.RawDeleteRequest request, StreamObserver<Kvrpcpb.RawDeleteResponse> observer) {
            data.remove(request.getKey());
            reply(observer, Kvrpcpb.RawDeleteResponse.getDefaultInstance());
        }

        /**
         * From the start key up to, not including, the end key (to the last key when it is empty).
         */
        @Override
        public void rawScan(Kvrpcpb.RawScanRequest request, StreamObserver<Kvrpcpb.RawScanResponse> observer) {
            // The key-only flag is ignored here, so values always come back. TiKV omits the values
            // when that flag is set.
            NavigableMap<ByteString, ByteString> range = request.getEndKey().isEmpty() ? data.tailMap(request.getStartKey(), true)
                : data.subMap(request.getStartKey(), true, request.getEndKey(), false);
            Kvrpcpb.RawScanResponse.Builder response = Kvrpcpb.RawScanResponse.newBuilder();
            for (Map.Entry<ByteString, ByteString> entry : range.entrySet()) {
                if (response.getKvsCount() == request.getLimit()) {
                    break;
                }
                response.addKvs(Kvrpcpb.KvPair.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()));
            }
            reply(observer, response.build());
        }
    }
}
