package dev.pellezo.automod.core.text;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Compact confusable data: cross-script homoglyphs (Latin/Greek/Cyrillic/fancy-symbol forms folded to a Cyrillic
 * canonical look-alike), leetspeak digits/symbols, common digraph confusables, and format/zero-width code points.
 * This is a curated subset, not the full Unicode UTS #39 table.
 */
public final class Confusables {
    private Confusables() {
    }

    /**
     * All three tables are built once in the static block and exposed read-only.
     */
    private static final Map<Character, Character> HOMOGLYPHS;
    private static final Map<Character, Character> LEET;
    private static final Map<String, String> DIGRAPHS;

    static {
        // Targets are Cyrillic, so plain Latin letters with an entry fold as well. "hello" becomes
        // Cyrillic н and е, then Latin ll (l has no entry), then Cyrillic о. A term only matches
        // once it is folded the same way.
        Map<Character, Character> h = new HashMap<>();
        put(h, "a\u0430"); // CYRILLIC SMALL A
        put(h, "b\u0432");
        put(h, "c\u0441");
        put(h, "e\u0435");
        put(h, "h\u043D");
        put(h, "k\u043A");
        put(h, "m\u043C");
        put(h, "o\u043E");
        put(h, "p\u0440");
        put(h, "t\u0442");
        put(h, "x\u0445");
        put(h, "y\u0443");
        put(h, "\u03B1\u0430"); // GREEK alpha
        put(h, "\u03B5\u0435"); // epsilon
        put(h, "\u03F2\u0441"); // lunate sigma -> Cyrillic es
        put(h, "\u03BF\u043E"); // omicron -> o
        put(h, "\u03C1\u0440"); // rho -> p
        put(h, "\u03C4\u0442"); // tau -> t
        put(h, "\u03C5\u0443"); // upsilon -> y
        put(h, "\u03C7\u0445"); // chi -> x
        put(h, "\u03BA\u043A"); // kappa -> k
        put(h, "\u03BC\u043C"); // mu -> m
        put(h, "\u03B7\u043F"); // eta -> n-like
        put(h, "\u0138\u043A"); // LATIN small letter kra -> k
        put(h, "\u028D\u043C"); // turned w -> m
        put(h, "\u0299\u0432"); // small capital B
        put(h, "\u029C\u043D"); // small capital H
        put(h, "\u0185\u044C"); // tone six -> b
        put(h, "\u0280\u0433"); // small capital R
        // Cyrillic sources like this one reach the table unchanged, because TextNormalizer skips
        // NFKC for U+0400 to U+04FF.
        put(h, "\u0456\u0438"); // CYRILLIC I -> i
        put(h, "\u0457\u0438"); // YI
        put(h, "\u0458\u0439"); // JE -> short i
        put(h, "\u0455\u0441"); // DZE -> s
        put(h, "\u0501\u0434"); // Komi de -> d
        put(h, "\u0475\u0432"); // izhitsa -> v
        put(h, "\u04CF\u043B"); // palochka -> l
        put(h, "\u0450\u0435"); // CYRILLIC SMALL IE -> e
        put(h, "\u0451\u0435"); // yo -> e
        put(h, "\u044A\u044C"); // hard sign -> soft
        HOMOGLYPHS = Collections.unmodifiableMap(h);

        // This table is applied only in the tight view, after homoglyph folding. Homoglyph keys
        // are never digits or symbols, so the tables do not chain. '1' and Cyrillic і both end as
        // и.
        Map<Character, Character> l = new HashMap<>();
        put(l, "0\u043E"); // zero -> o
        put(l, "1\u0438"); // one -> i
        put(l, "3\u0437"); // three -> ze
        put(l, "4\u0447"); // four -> che
        put(l, "6\u0431"); // six -> b
        put(l, "7\u0442"); // seven -> t
        put(l, "8\u0432"); // eight -> ve
        put(l, "9\u044F"); // nine -> ya
        // '@' and '$' are not letters. Mapping them is what lets them survive the
        // letters-and-digits filter of the tight view.
        put(l, "@\u0430");
        put(l, "$\u0441");
        put(l, "\u20AC\u0435"); // euro -> e
        put(l, "\u00A3\u0435"); // pound -> e
        LEET = Collections.unmodifiableMap(l);

        // Insertion order decides which key is tried first at a position, and the first match
        // wins.
        Map<String, String> d = new LinkedHashMap<>();
        d.put("rn", "\u043C"); // "rn" -> m (drawn-together visual confusion)
        // Homoglyph folding sends the hard sign and tone six to the soft sign first, so those
        // forms followed by Latin i also reach this key.
        d.put("\u044Ci", "\u044B");
        DIGRAPHS = Collections.unmodifiableMap(d);
    }

    /**
     * Only the first two chars are read, so both sides must be single BMP chars. A repeated "from"
     * char replaces its earlier mapping.
     */
    private static void put(Map<Character, Character> map, String pair) {
        // pair encodes "from" then "to" chars: [from][to]
        map.put(pair.charAt(0), pair.charAt(1));
    }

    /** @return the canonical look-alike for a cross-script confusable, or the char itself when it has no mapping. */
    public static char homoglyph(char c) {
        // All keys are lowercase, and the normalizer lower-cases before calling, so uppercase
        // input never hits an entry directly.
        Character mapped = HOMOGLYPHS.get(c);
        return mapped == null ? c : mapped;
    }

    public static char leet(char c) {
        Character mapped = LEET.get(c);
        return mapped == null ? c : mapped;
    }

    /** @return digraphs (key) folded to a single char (value); applied to the tight view only. */
    public static Map<String, String> digraphs() {
        return DIGRAPHS;
    }

    /**
     * Zero-width and format/invisible characters that authors inject to split words without breaking glyph shape.
     * Stripping them (and counting what was present) is both a normalization step and an obfuscation signal.
     */
    public static boolean isZeroWidth(int cp) {
        // This takes a full code point, so the supplementary tag range below can match when a
        // whole code point is passed.
        switch (cp) {
            case 0x00AD:       // soft hyphen
            case 0x034F:       // combining grapheme joiner
            case 0x061C:       // arabic letter mark
            case 0x180E:       // mongolian vowel separator
            case 0x200B:       // zero width space
            case 0x200C:       // zero width non-joiner
            case 0x200D:       // zero width joiner
            case 0x200E:
            case 0x200F:
            case 0x2060:       // word joiner
            case 0x2061:
            case 0x2062:
            case 0x2063:
            case 0x2064:
            case 0x206A:
            case 0x206B:
            case 0x206C:
            case 0x206D:
            case 0x206E:
            case 0x206F:
            case 0xFEFF:       // byte order mark / zwnbsp
                return true;
            default:
                // The ranges are bidi embeddings and overrides, bidi isolates, interlinear
                // annotation controls and tag characters.
                return cp >= 0x202A && cp <= 0x202E
                        || cp >= 0x2066 && cp <= 0x2069
                        || cp >= 0xFFF9 && cp <= 0xFFFB
                        || cp >= 0xE0000 && cp <= 0xE007F;
        }
    }

    /** The legacy color/format sigil. */
    public static boolean isSectionSign(char c) {
        return c == '\u00A7';
    }
}
