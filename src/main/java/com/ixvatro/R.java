package com.ixvatro;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int rn_edit_text_material = 0x7f080191;
        public static int src_assets_makeorderlogotransparent = 0x7f0801a4;
        public static int src_assets_makesimplelogo = 0x7f0801a5;
        public static int src_assets_meki = 0x7f0801a6;
        public static int src_assets_mologodark = 0x7f0801a7;
        public static int src_assets_poslogo = 0x7f0801a8;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0c0057;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f110000;
        public static int ic_launcher_round = 0x7f110001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int alert = 0x7f130000;
        public static int keep = 0x7f130001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f14001d;
        public static int react_native_dev_server_ip = 0x7f14017c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f15000f;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f170000;
        public static int network_security_config = 0x7f170007;
        public static int usb_device_filter = 0x7f170009;

        private xml() {
        }
    }
}
