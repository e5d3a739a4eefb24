package com.seltavex.neiht;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2130968576;
        public static final int activity_vertical_margin = 2130968577;
    }

    public static final class drawable {
        public static final int button_blue = 2130837504;
        public static final int ic_launcher = 2130837505;
    }

    public static final class id {
        public static final int action_settings = 2131230724;
        public static final int cancel = 2131230723;
        public static final int message = 2131230720;
        public static final int rate = 2131230721;
        public static final int rateLater = 2131230722;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int appirater = 2130903041;
    }

    public static final class menu {
        public static final int main = 2131165184;
    }

    public static final class string {
        public static final int action_settings = 2131034124;
        public static final int app_name = 2131034118;
        public static final int app_title = 2131034113;
        public static final int days_before_reminding = 2131034116;
        public static final int days_until_prompt = 2131034114;
        public static final int hello_world = 2131034125;
        public static final int launches_until_prompt = 2131034115;
        public static final int market_url = 2131034112;
        public static final int rate = 2131034121;
        public static final int rate_cancel = 2131034123;
        public static final int rate_later = 2131034122;
        public static final int rate_message = 2131034120;
        public static final int rate_title = 2131034119;
        public static final int rebirth_message_policy = 2131034126;
        public static final int test_mode = 2131034117;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131099648;
        public static final int AppTheme = 2131099649;
    }
}
