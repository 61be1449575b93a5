/*
 * Static entry points that the platform's chat and login hooks call, with initialize required
 * first because every other method reads the static settings, sanctions and gate it assigns. A
 * chat call is taken over: the text goes to the gate, and the hook returns true because the
 * original call is re-invoked later. When the gate's result arrives, the follow-up work goes
 * through schedule, which uses the server's executor or a per-server queue that tick drains. That
 * work then replays, censors or drops the message and notifies the sender. Replays run with a
 * thread-local flag set, so chat and bukkit let the re-invoked call pass through.
 */
package dev.pellezo.automod.universal;

import dev.pellezo.automod.core.model.Action;
import dev.pellezo.automod.core.model.ChatSubmission;
import dev.pellezo.automod.core.model.SourceKind;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Static entry points for the platform chat and login hooks. */
public final class Hooks {
    /**
     * Set only inside replay; chat and bukkit return early while it is set, so a replayed original
     * call is not intercepted and resubmitted again.
     */
    private static final ThreadLocal<Boolean> REPLAY = new ThreadLocal<Boolean>();
    /**
     * Per-server task queues for servers that are not an Executor; schedule fills them and tick
     * drains them.
     */
    private static final ConcurrentHashMap<Object, ArrayBlockingQueue<Runnable>> TASKS =
            new ConcurrentHashMap<Object, ArrayBlockingQueue<Runnable>>();
    /**
     * Assigned by initialize; until it runs, chat, login and bukkit dereference null.
     */
    static Settings settings;
    static Sanctions sanctions;
    static ChatGate gate;
    /**
     * Time in milliseconds of the last printed error, used by error to print at most one line
     * every 30 seconds.
     */
    private static volatile long lastError;

