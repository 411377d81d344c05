package in.bravebex.gallery;

public final class R {
    public static final class attr {
        public static final int metaButtonBarButtonStyle = 2130772164;
        public static final int metaButtonBarStyle = 2130772163;
    }

    public static final class color {
        public static final int alignment_marker_color = 2131689479;
        public static final int simple_button_background_normal = 2131689558;
        public static final int simple_button_background_selected = 2131689559;
        public static final int white_transparent = 2131689580;
    }

    public static final class dimen {
        public static final int alignment_marker_height = 2131427423;
        public static final int alignment_marker_thickness = 2131427424;
        public static final int space_0 = 2131427548;
        public static final int space_1 = 2131427549;
        public static final int space_2 = 2131427550;
        public static final int space_3 = 2131427551;
        public static final int space_4 = 2131427552;
        public static final int space_6 = 2131427553;
        public static final int space_7 = 2131427554;
        public static final int space_8 = 2131427555;
        public static final int space_9 = 2131427556;
        public static final int text_large = 2131427562;
        public static final int text_medium = 2131427563;
        public static final int text_small = 2131427564;
        public static final int text_xlarge = 2131427565;
        public static final int text_xsmall = 2131427566;
        public static final int text_xxsmall = 2131427567;
        public static final int transition_bottom_bar_height = 2131427360;
    }

    public static final class drawable {
        public static final int arrow_left_normal = 2130837591;
        public static final int arrow_left_pressed = 2130837592;
        public static final int arrow_right_normal = 2130837593;
        public static final int arrow_right_pressed = 2130837594;
        public static final int back_normal = 2130837597;
        public static final int back_pressed = 2130837598;
        public static final int back_space = 2130837599;
        public static final int browser_cursor = 2130837602;
        public static final int cancel = 2130837609;
        public static final int check_icon_normal = 2130837610;
        public static final int check_icon_pressed = 2130837611;
        public static final int checked_checkbox = 2130837612;
        public static final int close_icon_normal = 2130837613;
        public static final int close_icon_pressed = 2130837614;
        public static final int collapse = 2130837615;
        public static final int cursor = 2130837616;
        public static final int disk_icon = 2130837635;
        public static final int dot_active = 2130837636;
        public static final int dot_inactive = 2130837637;
        public static final int expand = 2130837640;
        public static final int forward_icon_normal = 2130837646;
        public static final int forward_icon_pressed = 2130837647;
        public static final int group_frame_left_active = 2130837648;
        public static final int group_frame_left_inactive = 2130837649;
        public static final int group_frame_right_active = 2130837650;
        public static final int group_frame_right_inactive = 2130837651;
        public static final int hd_icon = 2130837652;
        public static final int help_frame_1 = 2130837653;
        public static final int help_frame_2 = 2130837654;
        public static final int home = 2130837657;
        public static final int home_normal = 2130837658;
        public static final int home_pressed = 2130837659;
        public static final int hq_icon = 2130837660;
        public static final int icon = 2130837669;
        public static final int icon_left_bottom = 2130837674;
        public static final int icon_left_top = 2130837675;
        public static final int icon_right_bottom = 2130837678;
        public static final int icon_right_top = 2130837679;
        public static final int icon_size_0 = 2130837680;
        public static final int icon_size_1 = 2130837681;
        public static final int icon_size_2 = 2130837682;
        public static final int icon_size_3 = 2130837683;
        public static final int item_selected = 2130837686;
        public static final int keyboard = 2130837687;
        public static final int keyboard_active = 2130837688;
        public static final int keyboard_inactive = 2130837689;
        public static final int lockscreen_icon = 2130837692;
        public static final int lq_icon = 2130837696;
        public static final int menu_bar = 2130837710;
        public static final int menu_select = 2130837711;
        public static final int mic_key = 2130837712;
        public static final int mode_2d = 2130837713;
        public static final int mode_horizontal3d = 2130837714;
        public static final int mode_vertical3d = 2130837715;
        public static final int next_page = 2130837717;
        public static final int no_preview = 2130837719;
        public static final int normal_view_icon = 2130837720;
        public static final int ok = 2130837736;
        public static final int panoramic_normal = 2130837737;
        public static final int panoramic_pressed = 2130837738;
        public static final int pause_icon = 2130837739;
        public static final int plate_actions = 2130837742;
        public static final int play_icon = 2130837743;
        public static final int prev_page = 2130837745;
        public static final int preview_icon = 2130837746;
        public static final int progress_background = 2130837747;
        public static final int progress_background_select = 2130837748;
        public static final int progress_selector = 2130837751;
        public static final int q4k_icon = 2130837752;
        public static final int quantum_ic_close_white_24 = 2130837753;
        public static final int quantum_ic_settings_white_24 = 2130837754;
        public static final int rippleable = 2130837757;
        public static final int scroll_down = 2130837760;
        public static final int scroll_up = 2130837761;
        public static final int sd_icon = 2130837762;
        public static final int search_button = 2130837765;
        public static final int search_icon = 2130837766;
        public static final int search_normal = 2130837767;
        public static final int search_pressed = 2130837768;
        public static final int separator_line = 2130837769;
        public static final int settings_normal = 2130837770;
        public static final int settings_pressed = 2130837771;
        public static final int simple_button_background = 2130837779;
        public static final int simple_button_background_normal = 2130837780;
        public static final int simple_button_background_selected = 2130837781;
        public static final int skip_normal = 2130837782;
        public static final int skip_pressed = 2130837783;
        public static final int spherical_3d_view_icon = 2130837798;
        public static final int spherical_normal = 2130837799;
        public static final int spherical_pressed = 2130837800;
        public static final int spherical_view_icon = 2130837801;
        public static final int transition = 2130837812;
        public static final int tutorial_activity_panel = 2130837814;
        public static final int tutorial_battery_life = 2130837816;
        public static final int tutorial_beta = 2130837817;
        public static final int tutorial_browser = 2130837818;
        public static final int tutorial_camera = 2130837819;
        public static final int tutorial_freeze_display = 2130837820;
        public static final int tutorial_headset_no_btns = 2130837821;
        public static final int tutorial_headset_with_btns = 2130837822;
        public static final int tutorial_icon_normal = 2130837823;
        public static final int tutorial_icon_pressed = 2130837824;
        public static final int tutorial_inform_icon = 2130837825;
        public static final int tutorial_keyboard = 2130837826;
        public static final int tutorial_photo_scroll = 2130837827;
        public static final int tutorial_player_control = 2130837828;
        public static final int tutorial_vrapps = 2130837831;
        public static final int tutorial_warning_icon = 2130837832;
        public static final int tutorial_welcome_market = 2130837833;
        public static final int unchecked_checkbox = 2130837845;
        public static final int volume_icon = 2130837850;
        public static final int volume_icon_disabled = 2130837851;
    }

