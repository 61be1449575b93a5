/*
 * Holds one message to moderate as an immutable value, built through Builder and copied with
 * changes through toBuilder or withText. The constructor takes a snapshot of the builder's current
 * values, including a copy of the context list. Neither the builder nor the caller can alter a
 * submission once it is built. Ids and names are carried as given, without validation.
 */
package dev.pellezo.automod.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Input unit: one message through the pipeline, regardless of source kind.
 *
 * <p>{@code playerId}/{@code playerName} are opaque labels. A null text becomes empty and a
 * null source kind becomes {@link SourceKind#MESSAGE}.
 */
public final class ChatSubmission {

    private final String playerId;
    private final String playerName;
    private final String channelId;
    private final String channelName;
    private final String text;
    private final SourceKind sourceKind;
    private final boolean staff;
    private final boolean signed;
    private final List<String> previous;
    private final String externalRef;

    private ChatSubmission(Builder b) {
        this.playerId = b.playerId;
        this.playerName = b.playerName;
        this.channelId = b.channelId;
        this.channelName = b.channelName;
        this.text = b.text == null ? "" : b.text;
        this.sourceKind = b.sourceKind == null ? SourceKind.MESSAGE : b.sourceKind;
        this.staff = b.staff;
        this.signed = b.signed;
        // Null and empty context share one immutable empty list; otherwise the list is copied at
        // build time, so later edits to the list passed to Builder.previous do not show through.
        this.previous = b.previous == null || b.previous.isEmpty()
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(b.previous));
        this.externalRef = b.externalRef;
    }

    /** Opaque author identifier. */
    public String playerId() { return playerId; }

    /** Opaque display/context name. */
    public String playerName() { return playerName; }

    /** Channel identifier. */
    public String channelId() { return channelId; }

    public String channelName() { return channelName; }

    public String text() { return text; }

    public SourceKind sourceKind() { return sourceKind; }

    /** Author has an administrative role. */
    public boolean staff() { return staff; }

    /** Message carries a valid signature. */
    public boolean signed() { return signed; }

    /** Previous messages, for context. */
    public List<String> previous() { return previous; }

    /** Optional opaque correlation identifier. */
    public String externalRef() { return externalRef; }

    /** Returns a copy of this submission with {@code text} replaced; all other fields are preserved. */
    public ChatSubmission withText(String replacement) {
        // A null replacement becomes empty text, like any null text at build time.
        return toBuilder().text(replacement).build();
    }

    public Builder toBuilder() {
        Builder b = new Builder();
        b.playerId = playerId;
        b.playerName = playerName;
        b.channelId = channelId;
        b.channelName = channelName;
        b.text = text;
        b.sourceKind = sourceKind;
        b.staff = staff;
        b.signed = signed;
        // Copied into a mutable list so the builder can be edited without touching this
        // submission; empty context becomes a new empty ArrayList.
        b.previous = new ArrayList<String>(previous);
        b.externalRef = externalRef;
        return b;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String playerId;
        private String playerName;
        private String channelId;
        private String channelName;
        private String text;
        /**
         * Defaults to MESSAGE, and an explicit null set later is also mapped to MESSAGE by the
         * constructor.
         */
        private SourceKind sourceKind = SourceKind.MESSAGE;
        private boolean staff;
        private boolean signed;
        private List<String> previous;
        private String externalRef;

        public Builder playerId(String v) { this.playerId = v; return this; }
        public Builder playerName(String v) { this.playerName = v; return this; }
        public Builder channelId(String v) { this.channelId = v; return this; }
        public Builder channelName(String v) { this.channelName = v; return this; }
        public Builder text(String v) { this.text = v; return this; }
        public Builder sourceKind(SourceKind v) { this.sourceKind = v; return this; }
        public Builder staff(boolean v) { this.staff = v; return this; }
        public Builder signed(boolean v) { this.signed = v; return this; }
        /**
         * Stores the reference only; the copy is made when build() runs.
         */
        public Builder previous(List<String> v) { this.previous = v; return this; }
        public Builder externalRef(String v) { this.externalRef = v; return this; }

        public ChatSubmission build() {
            // Each call creates a separate submission from the current values, so one builder can
            // produce several variants.
            return new ChatSubmission(this);
        }
    }
}
