/*
 * Turns a tick counter into rainbow colours by cycling the HSB hue at full saturation and
 * brightness, returned either as one named text colour or as per-character colour markup. The
 * MiniMessage and legacy variants give character i the hue of tick + 10*i, so the colours run
 * along the text and shift as the tick grows.
 */
package de.solnonix.animatednpcs.util;

import java.awt.Color;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

public class ColorUtil {

    public static NamedTextColor getRainbowColor(int tick, int speed) {
        float hue = (tick * speed * 0.01f) % 1.0f;
        int rgb = Color.HSBtoRGB(hue, 1.0f, 1.0f);
        // Masking drops the alpha byte that HSBtoRGB sets, leaving a plain 0xRRGGBB value.
        return NamedTextColor.nearestTo(TextColor.color(rgb & 0xFFFFFF));
    }

    public static String applyRainbowToText(String text, int tick, double speed) {
        return applyRainbowToTextMiniMessage(text, tick, speed);
    }

    public static String applyRainbowToTextMiniMessage(String text, int tick, double speed) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // At speed 1 and tick 0, character 20 reaches hue 1.0, which wraps to 0, so 20
            // characters span one full spectrum.
            float hue = ((tick + i * 10) * (float) speed * 0.005f) % 1.0f;
            int rgb = Color.HSBtoRGB(hue, 1.0f, 1.0f);
            String hex = String.format("#%06X", rgb & 0xFFFFFF);
            sb.append("<color:").append(hex).append(">").append(text.charAt(i)).append("</color>");
        }
        return sb.toString();
    }

    public static String applyRainbowToTextLegacy(String text, int tick, double speed) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            float hue = ((tick + i * 10) * (float) speed * 0.005f) % 1.0f;
            int rgb = Color.HSBtoRGB(hue, 1.0f, 1.0f);
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = rgb & 0xFF;
            // Legacy hex colour is §x followed by the six hex digits, each with its own § prefix;
            // for example, red 0xAF gives §a§f.
            sb.append("§x").append(toHexCode(r)).append(toHexCode(g)).append(toHexCode(b));
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    private static String toHexCode(int value) {
        String hex = Integer.toHexString((value >> 4) & 0xF) + Integer.toHexString(value & 0xF);
        StringBuilder result = new StringBuilder();
        for (char c : hex.toCharArray()) {
            result.append('§').append(c);
        }
        return result.toString();
    }
}