    public static final class id {
        public static final int back_button = 2131755259;
        public static final int description = 2131755137;
        public static final int divider = 2131755265;
        public static final int keyboard_icon = 2131755206;
        public static final int ok_icon = 2131755207;
        public static final int title = 2131755087;
        public static final int transition_bottom_frame = 2131755263;
        public static final int transition_frame = 2131755258;
        public static final int transition_icon = 2131755261;
        public static final int transition_question_text = 2131755264;
        public static final int transition_switch_action = 2131755266;
        public static final int transition_text = 2131755262;
        public static final int transition_top_frame = 2131755260;
        public static final int tv_keyboard_source = 2131755209;
        public static final int tv_language = 2131755208;
        public static final int ui_alignment_marker = 2131755274;
        public static final int ui_back_button = 2131755273;
        public static final int ui_settings_button = 2131755275;
    }

    public static final class layout {
        public static final int back_button = 2130968607;
        public static final int language_selection_menu_item = 2130968649;
        public static final int settings_button = 2130968697;
        public static final int simple_alert_message = 2130968699;
        public static final int simple_button = 2130968700;
        public static final int transition_view = 2130968706;
        public static final int ui_layer = 2130968709;
        public static final int ui_layer_with_portrait_support = 2130968710;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class raw {
        public static final int address_bar_fragment = 2131230720;
        public static final int address_bar_vertex = 2131230721;
        public static final int color_fragment = 2131230722;
        public static final int color_vertex = 2131230723;
        public static final int dict_pinyin = 2131230724;
        public static final int floor_fragment = 2131230725;
        public static final int floor_vertex = 2131230726;
        public static final int glowing_wall_fragment = 2131230728;
        public static final int glowing_wall_vertex = 2131230729;
        public static final int oes_fragment = 2131230730;
        public static final int rtt_fragment = 2131230731;
        public static final int rtt_vertex = 2131230732;
        public static final int t_background_fragment = 2131230733;
        public static final int t_background_vertex = 2131230734;
        public static final int texture_fragment = 2131230735;
        public static final int texture_vertex = 2131230736;
        public static final int texturea_fragment = 2131230737;
        public static final int texturea_vertex = 2131230738;
    }

