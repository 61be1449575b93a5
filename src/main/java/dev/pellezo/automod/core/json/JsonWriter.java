package dev.pellezo.automod.core.json;

/**
 * Compact JSON output, either for a whole {@link JsonValue} ({@link #write}) or streamed call by
 * call: {@code new JsonWriter().beginObject().field("id", "a").end().toString()}.
 */
public final class JsonWriter {

    private final StringBuilder out = new StringBuilder();
    /** Closing brackets of the open containers, innermost last. */
    private final StringBuilder closers = new StringBuilder();
    /** True after a value, so the next value or name needs a comma first. */
    private boolean comma;

    public static String write(JsonValue value) {
        return new JsonWriter().value(value).toString();
    }

    public JsonWriter beginObject() {
        return open('{', '}');
    }

    public JsonWriter beginArray() {
        return open('[', ']');
    }

    public JsonWriter name(String name) {
        separate();
        quote(name);
        out.append(':');
        // The value that follows belongs to this name and takes no comma.
        comma = false;
        return this;
    }

    public JsonWriter end() {
        out.append(closers.charAt(closers.length() - 1));
        closers.setLength(closers.length() - 1);
        comma = true;
        return this;
    }

    public JsonWriter field(String name, String value) {
        return name(name).value(JsonValue.of(value));
    }

    public JsonWriter field(String name, boolean value) {
        return name(name).value(JsonValue.of(value));
    }

    public JsonWriter field(String name, long value) {
        name(name);
        out.append(value);
        comma = true;
        return this;
    }

    private JsonWriter value(JsonValue value) {
        switch (value.kind()) {
            case OBJECT:
                beginObject();
                for (String field : value.fields()) {
                    name(field).value(value.get(field));
                }
                return end();
            case ARRAY:
                beginArray();
                for (JsonValue item : value.asArray()) {
                    value(item);
                }
                return end();
            default:
                separate();
                scalar(value);
                comma = true;
                return this;
        }
    }

    private void scalar(JsonValue value) {
        switch (value.kind()) {
            case STRING:
                quote(value.asString(""));
                break;
            case BOOL:
                out.append(value.asBoolean(false));
                break;
            case NUMBER:
                double d = value.asDouble(0);
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    // JSON has no NaN or infinity.
                    out.append("null");
                } else if (d == Math.rint(d) && Math.abs(d) <= 9.223372036854775807E18) {
                    // Integral values print without a fraction: 3, not 3.0. The cast clamps 2^63 to
                    // Long.MAX_VALUE, so a long written and read back as a double prints as itself.
                    out.append((long) d);
                } else {
                    out.append(d);
                }
                break;
            default:
                out.append("null");
        }
    }

    private JsonWriter open(char open, char close) {
        separate();
        out.append(open);
        closers.append(close);
        comma = false;
        return this;
    }

    private void separate() {
        if (comma) out.append(',');
    }

    private void quote(String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
