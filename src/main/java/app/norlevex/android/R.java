package app.norlevex.android;

public final class R {
    public static final class raw {
        public static final int gts_root_r1 = 0x7f050000;
        public static final int gts_root_r3 = 0x7f050001;
        public static final int gts_root_r4 = 0x7f050002;
        public static final int isrg_root_x1 = 0x7f050003;
        public static final int isrg_root_x2 = 0x7f050004;
    }
    public static final class style {
        public static final int MenuTheme = 0x7f070001;
        public static final int NorlevexTheme = 0x7f070000;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int menu_name = 0x7f060001;
    }
    public static final class drawable {
        public static final int banner = 0x7f020000;
        public static final int ic_stat = 0x7f020001;
    }
    public static final class xml {
        public static final int network_security_config = 0x7f040000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }
    public static final class attr {
    }
}
