package com.branolix.vpn;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_notification = 0x7f04001d;
        public static int ic_launcher_legacy = 0x7f04001c;
        public static int ic_branolix_foreground = 0x7f04001b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int default_web_client_id = 0x7f0a001f;
        public static int gcm_defaultSenderId = 0x7f0a0022;
        public static int google_api_key = 0x7f0a0023;
        public static int google_app_id = 0x7f0a0024;
        public static int google_crash_reporting_api_key = 0x7f0a0025;
        public static int google_storage_bucket = 0x7f0a0026;
        public static int project_id = 0x7f0a0064;

        private string() {}
    }

    public static final class color {
        public static int branolix_icon_background = 0x7f02000f;
        public static int branolix_notification_color = 0x7f020010;

        private color() {}
    }

    public static final class style {
        public static int Theme_Branolix = 0x7f0b000a;

        private style() {}
    }
}
