/*
 * Maps names to integer IDs for the app's dimension resources, so code can pass a constant such as
 * widget_padding_horizontal to Android resource lookups instead of a raw number. Every value
 * shares the 0x7f0c prefix: in Android's resource ID layout the top byte 0x7f is the app package,
 * the next byte is the resource type, and the low 16 bits are the entry index. The class holds
 * only static final int constants and no behaviour, so the numbers are its whole contract with the
 * packaged resource table.
 */
package de.syrero.rain.plus;

/** Resource type for data available in res/values. */
public final class R$dimen {

    /**
     * Its entry index is 0x007a (122), the highest in this class, even though it is declared
     * first. Declaration order has no effect on lookups, which match only on the integer value.
     */
    public static final int action_bar_margin=0x7f0c007a;

    /** widget_alt2_padding_horizontal */
    public static final int widget_alt2_padding_horizontal=0x7f0c006a;

    /** widget_alt2_padding_vertical */
    public static final int widget_alt2_padding_vertical=0x7f0c006b;

    /** widget_alt2_thin_padding_horizontal */
    public static final int widget_alt2_thin_padding_horizontal=0x7f0c006c;

    /** widget_alt2_thin_padding_vertical */
    public static final int widget_alt2_thin_padding_vertical=0x7f0c006d;

    /** widget_alt3_padding_horizontal */
    public static final int widget_alt3_padding_horizontal=0x7f0c006e;

    /** widget_alt3_padding_vertical */
    public static final int widget_alt3_padding_vertical=0x7f0c006f;

    /** widget_alt3_thin_padding_horizontal */
    public static final int widget_alt3_thin_padding_horizontal=0x7f0c0070;

    /** widget_alt3_thin_padding_vertical */
    public static final int widget_alt3_thin_padding_vertical=0x7f0c0071;

    /** widget_alt_padding_horizontal */
    public static final int widget_alt_padding_horizontal=0x7f0c0062;

    /** widget_alt_padding_vertical */
    public static final int widget_alt_padding_vertical=0x7f0c0063;

    /** widget_alt_thin_padding_horizontal */
    public static final int widget_alt_thin_padding_horizontal=0x7f0c0064;

    /** widget_alt_thin_padding_vertical */
    public static final int widget_alt_thin_padding_vertical=0x7f0c0065;

    /**
     * The padding IDs come in blocks of four consecutive entries: horizontal, vertical, thin
     * horizontal, thin vertical. The plain block runs 0x5e to 0x61, then alt 0x62 to 0x65, this
     * block 0x66 to 0x69, alt2 0x6a to 0x6d and alt3 0x6e to 0x71. For example, 0x66 is 102 and
     * the block's last entry is 105.
     */
    public static final int widget_gtv_padding_horizontal=0x7f0c0066;

    public static final int widget_gtv_padding_vertical=0x7f0c0067;

    public static final int widget_gtv_thin_padding_horizontal=0x7f0c0068;

    public static final int widget_gtv_thin_padding_vertical=0x7f0c0069;

    /** widget_padding_horizontal */
    public static final int widget_padding_horizontal=0x7f0c005e;

    /** widget_padding_vertical */
    public static final int widget_padding_vertical=0x7f0c005f;

    /**
     * The thin variants sit two entries after their non-thin partners: 0x60 (96) against 0x5e
     * (94).
     */
    public static final int widget_thin_padding_horizontal=0x7f0c0060;

    public static final int widget_thin_padding_vertical=0x7f0c0061;

    /**
     * The shared inner padding entries continue directly after the alt3 block, at 0x72 and 0x73.
     */
    public static final int widget_padding_inner=0x7f0c0072;

    public static final int widget_padding_inner_bottom=0x7f0c0073;

    public static final int widget_thin_padding_internal=0x7f0c0074;

    /**
     * The progress bar margins (0x75, 0x76) and heights (0x78, 0x79) each come as a normal and a
     * thin pair. The thin margin follows the normal one, while the thin height comes before the
     * normal height.
     */
    public static final int widget_progressbar_holo_margin=0x7f0c0075;

    public static final int widget_progressbar_thin_holo_margin=0x7f0c0076;

    public static final int widget_thin_holo_textSize=0x7f0c0077;

    public static final int widget_progressbar_thin_holo_height=0x7f0c0078;

    public static final int widget_progressbar_holo_height=0x7f0c0079;

