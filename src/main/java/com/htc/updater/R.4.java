package com.htc.updater;

public final class R {

    public static final class drawable {

        public static final int above_shadow = 0x7f020000;

        public static final int action_bar_progress_spinner = 0x7f020001;

        public static final int actionbar_item_background = 0x7f020002;

        public static final int automotive_common_app_bkg_top_src = 0x7f020003;

        public static final int automotive_common_arrow_down = 0x7f020004;

        public static final int automotive_common_b_checkbox_rest = 0x7f020005;

        public static final int automotive_common_b_circle_outer = 0x7f020006;

        public static final int automotive_common_checkbox_on = 0x7f020007;

        public static final int automotive_common_checkbox_rest = 0x7f020008;

        public static final int automotive_common_circle_outer = 0x7f020009;

        public static final int automotive_common_circle_pressed = 0x7f02000a;

        public static final int automotive_common_collect_rest = 0x7f02000b;

        public static final int automotive_common_delete_on = 0x7f02000c;

        public static final int automotive_common_dialogbox_bottom_dark = 0x7f02000d;

        public static final int automotive_common_dialogbox_bottom_medium = 0x7f02000e;

        public static final int automotive_common_dialogbox_center_dark = 0x7f02000f;

        public static final int automotive_common_dialogbox_top_dark = 0x7f020010;

        public static final int automotive_common_radio_rest_dark = 0x7f020011;

        public static final int automotive_common_radio_rest_light = 0x7f020012;

        public static final int background = 0x7f020013;

        public static final int below_shadow = 0x7f020014;

        public static final int button_selector_dark = 0x7f020015;

        public static final int button_selector_light = 0x7f020016;

        public static final int colorpicke_dialog_mosaics = 0x7f020017;

        public static final int colorpicker_checked = 0x7f020018;

        public static final int common_app_bkg = 0x7f0200bd;

        public static final int common_app_bkg_dark = 0x7f0200be;

        public static final int common_app_bkg_down_dark_src = 0x7f020019;

        public static final int common_app_bkg_down_full = 0x7f02001a;

        public static final int common_app_bkg_down_full_land = 0x7f02001b;

        public static final int common_app_bkg_down_land_dark_src = 0x7f02001c;

        public static final int common_app_bkg_down_land_light_src = 0x7f02001d;

        public static final int common_app_bkg_down_land_purelight_src = 0x7f02001e;

        public static final int common_app_bkg_down_land_src = 0x7f02001f;

        public static final int common_app_bkg_down_light_src = 0x7f020020;

        public static final int common_app_bkg_down_purelight_src = 0x7f020021;

        public static final int common_app_bkg_down_src = 0x7f020022;

        public static final int common_app_bkg_down_src_dark = 0x7f0200bf;

        public static final int common_app_bkg_top_full = 0x7f020023;

        public static final int common_app_bkg_top_full_land = 0x7f020024;

        public static final int common_app_bkg_top_src = 0x7f0200c0;

        public static final int common_app_panel_bkg = 0x7f0200c1;

        public static final int common_arrow_down = 0x7f020025;

        public static final int common_b_button_rest = 0x7f020026;

        public static final int common_b_checkbox_rest = 0x7f020027;

        public static final int common_b_circle_outer = 0x7f020028;

        public static final int common_b_collapse = 0x7f020029;

        public static final int common_b_div = 0x7f02002a;

        public static final int common_b_div_footer = 0x7f02002b;

        public static final int common_b_div_land = 0x7f02002c;

        public static final int common_b_div_land_overlay = 0x7f02002d;

        public static final int common_b_expand = 0x7f02002e;

        public static final int common_b_inputfield_pressed = 0x7f02002f;

        public static final int common_b_inputfield_rest = 0x7f020030;

        public static final int common_btn = 0x7f0200c2;

        public static final int common_btn_l = 0x7f0200c3;

        public static final int common_button_rest = 0x7f020031;

        public static final int common_checkbox_on = 0x7f020032;

        public static final int common_checkbox_rest = 0x7f020033;

        public static final int common_circle_outer = 0x7f020034;

        public static final int common_circle_pressed = 0x7f020035;

        public static final int common_collapse = 0x7f020036;

        public static final int common_collapse_small = 0x7f020037;

        public static final int common_collect_rest = 0x7f020038;

        public static final int common_delete_on = 0x7f020039;

