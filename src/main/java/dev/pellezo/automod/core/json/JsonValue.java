/*
 * Represents JSON as an immutable tree in which each node pairs a Kind tag with a payload: a
 * Boolean, a Double, a String, or an unmodifiable copy of a List or Map. Factories share single
 * instances for null and the two booleans, and copy incoming collections, so later changes to the
 * caller's list or map are not visible. Typed accessors convert between kinds where they can and
 * otherwise return the caller's fallback. Missing object fields read as the shared null node.
 * Numbers and booleans get their text form through JsonWriter.
 */
package dev.pellezo.automod.core.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable JSON value tree with lenient typed accessors that fall back to a caller-supplied
 * default when the value has a different kind.
 */
public final class JsonValue {

    public enum Kind { NULL, BOOL, NUMBER, STRING, ARRAY, OBJECT }

    /**
     * isNull checks the kind rather than identity, so these shared instances are a saving, not a
     * requirement.
     */
    private static final JsonValue NULL = new JsonValue(Kind.NULL, null);
    private static final JsonValue TRUE = new JsonValue(Kind.BOOL, Boolean.TRUE);
    private static final JsonValue FALSE = new JsonValue(Kind.BOOL, Boolean.FALSE);

    private final Kind kind;
    private final Object payload;

    private JsonValue(Kind kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public static JsonValue nullValue() {
        return NULL;
    }

    public static JsonValue of(boolean value) {
        return value ? TRUE : FALSE;
    }

    public static JsonValue of(double value) {
        return new JsonValue(Kind.NUMBER, value);
    }

    public static JsonValue of(long value) {
        // Longs are stored as doubles, so values above 2^53 are rounded; 2^53+1 reads back as
        // 2^53.
        return new JsonValue(Kind.NUMBER, (double) value);
    }

    public static JsonValue of(String value) {
        // A null string becomes the NULL node, so a STRING node never holds a null payload for the
        // casts below.
        return value == null ? NULL : new JsonValue(Kind.STRING, value);
    }

    public static JsonValue array(List<JsonValue> items) {
        return new JsonValue(Kind.ARRAY, Collections.unmodifiableList(new ArrayList<>(items)));
    }

    public static JsonValue object(Map<String, JsonValue> fields) {
        return new JsonValue(Kind.OBJECT, Collections.unmodifiableMap(new LinkedHashMap<>(fields)));
    }

    public Kind kind() {
        return kind;
    }

    public boolean isNull() {
        return kind == Kind.NULL;
    }

    public boolean isObject() {
        return kind == Kind.OBJECT;
    }

    public boolean isArray() {
        return kind == Kind.ARRAY;
    }

    public boolean isString() {
        return kind == Kind.STRING;
    }

    public boolean isNumber() {
        return kind == Kind.NUMBER;
    }

    public boolean asBoolean(boolean fallback) {
        if (kind == Kind.BOOL) {
            return (Boolean) payload;
        }
        if (kind == Kind.NUMBER) {
            // Any nonzero number counts as true: 0.5 gives true, while 0.0 and -0.0 give false.
            return ((Double) payload) != 0.0d;
        }
        return fallback;
    }

    public double asDouble(double fallback) {
        if (kind == Kind.NUMBER) {
            return (Double) payload;
        }
        if (kind == Kind.STRING) {
            try {
                // Double.parseDouble accepts forms such as "1e3" (1000.0) and trims surrounding
                // whitespace.
                return Double.parseDouble((String) payload);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    public float asFloat(float fallback) {
        return (float) asDouble(fallback);
    }

    public int asInt(int fallback) {
        // Narrowing wraps large values: 3000000000 becomes -1294967296.
        return (int) asLong(fallback);
    }

    public long asLong(long fallback) {
        // NaN marks the non-numeric case; a stored NaN or infinity also yields the fallback.
        // Otherwise the cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        double d = asDouble(Double.NaN);
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return fallback;
        }
        return (long) d;
    }

    public String asString(String fallback) {
        if (kind == Kind.STRING) {
            return (String) payload;
        }
        if (kind == Kind.NUMBER || kind == Kind.BOOL) {
            return JsonWriter.write(this);
        }
        return fallback;
    }

    @SuppressWarnings("unchecked")
    public List<JsonValue> asArray() {
        return kind == Kind.ARRAY ? (List<JsonValue>) payload : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, JsonValue> fieldMap() {
        return kind == Kind.OBJECT ? (Map<String, JsonValue>) payload : Collections.emptyMap();
    }

    public Set<String> fields() {
        return fieldMap().keySet();
    }

    public boolean has(String field) {
        JsonValue v = fieldMap().get(field);
        // A field explicitly set to null counts as absent here, although get returns the same NULL
        // node in both cases.
        return v != null && !v.isNull();
    }

    public JsonValue get(String field) {
        JsonValue v = fieldMap().get(field);
        return v == null ? NULL : v;
    }

    public List<String> asStringList() {
        List<JsonValue> items = asArray();
        List<String> out = new ArrayList<>(items.size());
        for (JsonValue item : items) {
            // Nulls, arrays and objects have no string form and are skipped, so the result can be
            // shorter than the array.
            String s = item.asString(null);
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return JsonWriter.write(this);
    }
}
