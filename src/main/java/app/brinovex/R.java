package app.brinovex;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131035068;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int status_badge_background = 2131165436;
        public static int step_icon_background = 2131165437;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_close_shizuku_guide = 2131230829;
        public static int btn_privacy_policy = 2131230830;
        public static int btn_request_shizuku = 2131230831;
        public static int btn_shizuku_help = 2131230832;
        public static int btn_start_capture = 2131230833;

        public static int btn_support_coffee = 2131230834;
        public static int btn_support_developer = 2131230835;
        public static int btn_support_generous = 2131230836;
        public static int btn_support_lunch = 2131230837;

        public static int card_capture = 2131230842;
        public static int main = 2131230990;

        public static int tv_capture_description = 2131231234;
        public static int tv_capture_status = 2131231235;
        public static int tv_overlay_status = 2131231236;
        public static int tv_shizuku_status = 2131231237;

        public static int tv_support_status = 2131231238;
        public static int tv_version = 2131231239;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_shizuku_guide = 2131427373;

        public static int dialog_support_developer = 2131427374;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {
        public static int agree_and_continue = 2131755035;
        public static int app_name = 2131755037;
        public static int app_tagline = 2131755038;
        public static int authorize = 2131755040;
        public static int cancel = 2131755053;
        public static int capture_card_title = 2131755054;
        public static int capture_idle = 2131755055;
        public static int capture_idle_description = 2131755056;
        public static int capture_running = 2131755057;
        public static int capture_running_description = 2131755058;
        public static int close = 2131755063;
        public static int connect = 2131755082;
        public static int connected = 2131755083;
        public static int download_shizuku = 2131755084;
        public static int install = 2131755092;
        public static int notification_channel_screen_capture = 2131755201;
        public static int notification_description = 2131755202;
        public static int notification_stop = 2131755203;
        public static int notification_title = 2131755204;
        public static int official_guide = 2131755205;
        public static int open = 2131755206;
        public static int opencv_load_failed = 2131755207;
        public static int overlay_long_press_pause = 2131755208;
        public static int overlay_long_press_resume = 2131755209;
        public static int overlay_paused = 2131755210;
        public static int overlay_pending = 2131755211;
        public static int overlay_permission_required = 2131755212;
        public static int overlay_ready = 2131755213;
        public static int overlay_title = 2131755214;
        public static int overlay_waiting = 2131755215;
        public static int privacy_policy = 2131755221;
        public static int privacy_policy_content = 2131755222;
        public static int privacy_policy_payments = 2131755223;
        public static int readiness_description = 2131755224;
        public static int readiness_title = 2131755225;
        public static int recognition_dialogue_no_option = 2131755226;
        public static int recognition_dialogue_option = 2131755227;
        public static int screen_capture_disclosure_message = 2131755228;
        public static int screen_capture_disclosure_title = 2131755229;
        public static int shizuku_authorization_required = 2131755234;
        public static int shizuku_authorized = 2131755235;
        public static int shizuku_checking = 2131755236;
        public static int shizuku_guide_message = 2131755237;
        public static int shizuku_guide_title = 2131755238;
        public static int shizuku_not_authorized = 2131755239;
        public static int shizuku_not_installed = 2131755240;
        public static int shizuku_not_running = 2131755241;
        public static int shizuku_setup_help = 2131755242;
        public static int shizuku_start_required = 2131755243;
        public static int shizuku_title = 2131755244;
        public static int shizuku_waiting = 2131755245;
        public static int start_recognition = 2131755248;
        public static int stop_recognition = 2131755250;

        public static int support_coffee = 2131755251;
        public static int support_developer = 2131755252;
        public static int support_developer_description = 2131755253;
        public static int support_error = 2131755254;
        public static int support_generous = 2131755255;
        public static int support_loading = 2131755256;
        public static int support_lunch = 2131755257;
        public static int support_optional = 2131755258;
        public static int support_pending = 2131755259;
        public static int support_product_with_price = 2131755260;
        public static int support_thanks = 2131755261;
        public static int support_unavailable = 2131755262;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_BrinoVex = 2131820632;
        public static int Theme_BrinoVex = 2131821164;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951618;
        public static int locales_config = 2131951619;

        private xml() {
        }
    }
}
