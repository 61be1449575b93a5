/*
 * Maps each moderation category to a fixed Russian chat message and falls back to a generic one.
 * The map is filled once in the static block, made read-only, and read only through forCategory.
 * The other constants are standalone messages for partly hidden text, an unavailable check and a
 * message sent to a moderator.
 */
package dev.pellezo.automod.core.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Generic, Russian, non-revealing messages shown to players. These never quote the matched
 * terms, rules, or patterns.
 */
public final class ReasonMessages {

    /**
     * Keyed by Category in an EnumMap; a category given no entry below gets GENERIC from
     * forCategory.
     */
    private static final Map<Category, String> RU;

    public static final String GENERIC = "Сообщение заблокировано правилами сервера.";
    public static final String CENSORED = "Часть сообщения скрыта правилами сервера.";
    public static final String UNAVAILABLE = "Проверка сообщения недоступна, попробуйте позже.";
    public static final String QUEUED = "Сообщение отправлено на проверку модератору.";

    static {
        Map<Category, String> m = new EnumMap<Category, String>(Category.class);
        m.put(Category.PROFANITY, "Сообщение содержит нецензурную лексику.");
        m.put(Category.INSULT, "Сообщение содержит оскорбление участника.");
        m.put(Category.THREAT, "Сообщение содержит угрозу.");
        m.put(Category.SEXUAL, "Сообщение содержит материалы сексуального характера.");
        m.put(Category.SEXUAL_MINORS, "Сообщение нарушает правила детской безопасности.");
        m.put(Category.DRUGS, "Сообщение связано с запрещёнными веществами.");
        m.put(Category.SPAM_ADS, "Сообщение похоже на рекламу или спам.");
        m.put(Category.SCAM_PHISHING, "Сообщение похоже на мошенничество или фишинг.");
        m.put(Category.FLOOD, "Флуд, капс или повторяющиеся сообщения.");
        m.put(Category.DOXXING, "Сообщение раскрывает чужие персональные данные.");
        m.put(Category.ACCOUNT_TRADE, "Продажа и обмен аккаунтов запрещены.");
        m.put(Category.SERVER_ADS, "Реклама сторонних серверов запрещена.");
        m.put(Category.CHEATING, "Обсуждение читов и багоюза запрещено.");
        m.put(Category.BEGGING, "Попрошайничество запрещено.");
        // Wrapped read-only so the map cannot change after class initialisation.
        RU = Collections.unmodifiableMap(m);
    }

    /**
     * Holds only static members, so no instances are created.
     */
    private ReasonMessages() {}

    /** Generic message safe to show to players for a given category (never terms or rules). */
    public static String forCategory(Category category) {
        // A null category and a category missing from RU both resolve to GENERIC, so this never
        // returns null.
        if (category == null) {
            return GENERIC;
        }
        String msg = RU.get(category);
        return msg == null ? GENERIC : msg;
    }
}