    /**
     * The abc_ constants fill the range from 0x1b to 0x5d. Their indices do not follow declaration
     * order; for example, 0x41 is declared before 0x3f here.
     */
    public static final int abc_action_bar_content_inset_material = 0x7f0c0041;
    public static final int abc_action_bar_default_height_material = 0x7f0c003f;
    public static final int abc_action_bar_default_padding_material = 0x7f0c0040;
    public static final int abc_action_bar_navigation_padding_start_material = 0x7f0c0042;
    public static final int abc_action_bar_overflow_padding_end_material = 0x7f0c0043;
    public static final int abc_action_bar_overflow_padding_start_material = 0x7f0c0048;
    /**
     * These three stacked and progress values run downward, 0x1e to 0x1c, in declaration order.
     */
    public static final int abc_action_bar_progress_bar_size = 0x7f0c001e;
    public static final int abc_action_bar_stacked_max_height = 0x7f0c001d;
    public static final int abc_action_bar_stacked_tab_max_width = 0x7f0c001c;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 0x7f0c0046;
    public static final int abc_action_bar_subtitle_top_margin_material = 0x7f0c0045;
    public static final int abc_action_button_min_height_material = 0x7f0c004b;
    public static final int abc_action_button_min_width_material = 0x7f0c004a;
    public static final int abc_action_button_min_width_overflow_material = 0x7f0c0049;
    public static final int abc_action_bar_icon_vertical_padding_material = 0x7f0c0044;
    public static final int abc_alert_dialog_button_bar_height = 0x7f0c0036;
    public static final int abc_button_inset_horizontal_material = 0x7f0c002a;
    public static final int abc_button_inset_vertical_material = 0x7f0c0029;
    public static final int abc_button_padding_horizontal_material = 0x7f0c002c;
    public static final int abc_button_padding_vertical_material = 0x7f0c002b;
    /**
     * At 0x1b this is the lowest abc_ entry index, directly after the disabled_alpha pair at 0x19
     * and 0x1a.
     */
    public static final int abc_config_prefDialogWidth = 0x7f0c001b;
    public static final int abc_control_corner_material = 0x7f0c002f;
    public static final int abc_control_inset_material = 0x7f0c002d;
    public static final int abc_control_padding_material = 0x7f0c002e;
    public static final int abc_dialog_list_padding_vertical_material = 0x7f0c0037;
    public static final int abc_dialog_min_width_major = 0x7f0c0038;
    public static final int abc_dialog_min_width_minor = 0x7f0c0039;
    public static final int abc_dialog_padding_material = 0x7f0c0034;
    public static final int abc_dialog_padding_top_material = 0x7f0c0035;
    /**
     * The dark and light pairs are listed with dark first but hold the higher index: 0x5d against
     * 0x5c.
     */
    public static final int abc_disabled_alpha_material_dark = 0x7f0c005d;
    public static final int abc_disabled_alpha_material_light = 0x7f0c005c;
    public static final int abc_dropdownitem_icon_width = 0x7f0c0024;
    public static final int abc_dropdownitem_text_padding_left = 0x7f0c0022;
    public static final int abc_dropdownitem_text_padding_right = 0x7f0c0023;
    public static final int abc_edit_text_inset_bottom_material = 0x7f0c0032;
    public static final int abc_edit_text_inset_horizontal_material = 0x7f0c0030;
    public static final int abc_edit_text_inset_top_material = 0x7f0c0031;
    public static final int abc_list_item_padding_horizontal_material = 0x7f0c0047;
    /**
     * The text size entries take 0x4c to 0x5a, except the two toolbar sizes at 0x3d and 0x3e.
     */
    public static final int abc_text_size_body_1_material = 0x7f0c0055;
    public static final int abc_text_size_body_2_material = 0x7f0c0054;
    public static final int abc_text_size_button_material = 0x7f0c0057;
    public static final int abc_text_size_caption_material = 0x7f0c0056;
    public static final int abc_text_size_display_1_material = 0x7f0c004f;
    public static final int abc_text_size_display_2_material = 0x7f0c004e;
    public static final int abc_text_size_display_3_material = 0x7f0c004d;
    public static final int abc_text_size_display_4_material = 0x7f0c004c;
    public static final int abc_text_size_headline_material = 0x7f0c0050;
    public static final int abc_text_size_large_material = 0x7f0c0058;
    public static final int abc_text_size_medium_material = 0x7f0c0059;
    public static final int abc_text_size_menu_material = 0x7f0c0053;
    public static final int abc_text_size_small_material = 0x7f0c005a;
    public static final int abc_text_size_subhead_material = 0x7f0c0052;
    public static final int abc_text_size_subtitle_material_toolbar = 0x7f0c003e;
    public static final int abc_text_size_title_material = 0x7f0c0051;
    public static final int abc_text_size_title_material_toolbar = 0x7f0c003d;
    public static final int abc_switch_padding = 0x7f0c0033;

