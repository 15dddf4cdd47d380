// Stand-in for Firebase Realtime Database (a server; replaced by a tree in memory).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores strings, numbers and the app's beans as trees of their properties, and tells the listeners
 * at a path, on the main looper, of each change under it.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Object[]> listeners = new ArrayList<>();
    private long lastPushTime;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        List<String> segments = new ArrayList<>();
        // Keys with '.', '#', '$', '[' or ']' are accepted here; the real client rejects such
        // paths.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return new DatabaseReference(this, segments);
    }

    /** A key that sorts after every key made before it: the time in ms, bumped when reused. */
    synchronized String pushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        return String.format(Locale.US, "-%013d", lastPushTime);
    }

    @SuppressWarnings("unchecked")
    synchronized void setValue(List<String> path, Object value) {
        Object node = toNode(value);
        if (path.isEmpty()) {
            root.clear();
            if (node instanceof Map) {
                root.putAll((Map<String, Object>) node);
            }
        } else {
            TreeMap<String, Object> parent = root;
            for (String segment : path.subList(0, path.size() - 1)) {
                Object child = parent.get(segment);
                if (!(child instanceof TreeMap)) {
                    child = new TreeMap<String, Object>();
                    parent.put(segment, child);
                }
                parent = (TreeMap<String, Object>) child;
            }
            if (node == null) {
                parent.remove(path.get(path.size() - 1));
            } else {
                parent.put(path.get(path.size() - 1), node);
            }
        }
        // Every listener at, above or below the written path is told, even when its value did not
        // change; the real client raises no event for an unchanged value.
        for (Object[] entry : listeners) {
            List<String> at = (List<String>) entry[0];
            int common = Math.min(at.size(), path.size());
            if (at.subList(0, common).equals(path.subList(0, common))) {
                notify(at, (ValueEventListener) entry[1]);
            }
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener) {
        listeners.add(new Object[]{path, listener});
        notify(path, listener);
    }

    synchronized void removeListener(ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i)[1] == listener) {
                listeners.remove(i);
            }
        }
    }

    /** Hands the listener a copy of the value at path as it is now. */
    private void notify(List<String> path, final ValueEventListener listener) {
        Object node = root;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), copy(node));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            map.put((String) child.getKey(), copy(child.getValue()));
        }
        return map;
    }

    /**
     * Turns a value into a stored node: Strings and Booleans as they are, whole numbers as Long,
     * others as Double, Maps, Lists and arrays as children, beans as their getters' and public
     * fields' values. Null values are left out, and an empty node is null.
     */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putNode(map, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List || value instanceof Object[]) {
            List<?> list = value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value);
            for (int i = 0; i < list.size(); i++) {
                putNode(map, String.valueOf(i), list.get(i));
            }
        } else {
            try {
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length > 0
                            || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
                        continue;
                    }
                    putNode(map, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method.invoke(value));
                }
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !map.containsKey(field.getName())) {
                        putNode(map, field.getName(), field.get(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't store " + value.getClass().getName() + ": " + e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putNode(Map<String, Object> map, String key, Object value) {
        Object node = toNode(value);
        if (node != null) {
            map.put(key, node);
        }
    }
}
