/*
 * Keeps each player's mute or ban with an expiry time in memory. The constructor loads the state
 * from a JSON array, and apply rewrites the whole file after each change. Both active and apply
 * synchronize on the instance, and save runs only from apply under that lock. Expired entries are
 * ignored by active and removed the next time the file is written.
 */
package dev.pellezo.automod.universal;

import dev.pellezo.automod.core.config.AutomodConfig;
import dev.pellezo.automod.core.json.JsonParser;
import dev.pellezo.automod.core.json.JsonValue;
import dev.pellezo.automod.core.json.JsonWriter;
import dev.pellezo.automod.core.model.Action;
import dev.pellezo.automod.core.model.Verdict;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Persistent mute and ban state. */
public final class Sanctions {
    private final File file;
    /**
     * Keyed by the player id string, guarded by this instance's lock.
     */
    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    private static final class Entry {
        final Action action;
        /**
         * Expiry in epoch milliseconds, where Long.MAX_VALUE means permanent.
         */
        final long until;

        Entry(Action action, long until) {
            this.action = action;
            this.until = until;
        }
    }

    public Sanctions(File file) throws IOException {
        this.file = file;
        // A missing file starts with no sanctions.
        if (!file.isFile()) return;
        try (FileInputStream input = new FileInputStream(file)) {
            for (JsonValue value : JsonParser.parse(AutomodConfig.readAll(input)).asArray()) {
                String id = value.get("id").asString("");
                Action action = Action.fromCode(value.get("action").asString(""));
                // Any id that is not 36 hex digits and dashes, or any action other than MUTE or
                // BAN, fails the whole load with IOException; a missing until loads as permanent.
                if (id.matches("[a-fA-F0-9-]{36}")
                        && (action == Action.MUTE || action == Action.BAN)) {
                    entries.put(id, new Entry(action, value.get("until").asLong(Long.MAX_VALUE)));
                } else {
                    throw new IOException("Invalid sanction state");
                }
            }
        }
    }

    public synchronized Action active(String playerId) {
        Entry entry = entries.get(playerId);
        // Expired entries answer null here but stay in the map until the next save.
        if (entry == null || entry.until <= System.currentTimeMillis()) return null;
        return entry.action;
    }

    public synchronized void apply(String playerId, Verdict verdict) throws IOException {
        Action action = verdict.action();
        if (action != Action.MUTE && action != Action.BAN) return;
        // A missing, zero or negative duration means permanent; positive durations are capped at
        // 315,360,000 seconds, so 600 seconds expires at now + 600,000 ms.
        long seconds = verdict.sanction() == null ? 0L : verdict.sanction().durationSeconds();
        long until = seconds <= 0L ? Long.MAX_VALUE
                : System.currentTimeMillis() + Math.min(seconds, 315_360_000L) * 1000L;
        Entry previous = entries.get(playerId);
        // While an older sanction is still active, a MUTE never replaces a BAN, and a repeat of
        // the same action keeps the later expiry: a mute ending in 10 minutes plus a new 5-minute
        // mute still ends in 10 minutes.
        if (previous != null && previous.until > System.currentTimeMillis()) {
            if (previous.action == Action.BAN && action == Action.MUTE) return;
            if (previous.action == action) until = Math.max(until, previous.until);
        }
        // The map is updated before saving, so a failing save still leaves the sanction in effect
        // in memory.
        entries.put(playerId, new Entry(action, until));
        save();
    }

    private void save() throws IOException {
        JsonWriter writer = new JsonWriter().beginArray();
        for (Iterator<Map.Entry<String, Entry>> iterator = entries.entrySet().iterator();
             iterator.hasNext();) {
            Map.Entry<String, Entry> item = iterator.next();
            if (item.getValue().until <= System.currentTimeMillis()) {
                iterator.remove();
                continue;
            }
            writer.beginObject().field("id", item.getKey())
                    .field("action", item.getValue().action.code())
                    .field("until", item.getValue().until).end();
        }
        writer.end();
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        // The JSON is written to a temporary file in the same directory and atomically moved over
        // the target, so readers see either the old file or the new one; the finally deletes the
        // temporary file when the move did not happen.
        Path temporary = Files.createTempFile(parent.toPath(), "automod-sanctions-", ".tmp");
        try {
            Files.write(temporary,
                    writer.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temporary, file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
