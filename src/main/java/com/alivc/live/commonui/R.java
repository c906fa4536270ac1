package com.alivc.live.commonui;

public final class R {
    private R() { }

    public static final class anim {
        private anim() {}

        public static final int anim_layout_bottom_out = 2130771980;
        public static final int anim_trans_from_bottom = 2130771981;
    }

    public static final class attr {
        private attr() {}

        public static final int leftImageBackground = 2130903783;
        public static final int leftImageSrc = 2130903784;
        public static final int linear_max_ratio = 2130903792;
        public static final int rightImageBackground = 2130904053;
        public static final int rightImageSrc = 2130904054;
        public static final int showLeftView = 2130904110;
        public static final int showRightView = 2130904113;
        public static final int showTitle = 2130904115;
        public static final int title = 2130904312;
    }

    public static final class color {
        private color() {}

        public static final int colourful_text_strong = 2131034191;
        public static final int text_ultraweak = 2131034910;
    }

    public static final class drawable {
        private drawable() {}

        public static final int av_live_loading_dialog_icon = 2131165305;
        public static final int beauty_on = 2131165338;
        public static final int beauty_selector = 2131165339;
        public static final int ic_blue_back = 2131165387;
        public static final int ic_live_action_bar_back = 2131165400;
        public static final int ic_live_actionbar_more = 2131165401;
        public static final int ic_live_arrow_right = 2131165402;
        public static final int ic_live_scan = 2131165405;
        public static final int live_dialog_bg = 2131165438;
        public static final int live_list_item_bg = 2131165439;
        public static final int live_list_item_fg = 2131165440;
        public static final int live_list_item_selector = 2131165441;
        public static final int live_loading_dialog_bg = 2131165442;
        public static final int live_progress_horizontal_shape = 2131165444;
        public static final int live_seekbar_drawable = 2131165445;
        public static final int shape_pysh_btn_bg = 2131165582;
        public static final int shape_rect_gray = 2131165583;
        public static final int thumb = 2131165586;
        public static final int thumb_off = 2131165587;
        public static final int thumb_on = 2131165588;
        public static final int track = 2131165593;
        public static final int track_off = 2131165594;
        public static final int track_on = 2131165595;
    }

    public static final class id {
        private id() {}

        public static final int advance_config = 2131230793;
        public static final int advance_layout = 2131230794;
        public static final int async_switch = 2131230807;
        public static final int audio_bitrate = 2131230808;
        public static final int audio_channel = 2131230809;
        public static final int audio_hardenc = 2131230810;
        public static final int audio_kb_desc = 2131230812;
        public static final int audio_profiles = 2131230814;
        public static final int audio_rate_seekbar = 2131230815;
        public static final int audio_rate_text = 2131230816;
        public static final int aui_player_actionbar_left_image = 2131230817;
        public static final int aui_player_actionbar_right_image = 2131230818;
        public static final int aui_player_actionbar_title = 2131230819;
        public static final int aui_player_base_main_recyclerView = 2131230820;
        public static final int aui_player_base_title = 2131230821;
        public static final int auth_time = 2131230822;
        public static final int autofocus_switch = 2131230827;
        public static final int av_list_item_desc = 2131230830;
        public static final int av_list_item_image = 2131230831;
        public static final int av_list_item_more = 2131230832;
        public static final int av_list_item_title = 2131230833;
        public static final int av_loading_dialog_icon = 2131230834;
        public static final int av_loading_dialog_tip = 2131230835;
        public static final int b_frame_num = 2131230836;
        public static final int beautyOn_switch = 2131230851;
        public static final int bitrate_control = 2131230874;
        public static final int bottom_sheet = 2131230879;
        public static final int bottom_sheet_container = 2131230880;
        public static final int btn_send_sei = 2131230895;
        public static final int camera_switch = 2131230902;
        public static final int cancel = 2131230903;
        public static final int confirm_button = 2131230943;
        public static final int container = 2131230945;
        public static final int coordinator = 2131230952;
        public static final int custom_resolution_root = 2131230960;
        public static final int dialog_bottom_space = 2131230983;
        public static final int dialog_btn_line = 2131230984;
        public static final int dialog_btn_top_line = 2131230985;
        public static final int dialog_cancel_btn = 2131230987;
        public static final int dialog_confirm_btn = 2131230990;
        public static final int dialog_content_container = 2131230991;
        public static final int dialog_content_container2 = 2131230992;
        public static final int dialog_content_layout = 2131230993;
        public static final int dialog_expand_content_container = 2131230994;
        public static final int dialog_tip_content = 2131230995;
        public static final int dialog_title = 2131230996;
        public static final int div = 2131231004;
        public static final int et_height = 2131231049;
        public static final int et_sei = 2131231068;
        public static final int et_sei_payload_type = 2131231069;
        public static final int et_width = 2131231073;
        public static final int extern_video = 2131231078;
        public static final int fps_seekbar = 2131231098;
        public static final int fps_text = 2131231099;
        public static final int gop_seekbar = 2131231112;
        public static final int gop_text = 2131231113;
        public static final int hard_switch = 2131231121;
        public static final int init_rate_edit = 2131231158;
        public static final int initial_kb_desc = 2131231159;
        public static final int kb_desc = 2131231277;
        public static final int local_log = 2131231453;
        public static final int log_switch = 2131231454;
        public static final int main_orientation = 2131231462;
        public static final int min_fps_seekbar = 2131231495;
        public static final int min_fps_text = 2131231496;
        public static final int min_kb_desc = 2131231497;
        public static final int min_rate_edit = 2131231498;
        public static final int music_mode_switch = 2131231533;
        public static final int network_image = 2131231544;
        public static final int optionSelectorView = 2131231576;
        public static final int pause_image = 2131231593;
        public static final int preview_mirror_switch = 2131231606;
        public static final int privacy_key = 2131231610;
        public static final int push_args_setting = 2131231619;
        public static final int push_function_setting = 2131231620;
        public static final int push_mirror_switch = 2131231621;
        public static final int push_mode = 2131231622;
        public static final int quality_modes = 2131231655;
        public static final int resolution_seekbar = 2131231676;
        public static final int resolution_text = 2131231677;
        public static final int resolution_view = 2131231678;
        public static final int retry_count = 2131231680;
        public static final int retry_interval = 2131231681;
        public static final int setting_camera_capture_output_preference = 2131231793;
        public static final int setting_display_mode = 2131231794;
        public static final int target_rate_edit = 2131231865;
        public static final int text_msg = 2131231883;
        public static final int touch_outside = 2131231903;
        public static final int variable_resolution = 2131232178;
        public static final int video_encoder_type = 2131232182;
        public static final int w = 2131232201;
        public static final int w1 = 2131232202;
        public static final int w2 = 2131232203;
        public static final int water_position = 2131232204;
        public static final int watermark = 2131232205;
        public static final int watermark1 = 2131232206;
        public static final int watermark2 = 2131232207;
        public static final int watermark_switch = 2131232208;
        public static final int x = 2131232222;
        public static final int x1 = 2131232223;
        public static final int x2 = 2131232224;
        public static final int y = 2131232227;
        public static final int y1 = 2131232228;
        public static final int y2 = 2131232229;
    }

