/*
 * Holds the mod's settings, built once from a JSON document and read afterwards only through
 * getters. Each nested section (Api, Breaker, Chat, Cache, Batch, Hybrid) is built from its own
 * child node of the root object, with a fallback value and, for numbers, a clamp into a fixed
 * range, so later code never has to range-check. The normalizer and degradation sections are
 * delegated to their own fromJson factories, and local_rules is kept as the raw node. Callers use
 * load for a file, parse for a string, or defaults for an empty object.
 */
package dev.pellezo.automod.core.config;

import dev.pellezo.automod.core.json.JsonParser;
import dev.pellezo.automod.core.json.JsonValue;
import dev.pellezo.automod.core.text.NormalizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The parsed, validated, immutable mod configuration. Every field the loader
 * cares about has a typed accessor; numeric values are clamped to their
 * allowed ranges.
 */
public final class AutomodConfig {

    private final boolean enabled;
    private final boolean dryRun;
    /**
     * Each section object is built in the constructor below and never replaced, so every getter
     * returns the same instance for the life of this config.
     */
    private final Api api;
    private final Breaker breaker;
    private final Chat chat;
    private final Cache cache;
    private final Batch batch;
    private final Hybrid hybrid;
    private final NormalizerOptions normalizer;
    private final DegradationMatrix degradation;
    /**
     * Kept unparsed; whoever reads the local rules interprets this node.
     */
    private final JsonValue localRules;

    public static final class Api {
        private final String baseUrl;
        private final String apiKey;
        private final String projectId;
        private final int connectTimeoutMillis;
        private final int readTimeoutMillis;
        private final int hardTimeoutMillis;
        private final int poolThreads;
        private final int queueCapacity;
        private final String caBundle;
        private final String userAgent;

        Api(JsonValue node) {
            // Whitespace and every trailing slash are stripped, so callers can append paths that
            // start with a slash without producing a double slash.
            this.baseUrl = trimTrailingSlash(node.get("base_url").asString("https://api.moderator.su"));
            this.apiKey = node.get("api_key").asString("");
            this.projectId = node.get("project_id").asString("");
            // Out-of-range values are pulled to the nearest bound rather than rejected: 10 becomes
            // 50 and 45000 becomes 30000.
            this.connectTimeoutMillis = clamp(node.get("connect_timeout_ms").asInt(700), 50, 30000);
            this.readTimeoutMillis = clamp(node.get("read_timeout_ms").asInt(1200), 50, 30000);
            // The lower bound here is 100 rather than the 50 used for the connect and read
            // timeouts.
            this.hardTimeoutMillis = clamp(node.get("hard_timeout_ms").asInt(1500), 100, 30000);
            this.poolThreads = clamp(node.get("pool_threads").asInt(4), 1, 64);
            this.queueCapacity = clamp(node.get("queue_capacity").asInt(128), 1, 8192);
            this.caBundle = node.get("ca_bundle").asString("");
            this.userAgent = node.get("user_agent").asString("automod-minecraft/0.1.0");
        }

        public String baseUrl() { return baseUrl; }
        public String apiKey() { return apiKey; }
        public String projectId() { return projectId; }
        public int connectTimeoutMillis() { return connectTimeoutMillis; }
        public int readTimeoutMillis() { return readTimeoutMillis; }
        public int hardTimeoutMillis() { return hardTimeoutMillis; }
        public int poolThreads() { return poolThreads; }
        public int queueCapacity() { return queueCapacity; }
        public String caBundle() { return caBundle; }
        public String userAgent() { return userAgent; }
        /** True when both an API key and a base URL are set. */
        public boolean configured() { return !apiKey.isEmpty() && !baseUrl.isEmpty(); }
    }

    public static final class Breaker {
        private final int failureThreshold;
        private final long windowMillis;
        private final long openMillis;
        private final int halfOpenProbes;

        Breaker(JsonValue node) {
            this.failureThreshold = clamp(node.get("failure_threshold").asInt(5), 1, 1000);
            // The int overload of clamp is chosen because asInt yields an int, and the result is
            // widened into the long field; the bounds fit in an int.
            this.windowMillis = clamp(node.get("window_ms").asInt(30000), 100, 600000);
            this.openMillis = clamp(node.get("open_ms").asInt(15000), 100, 600000);
            this.halfOpenProbes = clamp(node.get("half_open_probes").asInt(2), 1, 64);
        }

