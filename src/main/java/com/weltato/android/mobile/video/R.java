package com.weltato.android.mobile.video;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int app_text_icon=0x7f020000;
        public static final int arrow=0x7f020001;
        public static final int back=0x7f020002;
        public static final int camera_icon=0x7f020003;
        public static final int camicon_off=0x7f020004;
        public static final int camicon_on=0x7f020005;
        public static final int corner_bg=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int list_item_bg=0x7f020008;
        public static final int login_bg=0x7f020009;
        public static final int retry=0x7f02000a;
        public static final int titlebar=0x7f02000b;
        public static final int video_bg=0x7f02000c;
        public static final int weather_bg=0x7f02000d;
    }
    public static final class id {
        public static final int city=0x7f070006;
        public static final int icon=0x7f070009;
        public static final int list=0x7f070000;
        public static final int loading_view=0x7f070001;
        public static final int retry=0x7f070002;
        public static final int temperature=0x7f070007;
        public static final int text=0x7f07000a;
        public static final int title=0x7f070004;
        public static final int titlebar=0x7f070003;
        public static final int vedio_layout=0x7f070005;
        public static final int weather=0x7f070008;
    }
    public static final class layout {
        public static final int activity_channel=0x7f030000;
        public static final int activity_login=0x7f030001;
        public static final int activity_play_video=0x7f030002;
        public static final int channel_list_item=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int back=0x7f05000e;
        public static final int err_connection_timeout=0x7f05000a;
        public static final int err_login_already=0x7f050007;
        public static final int err_server_shutdown=0x7f050009;
        public static final int err_usrname_or_pwd_error=0x7f050008;
        public static final int input_ip=0x7f050004;
        public static final int input_password=0x7f050003;
        public static final int input_username=0x7f050002;
        public static final int invalid_ip=0x7f050005;
        public static final int loading_progress=0x7f05000d;
        public static final int login=0x7f050006;
        public static final int login_progress=0x7f05000b;
        public static final int tip=0x7f050001;
        public static final int tongling=0x7f05000f;
        public static final int traffic_reports=0x7f05000c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