    public static final class layout {
        private layout() {}

        public static final int aui_live_actionbar_layout = 2131427410;
        public static final int aui_live_activity_list_layout = 2131427411;
        public static final int aui_live_base_list_item = 2131427412;
        public static final int av_live_base_dialog_bottom_sheet = 2131427414;
        public static final int av_live_loading_dialog_layout = 2131427415;
        public static final int common_dialog = 2131427426;
        public static final int layout_callback_message = 2131427537;
        public static final int push_args_setting_layout = 2131427612;
        public static final int push_config_dialog = 2131427613;
        public static final int push_function_setting_layout = 2131427616;
        public static final int push_resolution_view_layout = 2131427622;
        public static final int push_sei_view_layout = 2131427623;
        public static final int push_setting_view_layout = 2131427624;
        public static final int push_watermark = 2131427625;
    }

    public static final class string {
        private string() {}

        public static final int GOP = 2131755008;
        public static final int advance_config = 2131755062;
        public static final int asynchronous_interface = 2131755070;
        public static final int audio_bitrate = 2131755071;
        public static final int audio_bitrate_value = 2131755072;
        public static final int audio_hardware_encode = 2131755073;
        public static final int audio_only_push_streaming = 2131755074;
        public static final int audio_profile = 2131755075;
        public static final int audio_sampling_rate = 2131755076;
        public static final int auth_text = 2131755077;
        public static final int auto_focus = 2131755079;
        public static final int auto_reconnect = 2131755080;
        public static final int b_frames = 2131755084;
        public static final int beauty_enable = 2131755098;
        public static final int beauty_setting = 2131755101;
        public static final int bitrate_control = 2131755111;
        public static final int btn_confirm = 2131755130;
        public static final int camera_capture_output_preference = 2131755149;
        public static final int camera_capture_output_preference_auto = 2131755150;
        public static final int camera_capture_output_preference_performance = 2131755151;
        public static final int camera_capture_output_preference_preview = 2131755152;
        public static final int camera_setting = 2131755153;
        public static final int captrue_fps = 2131755155;
        public static final int connect_fail = 2131755176;
        public static final int display_mode = 2131755193;
        public static final int display_mode_cut = 2131755194;
        public static final int display_mode_fit = 2131755195;
        public static final int display_mode_full = 2131755196;
        public static final int dual_track = 2131755198;
        public static final int extern_stream_main = 2131755208;
        public static final int front_camera = 2131755286;
        public static final int h264 = 2131755295;
        public static final int h265 = 2131755296;
        public static final int hardware_encode = 2131755306;
        public static final int homeLeft = 2131755317;
        public static final int homeRight = 2131755318;
        public static final int image_push = 2131755320;
        public static final int init_fps = 2131755323;
        public static final int initial_bit_value = 2131755324;
        public static final int initial_bitrate = 2131755325;
        public static final int input_desc = 2131755326;
        public static final int landscape_model = 2131755340;
        public static final int local_log = 2131755360;
        public static final int local_record_tv = 2131755361;
        public static final int manual_create_egl_context_tv = 2131755389;
        public static final int min_bitrate = 2131755415;
        public static final int min_fps = 2131755416;
        public static final int min_rate_value = 2131755417;
        public static final int mirror_desc = 2131755418;
        public static final int music_mode = 2131755494;
        public static final int network_image = 2131755498;
        public static final int other_func = 2131755509;
        public static final int pause_image = 2131755518;
        public static final int portrait = 2131755522;
        public static final int privacy_text = 2131755523;
        public static final int pull_cancel = 2131755524;
        public static final int push_args = 2131755525;
        public static final int push_mode = 2131755528;
        public static final int push_orientation = 2131755529;
        public static final int quality_custom = 2131755533;
        public static final int quality_fluency_first = 2131755534;
        public static final int quality_resolution_first = 2131755535;
        public static final int reconnect_duration = 2131755677;
        public static final int reconnect_times = 2131755681;
        public static final int resolution_height = 2131755684;
        public static final int resolution_label = 2131755685;
        public static final int resolution_label_desc = 2131755686;
        public static final int resolution_width = 2131755687;
        public static final int sdk_error = 2131755692;
        public static final int second_rate = 2131755697;
        public static final int sei_send_custom_message_tv = 2131755698;
        public static final int setting_audio_160 = 2131755701;
        public static final int setting_audio_320 = 2131755702;
        public static final int setting_audio_441 = 2131755703;
        public static final int setting_audio_480 = 2131755704;
        public static final int setting_audio_aac_he = 2131755705;
        public static final int setting_audio_aac_hev2 = 2131755706;
        public static final int setting_audio_aac_lc = 2131755707;
        public static final int setting_audio_aac_ld = 2131755708;
        public static final int setting_pre_mirror = 2131755709;
        public static final int setting_push_mirror = 2131755710;
        public static final int setting_resolution_1080P = 2131755711;
        public static final int setting_resolution_180P = 2131755712;
        public static final int setting_resolution_240P = 2131755713;
        public static final int setting_resolution_360P = 2131755714;
        public static final int setting_resolution_480P = 2131755715;
        public static final int setting_resolution_540P = 2131755716;
        public static final int setting_resolution_720P = 2131755717;
        public static final int setting_resolution_self_define = 2131755718;
        public static final int single_track = 2131755724;
        public static final int sound_track = 2131755739;
        public static final int start_push = 2131755744;
        public static final int stop_button = 2131755749;
        public static final int stream_pusher_tip = 2131755753;
        public static final int system_error = 2131755762;
        public static final int target_bitrate = 2131755764;
        public static final int target_rate_value = 2131755765;
        public static final int tv_sei_message = 2131755789;
        public static final int tv_sei_payload = 2131755790;
        public static final int url_auth = 2131755791;
        public static final int url_empty = 2131755792;
        public static final int variable_resolution = 2131755793;
        public static final int video_encoder = 2131755794;
        public static final int video_label_desc = 2131755795;
        public static final int video_only_push_streaming = 2131755796;
        public static final int video_push_streaming = 2131755797;
        public static final int view_string_hint_push_url = 2131755798;
        public static final int watermark = 2131755801;
        public static final int watermark_open = 2131755802;
        public static final int watermark_setting = 2131755803;
    }

