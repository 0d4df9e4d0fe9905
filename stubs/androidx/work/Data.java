package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for androidx.work (WorkManager), which is not served from Maven Central: a worker
 * enqueued here runs on a background thread with its input data once its network constraint
 * holds, and its result is kept.
 */
public final class Data {
    private final Map<String, Object> values;

    private Data(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public Map<String, Object> getKeyValueMap() {
        return values;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        /** Takes primitives, strings and their arrays; any other value is refused. */
        public Builder putAll(Map<String, Object> map) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object value = entry.getValue();
                Class<?> type = value == null ? String.class : value.getClass();
                if (type.isArray()) type = type.getComponentType();
                if (!(type.isPrimitive() || type == String.class || type == Boolean.class || type == Integer.class
                        || type == Long.class || type == Float.class || type == Double.class || type == Byte.class))
                    throw new IllegalArgumentException("Key " + entry.getKey() + " has invalid type " + type);
                values.put(entry.getKey(), value);
            }
            return this;
        }

        public Data build() {
            return new Data(new HashMap<>(values));
        }
    }
}