        public static final int common_dialogbox_bottom_bright = 0x7f02003a;

        public static final int common_dialogbox_bottom_dark = 0x7f02003b;

        public static final int common_dialogbox_bottom_medium = 0x7f02003c;

        public static final int common_dialogbox_center_bright = 0x7f02003d;

        public static final int common_dialogbox_center_dark = 0x7f02003e;

        public static final int common_dialogbox_full_bright = 0x7f02003f;

        public static final int common_dialogbox_full_dark = 0x7f020040;

        public static final int common_dialogbox_top_bright = 0x7f020041;

        public static final int common_dialogbox_top_dark = 0x7f020042;

        public static final int common_div = 0x7f020043;

        public static final int common_div_footer = 0x7f020044;

        public static final int common_dropdown_background = 0x7f020045;

        public static final int common_expand = 0x7f020046;

        public static final int common_expand_small = 0x7f020047;

        public static final int common_flag_on = 0x7f020048;

        public static final int common_flag_rest = 0x7f020049;

        public static final int common_focused = 0x7f02004a;

        public static final int common_footer = 0x7f02004b;

        public static final int common_footer_divider = 0x7f02004c;

        public static final int common_footer_update = 0x7f0200c4;

        public static final int common_gridview_delete = 0x7f02004d;

        public static final int common_header = 0x7f02004e;

        public static final int common_header_l = 0x7f0200c5;

        public static final int common_inputfield_full_pressed = 0x7f02004f;

        public static final int common_inputfield_full_rest = 0x7f020050;

        public static final int common_inputfield_pressed = 0x7f020051;

        public static final int common_inputfield_rest = 0x7f020052;

        public static final int common_list = 0x7f0200c6;

        public static final int common_list_divider = 0x7f020053;

        public static final int common_list_divider_overlay = 0x7f020054;

        public static final int common_list_item_background = 0x7f020055;

        public static final int common_list_item_background_activated = 0x7f020056;

        public static final int common_list_item_gradient = 0x7f020057;

        public static final int common_list_item_vertical_divider = 0x7f020058;

        public static final int common_panel = 0x7f0200c7;

        public static final int common_panel_dark = 0x7f0200c8;

        public static final int common_panel_small = 0x7f0200c9;

        public static final int common_panel_small_dark = 0x7f0200ca;

        public static final int common_panel_white = 0x7f0200cb;

        public static final int common_panel_white_radius = 0x7f0200cc;

        public static final int common_photo_bg = 0x7f0200cd;

        public static final int common_photo_frame = 0x7f020059;

        public static final int common_photo_frame_quick_contact_mask = 0x7f02005a;

        public static final int common_popupmenu = 0x7f02005b;

        public static final int common_popupmenu_arrow = 0x7f02005c;

        public static final int common_popupmenu_arrow_land = 0x7f02005d;

        public static final int common_popupmenu_left_triangle = 0x7f02005e;

        public static final int common_popupmenu_top = 0x7f02005f;

        public static final int common_popupmenu_triangle = 0x7f020060;

        public static final int common_radio_rest_dark = 0x7f020061;

        public static final int common_radio_rest_light = 0x7f020062;

        public static final int common_rating_rest = 0x7f020063;

        public static final int common_rearrange_frame = 0x7f020064;

        public static final int common_rearrange_rest = 0x7f020065;

        public static final int common_scroller = 0x7f020066;

        public static final int common_scroller_grip = 0x7f020067;

        public static final int common_settings_1x1 = 0x7f0200ce;

        public static final int common_settings_3section_on_1 = 0x7f0200cf;

        public static final int common_settings_3section_on_2 = 0x7f0200d0;

        public static final int common_settings_3section_on_3 = 0x7f0200d1;

        public static final int common_settings_btn = 0x7f0200d2;

        public static final int common_settings_panel = 0x7f0200d3;

        public static final int common_settings_panel_on = 0x7f0200d4;

        public static final int common_stroke = 0x7f0200d5;

        public static final int common_switch_outer = 0x7f020068;

        public static final int common_switch_outer_dark = 0x7f020069;

        public static final int common_switch_rest = 0x7f02006a;

        public static final int common_switch_rest_dark = 0x7f02006b;

        public static final int common_switch_thumb = 0x7f02006c;

        public static final int common_tab_div = 0x7f02006d;

        public static final int common_tab_two_left = 0x7f0200d6;

