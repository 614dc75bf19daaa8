package com.bralarel.run;

public final class R {

    public static final class drawable {
        public static final int chest = 0x7f010000;
        public static final int home_camp = 0x7f010001;
        public static final int ic_launcher = 0x7f010002;
        public static final int qr_alipay = 0x7f010003;
        public static final int qr_wechat = 0x7f010004;
    }

    public static final class raw {
        public static final int season_chime = 0x7f020000;
    }

    public static final class string {
        public static final int app_name = 0x7f030000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f040000;
    }
}
