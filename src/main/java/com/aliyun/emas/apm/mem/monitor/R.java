package com.aliyun.emas.apm.mem.monitor;

public final class R {

    private R() {

    }

    public static final class id {
        public static int apm_over_bitmap_image_url = 2131230805;

        private id() {
        }
    }
}