    /**
     * Settings is built first because it supplies both the sanctions file path and the
     * configuration passed to the gate; the shutdown hook closes the gate when the JVM exits.
     */
    public static void initialize(String configPath) throws Exception {
        settings = new Settings(new File(configPath));
        sanctions = new Sanctions(settings.sanctionsFile);
        gate = new ChatGate(settings, sanctions);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                gate.close();
            }
        }, "automod-shutdown"));
    }

    public static void tick(Object server) {
        // Only a thread named "Server thread" drains the queue; calls from any other thread return
        // without running tasks.
        if (!Thread.currentThread().getName().equals("Server thread")) return;
        ArrayBlockingQueue<Runnable> queue = TASKS.get(server);
        if (queue == null) return;
        // At most 32 tasks run per call, so 100 queued tasks take four ticks (32, 32, 32, 4); a
        // task that throws is reported and the loop moves on to the next one.
        for (int i = 0; i < 32; i++) {
            Runnable task = queue.poll();
            if (task == null) return;
            try {
                task.run();
            } catch (RuntimeException exception) {
                error(exception);
            }
        }
    }

    static void schedule(Object server, final Runnable task) {
        // Executor servers run the task through their own executor; other servers get a queue
        // bounded at 512, and offer failing on a full queue raises IllegalStateException.
        if (server instanceof Executor) {
            ((Executor) server).execute(task);
            return;
        }
        ArrayBlockingQueue<Runnable> queue = TASKS.computeIfAbsent(server,
                (Object ignored) -> new ArrayBlockingQueue<Runnable>(512));
        if (!queue.offer(task)) throw new IllegalStateException("Server delivery queue is full");
    }

    /**
     * Returns true once it has taken over delivery, either by dropping the message or by
     * submitting it for a later replay, and false to leave the original call alone.
     */
    public static boolean chat(String version, Object playerList, String methodKey, final String method, final Object[] arguments) {
        // When Bukkit is on the class path, chat is left to the Bukkit event path in bukkit.
        if (Boolean.TRUE.equals(REPLAY.get()) || !settings.config.enabled() || hasBukkit(playerList.getClass().getClassLoader())) return false;
        try {
            final Mappings map = new Mappings(version, playerList.getClass().getClassLoader());
            final Object sender;
            final String text;
            // The "chat" shape carries the message in arguments[0] and the sender in arguments[1];
            // the other shape carries a translatable component whose first format argument is the
            // sender name and whose last is the text.
            if (methodKey.equals("chat")) {
                sender = arguments[1];
                text = (String) map.invoke("content", arguments[0]);
            } else {
                Object content = arguments[0];
                String translationKey;
                try {
                    translationKey = (String) map.invoke("translationKey", content);
                } catch (NoSuchMethodException unsupported) {
                    return false;
                }
                if (!"chat.type.text".equals(translationKey)) return false;
                Object[] formatArguments = (Object[]) map.invoke("translationArgs", content);
                if (formatArguments.length < 2) return false;
                String senderName = plain(map, formatArguments[0]);
                text = plain(map, formatArguments[formatArguments.length - 1]);
                // The sender is found by name among online players; with no match, the message
                // passes through.
                sender = findByName(map, playerList, senderName);
                if (sender == null) return false;
            }
            final Object profile = map.invoke("profile", sender);
            final String id = profileId(profile);
            final String name = profileName(profile);
            final Object server = map.invoke("server", playerList);
            // A sender already under an active sanction gets a notice, is also disconnected if
            // banned, and the message is dropped without going to the gate.
            Action active = sanctions.active(id);
            if (active != null) {
                notice(map, sender, "Чат временно недоступен из-за нарушения правил.");
                if (active == Action.BAN) disconnect(map, sender, "Доступ к серверу ограничен модерацией.");
                return true;
            }
            // Resolved now so the callback can later re-invoke the same method with the same
            // arguments.
            final Method original = map.method(methodKey, playerList, arguments);
            // The callback does not touch the game itself; it hands the work to schedule so it
            // runs on the server thread or through the server's executor.
            gate.submit(submission(id, name, text), result -> schedule(server, new Runnable() {
                public void run() {
                    try {
                        List<?> online;
                        try {
                            online = (List<?>) map.invoke("players", playerList);
                        } catch (NoSuchMethodException ignored) {
                            online = (List<?>) map.field("players", playerList);
                        }
                        // A sender who left before the verdict arrived is skipped entirely.
                        if (!online.contains(sender)) return;
                        // Sanctions are read again because one may have been applied since
                        // submission; an active one stops delivery unless the new action is BAN or
                        // MUTE.
                        Action current = sanctions.active(id);
                        if (current == Action.BAN) disconnect(map, sender, reason(result));
                        Action action = action(result);
                        if (current != null && action != Action.BAN && action != Action.MUTE) return;
                        // ALLOW and FLAG deliver the original message unchanged through replay, so
                        // this hook does not catch it a second time.
                        if (action == Action.ALLOW || action == Action.FLAG) {
                            replay(new Runnable() {
                                public void run() {
                                    try {
                                        original.invoke(playerList, arguments);
                                    } catch (ReflectiveOperationException exception) {
                                        throw new IllegalStateException(exception);
                                    }
                                }
                            });
                        } else if (action == Action.CENSOR) {
                            // For the "chat" shape the masked line is broadcast as a system
                            // message instead of the original; otherwise a cloned argument array
                            // with the component replaced is replayed, leaving the captured array
                            // unchanged.
                            String visible = masked(result, text);
                            if (methodKey.equals("chat")) {
                                map.invoke("system", playerList, map.literal("<" + name + "> " + visible), Boolean.FALSE);
                            } else {
                                Object[] visibleArguments = arguments.clone();
                                visibleArguments[0] = map.literal("<" + name + "> " + visible);
                                replay(new Runnable() {
                                    public void run() {
                                        try {
                                            original.invoke(playerList, visibleArguments);
                                        } catch (ReflectiveOperationException exception) {
                                            throw new IllegalStateException(exception);
                                        }
                                    }
                                });
                            }
                        }
                        // Every action other than ALLOW and FLAG, censoring included, tells the
                        // sender the reason.
                        if (action != Action.ALLOW && action != Action.FLAG) notice(map, sender, reason(result));
                    } catch (ReflectiveOperationException | RuntimeException exception) {
                        error(exception);
                    }
                }
            }));
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // A failure before submission is reported, and the message is suppressed only when
            // failure_action is "block".
            error(exception);
            return settings.failClosed;
        }
    }

    /**
     * Returns null to let the login continue, or a rejection reason for an actively banned
     * profile, as a String or a literal component to match the hooked method's return type.
     */
    public static Object login(String version, Object listener, Object profile) {
        try {
            Mappings map = new Mappings(version, listener.getClass().getClassLoader());
            String id;
            try {
                // The mapped profile id is preferred, and the reflective getter or record accessor
                // is used when no mapping exists.
                id = map.invoke("profileId", profile).toString();
            } catch (NoSuchMethodException unsupported) {
                id = profileId(profile);
            }
            if (!settings.config.enabled() || sanctions.active(id) != Action.BAN) return null;
            // The method is looked up only to read its return type.
            Method method = map.method("login", listener, null, profile);
            String reason = "Доступ к серверу ограничен модерацией.";
            return method.getReturnType() == String.class ? reason : map.literal(reason);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            error(exception);
            return null;
        }
    }

    public static void bukkit(Object event) {
        if (Boolean.TRUE.equals(REPLAY.get()) || !settings.config.enabled()) return;
        BukkitChat.handle(event);
    }

    static ChatSubmission submission(String id, String name, String text) {
        return ChatSubmission.builder().playerId(id).playerName(name).text(text)
                .channelId("chat").channelName("global").sourceKind(SourceKind.MESSAGE).build();
    }

    static Action action(ChatGate.Result result) {
        // Dry run always yields ALLOW; a failed or missing verdict becomes DELETE under
        // fail-closed and ALLOW otherwise.
        if (settings.config.dryRun()) return Action.ALLOW;
        if (result.failed || result.verdict == null) return settings.failClosed ? Action.DELETE : Action.ALLOW;
        return result.verdict.action();
    }

    static String reason(ChatGate.Result result) {
        // The verdict's public reason is used only when it is non-empty; otherwise the fixed text
        // depends on whether the check failed.
        if (result.verdict != null && result.verdict.reasonPublic() != null && !result.verdict.reasonPublic().isEmpty()) {
            return result.verdict.reasonPublic();
        }
        return result.failed
                ? "Проверка сообщения временно недоступна."
                : "Сообщение нарушает правила сервера.";
    }

    static String masked(ChatGate.Result result, String original) {
        String value = result.verdict == null ? null : result.verdict.maskedText();
        // Falls back to "***" when there is no masked text or it equals the original, so for
        // "hello" masked as "hello" the visible text is "***" and unchanged text is never shown as
        // censored.
        return value == null || value.isEmpty() || value.equals(original) ? "***" : value;
    }

    static void replay(Runnable task) {
        REPLAY.set(Boolean.TRUE);
        try {
            task.run();
        } finally {
            // Cleared in finally so a throwing task cannot leave the thread flagged, which would
            // make later chat on that thread bypass moderation.
            REPLAY.remove();
        }
    }

    static boolean hasBukkit(ClassLoader loader) {
        try {
            // Passing false to forName means the class is looked up without running its static
            // initializer.
            Class.forName("org.bukkit.Bukkit", false, loader);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    private static String plain(Mappings map, Object component) throws ReflectiveOperationException {
        // Format arguments may already be plain strings, so only non-strings go through the
        // mapping.
        return component instanceof String ? (String) component : (String) map.invoke("plain", component);
    }

    /**
     * Scans online players in list order and returns the first whose profile name matches exactly,
     * or null.
     */
    private static Object findByName(Mappings map, Object playerList, String name) throws ReflectiveOperationException {
        List<?> players;
        try {
            players = (List<?>) map.invoke("players", playerList);
        } catch (NoSuchMethodException ignored) {
            players = (List<?>) map.field("players", playerList);
        }
        for (Object player : players) {
            if (profileName(map.invoke("profile", player)).equals(name)) return player;
        }
        return null;
    }

    /**
     * Tries the JavaBean getter and then the record-style accessor, so profile classes exposing
     * either form work.
     */
    private static Object profileValue(Object profile, String getter, String record) throws ReflectiveOperationException {
        try {
            return profile.getClass().getMethod(getter).invoke(profile);
        } catch (NoSuchMethodException ignored) {
            return profile.getClass().getMethod(record).invoke(profile);
        }
    }

    static String profileId(Object profile) throws ReflectiveOperationException {
        Object value = profileValue(profile, "getId", "id");
        // A non-UUID id throws, which chat turns into the failure path and its failClosed result.
        if (!(value instanceof UUID)) throw new IllegalArgumentException("Missing player UUID");
        return value.toString();
    }

    private static String profileName(Object profile) throws ReflectiveOperationException {
        return (String) profileValue(profile, "getName", "name");
    }

    private static void notice(Mappings map, Object player, String reason) {
        // Skipped entirely when offender notification is off; reflection failures are only
        // reported, so callers carry on.
        if (!settings.config.chat().notifyOffender()) return;
        try {
            Object component = map.literal(reason);
            try {
                map.invoke("notice", player, component);
            } catch (NoSuchMethodException ignored) {
                map.invoke("noticeLegacy", player, component, new UUID(0L, 0L));
            }
        } catch (ReflectiveOperationException exception) {
            error(exception);
        }
    }

    private static void disconnect(Mappings map, Object player, String reason) throws ReflectiveOperationException {
        // Disconnecting goes through the player's connection field, first with a component and
        // then with a plain string.
        Object connection = map.field("connection", player);
        try {
            map.invoke("disconnect", connection, map.literal(reason));
        } catch (NoSuchMethodException ignored) {
            map.invoke("disconnect", connection, reason);
        }
    }

    /**
     * Synchronized with a 30-second window: the first error in a window prints one line and later
     * ones are dropped. The method name is appended only for NoSuchMethodException messages of 1
     * to 30 letters or underscores.
     */
    static synchronized void error(Exception exception) {
        long now = System.currentTimeMillis();
        if (now - lastError > 30000L) {
            lastError = now;
            String method = exception instanceof NoSuchMethodException
                    && exception.getMessage() != null
                    && exception.getMessage().matches("[A-Za-z_]{1,30}")
                    ? " (" + exception.getMessage() + ")" : "";
            System.err.println("[Automod] platform operation failed: "
                    + exception.getClass().getSimpleName() + method + "; check compatibility matrix");
        }
    }
}
