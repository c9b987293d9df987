package com.alvelio.hplbusinessbook;

public final class R {
    private R(){}
    public static final class string {
        private string(){}
        public static int app_name = 2131427329;
        public static int busy = 2131427330;
        public static int camera_denied = 2131427338;
        public static int connection_error = 2131427340;
        public static int customer_number_required = 2131427341;
        public static int customer_share_failed = 2131427342;
        public static int loading = 2131427343;
        public static int offline = 2131427344;
        public static int retry = 2131427345;
        public static int save_failed = 2131427346;
        public static int saved = 2131427347;
        public static int share_bill = 2131427348;
        public static int share_failed = 2131427349;
        public static int unsupported_link = 2131427351;
        public static int update_webview = 2131427352;
    }
    public static final class style {
        private style(){}
        public static int AppTheme = 2131492864;
        public static int AppThemeBase = 2131492865;
    }
    public static final class mipmap {
        private mipmap(){}
        public static int ic_launcher = 2131361792;
    }
    public static final class drawable {
        private drawable(){}
        public static int hpl_brand = 2131099648;
    }
    public static final class xml {
        private xml(){}
        public static int bill_share_paths = 2131623936;
        public static int data_extraction_rules = 2131623937;
    }
}
