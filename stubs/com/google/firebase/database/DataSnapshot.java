// Stand-in for Firebase Realtime Database's DataSnapshot (not served here): an unchanging node of
// the in-memory tree; getValue gives plain maps, lists and leaves, getValue(Class) maps to a bean.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(DatabaseReference.keyOf(path), FirebaseDatabase.get(node, path));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) list.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return list;
    }

    public Object getValue() {
        return plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return node == null ? null : FirebaseDatabase.MAPPER.convertValue(plain(node), valueType);
    }

    /** A fresh copy; maps whose keys are mostly the indexes 0..n come back as lists, as Firebase does. */
    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> m = (Map<?, ?>) node;
        int max = -1;
        for (Object k : m.keySet()) {
            Integer i = FirebaseDatabase.index((String) k);
            max = i == null ? Integer.MAX_VALUE : Math.max(max, i);
        }
        if (max < 2 * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(m.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) copy.put((String) e.getKey(), plain(e.getValue()));
        return copy;
    }
}