    public static final class string {
        public static final int actionbar_close = 2131296355;
        public static final int actionbar_finish = 2131296356;
        public static final int actionbar_hide = 2131296598;
        public static final int actionbar_next = 2131296358;
        public static final int actionbar_ok = 2131296359;
        public static final int actionbar_phone = 2131296361;
        public static final int actionbar_sdcard = 2131296363;
        public static final int actionbar_search = 2131296364;
        public static final int actionbar_settings = 2131296365;
        public static final int app_name = 2131296369;
        public static final int back_button_content_description = 2131296275;
        public static final int cancel_button = 2131296276;
        public static final int dialog_button_got_it = 2131296277;
        public static final int dialog_button_open_help_center = 2131296278;
        public static final int dialog_message_incompatible_phone = 2131296279;
        public static final int dialog_message_no_cardboard = 2131296280;
        public static final int dialog_message_setup = 2131296281;
        public static final int dialog_title = 2131296282;
        public static final int dialog_title_incompatible_phone = 2131296283;
        public static final int dialog_title_vr_core_not_enabled = 2131296284;
        public static final int dialog_title_vr_core_not_installed = 2131296285;
        public static final int dialog_title_warning = 2131296286;
        public static final int dialog_vr_core_not_enabled = 2131296287;
        public static final int dialog_vr_core_not_installed = 2131296288;
        public static final int go_to_playstore_button = 2131296289;
        public static final int go_to_vr_listeners_settings_button = 2131296290;
        public static final int no_browser_text = 2131296291;
        public static final int place_your_phone_into_cardboard = 2131296292;
        public static final int place_your_viewer_into_viewer_format = 2131296293;
        public static final int settings_button_content_description = 2131296295;
        public static final int setup_button = 2131296296;
        public static final int speech_listening = 2131296425;
        public static final int switch_viewer_action = 2131296298;
        public static final int switch_viewer_prompt = 2131296299;
        public static final int tutorial_beta_text = 2131296441;
        public static final int tutorial_beta_title = 2131296442;
        public static final int tutorial_browser_text = 2131296443;
        public static final int tutorial_browser_title = 2131296444;
        public static final int tutorial_camera_text = 2131296445;
        public static final int tutorial_camera_title = 2131296446;
        public static final int tutorial_freeze_display = 2131296447;
        public static final int tutorial_freeze_title = 2131296448;
        public static final int tutorial_keyboard_guide_title = 2131296449;
        public static final int tutorial_market_text = 2131296451;
        public static final int tutorial_market_title = 2131296452;
        public static final int tutorial_market_welcome = 2131296453;
        public static final int tutorial_player_control = 2131296456;
        public static final int tutorial_player_control_title = 2131296457;
        public static final int tutorial_vrapps_text = 2131296459;
        public static final int tutorial_vrapps_title = 2131296460;
        public static final int actionbar_home = 2131296357;
        public static final int actionbar_back = 2131296354;
        public static final int actionbar_panoramic = 2131296360;
        public static final int actionbar_spherical = 2131296367;
        public static final int actionbar_tutorial = 2131296368;
        public static final int tutorial_photo_scroll_text = 2131296454;
        public static final int tutorial_photo_scroll_title = 2131296455;
        public static final int tutorial_activity_panel_text = 2131296439;
        public static final int tutorial_activity_panel_title = 2131296440;
        public static final int loading = 2131296383;
        public static final int empty = 2131296379;
    }

    public static final class style {
        public static final int AppTheme = 2131493038;
        public static final int GvrDialogTheme = 2131493005;
        public static final int NoSystemUI = 2131493091;
        public static final int UiButton = 2131493178;
        public static final int VrActivityTheme = 2131493179;
    }

    public static final class styleable {
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
        public static final int[] ButtonBarContainerTheme = new int[]{2130772163, 2130772164};
    }
}
