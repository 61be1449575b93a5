/*
 * Moderates Bukkit and Paper chat and login events using reflection only, so no server API is
 * needed at compile time. Login events are checked against active sanctions. Chat from sanctioned
 * players is cancelled with a notice. Asynchronous chat blocks on the ChatGate future and edits or
 * cancels the event in place. Synchronous chat is cancelled at once and re-sent from a gate
 * callback. Kicks, notices and re-sends run through Hooks.schedule on the server thread.
 */
package dev.pellezo.automod.universal;

import dev.pellezo.automod.core.model.Action;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

final class BukkitChat {
  /**
   * Remembers events already processed so a repeated call for the same event returns early; weak
   * keys let finished events be garbage-collected.
   */
  private static final Map<Object, Boolean> HANDLED = Collections.synchronizedMap(new WeakHashMap<>());

  static void handle(Object event) {
    String type = event.getClass().getName();
    // Matches exact class names, so subclasses of these events are ignored too.
    if (!type.equals("org.bukkit.event.player.AsyncPlayerChatEvent") && !type.equals("io.papermc.paper.event.player.AsyncChatEvent") && !type.equals("org.bukkit.event.player.PlayerLoginEvent")) return;
    // put returns the previous value, so a non-null result means this event was already handled.
    if (HANDLED.put(event, true) != null) return;
    try {
      ClassLoader loader = event.getClass().getClassLoader();
      // Loaded through the event's own class loader without initializing, so the agent resolves
      // the same Bukkit classes the server uses.
      Class<?> bukkit = Class.forName("org.bukkit.Bukkit", false, loader);
      Object manager = callStatic(bukkit, "getPluginManager");
      Object nativePlugin = call(manager, "getPlugin", "Automod");
      // The exception is caught at the bottom of this method and reported through Hooks.error, so
      // no chat is moderated while that plugin is loaded.
      if (nativePlugin != null) throw new IllegalStateException("Remove the separate Automod plugin before using the universal agent");
      Object player = call(event, "getPlayer");
      String uuid = call(player, "getUniqueId").toString();
      Action sanction = Hooks.sanctions.active(uuid);
      if (type.endsWith("PlayerLoginEvent")) {
        // Only BAN blocks login; other sanctions still let the player join.
        if (sanction == Action.BAN) {
          Class<?> result = Class.forName("org.bukkit.event.player.PlayerLoginEvent$Result", false, loader);
          Object banned = result.getField("KICK_BANNED").get(null);
          call(event, "disallow", banned, "Доступ к серверу ограничен модерацией.");
        }
        return;
      }
      // Events already cancelled by another listener are left untouched.
      if (Boolean.TRUE.equals(call(event, "isCancelled"))) return;
      // On Paper servers the chat is handled through AsyncChatEvent instead.
      if (type.endsWith("AsyncPlayerChatEvent")) {
        // When the Paper event class can be loaded, the legacy event is skipped so each message is
        // moderated once.
        try { Class.forName("io.papermc.paper.event.player.AsyncChatEvent", false, loader); return; } catch (ClassNotFoundException ignored) {}
      }
      String bypass = Hooks.settings.config.chat().bypassPermission();
      // The bypass permission counts only for players with no active sanction; an empty permission
      // string turns the check off.
      if (sanction == null && !bypass.isEmpty() && Boolean.TRUE.equals(call(player, "hasPermission", bypass))) return;
      String name = (String) call(player, "getName");
      boolean paper = type.endsWith("AsyncChatEvent");
      // Paper messages are components, flattened to plain text with the Adventure plain
      // serializer.
      String text = paper ? plain(call(event, "message"), loader) : (String) call(event, "getMessage");
      Object craftServer = callStatic(bukkit, "getServer");
      Object server = call(craftServer, "getServer");
      // Sanctioned players are silenced locally without contacting the moderation service.
      if (sanction != null) {
        call(event, "setCancelled", true);
        Hooks.schedule(server, () -> notifyPlayer(player, "Чат временно недоступен из-за нарушения правил."));
        return;
      }
      boolean asynchronous = Boolean.TRUE.equals(call(event, "isAsynchronous"));
      if (asynchronous) {
        ChatGate.Result result;
        try {
          // Blocks the chat thread for at most waitMillis plus the API hard timeout; for example
          // 1500 + 3000 gives 4500 ms.
          result = Hooks.gate.submit(Hooks.submission(uuid, name, text), null).get(Hooks.settings.waitMillis + Hooks.settings.config.api().hardTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
          // Restores the interrupt flag; the failed result is then handled the same way as a
          // timeout.
          Thread.currentThread().interrupt();
          result = new ChatGate.Result(null, true);
        } catch (Exception error) {
          result = new ChatGate.Result(null, true);
        }
        Action action = Hooks.action(result);
        if (action == Action.ALLOW || action == Action.FLAG) return;
        // Legacy events can be rewritten in place, but Paper events are cancelled, and for CENSOR
        // the masked line is re-sent to a copy of the viewers on the server thread.
        if (action == Action.CENSOR && !paper) {
          call(event, "setMessage", Hooks.masked(result, text));
        } else {
          call(event, "setCancelled", true);
          if (action == Action.CENSOR) {
            // Copied now so the scheduled send does not read the event's collection after the
            // event is done.
            List<?> viewers = new ArrayList<>((Collection<?>) call(event, "viewers"));
            String masked = "<" + name + "> " + Hooks.masked(result, text);
            Hooks.schedule(server, () -> send(viewers, masked, loader));
          }
        }
        ChatGate.Result finalResult = result;
        Hooks.schedule(server, () -> finish(player, finalResult));
        return;
      }
      // Synchronous path: the original message is suppressed, and text reaches viewers only after
      // the verdict arrives in the callback.
      call(event, "setCancelled", true);
      List<?> viewers = new ArrayList<>((Collection<?>) call(event, paper ? "viewers" : "getRecipients"));
      // The legacy format is filled with the display name and the message text.
      String format = paper ? null : (String) call(event, "getFormat");
      String display = (String) call(player, "getDisplayName");
      Hooks.gate.submit(Hooks.submission(uuid, name, text), outcome -> Hooks.schedule(server, () -> {
        try {
          // Players who left before the verdict get no broadcast and no follow-up.
          if (!Boolean.TRUE.equals(call(player, "isOnline"))) return;
          Action action = Hooks.action(outcome);
          // Any other action, such as a BAN, drops the message but still runs finish.
          if (action == Action.ALLOW || action == Action.FLAG || action == Action.CENSOR) {
            String shown = action == Action.CENSOR ? Hooks.masked(outcome, text) : text;
            String message = paper ? "<" + name + "> " + shown : String.format(format, display, shown);
            send(viewers, message, loader);
          }
          finish(player, outcome);
        } catch (ReflectiveOperationException | RuntimeException error) {
          Hooks.error(error);
        }
      }));
    } catch (ReflectiveOperationException | RuntimeException error) {
      Hooks.error(error);
    }
  }

  /**
   * BAN kicks the player with the verdict reason; any other action except ALLOW and FLAG sends the
   * reason only when notifyOffender is enabled.
   */
  private static void finish(Object player, ChatGate.Result result) {
    try {
      Action action = Hooks.action(result);
      if (action == Action.BAN) call(player, "kickPlayer", Hooks.reason(result));
      else if (action != Action.ALLOW && action != Action.FLAG && Hooks.settings.config.chat().notifyOffender()) notifyPlayer(player, Hooks.reason(result));
    } catch (ReflectiveOperationException error) { Hooks.error(error); }
  }

  private static void notifyPlayer(Object player, String reason) {
    try { call(player, "sendMessage", reason); } catch (ReflectiveOperationException error) { Hooks.error(error); }
  }

  /**
   * Tries sendMessage with a String on each viewer; when no such method matches, it wraps the text
   * in an Adventure Component and retries. Failures are reported per viewer and the loop
   * continues.
   */
  private static void send(List<?> viewers, String text, ClassLoader loader) {
    for (Object viewer : viewers) {
      try { call(viewer, "sendMessage", text); }
      catch (NoSuchMethodException ignored) {
        try {
          Class<?> component = Class.forName("net.kyori.adventure.text.Component", false, loader);
          call(viewer, "sendMessage", callStatic(component, "text", text));
        } catch (ReflectiveOperationException error) { Hooks.error(error); }
      } catch (ReflectiveOperationException error) { Hooks.error(error); }
    }
  }

  /**
   * Uses the serializer from the server's class loader, so the component and serializer classes
   * match.
   */
  private static String plain(Object component, ClassLoader loader) throws ReflectiveOperationException {
    Class<?> serializer = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer", false, loader);
    return (String) call(callStatic(serializer, "plainText"), "serialize", component);
  }

  private static Object callStatic(Class<?> owner, String name, Object... args) throws ReflectiveOperationException {
    return method(owner, name, args).invoke(null, args);
  }

  private static Object call(Object receiver, String name, Object... args) throws ReflectiveOperationException {
    return method(receiver.getClass(), name, args).invoke(receiver, args);
  }

  /**
   * Returns the first public or inherited method with this name and argument count whose
   * parameters accept every non-null argument; a null argument fits any parameter. setAccessible
   * lets public methods declared on non-public implementation classes be invoked.
   */
  static Method method(Class<?> owner, String name, Object[] args) throws NoSuchMethodException {
    for (Method candidate : owner.getMethods()) {
      if (!candidate.getName().equals(name) || candidate.getParameterTypes().length != args.length) continue;
      boolean matches = true;
      Class<?>[] types = candidate.getParameterTypes();
      for (int index = 0; index < types.length; index++) {
        // A Boolean argument also fits a primitive boolean parameter.
        if (args[index] != null && !types[index].isInstance(args[index]) && !(types[index] == Boolean.TYPE && args[index] instanceof Boolean)) matches = false;
      }
      if (matches) {
        candidate.setAccessible(true);
        return candidate;
      }
    }
    throw new NoSuchMethodException(name);
  }
}
