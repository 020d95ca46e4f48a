package de.solnonix.animatednpcs.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Turns text with '&' colour and format codes, such as "&aDone", into a Component.
     */
    public static Component parse(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }
}
