package com.norneria.app;

/**
 * R.java — Resource class.
 * <p>
 * Holds the integer IDs of the app's resources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int splash_bg = 0x7f07006c;
        public static int ic_launcher_bg = 0x7f07005e;
        public static int ic_launcher_art = 0x7f07005d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Anime97 = 0x7f0e00f4;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }
}
