package com.lannoro.vis.common;

public final class R {
    public static final class string {
        public static final int app_name = 2131099681;

    }

    public static final class mipmap {
        public static final int ic_launcher_libraries = 2130903040;
        public static final int ic_launcher_round_libraries = 2130903041;

    }
}
