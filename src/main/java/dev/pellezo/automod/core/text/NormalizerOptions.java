/*
 * Holds the normalizer's seven feature switches and two numeric limits, created either as defaults
 * or from a JSON object. Fluent setters and fromJson clamp the limits the same way: maxRepeatRun
 * is at least 1 and maxInputChars is at least 16. signature condenses the settings into a short
 * string.
 */
package dev.pellezo.automod.core.text;

import dev.pellezo.automod.core.json.JsonValue;

/** Feature toggles for {@link TextNormalizer}. Sensible defaults; adjust per content/language. */
public final class NormalizerOptions {
    private boolean stripZeroWidth = true;
    private boolean stripDiacritics = true;
    private boolean stripFormattingCodes = true;
    private boolean mapHomoglyphs = true;
    private boolean mapLeet = true;
    private boolean mapDigraphs = true;
    private boolean collapseRepeats = true;
    /** Longest allowed run of an identical character before it is folded to {@code maxRepeatRun}. */
    private int maxRepeatRun = 2;
    /** Hard cap on input length considered; protects against pathological pastes. */
    private int maxInputChars = 512;

    public static NormalizerOptions defaults() {
        return new NormalizerOptions();
    }

    /**
     * A root that is not an object yields pure defaults. For each key, the field's current default
     * is passed as the fallback argument, so unlisted keys keep their defaults.
     */
    public static NormalizerOptions fromJson(JsonValue root) {
        NormalizerOptions o = new NormalizerOptions();
        if (!root.isObject()) {
            return o;
        }
        o.stripZeroWidth = root.get("strip_zero_width").asBoolean(o.stripZeroWidth);
        o.stripDiacritics = root.get("strip_diacritics").asBoolean(o.stripDiacritics);
        o.stripFormattingCodes = root.get("strip_formatting_codes").asBoolean(o.stripFormattingCodes);
        o.mapHomoglyphs = root.get("map_homoglyphs").asBoolean(o.mapHomoglyphs);
        o.mapLeet = root.get("map_leet").asBoolean(o.mapLeet);
        o.mapDigraphs = root.get("map_digraphs").asBoolean(o.mapDigraphs);
        o.collapseRepeats = root.get("collapse_repeats").asBoolean(o.collapseRepeats);
        // Both limits are clamped after reading, so max_repeat_run 0 becomes 1 and max_input_chars
        // 10 becomes 16.
        o.maxRepeatRun = Math.max(1, root.get("max_repeat_run").asInt(o.maxRepeatRun));
        o.maxInputChars = Math.max(16, root.get("max_input_chars").asInt(o.maxInputChars));
        return o;
    }

    public boolean stripZeroWidth() {
        return stripZeroWidth;
    }

    public boolean stripDiacritics() {
        return stripDiacritics;
    }

    public boolean stripFormattingCodes() {
        return stripFormattingCodes;
    }

    public boolean mapHomoglyphs() {
        return mapHomoglyphs;
    }

    public boolean mapLeet() {
        return mapLeet;
    }

    public boolean mapDigraphs() {
        return mapDigraphs;
    }

    public boolean collapseRepeats() {
        return collapseRepeats;
    }

    public int maxRepeatRun() {
        return maxRepeatRun;
    }

    public int maxInputChars() {
        return maxInputChars;
    }

    /**
     * Fluent setters exist for six options. The three strip flags can be changed only through
     * fromJson.
     */
    public NormalizerOptions mapLeet(boolean v) {
        this.mapLeet = v;
        return this;
    }

    public NormalizerOptions mapHomoglyphs(boolean v) {
        this.mapHomoglyphs = v;
        return this;
    }

    public NormalizerOptions mapDigraphs(boolean v) {
        this.mapDigraphs = v;
        return this;
    }

    public NormalizerOptions collapseRepeats(boolean v) {
        this.collapseRepeats = v;
        return this;
    }

    public NormalizerOptions maxRepeatRun(int v) {
        this.maxRepeatRun = Math.max(1, v);
        return this;
    }

    public NormalizerOptions maxInputChars(int v) {
        this.maxInputChars = Math.max(16, v);
        return this;
    }

    /** A stable signature describing these options. */
    public String signature() {
        // The signature is seven flag letters, with '-' for each switch that is off, followed by
        // the maxRepeatRun digits, so the defaults give "zdfhlgr2". maxInputChars is not part of
        // it, so options that differ only in that cap share a signature.
        StringBuilder sb = new StringBuilder(16);
        sb.append(stripZeroWidth ? 'z' : '-');
        sb.append(stripDiacritics ? 'd' : '-');
        sb.append(stripFormattingCodes ? 'f' : '-');
        sb.append(mapHomoglyphs ? 'h' : '-');
        sb.append(mapLeet ? 'l' : '-');
        sb.append(mapDigraphs ? 'g' : '-');
        sb.append(collapseRepeats ? 'r' : '-');
        sb.append(maxRepeatRun);
        return sb.toString();
    }
}
