package in.bravebex.common;

public final class R {

    public static final class id {
        public static final int title = 0x7f10004f;
        public static final int description = 0x7f100081;
        public static final int tv_language = 0x7f1000c8;
        public static final int keyboard_icon = 0x7f1000c6;
        public static final int ok_icon = 0x7f1000c7;
        public static final int tv_keyboard_source = 0x7f1000c9;

        public static final int ui_alignment_marker = 0x7f10010a;
        public static final int ui_back_button = 0x7f100109;
        public static final int ui_settings_button = 0x7f10010b;

        public static final int transition_frame = 0x7f1000fa;
        public static final int back_button = 0x7f1000fb;
        public static final int transition_top_frame = 0x7f1000fc;
        public static final int transition_icon = 0x7f1000fd;
        public static final int transition_text = 0x7f1000fe;
        public static final int transition_bottom_frame = 0x7f1000ff;
        public static final int transition_question_text = 0x7f100100;
        public static final int divider = 0x7f100101;
        public static final int transition_switch_action = 0x7f100102;
    }

    public static final class layout {
        public static final int language_selection_menu_item = 0x7f040049;
        public static final int simple_alert_message = 0x7f04007b;
        public static final int simple_button = 0x7f04007c;

        public static final int settings_button = 0x7f040079;
        public static final int back_button = 0x7f04001f;
        public static final int transition_view = 0x7f040082;
        public static final int ui_layer = 0x7f040085;
        public static final int ui_layer_with_portrait_support = 0x7f040086;

    }

    public static final class raw {
        public static final int dict_pinyin = 0x7f080004;

        public static final int floor_vertex = 0x7f080006;
        public static final int floor_fragment = 0x7f080005;
        public static final int color_vertex = 0x7f080003;
        public static final int color_fragment = 0x7f080002;
        public static final int texture_vertex = 0x7f080010;
        public static final int texture_fragment = 0x7f08000f;
        public static final int glowing_wall_vertex = 0x7f080009;
        public static final int glowing_wall_fragment = 0x7f080008;

        public static final int texturea_vertex = 0x7f080012;
        public static final int texturea_fragment = 0x7f080011;
        public static final int t_background_vertex = 0x7f08000e;
        public static final int t_background_fragment = 0x7f08000d;
        public static final int rtt_fragment = 0x7f08000b;
        public static final int rtt_vertex = 0x7f08000c;
        public static final int oes_fragment = 0x7f08000a;
        public static final int address_bar_vertex = 0x7f080001;
        public static final int address_bar_fragment = 0x7f080000;


    }

    public static final class drawable {

        public static final int search_button = 0x7f020105;
        public static final int search_icon = 0x7f020106;
        public static final int mode_2d = 0x7f0200d1;
        public static final int mode_vertical3d = 0x7f0200d3;
        public static final int mode_horizontal3d = 0x7f0200d2;
        public static final int transition = 0x7f020134;
        public static final int cursor = 0x7f020070;
        public static final int play_icon = 0x7f0200ef;
        public static final int pause_icon = 0x7f0200eb;
        public static final int spherical_view_icon = 0x7f020129;
        public static final int spherical_3d_view_icon = 0x7f020126;
        public static final int normal_view_icon = 0x7f0200d8;
        public static final int preview_icon = 0x7f0200f2;
        public static final int cancel = 0x7f020069;
        public static final int separator_line = 0x7f020109;
        public static final int search_normal = 0x7f020107;
        public static final int search_pressed = 0x7f020108;
        public static final int settings_normal = 0x7f02010a;
        public static final int settings_pressed = 0x7f02010b;
        public static final int arrow_left_normal = 0x7f020057;
        public static final int arrow_left_pressed = 0x7f020058;
        public static final int arrow_right_normal = 0x7f020059;
        public static final int arrow_right_pressed = 0x7f02005a;
        public static final int back_normal = 0x7f02005d;
        public static final int back_pressed = 0x7f02005e;

        public static final int sd_icon = 0x7f020102;
        public static final int q4k_icon = 0x7f0200f8;

        public static final int group_frame_left_active = 0x7f020090;
        public static final int group_frame_left_inactive = 0x7f020091;
        public static final int group_frame_right_active = 0x7f020092;
        public static final int group_frame_right_inactive = 0x7f020093;
        public static final int home_normal = 0x7f02009a;
        public static final int home_pressed = 0x7f02009b;

        public static final int check_icon_normal = 0x7f02006a;
        public static final int check_icon_pressed = 0x7f02006b;
        public static final int checked_checkbox = 0x7f02006c;
        public static final int unchecked_checkbox = 0x7f020155;
        public static final int back_space = 0x7f02005f;
        public static final int keyboard = 0x7f0200b7;
        public static final int keyboard_inactive = 0x7f0200b9;
        public static final int simple_button_background_normal = 0x7f020114;
        public static final int simple_button_background_selected = 0x7f020115;

