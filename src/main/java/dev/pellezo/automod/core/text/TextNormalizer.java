package dev.pellezo.automod.core.text;

import java.text.Normalizer;
import java.util.Map;

/**
 * Folds an input string into the layered {@link Normalized} views used by detection.
 *
 * <p>Steps, all character-level so raw offsets map cleanly: strip section-sign formatting code sequences, drop
 * zero-width/format characters, NFKC-normalize and strip combining marks, lower-case, fold cross-script homoglyphs
 * and leetspeak, collapse excessive repeats and whitespace, and tally how much of the input was disguise.
 */
public final class TextNormalizer {
    private final NormalizerOptions options;

    public TextNormalizer(NormalizerOptions options) {
        // With a null argument the defaults are used, so options is never null.
        this.options = options == null ? NormalizerOptions.defaults() : options;
    }

    public static TextNormalizer standard() {
        return new TextNormalizer(NormalizerOptions.defaults());
    }

    public NormalizerOptions options() {
        return options;
    }

    public Normalized fold(String raw) {
        if (raw == null || raw.isEmpty()) {
            return Normalized.empty();
        }
        // Only the first maxInputChars chars are folded, but the untruncated raw is stored, so
        // source indices always point into the full raw string.
        String input = raw.length() > options.maxInputChars() ? raw.substring(0, options.maxInputChars()) : raw;

        // Base pass: per-char folding with a parallel raw-index map; every output char records the raw index of
        // the code point that produced it.
        CharBuf base = new CharBuf(input.length() + 8);
        int disguise = 0;
        int homoglyphHits = 0;

        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            int width = Character.charCount(cp);
            int src = i;
            i += width;

            // i has already moved past the sigil, so i < length means a following char exists. For
            // "§cHi" the sigil and 'c' are dropped and disguise grows by 2. A lone trailing sigil
            // is kept as an ordinary char.
            if (options.stripFormattingCodes() && cp == '\u00A7' && i < input.length()) {
                i++; // drop the color sigil and the following formatting character
                disguise += 2;
                continue;
            }
            if (options.stripZeroWidth() && Confusables.isZeroWidth(cp)) {
                disguise++;
                continue;
            }

            // One code point may expand to several chars, for example a ligature split by NFKC.
            // Each of those chars gets the same src.
            String expanded = expand(cp);
            for (int k = 0; k < expanded.length(); k++) {
                char c = expanded.charAt(k);
                if (options.stripDiacritics() && isCombining(c)) {
                    disguise++;
                    continue;
                }
                char lower = Character.toLowerCase(c);
                // Lowercasing must come first because the table keys are lowercase. Plain Latin
                // letters such as 'a' and 'h' are keys, so ordinary Latin text also adds homoglyph
                // hits.
                char folded = options.mapHomoglyphs() ? Confusables.homoglyph(lower) : lower;
                if (folded != lower) {
                    homoglyphHits++;
                }
                base.append(folded, src);
            }
        }

        // fold view: word-preserving, whitespace-normalized, repeats collapsed (punctuation kept)
        CharBuf foldBuf = buildFold(base);
        // tight view: separators dropped, leet folded, repeats collapsed
        CharBuf tightBuf = buildTight(base);
        // Digraphs see the collapsed, separator-free text, so "r n" still folds to one char.
        if (options.mapDigraphs()) {
            tightBuf = applyDigraphs(tightBuf);
        }

