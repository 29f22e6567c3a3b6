package com.elvitec.elvitec;

/** Application-level resources. */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int application_not_initialized = 0x7f0e001d;
        public static int button_back = 0x7f0e001e;
        public static int button_refresh = 0x7f0e001f;
        public static int download_failed = 0x7f0e003e;
        public static int error_cannot_connect_description = 0x7f0e0040;
        public static int error_cannot_connect_title = 0x7f0e0041;
        public static int error_connection_error_description = 0x7f0e0042;
        public static int error_connection_error_title = 0x7f0e0043;
        public static int error_no_internet_description = 0x7f0e0044;
        public static int error_no_internet_title = 0x7f0e0045;
        public static int error_server_error_description = 0x7f0e0046;
        public static int error_server_error_title = 0x7f0e0047;
        public static int error_timeout_description = 0x7f0e0048;
        public static int error_timeout_title = 0x7f0e0049;
        public static int failed_save_file = 0x7f0e004a;
        public static int failed_save_photo = 0x7f0e004b;
        public static int failed_save_video = 0x7f0e004c;
        public static int file_downloaded = 0x7f0e0051;
        public static int firebase_database_url = 0x7f0e0052;
        public static int gcm_defaultSenderId = 0x7f0e0053;
        public static int google_api_key = 0x7f0e0054;
        public static int google_app_id = 0x7f0e0055;
        public static int google_crash_reporting_api_key = 0x7f0e0056;
        public static int google_storage_bucket = 0x7f0e0057;
        public static int loading_elvitec = 0x7f0e005a;
        public static int page_load_timeout = 0x7f0e009d;
        public static int photo_downloaded = 0x7f0e00a1;
        public static int project_id = 0x7f0e00a2;
        public static int video_downloaded = 0x7f0e00ad;

        private string() {}
    }

    public static final class style {
        public static int Theme_Elvitec = 0x7f0f0111;

        private style() {}
    }

    public static final class drawable {
        public static int ic_stat_notification = 0x7f070073;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050048;
        public static int notification_color = 0x7f050056;

        private color() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;

        private xml() {}
    }
}
