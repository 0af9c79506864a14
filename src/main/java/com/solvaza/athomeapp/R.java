package com.solvaza.athomeapp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int cdv_splashscreen_background = 2131034157;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_action_next_item = 2131165294;
        public static int ic_action_previous_item = 2131165295;
        public static int ic_action_remove = 2131165296;
        public static int ic_cdv_splashscreen = 2131165297;
        public static int screen = 2131165311;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_monochrome = 2131492867;
        public static int ic_launcher_round = 2131492868;
    }

    public static final class string {
        private string() {}

        public static int CUSTOM_TAB_COLOR_RGB = 2131623936;
        public static int CameraPermissionMessage_Android = 2131623937;
        public static int CameraPermissionMessage_iOS = 2131623938;
        public static int CameraPermissionTitle_AndroidiOS = 2131623939;
        public static int CameraRestrictedMessage_iOS = 2131623940;
        public static int UPDATER_APK_BUILD_TIME = 2131623941;
        public static int activity_name = 2131623969;
        public static int app_name = 2131623971;
        public static int default_web_client_id = 2131623990;
        public static int firebase_database_url = 2131623992;
        public static int gcm_defaultSenderId = 2131623993;
        public static int google_api_key = 2131623994;
        public static int google_app_id = 2131623995;
        public static int google_crash_reporting_api_key = 2131623996;
        public static int google_storage_bucket = 2131623997;
        public static int launcher_name = 2131623998;
        public static int project_id = 2131623999;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen = 2131689728;
    }

    public static final class xml {
        private xml() {}

        public static int cdv_core_file_provider_paths = 2131820544;
        public static int config = 2131820545;
        public static int localnotification_provider_paths = 2131820546;
        public static int opener_paths = 2131820547;
    }
}
