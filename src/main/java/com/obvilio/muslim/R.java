package com.obvilio.muslim;

public final class R {
    private R() {
    }

    public static final class array {
        public static int prayer_reminder_audiences = 0x7f030005;
        public static int prayer_reminder_pools = 0x7f030006;
        public static int prayer_reminder_texts = 0x7f030007;

        private array() {
        }
    }

    public static final class bool {
        public static int native_mushaf_gpu_deformation_enabled = 0x7f050002;
        public static int native_mushaf_reader_preview_enabled = 0x7f050003;

        private bool() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060048;

        private color() {
        }
    }

    public static final class drawable {
        public static int cover_screen_widget_bg = 0x7f08006c;
        public static int ic_launcher_monochrome = 0x7f080077;
        public static int launch_bg = 0x7f080079;
        public static int waqtuna_mark = 0x7f08008a;

        private drawable() {
        }
    }

    public static final class id {
        public static int cover_brand = 0x7f090056;
        public static int cover_logo = 0x7f090057;
        public static int cover_next_label = 0x7f090058;
        public static int cover_next_name = 0x7f090059;
        public static int cover_next_time = 0x7f09005a;
        public static int cover_remain_chrono = 0x7f09005b;
        public static int cover_remain_fallback = 0x7f09005c;
        public static int cover_remain_label = 0x7f09005d;
        public static int cover_remain_name = 0x7f09005e;
        public static int cover_root = 0x7f09005f;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int cover_screen_prayer_widget = 0x7f0c0020;
        public static int cover_screen_prayer_widget_compact = 0x7f0c0021;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int adhan_bysa_aaqib = 0x7f0e0000;
        public static int adhan_cc0_diafarabe = 0x7f0e0001;
        public static int adhan_cc0_marylebone = 0x7f0e0002;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int cancel = 0x7f0f0024;
        public static int cover_widget_brand = 0x7f0f0039;
        public static int cover_widget_description = 0x7f0f003a;
        public static int cover_widget_empty = 0x7f0f003b;
        public static int cover_widget_ends_at = 0x7f0f003c;
        public static int cover_widget_label = 0x7f0f003d;
        public static int cover_widget_next = 0x7f0f003e;
        public static int cover_widget_remain = 0x7f0f003f;
        public static int custom_url_scheme = 0x7f0f0040;
        public static int fajr_channel = 0x7f0f0042;
        public static int fajr_channel_description = 0x7f0f0043;
        public static int mode_adhan_audio = 0x7f0f0051;
        public static int mode_vibration = 0x7f0f0052;
        public static int mode_vibration_fajr_strong = 0x7f0f0053;
        public static int mode_visual_only = 0x7f0f0054;
        public static int native_reader_back = 0x7f0f0055;
        public static int native_reader_content_locked = 0x7f0f0056;
        public static int native_reader_engine_title = 0x7f0f0057;
        public static int native_reader_gpu_error = 0x7f0f0058;
        public static int native_reader_next = 0x7f0f0059;
        public static int native_reader_page = 0x7f0f005a;
        public static int native_reader_previous = 0x7f0f005b;
        public static int native_reader_zoom_fit = 0x7f0f005c;
        public static int native_reader_zoom_in = 0x7f0f005d;
        public static int native_reader_zoom_out = 0x7f0f005e;
        public static int owner_verification_subtitle = 0x7f0f0060;
        public static int owner_verification_title = 0x7f0f0061;
        public static int package_name = 0x7f0f0062;
        public static int prayer_adhan_channel = 0x7f0f0063;
        public static int prayer_adhan_channel_description = 0x7f0f0064;
        public static int prayer_alarm_reopen_to_reschedule = 0x7f0f0065;
        public static int prayer_channel = 0x7f0f0066;
        public static int prayer_channel_description = 0x7f0f0067;
        public static int prayer_fajr_strong_channel = 0x7f0f0068;
        public static int prayer_fajr_strong_channel_description = 0x7f0f0069;
        public static int prayer_fajr_tathwib = 0x7f0f006a;
        public static int prayer_fajr_tathwib_audiences = 0x7f0f006b;
        public static int prayer_jumuah_dhuhr_time = 0x7f0f006c;
        public static int prayer_name_asr = 0x7f0f006d;
        public static int prayer_name_dhuhr = 0x7f0f006e;
        public static int prayer_name_fajr = 0x7f0f006f;
        public static int prayer_name_isha = 0x7f0f0070;
        public static int prayer_name_jumuah = 0x7f0f0071;
        public static int prayer_name_maghrib = 0x7f0f0072;
        public static int prayer_status_channel = 0x7f0f0073;
        public static int prayer_status_channel_description = 0x7f0f0074;
        public static int prayer_status_current = 0x7f0f0075;
        public static int prayer_status_next = 0x7f0f0076;
        public static int prayer_status_private = 0x7f0f0077;
        public static int prayer_status_until_end = 0x7f0f0078;
        public static int prayer_status_until_next = 0x7f0f0079;
        public static int prayer_status_window_end = 0x7f0f007a;
        public static int prayer_time_eyebrow = 0x7f0f007b;
        public static int prayer_time_now = 0x7f0f007c;
        public static int prayer_vibration_channel = 0x7f0f007d;
        public static int prayer_vibration_channel_description = 0x7f0f007e;
        public static int prayer_visual_channel = 0x7f0f007f;
        public static int prayer_visual_channel_description = 0x7f0f0080;
        public static int stop_now = 0x7f0f0084;
        public static int sunnah_reminder_fast_eve_monday_body = 0x7f0f0085;
        public static int sunnah_reminder_fast_eve_thursday_body = 0x7f0f0086;
        public static int sunnah_reminder_fast_eve_title = 0x7f0f0087;
        public static int sunnah_reminder_fast_eve_white_body = 0x7f0f0088;
        public static int sunnah_reminder_jumuah_eve_body = 0x7f0f0089;
        public static int sunnah_reminder_jumuah_eve_title = 0x7f0f008a;
        public static int sunnah_reminders_channel = 0x7f0f008b;
        public static int sunnah_reminders_channel_description = 0x7f0f008c;
        public static int title_activity_main = 0x7f0f008d;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int config = 0x7f120001;
        public static int cover_screen_prayer_widget_info = 0x7f120002;
        public static int data_extraction_rules = 0x7f120003;
        public static int network_security_config = 0x7f120005;
        public static int samsung_cover_screen_widget_info = 0x7f120006;

        private xml() {
        }
    }
}