    /**
     * The headset constants occupy the lowest entries, 0x00 to 0x02. The text size (0x00) sorts
     * before the width and height.
     */
    public static final int headset_pro_control_width=0x7f0c0001;

    public static final int headset_pro_control_height=0x7f0c0002;

    public static final int headset_pro_text_size=0x7f0c0000;

    /**
     * These are static final int fields, so Java inlines them as compile-time constants wherever
     * they are referenced. If one changes, any caller compiled against the old class keeps the old
     * number until it is recompiled.
     */
    public static final int disabled_alpha_material_light=0x7f0c0019;

    public static final int disabled_alpha_material_dark=0x7f0c001a;

    /**
     * The smart_watch_2 values form one consecutive run from 0x11 to 0x18, eight entries matching
     * the eight constants below.
     */
    public static final int smart_watch_2_control_width=0x7f0c0011;

    public static final int smart_watch_2_control_height=0x7f0c0012;

    public static final int smart_watch_2_statusbar_height=0x7f0c0013;

    public static final int smart_watch_2_widget_width=0x7f0c0014;

    public static final int smart_watch_2_widget_height=0x7f0c0015;

    public static final int smart_watch_2_text_size_large=0x7f0c0016;

    public static final int smart_watch_2_text_size_medium=0x7f0c0017;

    public static final int smart_watch_2_text_size_small=0x7f0c0018;

    /**
     * The smart_watch values run consecutively from 0x03 to 0x10, fourteen entries, beginning
     * right after the headset entries.
     */
    public static final int smart_watch_control_width=0x7f0c0003;

    public static final int smart_watch_control_height=0x7f0c0004;

    public static final int smart_watch_widget_width_outer=0x7f0c0005;

    public static final int smart_watch_widget_height_outer=0x7f0c0006;

    public static final int smart_watch_widget_width_inner=0x7f0c0007;

    public static final int smart_watch_widget_height_inner=0x7f0c0008;

    public static final int smart_watch_widget_text_background_width=0x7f0c0009;

    public static final int smart_watch_widget_text_background_height=0x7f0c000a;

    public static final int smart_watch_text_size_normal=0x7f0c000b;

    public static final int smart_watch_text_size_small=0x7f0c000c;

    public static final int smart_watch_text_size_widget_name=0x7f0c000d;

    public static final int smart_watch_text_size_widget_time=0x7f0c000e;

    public static final int smart_watch_text_size_widget_text=0x7f0c000f;

    public static final int smart_watch_text_size_widget_badge=0x7f0c0010;

    /**
     * The search view pair is numbered in reverse of its declaration: preferred width at 0x21,
     * minimum text width at 0x20.
     */
    public static final int abc_search_view_preferred_width=0x7f0c0021;

    public static final int abc_search_view_text_min_width=0x7f0c0020;

    /**
     * The four dialog fixed size entries are consecutive, 0x25 to 0x28, in declaration order.
     */
    public static final int dialog_fixed_width_major=0x7f0c0025;

    public static final int dialog_fixed_width_minor=0x7f0c0026;

    public static final int dialog_fixed_height_major=0x7f0c0027;

    public static final int dialog_fixed_height_minor=0x7f0c0028;

    /**
     * At 0x1f this sits just after the stacked action bar entries (0x1c to 0x1e) and before the
     * search view pair.
     */
    public static final int abc_panel_menu_list_width=0x7f0c001f;

    /**
     * The notification entries take 0x3a to 0x3c, just before the toolbar text sizes at 0x3d and
     * 0x3e.
     */
    public static final int notification_large_icon_width=0x7f0c003a;

    public static final int notification_large_icon_height=0x7f0c003b;

    public static final int notification_subtext_size=0x7f0c003c;

    /**
     * At 0x5b this falls between the small text size (0x5a) and the disabled_alpha pair (0x5c,
     * 0x5d).
     */
    public static final int abc_floating_window_z=0x7f0c005b;
}
