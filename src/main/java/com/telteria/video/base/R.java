package com.telteria.video.base;

public final class R {
    public static final class string {
        public static final int app_name = 2131165257;
    }
}
