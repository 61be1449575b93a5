/*
 * Checks AutomodConfig: defaults() fills in every setting, load reads a JSON file and clamps each
 * out-of-range value to its bound, and the DegradationMatrix maps a FailureKind, optionally with a
 * Category, to a DegradeAction. The second test writes its file into a JUnit temporary directory,
 * so load reads it from disk.
 */
package dev.pellezo.automod.core.config;

import dev.pellezo.automod.core.model.Category;
import dev.pellezo.automod.core.net.FailureKind;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Config load, parse and defaults, with clamped values and the degradation matrix. */
class AutomodConfigTest {

    @Test
    void defaultsFillEveryValue() {
        AutomodConfig config = AutomodConfig.defaults();
        assertTrue(config.enabled());
        // No api block is given, so the api section reports itself as not configured.
        assertFalse(config.api().configured());
        assertEquals(400, config.chat().holdMillis());
        assertEquals('*', config.chat().maskChar());
        assertEquals(0.85f, config.chat().localBlockSeverity(), 1e-6);
        assertEquals(DegradeAction.LOCAL_ONLY, config.degradation().forKind(FailureKind.OUTAGE));
        assertEquals(DegradeAction.ALLOW, config.degradation().forKind(FailureKind.BAD_KEY));
        // With the threat category, a timeout leads to review by default.
        assertEquals(DegradeAction.QUEUE_REVIEW, config.degradation().forKindAndCategory(FailureKind.TIMEOUT, Category.THREAT));
    }

    @Test
    void valuesAreClampedAndTheMatrixOverridden(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        File file = dir.resolve("automod.json").toFile();
        // Each value is outside its range: trailing slashes on the URL, connect 1, hard timeout
        // 999999, 0 threads, hold -5, 100000 chars, a two-character mask, severity 7, TTL 5, batch
        // 1000, and an unknown on_timeout word.
        Files.write(file.toPath(), ("{\"api\": {\"base_url\": \"https://api.example.test//\", \"api_key\": \"k\","
                + " \"connect_timeout_ms\": 1, \"hard_timeout_ms\": 999999, \"pool_threads\": 0},"
                + " \"chat\": {\"hold_ms\": -5, \"max_message_chars\": 100000, \"mask_char\": \"#!\", \"local_block_severity\": 7},"
                + " \"cache\": {\"ttl_ms\": 5}, \"batch\": {\"max_size\": 1000},"
                + " \"degradation\": {\"on_outage\": \"block\", \"on_timeout\": \"nonsense\", \"class_overrides\": {\"community\": \"censor\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        AutomodConfig config = AutomodConfig.load(file);
        // The trailing slashes are removed from the base URL.
        assertEquals("https://api.example.test", config.api().baseUrl());
        // Each value is pulled to its nearest bound: 1 rises to 50, 999999 falls to 30000, 0
        // threads rises to 1, -5 becomes 0, and 100000 falls to 512.
        assertEquals(50, config.api().connectTimeoutMillis());
        assertEquals(30000, config.api().hardTimeoutMillis());
        assertEquals(1, config.api().poolThreads());
        assertEquals(0, config.chat().holdMillis());
        assertEquals(512, config.chat().maxMessageChars());
        // Only the first character of "#!" is kept as the mask.
        assertEquals('#', config.chat().maskChar());
        // A severity of 7 is capped at 1.0; a TTL of 5 rises to 1000, and a batch size of 1000
        // falls to 64.
        assertEquals(1.0f, config.chat().localBlockSeverity(), 1e-6);
        assertEquals(1000, config.cache().ttlMillis());
        assertEquals(64, config.batch().maxSize());
        DegradationMatrix matrix = config.degradation();
        assertEquals(DegradeAction.BLOCK, matrix.forKind(FailureKind.OUTAGE));
        // The unknown word "nonsense" leaves on_timeout at its default of LOCAL_ONLY.
        assertEquals(DegradeAction.LOCAL_ONLY, matrix.forKind(FailureKind.TIMEOUT));
        // A class override only ever makes the action stricter.
        assertEquals(DegradeAction.CENSOR, matrix.forKindAndCategory(FailureKind.TIMEOUT, Category.PROFANITY));
        // For an outage, BLOCK is already stricter than the community override CENSOR, so it stays
        // BLOCK.
        assertEquals(DegradeAction.BLOCK, matrix.forKindAndCategory(FailureKind.OUTAGE, Category.PROFANITY));
    }
}