        public static final int panoramic_normal = 0x7f0200e9;
        public static final int panoramic_pressed = 0x7f0200ea;
        public static final int spherical_normal = 0x7f020127;
        public static final int spherical_pressed = 0x7f020128;

        public static final int progress_selector = 0x7f0200f7;
        public static final int scroll_up = 0x7f020101;
        public static final int scroll_down = 0x7f020100;

        public static final int progress_background = 0x7f0200f3;
        public static final int progress_background_select = 0x7f0200f4;

        public static final int ok = 0x7f0200e8;

        public static final int keyboard_active = 0x7f0200b8;
        public static final int dot_active = 0x7f020084;
        public static final int dot_inactive = 0x7f020085;
        public static final int mic_key = 0x7f0200d0;

        public static final int quantum_ic_settings_white_24 = 0x7f0200fa;
        public static final int quantum_ic_close_white_24 = 0x7f0200f9;
        public static final int rippleable = 0x7f0200fd;
        public static final int simple_button_background = 0x7f020113;

        // Tutorial
        public static final int tutorial_activity_panel = 0x7f020136;
        public static final int tutorial_battery_life = 0x7f020138;
        public static final int tutorial_beta = 0x7f020139;
        public static final int tutorial_browser = 0x7f02013a;
        public static final int tutorial_camera = 0x7f02013b;
        public static final int tutorial_freeze_display = 0x7f02013c;
        public static final int tutorial_headset_no_btns = 0x7f02013d;
        public static final int tutorial_headset_with_btns = 0x7f02013e;
        public static final int tutorial_inform_icon = 0x7f020141;
        public static final int tutorial_keyboard = 0x7f020142;
        public static final int tutorial_photo_scroll = 0x7f020143;
        public static final int tutorial_player_control = 0x7f020144;
        public static final int tutorial_vrapps = 0x7f020147;
        public static final int tutorial_warning_icon = 0x7f020148;
        public static final int tutorial_welcome_market = 0x7f020149;
        public static final int tutorial_icon_normal = 0x7f02013f;
        public static final int tutorial_icon_pressed = 0x7f020140;

        public static final int menu_select = 0x7f0200cf;
        public static final int close_icon_normal = 0x7f02006d;
        public static final int close_icon_pressed = 0x7f02006e;
        public static final int menu_bar = 0x7f0200ce;

        public static final int item_selected = 0x7f0200b6;
        public static final int hd_icon = 0x7f020094;
        public static final int hq_icon = 0x7f02009c;
        public static final int lq_icon = 0x7f0200c0;
        public static final int next_page = 0x7f0200d5;
        public static final int prev_page = 0x7f0200f1;
        public static final int lockscreen_icon = 0x7f0200bc;
        public static final int skip_normal = 0x7f020116;
        public static final int skip_pressed = 0x7f020117;
        public static final int plate_actions = 0x7f0200ee;
        public static final int icon_size_0 = 0x7f0200b0;
        public static final int icon_size_1 = 0x7f0200b1;
        public static final int icon_size_2 = 0x7f0200b2;
        public static final int icon_size_3 = 0x7f0200b3;
        public static final int volume_icon = 0x7f02015a;
        public static final int volume_icon_disabled = 0x7f02015b;
        public static final int icon_left_top = 0x7f0200ab;
        public static final int icon_left_bottom = 0x7f0200aa;
        public static final int icon_right_top = 0x7f0200af;
        public static final int icon_right_bottom = 0x7f0200ae;
        public static final int browser_cursor = 0x7f020062;
        public static final int collapse = 0x7f02006f;
        public static final int disk_icon = 0x7f020083;
        public static final int expand = 0x7f020088;
        public static final int forward_icon_normal = 0x7f02008e;
        public static final int forward_icon_pressed = 0x7f02008f;
        public static final int help_frame_1 = 0x7f020095;
        public static final int help_frame_2 = 0x7f020096;
        public static final int home = 0x7f020099;
    }

    public static final class color {

        public static final int simple_button_background_normal = 0x7f0f0056;
        public static final int simple_button_background_selected = 0x7f0f0057;

        public static final int white_transparent = 0x7f0f006c;
        public static final int alignment_marker_color =0x7f0f0007;
    }

    public static final class string {

        public static final int speech_listening = 0x7f0900a9;

        public static final int actionbar_next = 0x7f090066;
        public static final int actionbar_close = 0x7f090063;
        public static final int actionbar_finish = 0x7f090064;
        public static final int actionbar_back = 0x7f090062;
        public static final int actionbar_hide = 0x7f090156;
        public static final int actionbar_home = 0x7f090065;
        public static final int actionbar_ok = 0x7f090067;
        public static final int actionbar_panoramic = 0x7f090068;
        public static final int actionbar_phone = 0x7f090069;
        public static final int actionbar_sdcard = 0x7f09006b;
        public static final int actionbar_search = 0x7f09006c;
        public static final int actionbar_settings = 0x7f09006d;
        public static final int actionbar_spherical = 0x7f09006f;
        public static final int actionbar_tutorial = 0x7f090070;
        public static final int app_name = 0x7f090071;