        public int failureThreshold() { return failureThreshold; }
        public long windowMillis() { return windowMillis; }
        public long openMillis() { return openMillis; }
        public int halfOpenProbes() { return halfOpenProbes; }
    }

    public static final class Chat {
        private final long holdMillis;
        private final ChatMode mode;
        private final SignedChatStrategy signedChatStrategy;
        private final int maxMessageChars;
        private final char maskChar;
        private final boolean notifyOffender;
        private final String bypassPermission;
        private final float localBlockSeverity;
        private final float localCensorSeverity;
        private final boolean moderateStaff;

        Chat(JsonValue node) {
            this.holdMillis = clamp(node.get("hold_ms").asInt(400), 0, 5000);
            // An absent or unrecognised mode code falls back to REWRITE_IN_PLACE, because fromCode
            // returns its fallback for null and for any code that matches no constant.
            this.mode = ChatMode.fromCode(node.get("mode").asString(null), ChatMode.REWRITE_IN_PLACE);
            this.signedChatStrategy = SignedChatStrategy.fromCode(
                    node.get("signed_chat_strategy").asString(null), SignedChatStrategy.AUTO);
            // Whatever the JSON says, the limit lies between 16 and 512 characters.
            this.maxMessageChars = clamp(node.get("max_message_chars").asInt(100), 16, 512);
            String mask = node.get("mask_char").asString("*");
            // Only the first character of the string is used, so "#!" gives '#', and an empty
            // string gives '*'.
            this.maskChar = mask.isEmpty() ? '*' : mask.charAt(0);
            this.notifyOffender = node.get("notify_offender").asBoolean(true);
            this.bypassPermission = node.get("bypass_permission").asString("automod.bypass");
            // The threshold is clamped in double precision and then narrowed to float, so 1.7
            // becomes 1.0f and -0.2 becomes 0.0f.
            this.localBlockSeverity = (float) clampDouble(node.get("local_block_severity").asDouble(0.85), 0.0, 1.0);
            this.localCensorSeverity = (float) clampDouble(node.get("local_censor_severity").asDouble(0.5), 0.0, 1.0);
            this.moderateStaff = node.get("moderate_staff").asBoolean(false);
        }

        public long holdMillis() { return holdMillis; }
        public ChatMode mode() { return mode; }
        public SignedChatStrategy signedChatStrategy() { return signedChatStrategy; }
        public int maxMessageChars() { return maxMessageChars; }
        public char maskChar() { return maskChar; }
        public boolean notifyOffender() { return notifyOffender; }
        public String bypassPermission() { return bypassPermission; }
        public float localBlockSeverity() { return localBlockSeverity; }
        public float localCensorSeverity() { return localCensorSeverity; }
        public boolean moderateStaff() { return moderateStaff; }
    }

    public static final class Cache {
        private final int capacity;
        private final long ttlMillis;
        private final int hotCapacity;
        private final long hotTtlMillis;

        Cache(JsonValue node) {
            // Main cache size and TTL; the TTL range runs from 1 second to 86400000 ms, which is
            // 24 hours.
            this.capacity = clamp(node.get("capacity").asInt(4096), 16, 262144);
            this.ttlMillis = clamp(node.get("ttl_ms").asInt(600000), 1000, 86400000);
            this.hotCapacity = clamp(node.get("hot_capacity").asInt(512), 16, 65536);
            // The hot tier has its own, smaller TTL range: 1 second to 3600000 ms, which is 1
            // hour.
            this.hotTtlMillis = clamp(node.get("hot_ttl_ms").asInt(15000), 1000, 3600000);
        }

        public int capacity() { return capacity; }
        public long ttlMillis() { return ttlMillis; }
        public int hotCapacity() { return hotCapacity; }
        public long hotTtlMillis() { return hotTtlMillis; }
    }

    public static final class Batch {
        private final boolean enabled;
        private final int maxSize;
        private final long windowMillis;
        private final int queueCapacity;

