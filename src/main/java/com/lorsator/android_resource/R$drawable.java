package com.lorsator.android_resource;

/**
 * Holds the integer IDs that the Android resource system uses to find drawables; the class has
 * only static constants and is never instantiated. Each value has to match the resource table
 * packaged with the app. If a value points at an entry that does not exist, Resources lookups
 * throw Resources.NotFoundException. If it points at a different entry, they silently load the
 * wrong drawable.
 */
public final class R$drawable {
    /**
     * Android resource IDs pack three fields as 0xPPTTEEEE: package byte, type byte, entry index.
     * For 0x7F080007 that gives package 0x7F, type 0x08 and entry 0x0007, so entry 7 of that type.
     * Every constant in this class shares the 0x7F08 prefix, and only the low 16 bits differ.
     * These are compile-time constants, so javac copies the literal into every class that reads
     * them. Changing a value here has no effect on callers until they are recompiled.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7F080007;
    public static final int abc_action_bar_item_background_material = 0x7F080008;
    public static final int abc_btn_borderless_material = 0x7F080009;
    public static final int abc_btn_check_material = 0x7F08000A;
    public static final int abc_btn_check_material_anim = 0x7F08000B;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7F08000C;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7F08000D;
    public static final int abc_btn_colored_material = 0x7F08000E;
    public static final int abc_btn_default_mtrl_shape = 0x7F08000F;
    public static final int abc_btn_radio_material = 0x7F080010;
    public static final int abc_btn_radio_material_anim = 0x7F080011;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7F080012;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7F080013;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7F080014;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7F080015;
    public static final int abc_cab_background_internal_bg = 0x7F080016;
    public static final int abc_cab_background_top_material = 0x7F080017;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7F080018;
    public static final int abc_control_background_material = 0x7F080019;
    public static final int abc_dialog_material_background = 0x7F08001A;
    public static final int abc_edit_text_material = 0x7F08001B;
    public static final int abc_ic_ab_back_material = 0x7F08001C;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7F08001D;
    public static final int abc_ic_clear_material = 0x7F08001E;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7F08001F;
    public static final int abc_ic_go_search_api_material = 0x7F080020;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7F080021;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7F080022;
    public static final int abc_ic_menu_overflow_material = 0x7F080023;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7F080024;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7F080025;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7F080026;
    public static final int abc_ic_search_api_material = 0x7F080027;
    public static final int abc_ic_star_black_16dp = 0x7F080028;
    public static final int abc_ic_star_black_36dp = 0x7F080029;
    public static final int abc_ic_star_black_48dp = 0x7F08002A;
    public static final int abc_ic_star_half_black_16dp = 0x7F08002B;
    public static final int abc_ic_star_half_black_36dp = 0x7F08002C;
    public static final int abc_ic_star_half_black_48dp = 0x7F08002D;
    public static final int abc_ic_voice_search_api_material = 0x7F08002E;
    public static final int abc_item_background_holo_dark = 0x7F08002F;
    public static final int abc_item_background_holo_light = 0x7F080030;
    public static final int abc_list_divider_material = 0x7F080031;
    public static final int abc_list_divider_mtrl_alpha = 0x7F080032;
    public static final int abc_list_focused_holo = 0x7F080033;
    public static final int abc_list_longpressed_holo = 0x7F080034;
    public static final int abc_list_pressed_holo_dark = 0x7F080035;
    public static final int abc_list_pressed_holo_light = 0x7F080036;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7F080037;
    public static final int abc_list_selector_background_transition_holo_light = 0x7F080038;
    public static final int abc_list_selector_disabled_holo_dark = 0x7F080039;
    public static final int abc_list_selector_disabled_holo_light = 0x7F08003A;
    public static final int abc_list_selector_holo_dark = 0x7F08003B;
    public static final int abc_list_selector_holo_light = 0x7F08003C;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7F08003D;
    public static final int abc_popup_background_mtrl_mult = 0x7F08003E;
    public static final int abc_ratingbar_indicator_material = 0x7F08003F;
    public static final int abc_ratingbar_material = 0x7F080040;
    public static final int abc_ratingbar_small_material = 0x7F080041;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7F080042;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7F080043;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7F080044;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7F080045;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7F080046;
    public static final int abc_seekbar_thumb_material = 0x7F080047;
    public static final int abc_seekbar_tick_mark_material = 0x7F080048;
    public static final int abc_seekbar_track_material = 0x7F080049;
    public static final int abc_spinner_mtrl_am_alpha = 0x7F08004A;
    public static final int abc_spinner_textfield_background_material = 0x7F08004B;
    public static final int abc_switch_thumb_material = 0x7F08004C;
    public static final int abc_switch_track_mtrl_alpha = 0x7F08004D;
    public static final int abc_tab_indicator_material = 0x7F08004E;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7F08004F;
    public static final int abc_text_cursor_material = 0x7F080050;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7F080051;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7F080052;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7F080053;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7F080054;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7F080055;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7F080056;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7F080057;
    public static final int abc_textfield_default_mtrl_alpha = 0x7F080058;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7F080059;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7F08005A;
    public static final int abc_textfield_search_material = 0x7F08005B;
    public static final int abc_vector_test = 0x7F08005C;
    /**
     * IDs are not contiguous: this one jumps from 0x7F08005C to 0x7F08005E. Code must not compute
     * one drawable's ID from another by adding an offset, and must not loop over a numeric range
     * expecting every value to be a valid constant here.
     */
    public static final int avd_hide_password = 0x7F08005E;
    public static final int avd_show_password = 0x7F08005F;
    public static final int black_translucent_rounded_corner = 0x7F080063;
    public static final int btn_checkbox_checked_mtrl = 0x7F080068;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7F080069;
    public static final int btn_checkbox_unchecked_mtrl = 0x7F08006A;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7F08006B;
    public static final int btn_radio_off_mtrl = 0x7F08006E;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7F08006F;
    public static final int btn_radio_on_mtrl = 0x7F080070;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7F080071;
    /**
     * A wider gap follows: 0x7F080071 to 0x7F080093. The rule from above applies, and the listed
     * IDs cover only some of the index space under the 0x7F08 prefix.
     */
    public static final int design_bottom_navigation_item_background = 0x7F080093;
    public static final int design_fab_background = 0x7F080094;
    public static final int design_ic_visibility = 0x7F080095;
    public static final int design_ic_visibility_off = 0x7F080096;
    public static final int design_password_eye = 0x7F080097;
    public static final int design_snackbar_background = 0x7F080098;
    public static final int dialog_ok = 0x7F08009E;
    /**
     * These names are resource names and are used as they stand. Code that looks drawables up by
     * name instead of by constant must pass exactly this spelling.
     */
    public static final int dot_34c759 = 0x7F0800A0;
    public static final int dot_d9d9d9 = 0x7F0800A1;
    public static final int dot_ff8200 = 0x7F0800A2;
    public static final int dot_red = 0x7F0800A3;
    public static final int dot_white = 0x7F0800A4;
    public static final int ic_launcher_background = 0x7F0800B5;
    public static final int ic_launcher_foreground = 0x7F0800B6;
    public static final int ic_mtrl_checked_circle = 0x7F0800BD;
    public static final int ic_mtrl_chip_checked_black = 0x7F0800BE;
    public static final int ic_mtrl_chip_checked_circle = 0x7F0800BF;
    public static final int ic_mtrl_chip_close_circle = 0x7F0800C0;
    public static final int item_divider = 0x7F0800C9;
    public static final int item_divider_dash = 0x7F0800CA;
    public static final int item_divider_no_padding = 0x7F0800CC;
    public static final int material_ic_calendar_black_24dp = 0x7F0800CE;
    public static final int material_ic_clear_black_24dp = 0x7F0800CF;
    public static final int material_ic_edit_black_24dp = 0x7F0800D0;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7F0800D1;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7F0800D2;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7F0800D3;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7F0800D4;
    public static final int mtrl_dialog_background = 0x7F0800D6;
    public static final int mtrl_dropdown_arrow = 0x7F0800D7;
    public static final int mtrl_ic_arrow_drop_down = 0x7F0800D8;
    public static final int mtrl_ic_arrow_drop_up = 0x7F0800D9;
    public static final int mtrl_ic_cancel = 0x7F0800DA;
    public static final int mtrl_ic_error = 0x7F0800DB;
    public static final int mtrl_popupmenu_background = 0x7F0800DC;
    public static final int mtrl_popupmenu_background_dark = 0x7F0800DD;
    public static final int mtrl_tabs_default_indicator = 0x7F0800DE;
    public static final int navigation_empty_icon = 0x7F080103;
    public static final int notification_action_background = 0x7F080105;
    public static final int notification_bg = 0x7F080106;
    public static final int notification_bg_low = 0x7F080107;
    public static final int notification_bg_low_normal = 0x7F080108;
    public static final int notification_bg_low_pressed = 0x7F080109;
    public static final int notification_bg_normal = 0x7F08010A;
    public static final int notification_bg_normal_pressed = 0x7F08010B;
    public static final int notification_icon_background = 0x7F08010C;
    public static final int notification_template_icon_bg = 0x7F08010D;
    public static final int notification_template_icon_low_bg = 0x7F08010E;
    public static final int notification_tile_bg = 0x7F08010F;
    public static final int notify_panel_notification_icon_bg = 0x7F080110;
    /**
     * Constants are in ascending alphabetical order by name, and the IDs rise in step with that
     * order. A new entry inserted out of order would break that pairing, which makes checking
     * against the resource table harder.
     */
    public static final int selector_pickerview_btn = 0x7F080119;
    public static final int test_custom_background = 0x7F080133;
    public static final int title_bg = 0x7F080134;
    public static final int tooltip_frame_dark = 0x7F080135;
    public static final int tooltip_frame_light = 0x7F080136;
    public static final int white_rounded_corner = 0x7F080139;

    /**
     * Private so the class cannot be instantiated. Together with final on the class, this leaves
     * the constants as the only use of the type.
     */
    private R$drawable() {
    }
}
