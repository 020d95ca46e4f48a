/*
 * Lists the animation kinds, each with a config key and German and English display names.
 * fromConfigKey turns a config string into a type, and isOneShot and isPose sort types into timed
 * gestures and toggled poses. LOOK_AT, IDLE, ROTATE, FLOAT, BREATHING and MICRO_MOVEMENTS are
 * neither.
 */
package de.solnonix.animatednpcs.animation;

public enum AnimationType {
    WAVE("wave", "winken", "wave"),
    NOD("nod", "nicken", "nod"),
    LOOK_AT("look-at", "anschauen", "look at"),
    IDLE("idle", "untätig", "idle"),
    ROTATE("rotate", "drehen", "rotate"),
    FLOAT("float", "schweben", "float"),
    JUMP("jump", "springen", "jump"),
    BREATHING("breathing", "atmen", "breathing"),
    MICRO_MOVEMENTS("micro-movements", "mikrobewegungen", "micro movements"),
    CLAP("clap", "klatschen", "clap"),
    SIT("sit", "sitzen", "sit"),
    SLEEP("sleep", "schlafen", "sleep"),
    FACEPALM("facepalm", "facepalm", "facepalm"),
    CELEBRATE("celebrate", "feiern", "celebrate"),
    DANCE2("dance2", "tanzen 2", "dance 2"),
    DANCE3("dance3", "tanzen 3", "dance 3"),
    POINT("point", "zeigen", "point"),
    SALUTE("salute", "salutieren", "salute"),
    WAVE2("wave2", "winken 2", "wave 2"),
    THINK("think", "denken", "think"),
    LAUGH("laugh", "lachen", "laugh");

    private final String configKey;
    private final String germanName;
    private final String englishName;

    AnimationType(String configKey, String germanName, String englishName) {
        this.configKey = configKey;
        this.germanName = germanName;
        this.englishName = englishName;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getGermanName() {
        return germanName;
    }

    public String getEnglishName() {
        return englishName;
    }

    public boolean isOneShot() {
        return this == WAVE || this == NOD || this == JUMP || this == CLAP
                || this == FACEPALM || this == CELEBRATE || this == POINT
                || this == SALUTE || this == WAVE2 || this == THINK
                || this == LAUGH || this == DANCE2 || this == DANCE3;
    }

    public boolean isPose() {
        return this == SIT || this == SLEEP;
    }

    /**
     * A linear scan that matches only config keys, ignoring case: "WAVE" finds WAVE, but the
     * display name "winken" returns null. A null key matches nothing and also returns null.
     */
    public static AnimationType fromConfigKey(String key) {
        for (AnimationType type : values()) {
            if (type.configKey.equalsIgnoreCase(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Builds a new array on each call with all 21 keys in declaration order.
     */
    public static String[] getConfigKeys() {
        String[] keys = new String[values().length];
        for (int i = 0; i < values().length; i++) {
            keys[i] = values()[i].configKey;
        }
        return keys;
    }
}
