package ren.ahren.motomaintenance.core;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int is_overseas_build = 0x7f040005;

        private bool() {
        }
    }

    public static final class color {
        public static int brand_background = 0x7f050021;
        public static int brand_on_secondary_container = 0x7f050022;
        public static int brand_primary = 0x7f050023;
        public static int brand_primary_container = 0x7f050024;
        public static int brand_secondary_container = 0x7f050025;
        public static int brand_surface = 0x7f050026;
        public static int splash_background = 0x7f0503b9;
        public static int splash_background_seamless = 0x7f0503ba;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_maintenance_notification = 0x7f0700ac;
        public static int ic_splash_mark = 0x7f0700b3;
        public static int ic_splash_system_empty = 0x7f0700b4;
        public static int splash_window_background = 0x7f0700ff;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MotoMaintenance_Starting_Base = 0x7f1002c6;

        private style() {
        }
    }

    public static final class xml {
        public static int insurance_file_paths = 0x7f120002;

        private xml() {
        }
    }
}