        Batch(JsonValue node) {
            this.enabled = node.get("enabled").asBoolean(true);
            this.maxSize = clamp(node.get("max_size").asInt(16), 1, 64);
            // The batching window is kept between 1 and 500 ms.
            this.windowMillis = clamp(node.get("window_ms").asInt(25), 1, 500);
            this.queueCapacity = clamp(node.get("queue_capacity").asInt(256), 1, 8192);
        }

        public boolean enabled() { return enabled; }
        public int maxSize() { return maxSize; }
        public long windowMillis() { return windowMillis; }
        public int queueCapacity() { return queueCapacity; }
    }

    public static final class Hybrid {
        private final boolean refuseWhenBukkitPresent;
        private final boolean refuseWhenForgePresent;

        Hybrid(JsonValue node) {
            this.refuseWhenBukkitPresent = node.get("refuse_when_bukkit_present").asBoolean(true);
            // The two hybrid flags have opposite defaults: true for the Bukkit check and false for
            // the Forge check.
            this.refuseWhenForgePresent = node.get("refuse_when_forge_present").asBoolean(false);
        }

        public boolean refuseWhenBukkitPresent() { return refuseWhenBukkitPresent; }
        public boolean refuseWhenForgePresent() { return refuseWhenForgePresent; }
    }

    /**
     * Each nested section reads only its own child node, so a missing or malformed section affects
     * only that section's values.
     */
    private AutomodConfig(JsonValue root) {
        this.enabled = root.get("enabled").asBoolean(true);
        this.dryRun = root.get("dry_run").asBoolean(false);
        this.api = new Api(root.get("api"));
        this.breaker = new Breaker(root.get("breaker"));
        this.chat = new Chat(root.get("chat"));
        this.cache = new Cache(root.get("cache"));
        this.batch = new Batch(root.get("batch"));
        this.hybrid = new Hybrid(root.get("hybrid"));
        this.normalizer = NormalizerOptions.fromJson(root.get("normalizer"));
        // Degradation overrides are layered on top of DegradationMatrix.defaults() inside
        // fromJson.
        this.degradation = DegradationMatrix.fromJson(root.get("degradation"));
        this.localRules = root.get("local_rules");
    }

    /** All-defaults config. */
    public static AutomodConfig defaults() {
        // An empty object sends every section down its fallback path.
        return new AutomodConfig(JsonParser.parse("{}"));
    }

    public static AutomodConfig parse(String json) {
        return new AutomodConfig(JsonParser.parse(json));
    }

    /**
     * The stream is closed in the finally block whether reading or parsing succeeds or throws, so
     * a parse error does not leak the file handle.
     */
    public static AutomodConfig load(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return parse(readAll(in));
        } finally {
            in.close();
        }
    }

    /**
     * Reads the stream until it is exhausted, but does not close it; the caller owns the stream.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int read;
        // read returns -1 at end of stream; the loop stops on any non-positive count.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two 4096-byte reads is still decoded correctly.
        return new String(out.toByteArray(), "UTF-8");
    }

    public boolean enabled() { return enabled; }
    public boolean dryRun() { return dryRun; }
    public Api api() { return api; }
    public Breaker breaker() { return breaker; }
    public Chat chat() { return chat; }
    public Cache cache() { return cache; }
    public Batch batch() { return batch; }
    public Hybrid hybrid() { return hybrid; }
    public NormalizerOptions normalizer() { return normalizer; }
    public DegradationMatrix degradation() { return degradation; }
    /** Raw local rules JSON node. */
    public JsonValue localRulesJson() { return localRules; }

    /**
     * Returns min if value is below it and max if above, otherwise value, for example clamp(0, 1,
     * 64) gives 1; the bounds are expected to satisfy min <= max.
     */
    static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    static long clamp(long value, long min, long max) {
        return value < min ? min : value > max ? max : value;
    }

    static double clampDouble(double value, double min, double max) {
        return value < min ? min : value > max ? max : value;
    }

    private static String trimTrailingSlash(String url) {
        // A null URL is treated as empty instead of throwing.
        String s = url == null ? "" : url.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
