package dev.pellezo.automod.core.cache;

import dev.pellezo.automod.core.text.Normalized;

/**
 * Canonical cache key derivation.
 *
 * <p>Keys have the form {@code namespace|normalizerSignature|kind|payload},
 * where {@code kind} is {@code 'f'} for keys built from the normalizer's
 * {@code tight()} output and {@code 'x'} for keys built from the raw text.
 * Two messages that are equal under a given normalizer share a folded key;
 * changing the namespace or the normalizer signature yields different keys.</p>
 */
public final class CacheKey {

    private CacheKey() {}

    /**
     * Build the canonical cache key for a fully-folded message.
     *
     * @param namespace          consumer / bundle namespace.
     * @param normalizerSignature stable string describing the Normalizer
     *                           configuration. Two differently-tuned
     *                           normalizers produce different keys by design.
     * @param normalized         normalizer output. Only {@code tight()} is
     *                           consumed, keeping the key compact.
     */
    public static String folded(String namespace,
                                String normalizerSignature,
                                Normalized normalized) {
        // Only tight() goes into the key, so raw variants that fold identically share it.
        return build(namespace, normalizerSignature, 'f', normalized.tight());
    }

    /**
     * Build the key used by the <em>fast-path</em> lookup: keyed on the raw
     * text, so byte-identical replays can be looked up without normalizing.
     */
    public static String exact(String namespace, String normalizerSignature,
                               String rawText) {
        // The 'x' kind keeps exact keys apart from folded keys with the same payload.
        return build(namespace, normalizerSignature, 'x', rawText);
    }

    private static String build(String namespace, String normalizerSignature,
                                char kind, String payload) {
        // The 4 extra chars are three '|' separators plus the kind char. "a", "v1" and "hi" give
        // "a|v1|f|hi", 9 chars.
        StringBuilder sb = new StringBuilder(
                namespace.length() + normalizerSignature.length() + payload.length() + 4);
        sb.append(namespace).append('|').append(normalizerSignature).append('|')
                .append(kind).append('|').append(payload);
        return sb.toString();
    }
}
