package org.weldador.servemessages;

/** Application resource IDs. */
public final class R {

    private R() {}

    public static final class color {
        public static int midnight = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_fg = 0x7f040006;
        public static int ic_stat_msg = 0x7f040007;
        public static int space_bg = 0x7f040015;
        private drawable() {}
    }

    public static final class font {
        public static int exo2 = 0x7f050000;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class style {
        public static int Msg = 0x7f0b0005;
        private style() {}
    }

    public static final class xml {
        public static int mms_paths = 0x7f0d0000;
        private xml() {}
    }
}