        public static final int common_tab_two_right = 0x7f0200d7;

        public static final int common_three_center = 0x7f0200d8;

        public static final int common_three_left = 0x7f0200d9;

        public static final int common_three_right = 0x7f0200da;

        public static final int common_timer_tumblers = 0x7f02006e;

        public static final int common_updates_dark = 0x7f02006f;

        public static final int common_updates_light = 0x7f020070;

        public static final int common_widget_inputfield_bar = 0x7f0200db;

        public static final int common_widget_outline_dark = 0x7f0200dc;

        public static final int common_widget_outline_dark_lg = 0x7f0200dd;

        public static final int footerbkg = 0x7f020071;

        public static final int grid_selector_dark = 0x7f020072;

        public static final int grid_selector_light = 0x7f020073;

        public static final int homepersonalize_icon_btn_selected_dark = 0x7f020074;

        public static final int htcdatetimepicker_background = 0x7f020075;

        public static final int htcdrawer_arrow = 0x7f020076;

        public static final int htcedittext_inputfield_dark = 0x7f020077;

        public static final int htcedittext_inputfield_light = 0x7f020078;

        public static final int htclistitemseparator = 0x7f020079;

        public static final int htcpreference_seekbar_progress = 0x7f02007a;

        public static final int htcprogress = 0x7f02007b;

        public static final int htcprogress_actionbar = 0x7f02007c;

        public static final int htcprogress_b = 0x7f02007d;

        public static final int htcprogress_b_category_four = 0x7f02007e;

        public static final int htcprogress_b_category_one = 0x7f02007f;

        public static final int htcprogress_b_category_three = 0x7f020080;

        public static final int htcprogress_b_category_two = 0x7f020081;

        public static final int htcprogress_category_four = 0x7f020082;

        public static final int htcprogress_category_one = 0x7f020083;

        public static final int htcprogress_category_three = 0x7f020084;

        public static final int htcprogress_category_two = 0x7f020085;

        public static final int htcprogress_full = 0x7f020086;

        public static final int htcprogress_full_category_four = 0x7f020087;

        public static final int htcprogress_full_category_one = 0x7f020088;

        public static final int htcprogress_full_category_three = 0x7f020089;

        public static final int htcprogress_full_category_two = 0x7f02008a;

        public static final int htcprogress_medium = 0x7f02008b;

        public static final int htcprogress_small = 0x7f02008c;

        public static final int htcspinner = 0x7f02008d;

        public static final int htcthumb = 0x7f02008e;

        public static final int htcthumb_b = 0x7f02008f;

        public static final int icon_btn_cancel_dark_s = 0x7f020090;

        public static final int icon_btn_contact_card_dark = 0x7f020091;

        public static final int icon_btn_done_dark = 0x7f020092;

        public static final int icon_btn_done_light = 0x7f020093;

        public static final int icon_btn_download_light = 0x7f020094;

        public static final int icon_btn_menu_dark = 0x7f020095;

        public static final int icon_btn_people_light = 0x7f020096;

        public static final int icon_btn_previous_dark = 0x7f020097;

        public static final int icon_btn_up_dark_xl = 0x7f020098;

        public static final int icon_btn_updates_light = 0x7f020099;

        public static final int icon_indicator_fota_l = 0x7f02009a;

        public static final int icon_indicator_highpriority = 0x7f02009b;

        public static final int icon_indicator_loading = 0x7f02009c;

        public static final int icon_indicator_loading_s = 0x7f02009d;

        public static final int icon_indicator_scroll_up_dark_s = 0x7f02009e;

        public static final int icon_launcher_update = 0x7f02009f;

        public static final int inset_list_divider = 0x7f0200a0;

        public static final int inset_list_divider_dark = 0x7f0200a1;

        public static final int list_selector_background_pressed = 0x7f0200de;

        public static final int list_selector_dark = 0x7f0200a2;

        public static final int list_selector_light = 0x7f0200a3;

        public static final int listview_listbackground = 0x7f0200bc;

        public static final int lockscreen_panel = 0x7f0200a4;

        public static final int lockscreen_shadow = 0x7f0200a5;

        public static final int mask_bitmap_repeat = 0x7f0200a6;

        public static final int mask_bitmap_repeat_alpha = 0x7f0200a7;

        public static final int my_window_background = 0x7f0200a8;

