// Stand-in for the Paper server API's Color: the colours the plug-in names.
package org.bukkit;

public final class Color {

    public static final Color AQUA = new Color(0x00FFFF);
    public static final Color WHITE = new Color(0xFFFFFF);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