    public static final class style {
        private style() {}

        public static final int AUIEditText = 2131820544;
        public static final int AUILiveDialog = 2131820545;
        public static final int AVLiveAppTheme = 2131820546;
        public static final int AVLiveBaseTheme = 2131820547;
        public static final int AVLiveTheme = 2131820548;
        public static final int AVLive_ProgressBar_Horizontal_Style = 2131820549;
        public static final int DialogStyle = 2131820845;
        public static final int LiveBaseActionBar_Style = 2131820850;
        public static final int Live_BaseDialog = 2131820848;
        public static final int Live_BottomSheetDialog = 2131820849;
        public static final int LogText = 2131820852;
        public static final int Push_SeekBar_Style = 2131820888;
        public static final int dialog_animation = 2131821687;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] av_actionbar = new int[] {
            2130903783, 2130903784, 2130904053, 2130904054, 2130904110, 2130904113, 2130904115, 2130904312
        };
        public static final int av_actionbar_leftImageBackground = 0;
        public static final int av_actionbar_leftImageSrc = 1;
        public static final int av_actionbar_rightImageBackground = 2;
        public static final int av_actionbar_rightImageSrc = 3;
        public static final int av_actionbar_showLeftView = 4;
        public static final int av_actionbar_showRightView = 5;
        public static final int av_actionbar_showTitle = 6;
        public static final int av_actionbar_title = 7;
        public static final int[] mMaxRatio = new int[] {
            2130903792
        };
        public static final int mMaxRatio_linear_max_ratio = 0;
    }
}