        public static final int penmenu_fan_action_panel_bg = 0x7f0200df;

        public static final int penmenu_fan_action_panel_pressed01 = 0x7f0200e0;

        public static final int penmenu_fan_base_panel_bg = 0x7f0200e1;

        public static final int penmenu_fan_ic_action_clear = 0x7f0200e2;

        public static final int penmenu_fan_ic_action_clear_disable = 0x7f0200e3;

        public static final int penmenu_fan_ic_action_clear_pressed = 0x7f0200e4;

        public static final int penmenu_fan_ic_action_invisible = 0x7f0200e5;

        public static final int penmenu_fan_ic_action_invisible_disable = 0x7f0200e6;

        public static final int penmenu_fan_ic_action_invisible_pressed = 0x7f0200e7;

        public static final int penmenu_fan_ic_action_redo = 0x7f0200e8;

        public static final int penmenu_fan_ic_action_redo_disable = 0x7f0200e9;

        public static final int penmenu_fan_ic_action_redo_pressed = 0x7f0200ea;

        public static final int penmenu_fan_ic_action_undo = 0x7f0200eb;

        public static final int penmenu_fan_ic_action_undo_disable = 0x7f0200ec;

        public static final int penmenu_fan_ic_action_undo_pressed = 0x7f0200ed;

        public static final int penmenu_fan_ic_action_visible = 0x7f0200ee;

        public static final int penmenu_fan_ic_action_visible_disable = 0x7f0200ef;

        public static final int penmenu_fan_ic_action_visible_pressed = 0x7f0200f0;

        public static final int penmenu_fan_ic_menu_color = 0x7f0200f1;

        public static final int penmenu_fan_ic_menu_color_disable = 0x7f0200f2;

        public static final int penmenu_fan_ic_menu_color_pressed = 0x7f0200f3;

        public static final int penmenu_fan_ic_menu_size = 0x7f0200f4;

        public static final int penmenu_fan_ic_menu_size_disable = 0x7f0200f5;

        public static final int penmenu_fan_ic_menu_size_pressed = 0x7f0200f6;

        public static final int penmenu_fan_ic_menu_style = 0x7f0200f7;

        public static final int penmenu_fan_ic_menu_style_disable = 0x7f0200f8;

        public static final int penmenu_fan_ic_menu_style_pressed = 0x7f0200f9;

        public static final int penmenu_fan_ink_ripple_black_00000 = 0x7f0200fa;

        public static final int penmenu_fan_ink_ripple_black_00001 = 0x7f0200fb;

        public static final int penmenu_fan_ink_ripple_black_00002 = 0x7f0200fc;

        public static final int penmenu_fan_ink_ripple_black_00003 = 0x7f0200fd;

        public static final int penmenu_fan_ink_ripple_black_00004 = 0x7f0200fe;

        public static final int penmenu_fan_ink_ripple_black_00005 = 0x7f0200ff;

        public static final int penmenu_fan_ink_ripple_black_00006 = 0x7f020100;

        public static final int penmenu_fan_ink_ripple_black_00007 = 0x7f020101;

        public static final int penmenu_fan_ink_ripple_black_00008 = 0x7f020102;

        public static final int penmenu_fan_ink_ripple_black_00009 = 0x7f020103;

        public static final int penmenu_fan_ink_ripple_black_00010 = 0x7f020104;

        public static final int penmenu_fan_ink_ripple_black_00011 = 0x7f020105;

        public static final int penmenu_fan_ink_ripple_black_00012 = 0x7f020106;

        public static final int penmenu_fan_ink_ripple_black_00013 = 0x7f020107;

        public static final int penmenu_fan_ink_ripple_black_00014 = 0x7f020108;

        public static final int penmenu_fan_ink_ripple_black_00015 = 0x7f020109;

        public static final int penmenu_fan_ink_ripple_black_00016 = 0x7f02010a;

        public static final int penmenu_fan_ink_ripple_black_00017 = 0x7f02010b;

        public static final int penmenu_fan_ink_ripple_black_00018 = 0x7f02010c;

        public static final int penmenu_fan_ink_ripple_black_00019 = 0x7f02010d;

        public static final int penmenu_fan_ink_ripple_black_00020 = 0x7f02010e;

        public static final int penmenu_fan_ink_ripple_black_00021 = 0x7f02010f;

