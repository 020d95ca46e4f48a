// Stand-in for the Paper server API's Particle: the types that the plug-in's code, tab completion
// and config name, and the dust types whose data classes the code handles.
package org.bukkit;

public enum Particle {
    END_ROD,
    HEART,
    SPELL_MOB,
    PORTAL,
    FLAME,
    SOUL_FIRE_FLAME,
    COMPOSTER,
    TOTEM,
    DRAGON_BREATH,
    ELECTRIC_SPARK,
    SCRAPE,
    DUST(DustOptions.class),
    DUST_COLOR_TRANSITION(DustTransition.class);

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** The class of the data object the particle needs, or Void when it needs none. */
    public Class<?> getDataType() {
        return dataType;
    }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        @Override
        public String toString() {
            return "color=" + color + " size=" + size;
        }
    }

    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }

        @Override
        public String toString() {
            return super.toString() + " to=" + toColor;
        }
    }
}
