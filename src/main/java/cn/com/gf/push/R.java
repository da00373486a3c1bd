package cn.com.gf.push;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f08004a;
        // Start for huawei
        public static final int hms_update_title = 0x7f080027;
        public static final int hms_cancel = 0x7f080017;
        public static final int hms_update = 0x7f080024;
        public static final int hms_downloading = 0x7f08001f;
        public static final int hms_install = 0x7f080021;
        public static final int hms_confirm = 0x7f08001b;
        public static final int hms_retry = 0x7f080023;
        public static final int hms_check_failure = 0x7f080018;
        public static final int hms_downloading_new = 0x7f080020;
        public static final int hms_update_message_new = 0x7f080026;
        public static final int hms_abort = 0x7f080015;
        public static final int hms_install_message = 0x7f080022;
        public static final int hms_update_message = 0x7f080025;
        public static final int hms_abort_message = 0x7f080016;
        public static final int hms_checking = 0x7f08001a;
        public static final int hms_download_failure = 0x7f08001c;
        public static final int hms_download_retry = 0x7f08001e;
        public static final int hms_check_no_update = 0x7f080019;
        public static final int hms_download_no_space = 0x7f08001d;
        // End for huawei
    }

    public static final class drawable {
        public static final int stat_sys_third_app_notify = 0x7f020074;
        // Start for huawei
        public static final int hms_cancel= 0x7f020056;
        // End for huawei
    }

    public static final class layout {
        public static final int push_expandable_big_image_notification = 0x7f040033;
        public static final int push_expandable_big_text_notification = 0x7f040034;
        public static final int push_pure_pic_notification = 0x7f040035;
        // Start for huawei
        public static final int hms_download_progress = 0x7f040021;
        // End for huawei
    }

    public static final class id {
        public static final int push_big_defaultView = 0x7f0d0099;
        public static final int push_big_notification = 0x7f0d009c;
        public static final int push_big_notification_content = 0x7f0d009f;
        public static final int push_big_notification_date = 0x7f0d009d;
        public static final int push_big_notification_icon = 0x7f0d009a;
        public static final int push_big_notification_icon2 = 0x7f0d009b;
        public static final int push_big_notification_title = 0x7f0d009e;
        public static final int push_big_pic_default_Content = 0x7f0d0098;
        public static final int push_big_text_notification_area = 0x7f0d00a0;
        public static final int push_big_bigtext_defaultView = 0x7f0d00a1;
        public static final int push_big_bigview_defaultView = 0x7f0d00a2;
        public static final int push_pure_bigview_banner = 0x7f0d00a4;
        public static final int push_pure_bigview_expanded = 0x7f0d00a3;
        // Start for huawei
        public static final int hms_message_text = 0x7f0d0076;
        public static final int hms_progress_text = 0x7f0d0077;
        public static final int hms_progress_bar = 0x7f0d0078;
        public static final int download_info_progress = 0x7f0d0079;
        // End for huawei
    }
}