        public static final int penmenu_fan_ink_ripple_black_00022 = 0x7f020110;

        public static final int penmenu_fan_ink_ripple_black_00023 = 0x7f020111;

        public static final int penmenu_fan_ink_ripple_black_00024 = 0x7f020112;

        public static final int penmenu_fan_ink_ripple_black_00025 = 0x7f020113;

        public static final int penmenu_fan_ink_ripple_black_00026 = 0x7f020114;

        public static final int penmenu_fan_ink_ripple_black_00027 = 0x7f020115;

        public static final int penmenu_fan_ink_ripple_black_00028 = 0x7f020116;

        public static final int penmenu_fan_ink_ripple_black_00029 = 0x7f020117;

        public static final int penmenu_fan_ink_ripple_black_00030 = 0x7f020118;

        public static final int penmenu_fan_menu_panel_bg = 0x7f020119;

        public static final int penmenu_fan_menu_panel_pressed01 = 0x7f02011a;

        public static final int penmenu_fan_option_panel_bg = 0x7f02011b;

        public static final int penmenu_palette_action_delete = 0x7f02011c;

        public static final int penmenu_palette_action_eraser = 0x7f02011d;

        public static final int penmenu_palette_action_highlight = 0x7f02011e;

        public static final int penmenu_palette_action_invisible = 0x7f02011f;

        public static final int penmenu_palette_action_menu_bkg = 0x7f020120;

        public static final int penmenu_palette_action_redo = 0x7f020121;

        public static final int penmenu_palette_action_undo = 0x7f020122;

        public static final int penmenu_palette_action_unhighlight = 0x7f020123;

        public static final int penmenu_palette_action_visible = 0x7f020124;

        public static final int penmenu_palette_color_shadow = 0x7f020125;

        public static final int penmenu_palette_current_pen_view_ring_bkg = 0x7f020126;

        public static final int penmenu_palette_current_pen_view_ring_outer = 0x7f020127;

        public static final int penmenu_palette_current_pen_view_ring_pressed = 0x7f020128;

        public static final int penmenu_palette_current_pen_view_ring_rest = 0x7f020129;

        public static final int penmenu_palette_divider = 0x7f02012a;

        public static final int penmenu_palette_highlight_color = 0x7f02012b;

        public static final int penmenu_palette_highlight_color_pressed = 0x7f02012c;

        public static final int penmenu_palette_highlight_color_rest = 0x7f02012d;

        public static final int penmenu_palette_highlight_text = 0x7f02012e;

        public static final int penmenu_palette_indicator_lock = 0x7f02012f;

        public static final int penmenu_palette_indicator_scrolling_button = 0x7f020130;

        public static final int penmenu_palette_indicator_unlock = 0x7f020131;

        public static final int penmenu_palette_lock_indicator = 0x7f020132;

        public static final int penmenu_palette_menu_btn_base_outer = 0x7f020133;

        public static final int penmenu_palette_menu_btn_base_pressed = 0x7f020134;

        public static final int penmenu_palette_menu_btn_base_rest = 0x7f020135;

        public static final int penmenu_palette_menu_color = 0x7f020136;

        public static final int penmenu_palette_menu_color_pressed = 0x7f020137;

        public static final int penmenu_palette_menu_color_rest = 0x7f020138;

        public static final int penmenu_palette_menu_size = 0x7f020139;

        public static final int penmenu_palette_menu_size_pressed = 0x7f02013a;

        public static final int penmenu_palette_menu_size_rest = 0x7f02013b;

        public static final int penmenu_palette_menu_style = 0x7f02013c;

        public static final int penmenu_palette_menu_style_pressed = 0x7f02013d;

        public static final int penmenu_palette_menu_style_rest = 0x7f02013e;

        public static final int penmenu_palette_option_decrease = 0x7f02013f;

        public static final int penmenu_palette_option_increase = 0x7f020140;

        public static final int penmenu_palette_option_menu_bkg = 0x7f020141;

        public static final int penmenu_palette_option_size_bkg = 0x7f020142;

        public static final int penmenu_palette_option_tools_bkg = 0x7f020143;

        public static final int penmenu_prompt_bubble = 0x7f020144;

        public static final int people_detail_photo = 0x7f0200a9;

        public static final int phone_photo_mask = 0x7f0200aa;

        public static final int popupbg_inset = 0x7f0200ab;

        public static final int popupwindow_bubbledrawable = 0x7f0200ac;