        public static final int gvr_vr_mode_component = 0x7f090164;
        public static final int back_button_content_description = 0x7f090013;
        public static final int cancel_button = 0x7f090014;
        public static final int dialog_title = 0x7f09001a;
        public static final int dialog_button_got_it = 0x7f090015;
        public static final int dialog_button_open_help_center = 0x7f090016;
        public static final int dialog_message_incompatible_phone = 0x7f090017;
        public static final int dialog_message_no_cardboard = 0x7f090018;
        public static final int dialog_message_setup = 0x7f090019;
        public static final int dialog_title_incompatible_phone = 0x7f09001b;
        public static final int dialog_title_vr_core_not_enabled = 0x7f09001c;
        public static final int dialog_title_vr_core_not_installed = 0x7f09001d;
        public static final int dialog_title_warning = 0x7f09001e;
        public static final int dialog_vr_core_not_enabled = 0x7f09001f;
        public static final int dialog_vr_core_not_installed = 0x7f090020;
        public static final int go_to_playstore_button = 0x7f090021;
        public static final int go_to_vr_listeners_settings_button = 0x7f090022;
        public static final int no_browser_text = 0x7f090023;
        public static final int place_your_phone_into_cardboard = 0x7f090024;
        public static final int place_your_viewer_into_viewer_format = 0x7f090025;
        public static final int settings_button_content_description = 0x7f090027;
        public static final int setup_button = 0x7f090028;
        public static final int switch_viewer_action = 0x7f09002a;
        public static final int switch_viewer_prompt = 0x7f09002b;

        public static final int tutorial_activity_panel_text = 0x7f0900b7;
        public static final int tutorial_activity_panel_title = 0x7f0900b8;
        public static final int tutorial_beta_text = 0x7f0900b9;
        public static final int tutorial_beta_title = 0x7f0900ba;
        public static final int tutorial_browser_text = 0x7f0900bb;
        public static final int tutorial_browser_title = 0x7f0900bc;
        public static final int tutorial_camera_text = 0x7f0900bd;
        public static final int tutorial_camera_title = 0x7f0900be;
        public static final int tutorial_freeze_display = 0x7f0900bf;
        public static final int tutorial_freeze_title = 0x7f0900c0;
        public static final int tutorial_keyboard_guide_title = 0x7f0900c1;
        public static final int tutorial_market_text = 0x7f0900c3;
        public static final int tutorial_market_title = 0x7f0900c4;
        public static final int tutorial_market_welcome = 0x7f0900c5;
        public static final int tutorial_photo_scroll_text = 0x7f0900c6;
        public static final int tutorial_photo_scroll_title = 0x7f0900c7;
        public static final int tutorial_player_control = 0x7f0900c8;
        public static final int tutorial_player_control_title = 0x7f0900c9;
        public static final int tutorial_vrapps_text = 0x7f0900cb;
        public static final int tutorial_vrapps_title = 0x7f0900cc;
    }

    public static final class style {
        public static final int UiButton = 0x7f0c013a;
        public static final int VrActivityTheme =0x7f0c013b;

        public static final int GvrDialogTheme = 0x7f0c008d;
        public static final int NoSystemUI = 0x7f0c00e3;
    }

    public static final class dimen {
        public static final int alignment_marker_height = 0x7f0b005f;
        public static final int alignment_marker_thickness =  0x7f0b0060;

        public static final int space_0 = 0x7f0b00dc;
        public static final int space_1 = 0x7f0b00dd;
        public static final int space_2 = 0x7f0b00de;
        public static final int space_3 = 0x7f0b00df;
        public static final int space_4 = 0x7f0b00e0;
        public static final int space_6 = 0x7f0b00e1;
        public static final int space_7 = 0x7f0b00e2;
        public static final int space_8 = 0x7f0b00e3;
        public static final int space_9 = 0x7f0b00e4;
        public static final int text_large = 0x7f0b00ea;
        public static final int text_medium = 0x7f0b00eb;
        public static final int text_small = 0x7f0b00ec;
        public static final int text_xlarge = 0x7f0b00ed;
        public static final int text_xsmall = 0x7f0b00ee;
        public static final int text_xxsmall = 0x7f0b00ef;
        public static final int transition_bottom_bar_height = 0x7f0b0020;
    }

    public static final class attr {
        public static final int metaButtonBarStyle = 0x7f0100c3;
        public static final int metaButtonBarButtonStyle = 0x7f0100c4;
    }

    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = { 0x7f0100c3, 0x7f0100c4 };
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;

    }
}
