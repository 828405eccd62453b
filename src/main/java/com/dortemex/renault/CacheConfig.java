/*
 * Settings shared by every cache: the name, a Java-serialization codec, the wait bound for one
 * operation's result and the most keys per call. clone gives a shallow copy, so the copy and the
 * original share the one Serializer and any object-valued field a subclass adds.
 */
package com.dortemex.renault;

import com.dortemex.renault.common.exception.CacheException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.function.Function;

/**
 * The configuration that every cache shares.
 */
public class CacheConfig implements Cloneable {

    /**
     * Remote caches put this before each key with an underscore; if it is left null, keys start
     * with "null_".
     */
    private String cacheName;

    private Serializer serializer = new Serializer();

    private boolean alive = true;

    /**
     * How long a caller waits for the result of one operation
     */
    private long asyncResultTimeoutInMillis = 1000;

    /**
     * The most keys that one call may ask for
     */
    private int batchSizeLimit = 100;

    /**
     * Turns values into bytes and back with Java serialization. No bytes decode to null.
     */
    public static class Serializer {

        /**
         * Values that are not Serializable fail here with NotSerializableException, an
         * IOException, which reaches the caller as an unchecked CacheException.
         */
        public Function<Object, byte[]> encoderToByte() {
            return value -> {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(value);
                } catch (IOException e) {
                    throw new CacheException("Encode failed", e);
                }
                // The array is read only after try-with-resources has closed, and so flushed, the
                // object stream; read earlier, it could lack buffered data.
                return bytes.toByteArray();
            };
        }

        public Function<byte[], Object> decoderFromByte() {
            return bytes -> {
                // A null array throws NullPointerException here rather than decoding to null.
                if (bytes.length == 0) {
                    return null;
                }
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                    // ClassNotFoundException arises when the stored class is missing from the
                    // reading side's classpath.
                    return in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    throw new CacheException("Decode failed", e);
                }
            };
        }
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public Serializer getSerializer() {
        return serializer;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public long getAsyncResultTimeoutInMillis() {
        return asyncResultTimeoutInMillis;
    }

    public int getBatchSizeLimit() {
        return batchSizeLimit;
    }

    @Override
    public CacheConfig clone() {
        try {
            return (CacheConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new CacheException(e);
        }
    }
}
