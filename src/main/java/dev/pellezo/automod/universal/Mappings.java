package dev.pellezo.automod.universal;

import dev.pellezo.automod.core.config.AutomodConfig;
import dev.pellezo.automod.core.json.JsonParser;
import dev.pellezo.automod.core.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * One game version's entry of the compatibility matrix ({@code compatibility.json} beside this
 * class): for each key the server member that Hooks reaches by reflection, and for the hooked
 * keys the class and descriptor that the agent instruments. A key that the entry lacks throws
 * {@link NoSuchMethodException} with the key as its message.
 */
final class Mappings {
    /** The whole matrix, keyed by version string; read once. */
    static final JsonValue MATRIX = load();

    private final JsonValue entry;
    private final ClassLoader loader;

    Mappings(String version, ClassLoader loader) {
        this.entry = MATRIX.get(version);
        this.loader = loader;
    }

    private static JsonValue load() {
        try (InputStream input = Mappings.class.getResourceAsStream("compatibility.json")) {
            return JsonParser.parse(AutomodConfig.readAll(input));
        } catch (IOException exception) {
            throw new IllegalStateException("compatibility matrix unreadable", exception);
        }
    }

    Object invoke(String key, Object target, Object... args) throws ReflectiveOperationException {
        return method(key, target, args).invoke(target, args);
    }

    Object field(String key, Object target) throws ReflectiveOperationException {
        String name = member(key).get("field").asString(null);
        if (name == null) throw new NoSuchFieldException(key);
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // Declared further up the hierarchy.
            }
        }
        throw new NoSuchFieldException(key);
    }

    /** The public method named for key on the target's class that accepts these arguments. */
    Method method(String key, Object target, Object... args) throws NoSuchMethodException {
        return find(target.getClass(), key, args);
    }

    /** A text component of the server holding the given plain text. */
    Object literal(String text) throws ReflectiveOperationException {
        Class<?> owner = Class.forName(member("literal").get("class").asString(""), false, loader);
        return find(owner, "literal", new Object[] {text}).invoke(null, text);
    }

    private JsonValue member(String key) throws NoSuchMethodException {
        JsonValue member = entry.get(key);
        if (!member.isObject()) throw new NoSuchMethodException(key);
        return member;
    }

    /** Matched as BukkitChat matches: by name and count, a null fitting any parameter. */
    private Method find(Class<?> owner, String key, Object[] args) throws NoSuchMethodException {
        return BukkitChat.method(owner, member(key).get("method").asString(""), args);
    }
}
