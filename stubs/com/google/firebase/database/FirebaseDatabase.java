// Stand-in for Firebase Realtime Database (not served here): one in-memory tree per process, shared
// by every reference. Nodes are sorted maps that are never changed once stored (a write copies the
// maps on its path), leaves are String, Long, Double or Boolean. Writes fire the value and child
// listeners whose data changed; callbacks run on the main looper. ".info/connected" reads true.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Beans map through their public getters/setters and fields; @Exclude members are skipped. */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                @Override
                public boolean hasIgnoreMarker(AnnotatedMember m) {
                    return m.hasAnnotation(Exclude.class) || super.hasIgnoreMarker(m);
                }
            });

    /** Firebase key order: integer keys first, by value, then the others as text. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = index(a), y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> listeners = new ArrayList<>();
    private Object root = put(null, new String[]{".info", "connected"}, 0, Boolean.TRUE);
    private long lastPushTime, pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** For tests: the next getInstance() starts from an empty tree. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static Integer index(String key) {
        return key.matches("0|[1-9]\\d{0,8}") ? Integer.valueOf(key) : null;
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Object get(Object node, String path) {
        for (String s : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return node;
    }

    synchronized Object get(String path) {
        return get(root, path);
    }

    /** Returns a copy of node with value at segs[i..], or null where nothing is left. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        TreeMap<String, Object> m = node instanceof SortedMap
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<>(KEYS);
        Object child = put(m.get(segs[i]), segs, i + 1, value);
        if (child == null) m.remove(segs[i]);
        else m.put(segs[i], child);
        return m.isEmpty() ? null : m;
    }

    /** Turns a value given to setValue into tree form: beans and lists become maps, nulls drop out. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double) return v;
        if (v instanceof Float || v instanceof BigDecimal) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Map || v instanceof List) {
            TreeMap<String, Object> m = new TreeMap<>(KEYS);
            if (v instanceof List) {
                List<?> l = (List<?>) v;
                for (int i = 0; i < l.size(); i++) putChild(m, String.valueOf(i), l.get(i));
            } else {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putChild(m, String.valueOf(e.getKey()), e.getValue());
            }
            return m.isEmpty() ? null : m;
        }
        return normalize(MAPPER.convertValue(v, Object.class));
    }

    private static void putChild(Map<String, Object> m, String key, Object value) {
        Object c = normalize(value);
        if (c != null) m.put(key, c);
    }

    Task<Void> set(String path, Object value) {
        Object node = normalize(value);
        synchronized (this) {
            root = put(root, segments(path), 0, node);
            for (Registration r : listeners) {
                Object now = get(root, r.path);
                if (!Objects.equals(r.last, now)) {
                    Object old = r.last;
                    r.last = now;
                    fire(r, old, now);
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** Runs the handler on the value at path and stores what it sets in one step; the outcome is posted. */
    void transaction(String path, Transaction.Handler handler) {
        Transaction.Result result;
        DataSnapshot s;
        synchronized (this) {
            MutableData data = new MutableData(get(root, path));
            result = handler.doTransaction(data);
            if (result.success) set(path, data.value);
            s = new DataSnapshot(DatabaseReference.keyOf(path), get(root, path));
        }
        main.post(() -> handler.onComplete(null, result.success, s));
    }

    /** A key in push-id form: 8 characters of time, then 12 of a counter, so keys sort by creation. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            pushCount++;
        } else {
            pushCount = 0;
        }
        lastPushTime = now;
        char[] k = new char[20];
        long seq = pushCount;
        for (int i = 7; i >= 0; i--, now /= 64) k[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 19; i >= 8; i--, seq /= 64) k[i] = PUSH_CHARS.charAt((int) (seq % 64));
        return new String(k);
    }

    synchronized void addListener(String path, ValueEventListener value, ChildEventListener child) {
        Registration r = new Registration(path, value, child);
        r.last = get(root, path);
        listeners.add(r);
        fire(r, null, r.last);
    }

    synchronized void singleEvent(String path, ValueEventListener listener) {
        fire(new Registration(path, listener, null), null, get(root, path));
    }

    synchronized void removeListener(String path, Object listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Registration r = listeners.get(i);
            if (r.path.equals(path) && (r.value == listener || r.child == listener)) {
                r.active = false;
                listeners.remove(i);
            }
        }
    }

    /** Posts the events for a change from old to now: one value event, or child events by key. */
    private void fire(Registration r, Object old, Object now) {
        if (r.value != null) {
            DataSnapshot s = new DataSnapshot(DatabaseReference.keyOf(r.path), now);
            post(r, () -> r.value.onDataChange(s));
            return;
        }
        Map<String, Object> o = children(old), n = children(now);
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!n.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                post(r, () -> r.child.onChildRemoved(s));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : n.entrySet()) {
            DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            String p = previous;
            if (!o.containsKey(e.getKey())) post(r, () -> r.child.onChildAdded(s, p));
            else if (!o.get(e.getKey()).equals(e.getValue())) post(r, () -> r.child.onChildChanged(s, p));
            previous = e.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    private void post(Registration r, Runnable event) {
        main.post(() -> {
            if (r.active) event.run();
        });
    }

    private static final class Registration {
        final String path;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;
        volatile boolean active = true;

        Registration(String path, ValueEventListener value, ChildEventListener child) {
            this.path = path;
            this.value = value;
            this.child = child;
        }
    }
}
