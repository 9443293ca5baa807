package dev.horizon.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launcher_icon = 0x7f010000;
        public static int tv_banner = 0x7f010001;

        private drawable() {}
    }

    public static final class style {
        public static int HorizonGameTheme = 0x7f020000;

        private style() {}
    }
}
