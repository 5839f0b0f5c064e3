package io.github.soltavan.vcsrecomp;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130771973;
        public static int ic_launcher_foreground = 2130771974;
        public static int ic_launcher_monochrome = 2130771975;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2130903040;

        private string() {}
    }
}
