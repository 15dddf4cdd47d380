// Stand-in for Firebase Realtime Database (not served here): a copy of the value at a path.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getValue(Class) rebuilds a bean from its stored properties.
 */
public class DataSnapshot {

    private final String key;
    /** A String, Boolean, Long or Double leaf, a sorted Map of children, or null. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    /** The leaf value, or a Map of the children's values. */
    public Object getValue() {
        // Array-like children keyed 0, 1, 2 come back as a Map here; the real client returns a
        // List.
        return plain(value);
    }

    public <T> T getValue(Class<T> type) {
        return value == null ? null : type.cast(convert(value, type));
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            map.put((String) child.getKey(), plain(child.getValue()));
        }
        return map;
    }

    private static Object convert(Object node, Class<?> type) {
        if (node == null) {
            return null;
        }
        if (type == Object.class) {
            return plain(node);
        }
        if (type == String.class) {
            if (node instanceof Map) {
                throw new IllegalArgumentException("Expected a String, found children");
            }
            // Numbers and booleans are turned to text here; the real client throws when a number
            // is read as String.
            return node.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return (Boolean) node;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) node).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) node).longValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) node).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) node).floatValue();
        }
        if (!(node instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + node + " to " + type.getName());
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                setProperty(bean, (String) child.getKey(), child.getValue());
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't build " + type.getName() + ": " + e);
        }
    }

    /** Through the setter when there is one, else the public field; unknown names are ignored. */
    private static void setProperty(Object bean, String name, Object node) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                method.invoke(bean, convert(node, method.getParameterTypes()[0]));
                return;
            }
        }
        for (Field field : bean.getClass().getFields()) {
            if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())
                    && !Modifier.isFinal(field.getModifiers())) {
                field.set(bean, convert(node, field.getType()));
                return;
            }
        }
    }
}
