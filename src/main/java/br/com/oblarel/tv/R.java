package br.com.oblarel.tv;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131034200;
        public static int ic_launcher_png = 2131034201;
        public static int menu_live_3d = 2131034202;
        public static int menu_movies_3d = 2131034203;
        public static int menu_profile_3d = 2131034204;
        public static int menu_series_3d = 2131034205;
        public static int redplus_icon = 2131034219;
        public static int redplus_tv_banner = 2131034220;
        public static int transparent_splash_icon = 2131034221;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131427329;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131492864;
    }
}
