/*
 * Reads the configuration file twice: as raw JSON for the "universal" section and through
 * AutomodConfig.load for everything else. It validates the API settings and derives the failure
 * mode, the wait bound and the sanctions file path. Any invalid value throws, which stops
 * initialize.
 */
package dev.pellezo.automod.universal;

import dev.pellezo.automod.core.config.AutomodConfig;
import dev.pellezo.automod.core.json.JsonParser;
import dev.pellezo.automod.core.json.JsonValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;

/** Immutable configuration for the platform hooks. */
public final class Settings {
    public final AutomodConfig config;
    public final boolean failClosed;
    public final int waitMillis;
    public final File sanctionsFile;

    public Settings(File configFile) throws IOException {
        JsonValue raw;
        try (FileInputStream input = new FileInputStream(configFile)) {
            raw = JsonParser.parse(AutomodConfig.readAll(input));
        }
        config = AutomodConfig.load(configFile);
        // Both a configured API and a non-empty project id are required.
        if (!config.api().configured() || config.api().projectId().isEmpty()) {
            throw new IllegalArgumentException("API key and project_id are required");
        }
        URI uri = URI.create(config.api().baseUrl());
        String host = uri.getHost();
        // getHost returns IPv6 literals in brackets, hence the comparison with "[::1]".
        boolean local = "127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host);
        // HTTPS is accepted for any host and HTTP only for loopback; user info, a missing host, a
        // query or a fragment are rejected.
        if (!("https".equals(uri.getScheme())
                || ("http".equals(uri.getScheme()) && local))
                || uri.getUserInfo() != null || host == null
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException(
                    "API base_url must use HTTPS (HTTP is allowed only on loopback)");
        }
        // Defaults to "allow", and any value other than "allow" or "block" is rejected.
        String failure = raw.get("universal").get("failure_action").asString("allow");
        if (!"allow".equals(failure) && !"block".equals(failure)) {
            throw new IllegalArgumentException("Unknown failure_action");
        }
        failClosed = "block".equals(failure);
        // Clamped to 2000 to 15000 with a default of 10000, so 500 becomes 2000 and 60000 becomes
        // 15000.
        waitMillis = Math.max(2000, Math.min(15000,
                raw.get("universal").get("wait_ms").asInt(10000)));
        // The state sits beside the config file under an absolute path, so "automod.json" gives
        // "automod.json.sanctions.json".
        sanctionsFile = new File(configFile.getAbsolutePath() + ".sanctions.json");
    }
}
