package cis5550.kvs;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the plain stand-in for the KVS servers: a row is a key and its columns, stored by
 * KVSClient through Java serialization.
 */
public class Row implements Serializable {
    private final String key;
    private final Map<String, byte[]> values = new HashMap<>();

    public Row(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public void put(String column, String value) {
        values.put(column, value.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String column, byte[] value) {
        values.put(column, value);
    }

    public String get(String column) {
        byte[] value = values.get(column);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    byte[] getBytes(String column) {
        return values.get(column);
    }
}
