package ren.ahren.motomaintenance;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int is_overseas_build = 0x7f040005;

        private bool() {
        }
    }

    public static final class drawable {
        public static int ic_maintenance_notification = 0x7f0700ac;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MotoMaintenance = 0x7f1002c4;
        public static int Theme_MotoMaintenance_Starting = 0x7f1002c5;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f120000;
        public static int file_paths = 0x7f120001;

        private xml() {
        }
    }
}
