package dev.pellezo.automod.core.json;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonTest {

    @Test
    void everyValueKindParses() {
        JsonValue v = JsonParser.parse(" {\"s\": \"a\\\"b\\\\c\\/d\\n\\t\\u0416\\u00e9\", \"n\": -12.5e1, \"z\": 0,"
                + " \"t\": true, \"f\": false, \"x\": null, \"a\": [1, [], {}], \"o\": {\"k\": \"v\"}} ");
        assertEquals("a\"b\\c/d\n\tЖé", v.get("s").asString(null));
        assertEquals(-125.0, v.get("n").asDouble(0), 0.0);
        assertEquals(0, v.get("z").asInt(-1));
        assertTrue(v.get("t").asBoolean(false));
        assertEquals(JsonValue.Kind.BOOL, v.get("f").kind());
        assertTrue(v.get("x").isNull());
        assertEquals(3, v.get("a").asArray().size());
        assertEquals("v", v.get("o").get("k").asString(null));
    }

    @Test
    void malformedInputThrows() {
        for (String bad : new String[] {"", "{", "[1,]", "{\"a\" 1}", "{'a': 1}", "01", "-", "1.", "tru", "\"abc",
                "\"\\x\"", "\"\\u12\"", "{} x", "[1 2]", "\"a\u0001\""}) {
            assertThrows(JsonException.class, () -> JsonParser.parse(bad), bad);
        }
    }

    @Test
    void writerOutputParsesBackToTheSameValues() {
        String text = new JsonWriter().beginObject()
                .field("s", "q\"\\\n\u0001Ж").field("b", true).field("l", Long.MAX_VALUE).field("nothing", (String) null)
                .name("list").beginArray().beginObject().end().beginArray().end().end()
                .end().toString();
        JsonValue v = JsonParser.parse(text);
        assertEquals("q\"\\\n\u0001Ж", v.get("s").asString(null));
        assertTrue(v.get("b").asBoolean(false));
        assertEquals(Long.MAX_VALUE, v.get("l").asLong(0));
        assertTrue(v.get("nothing").isNull());
        assertEquals("[{},[]]", v.get("list").toString());
        // Integral numbers print without a fraction, fractions as they are.
        assertEquals("[3,1700000000000,9223372036854775807,0.25]",
                JsonParser.parse("[3.0, 1700000000000, 9223372036854775807, 0.25]").toString());
        assertEquals(v.toString(), JsonParser.parse(v.toString()).toString());
    }
}
