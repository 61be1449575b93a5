/*
 * Groups categories into classes, each with a lower_snake_case wire code.
 */
package dev.pellezo.automod.core.model;

/** Category classes of the taxonomy. */
public enum CategoryClass {
    COMMUNITY("community"),
    SAFETY_HARD("safety_hard"),
    LEGAL_RU("legal_ru"),
    GAME("game");

    private final String code;

    CategoryClass(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /**
     * A null or unknown code matches nothing and yields null.
     */
    public static CategoryClass fromCode(String code) {
        for (CategoryClass c : values()) {
            if (c.code.equals(code)) {
                return c;
            }
        }
        return null;
    }
}