        public static final int popupwindow_drawable = 0x7f0200ad;

        public static final int pressed_frame = 0x7f0200ae;

        public static final int section_b_divider = 0x7f0200af;

        public static final int section_b_divider_top = 0x7f0200b0;

        public static final int section_divider_top = 0x7f0200b1;

        public static final int seekbar_trim = 0x7f0200b2;

        public static final int spinner = 0x7f0200b3;

        public static final int stat_notify_fota = 0x7f0200b4;

        public static final int stat_notify_running_services = 0x7f0200b5;

        public static final int tips_arrow_shadow = 0x7f0200b6;

        public static final int tips_panel_shadow = 0x7f0200b7;

        public static final int vector_drawable_htcprogressbar_actionbar = 0x7f0200b8;

        public static final int vector_drawable_htcprogressbar_medium = 0x7f0200b9;

        public static final int vector_drawable_htcprogressbar_small = 0x7f0200ba;

        public static final int zero_dummy_asset = 0x7f0200bb;
    }

    public static final class dimen {

        public static final int M1 = 0x7f090121;

        public static final int M2 = 0x7f090122;

        public static final int M2_2 = 0x7f090123;

        public static final int M3 = 0x7f090124;

        public static final int M4 = 0x7f090125;

        public static final int M5 = 0x7f090126;

        public static final int M6 = 0x7f090127;

        public static final int ab_automotive_height = 0x7f090000;

        public static final int ab_height = 0x7f090001;

        public static final int ab_photoframe_size = 0x7f090002;

        public static final int action_button_min_width = 0x7f090003;

        public static final int acu_detail_unit_header_icon_height = 0x7f090004;

        public static final int acu_detail_unit_header_icon_width = 0x7f090005;

        public static final int acu_detail_unit_single_preview_gallery_img_height = 0x7f090006;

        public static final int acu_detail_unit_single_preview_gallery_img_width = 0x7f090007;

        public static final int automotive_b_separator_primary_m = 0x7f090128;

        public static final int automotive_b_separator_primary_s = 0x7f090129;

        public static final int automotive_darklist_primary_m = 0x7f09012a;

        public static final int automotive_darklist_primary_s = 0x7f09012b;

        public static final int automotive_darklist_primary_xs = 0x7f09012c;

        public static final int automotive_darklist_secondary_l = 0x7f09012d;

        public static final int automotive_darklist_secondary_m = 0x7f09012e;

        public static final int automotive_darklist_secondary_s = 0x7f09012f;

        public static final int automotive_darklist_secondary_xs = 0x7f090130;

        public static final int automotive_dialer_primary_l = 0x7f090131;

        public static final int automotive_dialer_primary_m = 0x7f090132;

        public static final int automotive_dialer_secondary_m = 0x7f090133;

        public static final int automotive_input_default_m = 0x7f090134;

        public static final int automotive_label_primary_m = 0x7f090135;

        public static final int automotive_label_primary_s = 0x7f090136;

        public static final int automotive_label_primary_xs = 0x7f090137;

        public static final int automotive_list_body_primary_m = 0x7f090138;

        public static final int automotive_random_access_m = 0x7f090139;

        public static final int automotive_random_access_s = 0x7f09013a;

        public static final int automotive_title_primary_m = 0x7f09013b;

        public static final int automotive_title_primary_s = 0x7f09013c;

        public static final int automotive_title_secondary_m = 0x7f09013d;

        public static final int automotive_unit_l = 0x7f09013e;

        public static final int automotive_unit_m = 0x7f09013f;

        public static final int automotive_unit_s = 0x7f090140;

        public static final int b_button_primary_l = 0x7f090141;
    }

    public static final class fraction {

        public static final int ab_automotive_item_width_percent = 0x7f0e0001;

        public static final int ab_item_width_percent = 0x7f0e0000;

        public static final int listitem_automotive_bottom_margin_percent = 0x7f0e0002;

        public static final int listitem_automotive_top_margin_percent = 0x7f0e0003;

        public static final int listitem_bottom_margin_percent = 0x7f0e0004;

        public static final int listitem_popupmenu_bottom_margin_percent = 0x7f0e0005;

        public static final int listitem_popupmenu_top_margin_percent = 0x7f0e0006;

        public static final int listitem_top_margin_percent = 0x7f0e0007;
    }
}
