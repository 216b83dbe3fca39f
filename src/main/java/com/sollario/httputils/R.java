package com.sollario.httputils;

public final class R {
    public static final class drawable {
        public static final int ic_action_search=0x7f02006b;
        public static final int ic_launcher=0x7f02006d;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int use_user_agent=0x7f090039;
    }
    public static final class style {
        public static final int AppTheme=0x7f0a0000;
    }
}
