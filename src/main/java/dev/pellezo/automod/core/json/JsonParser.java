/*
 * Reads JSON text by recursive descent over one cursor into the text. parse makes a fresh parser
 * per call, reads a single value, then allows only whitespace after it. value looks at the first
 * non-whitespace char and hands off to the object, array, string, number or literal reader. Each
 * reader moves the cursor just past what it consumed, so the caller resumes exactly there.
 */
package dev.pellezo.automod.core.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Strict JSON reader producing {@link JsonValue} trees. Numbers are read as doubles, objects keep
 * their field order, and anything that is not one complete JSON value throws {@link JsonException}.
 */
public final class JsonParser {

    private final String text;
    /**
     * Index of the next unread char. It only moves forward, and error offsets report it.
     */
    private int pos;

    private JsonParser(String text) {
        this.text = text;
    }

    public static JsonValue parse(String text) {
        JsonParser parser = new JsonParser(text);
        JsonValue value = parser.value();
        parser.skipWhitespace();
        // Trailing content after the single top-level value is an error, e.g. "{} x".
        if (parser.pos < text.length()) {
            throw parser.error("unexpected trailing content");
        }
        return value;
    }

    /**
     * Skips leading whitespace only; callers skip what follows the value themselves.
     */
    private JsonValue value() {
        skipWhitespace();
        if (pos >= text.length()) {
            throw error("unexpected end of input");
        }
        char c = text.charAt(pos);
        switch (c) {
            case '{':
                return object();
            case '[':
                return array();
            case '"':
                return JsonValue.of(string());
            case 't':
                literal("true");
                return JsonValue.of(true);
            case 'f':
                literal("false");
                return JsonValue.of(false);
            case 'n':
                literal("null");
                return JsonValue.nullValue();
            default:
                // Only a minus or a digit can start a number, so "+1" and ".5" fail here.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return number();
                }
                throw error("unexpected character '" + c + "'");
        }
    }

    private JsonValue object() {
        // Steps over the '{' that value() already saw.
        pos++;
        Map<String, JsonValue> fields = new LinkedHashMap<String, JsonValue>();
        skipWhitespace();
        // peek gives 0 at end of input, so a lone "{" falls into the loop and fails as "expected a
        // field name".
        if (peek() == '}') {
            pos++;
            return JsonValue.object(fields);
        }
        while (true) {
            skipWhitespace();
            // A trailing comma, as in {"a":1,}, lands here and is rejected.
            if (peek() != '"') {
                throw error("expected a field name");
            }
            String name = string();
            skipWhitespace();
            expect(':');
            // A repeated name keeps the last value.
            fields.put(name, value());
            skipWhitespace();
            // next() throws at end of input, so an unclosed object reports end of input rather
            // than a missing brace.
            char c = next();
            if (c == '}') {
                return JsonValue.object(fields);
            }
            if (c != ',') {
                throw error("expected ',' or '}'");
            }
        }
    }

    private JsonValue array() {
        pos++;
        List<JsonValue> items = new ArrayList<JsonValue>();
        skipWhitespace();
        if (peek() == ']') {
            pos++;
            return JsonValue.array(items);
        }
        while (true) {
            // A trailing comma, as in [1,], reaches value() at ']' and fails as an unexpected
            // character.
            items.add(value());
            skipWhitespace();
            char c = next();
            if (c == ']') {
                return JsonValue.array(items);
            }
            if (c != ',') {
                throw error("expected ',' or ']'");
            }
        }
    }

    private String string() {
        // Steps over the opening quote; the cursor must be on it when this is called.
        pos++;
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') {
                return out.toString();
            }
            // Raw chars below 0x20, such as a newline, must be escaped to appear in a string.
            if (c < 0x20) {
                throw error("control character in string");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char escape = next();
            switch (escape) {
                case '"': out.append('"'); break;
                case '\\': out.append('\\'); break;
                case '/': out.append('/'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("truncated unicode escape");
                    }
                    try {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException e) {
                        throw error("bad unicode escape");
                    }
                    pos += 4;
                    break;
                default:
                    throw error("bad escape '\\" + escape + "'");
            }
        }
    }

    private JsonValue number() {
        int begin = pos;
        // Trace of "-0.5e3": the sign, then "0", then ".5", then "e3" gives -500.0. "-01" stops
        // after "0", and the caller then fails on the "1".
        if (peek() == '-') pos++;
        // JSON allows no leading zeros and no bare sign, so "01" and "-" are rejected.
        if (peek() == '0') {
            pos++;
        } else if (!digits()) {
            throw error("bad number");
        }
        if (peek() == '.') {
            pos++;
            if (!digits()) throw error("bad number");
        }
        if (peek() == 'e' || peek() == 'E') {
            pos++;
            if (peek() == '+' || peek() == '-') pos++;
            if (!digits()) throw error("bad number");
        }
        return JsonValue.of(Double.parseDouble(text.substring(begin, pos)));
    }

    private boolean digits() {
        int begin = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
        // True only if at least one digit was consumed.
        return pos > begin;
    }

    private void literal(String word) {
        // Checks a prefix only, so "trueX" reads true and then fails at the X in the caller.
        if (!text.startsWith(word, pos)) {
            throw error("unexpected token");
        }
        pos += word.length();
    }

    private void expect(char c) {
        if (next() != c) {
            throw error("expected '" + c + "'");
        }
    }

    /** The current char, or 0 at the end of input. */
    private char peek() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private char next() {
        if (pos >= text.length()) {
            throw error("unexpected end of input");
        }
        // Advances past the returned char, so errors raised after a next() point one past the
        // offending char.
        return text.charAt(pos++);
    }

    private void skipWhitespace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            pos++;
        }
    }

    private JsonException error(String message) {
        // The offset is the cursor at the moment of detection.
        return new JsonException(message + " at offset " + pos);
    }
}
