package com.android.volley;

public final class R {
    public static final class color {
        public static final int photo_crop_dim_color = 2131099821;
        public static final int photo_crop_highlight_color = 2131099822;
        public static final int solid_black = 2131099839;
    }

    public static final class dimen {
        public static final int photo_crop_stroke_width = 2131165423;
        public static final int photo_crop_width = 2131165424;
        public static final int photo_preview_size = 2131165425;
    }

    public static final class string {
        public static final int auth_failed = 2131689538;
        public static final int generic_error = 2131689705;
        public static final int generic_server_down = 2131689706;
        public static final int generic_server_timeout = 2131689707;
        public static final int no_internet = 2131689770;
        public static final int no_network_connection = 2131689771;
        public static final int parsing_failed = 2131689787;
    }
}