        int considered = Math.max(1, input.length());
        float obfuscation = Math.min(1f, (float) (disguise + homoglyphHits) / considered);
        return new Normalized(
                raw,
                foldBuf.toText(),
                foldBuf.sources(),
                tightBuf.toText(),
                tightBuf.sources(),
                obfuscation
        );
    }

    // ---------------------------------------------------------------------------------------- fold

    private CharBuf buildFold(CharBuf base) {
        CharBuf out = new CharBuf(base.size());
        char previous = 0;
        int run = 0;
        for (int i = 0; i < base.size(); i++) {
            char c = base.charAt(i);
            int src = base.sourceAt(i);
            // A whitespace run becomes one ' ' carrying the source of the run's first char.
            // Setting previous to ' ' makes the next letter start a new run.
            if (Character.isWhitespace(c)) {
                // collapse whitespace runs to a single space, but keep it
                if (out.size() > 0 && out.charAt(out.size() - 1) == ' ') {
                    continue;
                }
                out.append(' ', src);
                previous = ' ';
                run = 1;
                continue;
            }
            // With the default maxRepeatRun of 2, "heeeey" folds to "heey".
            if (options.collapseRepeats() && c == previous) {
                run++;
                if (run > options.maxRepeatRun()) {
                    continue;
                }
            } else {
                run = 1;
            }
            previous = c;
            out.append(c, src);
        }
        // The first whitespace run is emitted even at the start, because out is empty then.
        // Trimming here removes it and any trailing space.
        return out.trimSpaces();
    }

    // -------------------------------------------------------------------------------------- tight

    private CharBuf buildTight(CharBuf base) {
        CharBuf out = new CharBuf(base.size());
        char previous = 0;
        int run = 0;
        for (int i = 0; i < base.size(); i++) {
            char c = base.charAt(i);
            int src = base.sourceAt(i);
            // Leet mapping runs before the letter-or-digit test, so '@' and '$' survive as
            // letters. Digits with no leet entry, such as 2 and 5, stay as digits.
            char mapped = options.mapLeet() ? Confusables.leet(c) : c;
            // match space keeps only letters and digits
            if (!Character.isLetterOrDigit(mapped)) {
                continue;
            }
            // previous is not reset when a separator is dropped, so repeats count across removed
            // spaces: three a's separated by spaces become two.
            if (options.collapseRepeats() && mapped == previous) {
                run++;
                if (run > options.maxRepeatRun()) {
                    continue;
                }
            } else {
                run = 1;
            }
            previous = mapped;
            out.append(mapped, src);
        }
        return out;
    }

    /**
     * At each position, entries are tried in the table's iteration order, and the first match
     * consumes its whole key. Replacements never overlap and are not rescanned.
     */
    private CharBuf applyDigraphs(CharBuf src) {
        Map<String, String> table = Confusables.digraphs();
        if (table.isEmpty() || src.size() < 2) {
            return src;
        }
        CharBuf out = new CharBuf(src.size());
        String text = src.toText();
        int i = 0;
        while (i < text.length()) {
            boolean replaced = false;
            for (Map.Entry<String, String> entry : table.entrySet()) {
                String from = entry.getKey();
                if (from.length() < 2 || !text.startsWith(from, i)) {
                    continue;
                }
                String to = entry.getValue();
                // Every replacement char takes the raw index of the digraph's first char. For "rn"
                // at raw 4 and 5, a span over the replacement resolves to [4, 5).
                int anchor = src.sourceAt(i);
                for (int k = 0; k < to.length(); k++) {
                    out.append(to.charAt(k), anchor);
                }
                i += from.length();
                replaced = true;
                break;
            }
            if (!replaced) {
                out.append(text.charAt(i), src.sourceAt(i));
                i++;
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------- util

    private static String expand(int cp) {
        // Each code point is normalized alone, so NFKC never composes it with a neighbour. For
        // example, fullwidth 'Ａ' becomes "A", which is lowercased later.
        if (cp < 0x80) {
            return String.valueOf((char) cp);
        }
        // Cyrillic block: skip the relatively costly full NFKC for the common confusable range.
        if (cp >= 0x0400 && cp <= 0x04FF) {
            return String.valueOf((char) cp);
        }
        String single = new String(Character.toChars(cp));
        if (Normalizer.isNormalized(single, Normalizer.Form.NFKC)) {
            return single;
        }
        return Normalizer.normalize(single, Normalizer.Form.NFKC);
    }

    /**
     * This check covers the three Unicode mark categories. A mark is dropped only when
     * stripDiacritics is set; otherwise it is kept like any other char.
     */
    private static boolean isCombining(char c) {
        int type = Character.getType(c);
        return type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    /** A growable char buffer carrying a parallel array of source indices. */
    private static final class CharBuf {
        /**
         * chars and src are parallel arrays. Only entries below size are valid, and src[i] is the
         * raw index that produced chars[i].
         */
        private char[] chars;
        private int[] src;
        private int size;

        CharBuf(int capacity) {
            int cap = Math.max(8, capacity);
            this.chars = new char[cap];
            this.src = new int[cap];
        }

        void append(char c, int source) {
            if (size == chars.length) {
                grow();
            }
            chars[size] = c;
            src[size] = source;
            size++;
        }

        private void grow() {
            int cap = chars.length * 2;
            char[] nc = new char[cap];
            int[] ns = new int[cap];
            System.arraycopy(chars, 0, nc, 0, size);
            System.arraycopy(src, 0, ns, 0, size);
            chars = nc;
            src = ns;
        }

        int size() {
            return size;
        }

        char charAt(int index) {
            return chars[index];
        }

        int sourceAt(int index) {
            return src[index];
        }

        /**
         * Returns this when nothing needs trimming. Otherwise it returns a new buffer whose
         * sources match the kept chars, so " ab " with sources 0 to 3 becomes "ab" with sources 1
         * and 2.
         */
        CharBuf trimSpaces() {
            int from = 0;
            int to = size;
            while (from < to && chars[from] == ' ') from++;
            while (to > from && chars[to - 1] == ' ') to--;
            if (from == 0 && to == size) {
                return this;
            }
            CharBuf out = new CharBuf(to - from);
            for (int i = from; i < to; i++) {
                out.append(chars[i], src[i]);
            }
            return out;
        }

        String toText() {
            return new String(chars, 0, size);
        }

        /**
         * Exactly size entries are copied, so the array has one source per view char, and later
         * appends cannot alter it.
         */
        int[] sources() {
            int[] out = new int[size];
            System.arraycopy(src, 0, out, 0, size);
            return out;
        }
    }
}
