package com.example.screenrecorder;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837512;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_close_white = 2130968582;
        public static int ic_flash_white = 2130968583;
        public static int ic_notif_camera = 2130968584;
        public static int ic_notif_draw = 2130968585;
        public static int ic_notif_pause = 2130968586;
        public static int ic_notif_play = 2130968587;
        public static int ic_notif_stop = 2130968588;
        public static int ic_photo_white = 2130968589;
        public static int ic_settings_white = 2130968590;
        public static int ic_videocam_white = 2130968591;
        public static int zcapture_logo = 2130968605;
    }

    public static final class id {
        private id() {}

        public static int notif_btn_primary = 2131034176;
        public static int notif_btn_stop = 2131034177;
        public static int notif_icon_primary = 2131034178;
        public static int notif_icon_stop = 2131034179;
        public static int notif_root = 2131034180;
        public static int notif_text_primary = 2131034181;
        public static int notif_text_stop = 2131034182;
        public static int notif_title = 2131034183;
    }

    public static final class layout {
        private layout() {}

        public static int notification_recording = 2131165191;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class string {
        private string() {}

        public static int action_cancel = 2131296256;
        public static int action_pause = 2131296257;
        public static int action_resume = 2131296258;
        public static int action_save_highlight = 2131296259;
        public static int action_stop = 2131296260;
        public static int app_name = 2131296262;
        public static int capture_cancelled = 2131296270;
        public static int capture_failed_to_start = 2131296271;
        public static int capture_mic_permission_needed = 2131296272;
        public static int dialog_cancel = 2131296278;
        public static int dialog_close = 2131296279;
        public static int dialog_custom = 2131296280;
        public static int dialog_dismiss_later = 2131296281;
        public static int dialog_ok = 2131296282;
        public static int dialog_preview = 2131296283;
        public static int dialog_reset = 2131296284;
        public static int dialog_save = 2131296285;
        public static int dialog_select = 2131296286;
        public static int dialog_understood = 2131296287;
        public static int float_closed = 2131296292;
        public static int float_notif_channel_desc = 2131296293;
        public static int float_notif_channel_name = 2131296294;
        public static int float_notif_close = 2131296295;
        public static int float_notif_text = 2131296296;
        public static int float_notif_title = 2131296297;
        public static int float_saving_highlight = 2131296298;
        public static int float_stopped = 2131296299;
        public static int monetag_browser_error = 2131296359;
        public static int monetag_btn_start_replay = 2131296360;
        public static int monetag_btn_step_1 = 2131296361;
        public static int monetag_btn_step_2 = 2131296362;
        public static int monetag_coffee_success_toast = 2131296363;
        public static int monetag_cooldown_toast = 2131296364;
        public static int monetag_dialog_badge_locked = 2131296365;
        public static int monetag_dialog_badge_unlocked = 2131296366;
        public static int monetag_dialog_desc = 2131296367;
        public static int monetag_dialog_title = 2131296368;
        public static int monetag_dwell_too_short = 2131296369;
        public static int monetag_replay_step_toast = 2131296370;
        public static int monetag_replay_unlocked_toast = 2131296371;
        public static int monetag_status_pending = 2131296372;
        public static int monetag_status_ready = 2131296373;
        public static int monetag_step_1_title = 2131296374;
        public static int monetag_step_2_title = 2131296375;
        public static int monetag_step_label = 2131296376;
        public static int notif_action_delete = 2131296379;
        public static int notif_action_share = 2131296380;
        public static int notif_action_trim = 2131296381;
        public static int notif_channel_recording = 2131296382;
        public static int notif_channel_recording_desc = 2131296383;
        public static int notif_channel_video_saved = 2131296384;
        public static int notif_channel_video_saved_desc = 2131296385;
        public static int notif_countdown_cancel_hint = 2131296386;
        public static int notif_countdown_cancelled = 2131296387;
        public static int notif_screenshot_failed = 2131296388;
        public static int notif_share_chooser_title = 2131296389;
        public static int notif_video_saved_desc = 2131296390;
        public static int notif_video_saved_title = 2131296391;
        public static int settings_async_fix_desc = 2131296395;
        public static int settings_async_fix_title = 2131296396;
        public static int settings_audio_bitrate_dialog_title = 2131296397;
        public static int settings_audio_bitrate_title = 2131296398;
        public static int settings_audio_encoder_dialog_title = 2131296399;
        public static int settings_audio_encoder_title = 2131296400;
        public static int settings_audio_record_desc = 2131296401;
        public static int settings_audio_record_title = 2131296402;
        public static int settings_audio_source_dialog_title = 2131296403;
        public static int settings_audio_source_internal = 2131296404;
        public static int settings_audio_source_internal_mic = 2131296405;
        public static int settings_audio_source_mic = 2131296406;
        public static int settings_audio_source_none = 2131296407;
        public static int settings_audio_source_title = 2131296408;
        public static int settings_autosplit_desc = 2131296409;
        public static int settings_autosplit_desc_size = 2131296410;
        public static int settings_autosplit_disabled = 2131296411;
        public static int settings_autosplit_title = 2131296412;
        public static int settings_bitrate_cbr = 2131296413;
        public static int settings_bitrate_cq = 2131296414;
        public static int settings_bitrate_custom_hint = 2131296415;
        public static int settings_bitrate_desc = 2131296416;
        public static int settings_bitrate_dialog_title = 2131296417;
        public static int settings_bitrate_mode_dialog_title = 2131296418;
        public static int settings_bitrate_mode_title = 2131296419;
        public static int settings_bitrate_title = 2131296420;
        public static int settings_bitrate_vbr = 2131296421;
        public static int settings_cat_audio = 2131296422;
        public static int settings_cat_controls = 2131296423;
        public static int settings_cat_replay = 2131296424;
        public static int settings_cat_screenshot = 2131296425;
        public static int settings_cat_storage = 2131296426;
        public static int settings_cat_theme_lang = 2131296427;
        public static int settings_cat_video = 2131296428;
        public static int settings_cfr_desc = 2131296429;
        public static int settings_cfr_title = 2131296430;
        public static int settings_channels_dialog_title = 2131296431;
        public static int settings_channels_mono = 2131296432;
        public static int settings_channels_stereo = 2131296433;
        public static int settings_channels_title = 2131296434;
        public static int settings_countdown_dialog_title = 2131296435;
        public static int settings_countdown_none = 2131296436;
        public static int settings_countdown_sec = 2131296437;
        public static int settings_countdown_title = 2131296438;
        public static int settings_ducking_desc = 2131296439;
        public static int settings_ducking_level_desc = 2131296440;
        public static int settings_ducking_level_title = 2131296441;
        public static int settings_ducking_title = 2131296442;
        public static int settings_encoder_dialog_title = 2131296443;
        public static int settings_encoder_title = 2131296444;
        public static int settings_engine_advanced = 2131296445;
        public static int settings_engine_advanced2 = 2131296446;
        public static int settings_engine_advanced2_desc = 2131296447;
        public static int settings_engine_advanced_desc = 2131296448;
        public static int settings_engine_default = 2131296449;
        public static int settings_engine_default_desc = 2131296450;
        public static int settings_engine_dialog_title = 2131296451;
        public static int settings_engine_title = 2131296452;
        public static int settings_filename_dialog_title = 2131296453;
        public static int settings_filename_title = 2131296454;
        public static int settings_framerate_desc = 2131296455;
        public static int settings_framerate_dialog_title = 2131296456;
        public static int settings_framerate_title = 2131296457;
        public static int settings_language_dialog_title = 2131296458;
        public static int settings_language_english = 2131296459;
        public static int settings_language_system = 2131296460;
        public static int settings_language_thai = 2131296461;
        public static int settings_language_title = 2131296462;
        public static int settings_orientation_auto = 2131296463;
        public static int settings_orientation_dialog_title = 2131296464;
        public static int settings_orientation_landscape = 2131296465;
        public static int settings_orientation_portrait = 2131296466;
        public static int settings_orientation_title = 2131296467;
        public static int settings_pause_screen_off_desc = 2131296468;
        public static int settings_pause_screen_off_title = 2131296469;
        public static int settings_replay_duration_sec = 2131296470;
        public static int settings_replay_duration_title = 2131296471;
        public static int settings_replay_enable_desc = 2131296472;
        public static int settings_replay_enable_title = 2131296473;
        public static int settings_replay_floating_desc = 2131296474;
        public static int settings_replay_floating_title = 2131296475;
        public static int settings_resolution_custom_desc = 2131296476;
        public static int settings_resolution_device = 2131296477;
        public static int settings_resolution_device_hint = 2131296478;
        public static int settings_resolution_dialog_title = 2131296479;
        public static int settings_resolution_even_hint = 2131296480;
        public static int settings_resolution_title = 2131296481;
        public static int settings_resolution_use_device = 2131296482;
        public static int settings_samplerate_dialog_title = 2131296483;
        public static int settings_samplerate_title = 2131296484;
        public static int settings_screenshot_format_title = 2131296485;
        public static int settings_screenshot_quality_title = 2131296486;
        public static int settings_stop_notif_or_float = 2131296487;
        public static int settings_stop_options_dialog_title = 2131296488;
        public static int settings_stop_options_title = 2131296489;
        public static int settings_stop_screen_off = 2131296490;
        public static int settings_stop_shake = 2131296491;
        public static int settings_storage_custom = 2131296492;
        public static int settings_storage_default = 2131296493;
        public static int settings_storage_location_desc = 2131296494;
        public static int settings_storage_location_title = 2131296495;
        public static int settings_theme_dark = 2131296496;
        public static int settings_theme_dialog_title = 2131296497;
        public static int settings_theme_light = 2131296498;
        public static int settings_theme_system = 2131296499;
        public static int settings_theme_title = 2131296500;
        public static int settings_title = 2131296501;
        public static int status_countdown = 2131296506;
        public static int status_paused = 2131296507;
        public static int status_recording = 2131296508;
        public static int status_replay_buffering = 2131296509;
        public static int support_already_latest = 2131296510;
        public static int support_app_version = 2131296511;
        public static int support_badge_pro = 2131296512;
        public static int support_coffee_btn_text = 2131296513;
        public static int support_coffee_card_desc = 2131296514;
        public static int support_coffee_card_title = 2131296515;
        public static int support_coffee_count_badge = 2131296516;
        public static int support_dialog_changelog_title = 2131296517;
        public static int support_dialog_dev_title = 2131296518;
        public static int support_dialog_no_ads_text = 2131296519;
        public static int support_dialog_no_ads_title = 2131296520;
        public static int support_engine_tech_desc = 2131296521;
        public static int support_engine_tech_title = 2131296522;
        public static int support_item_changelog = 2131296523;
        public static int support_item_changelog_desc = 2131296524;
        public static int support_item_check_update_desc = 2131296525;
        public static int support_item_check_update_title = 2131296526;
        public static int support_item_developer = 2131296527;
        public static int support_item_developer_desc = 2131296528;
        public static int support_item_engine_desc = 2131296529;
        public static int support_item_engine_title = 2131296530;
        public static int support_item_no_ads = 2131296531;
        public static int support_item_no_ads_desc = 2131296532;
        public static int support_item_share = 2131296533;
        public static int support_item_share_desc = 2131296534;
        public static int support_item_update_desc = 2131296535;
        public static int support_item_update_title = 2131296536;
        public static int support_nav_title = 2131296537;
        public static int support_title = 2131296538;
        public static int support_version_badge = 2131296539;
        public static int tab_record = 2131296542;
        public static int tab_settings = 2131296543;
        public static int tab_support = 2131296544;
        public static int tab_trimmer = 2131296545;
        public static int tab_videos = 2131296546;
        public static int toast_highlight_saved = 2131296548;
        public static int toast_language_changed = 2131296549;
        public static int toast_recording_resumed = 2131296550;
        public static int toast_video_deleted = 2131296551;
        public static int trimmer_btn_save = 2131296554;
        public static int trimmer_clip_duration = 2131296555;
        public static int trimmer_editor_title = 2131296556;
        public static int trimmer_empty_desc = 2131296557;
        public static int trimmer_empty_title = 2131296558;
        public static int trimmer_end = 2131296559;
        public static int trimmer_exporting_percent = 2131296560;
        public static int trimmer_failed = 2131296561;
        public static int trimmer_loading_video = 2131296562;
        public static int trimmer_processing = 2131296563;
        public static int trimmer_select_prompt = 2131296564;
        public static int trimmer_start = 2131296565;
        public static int trimmer_success = 2131296566;
        public static int trimmer_title = 2131296567;
        public static int videos_badge_highlight = 2131296568;
        public static int videos_badge_recording = 2131296569;
        public static int videos_badge_trimmed = 2131296570;
        public static int videos_btn_start_record = 2131296571;
        public static int videos_dialog_delete_confirm = 2131296572;
        public static int videos_dialog_delete_title = 2131296573;
        public static int videos_empty_desc = 2131296574;
        public static int videos_empty_title = 2131296575;
        public static int videos_storage_used = 2131296576;
        public static int videos_title = 2131296577;
    }

    public static final class style {
        private style() {}

        public static int Theme_Transparent = 2131361802;
        public static int Theme_ZScreenRecorder = 2131361803;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131492864;
        public static int locales_config = 2131492866;
    }
}
