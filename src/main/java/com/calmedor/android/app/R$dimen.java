/*
 * Maps each dimension resource name to the integer ID that the Android resource system uses to
 * look it up. Code passes one of these constants to Resources.getDimension, getDimensionPixelSize
 * or getDimensionPixelOffset. The framework then resolves the ID against the app's packaged
 * resource table for the current configuration, so one ID can yield different pixel sizes on
 * different screens. The class has no state and no methods, only 360 int constants ordered by
 * name, and it is correct only while every number matches that resource table.
 */
package com.calmedor.android.app;

/**
 * The class is final and holds only static final int fields with constant initializers, so the
 * Java compiler copies each value into any class that reads it. If a value here changes, classes
 * compiled against the old number keep using it until they are recompiled, and their lookups then
 * reach whatever resource now sits at the old ID.
 */
public final class R$dimen {
    /**
     * An Android resource ID has three parts: the top byte 0x7f is the application package, the
     * next byte 0x0c is the resource type shared by every field in this class, and the low 16 bits
     * are the entry index, here 0x008e = 142. The type byte lets getDimension accept these IDs,
     * and it is why lookups expecting another type reject them.
     */
    public static final int ab_elevation = 0x7f0c008e;
    /**
     * Fields are sorted by name, not by ID: this entry's index 0x0086 (134) is lower than both
     * neighbours, 0x008e and 0x008f. No arithmetic on neighbouring constants, such as adding one
     * to reach the next field, finds the right resource.
     */
    public static final int ab_shadow_height = 0x7f0c0086;
    public static final int ab_tab_height = 0x7f0c008f;
    /**
     * The abc_ entries are spread from index 0x0000 to 0x00c1 and mixed with the app's own
     * entries, so a name prefix says nothing about where an entry sits in the index space.
     */
    public static final int abc_action_bar_content_inset_material = 0x7f0c0045;
    public static final int abc_action_bar_default_height_material = 0x7f0c0001;
    public static final int abc_action_bar_default_padding_end_material = 0x7f0c0046;
    public static final int abc_action_bar_default_padding_start_material = 0x7f0c0047;
    public static final int abc_action_bar_icon_vertical_padding_material = 0x7f0c0090;
    public static final int abc_action_bar_overflow_padding_end_material = 0x7f0c0091;
    public static final int abc_action_bar_overflow_padding_start_material = 0x7f0c0092;
    public static final int abc_action_bar_progress_bar_size = 0x7f0c0002;
    public static final int abc_action_bar_stacked_max_height = 0x7f0c0093;
    public static final int abc_action_bar_stacked_tab_max_width = 0x7f0c0094;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 0x7f0c0095;
    public static final int abc_action_bar_subtitle_top_margin_material = 0x7f0c0096;
    public static final int abc_action_button_min_height_material = 0x7f0c0097;
    public static final int abc_action_button_min_width_material = 0x7f0c0098;
    public static final int abc_action_button_min_width_overflow_material = 0x7f0c0099;
    /**
     * Entry index 0 is a real resource here, yet the whole ID 0x7f0c0000 is still nonzero because
     * of the package and type bytes. Code that uses 0 to mean "no resource" therefore never
     * collides with any constant in this class.
     */
    public static final int abc_alert_dialog_button_bar_height = 0x7f0c0000;
    public static final int abc_button_inset_horizontal_material = 0x7f0c009a;
    public static final int abc_button_inset_vertical_material = 0x7f0c009b;
    public static final int abc_button_padding_horizontal_material = 0x7f0c009c;
    public static final int abc_button_padding_vertical_material = 0x7f0c009d;
    public static final int abc_config_prefDialogWidth = 0x7f0c000c;
    public static final int abc_control_corner_material = 0x7f0c009e;
    public static final int abc_control_inset_material = 0x7f0c009f;
    public static final int abc_control_padding_material = 0x7f0c00a0;
    public static final int abc_dialog_fixed_height_major = 0x7f0c000d;
    public static final int abc_dialog_fixed_height_minor = 0x7f0c000e;
    public static final int abc_dialog_fixed_width_major = 0x7f0c000f;
    public static final int abc_dialog_fixed_width_minor = 0x7f0c0010;
    public static final int abc_dialog_list_padding_vertical_material = 0x7f0c00a1;
    public static final int abc_dialog_min_width_major = 0x7f0c0011;
    public static final int abc_dialog_min_width_minor = 0x7f0c0012;
    public static final int abc_dialog_padding_material = 0x7f0c00a2;
    public static final int abc_dialog_padding_top_material = 0x7f0c00a3;
    /**
     * The dimen type fixes which lookup API applies, not what the value means. getDimension and
     * its pixel variants throw Resources.NotFoundException when the stored value is not a
     * dimension, so an entry like this one must be read with a method that matches the unit it was
     * declared with.
     */
    public static final int abc_disabled_alpha_material_dark = 0x7f0c00a4;
    public static final int abc_disabled_alpha_material_light = 0x7f0c00a5;
    public static final int abc_dropdownitem_icon_width = 0x7f0c00a6;
    public static final int abc_dropdownitem_text_padding_left = 0x7f0c00a7;
    public static final int abc_dropdownitem_text_padding_right = 0x7f0c00a8;
    public static final int abc_edit_text_inset_bottom_material = 0x7f0c00a9;
    public static final int abc_edit_text_inset_horizontal_material = 0x7f0c00aa;
    public static final int abc_edit_text_inset_top_material = 0x7f0c00ab;
    /**
     * Dimensions in dp are multiplied by the display density at lookup time. A hypothetical 4dp
     * value read with getDimensionPixelSize returns 4 on a 1.0-density screen and 12 on a
     * 3.0-density screen, all from this same constant.
     */
    public static final int abc_floating_window_z = 0x7f0c00ac;
    public static final int abc_list_item_padding_horizontal_material = 0x7f0c00ad;
    public static final int abc_panel_menu_list_width = 0x7f0c00ae;
    public static final int abc_search_view_preferred_width = 0x7f0c00af;
    public static final int abc_search_view_text_min_width = 0x7f0c0013;
    public static final int abc_seekbar_track_background_height_material = 0x7f0c00b0;
    public static final int abc_seekbar_track_progress_height_material = 0x7f0c00b1;
    public static final int abc_select_dialog_padding_start_material = 0x7f0c00b2;
    public static final int abc_switch_padding = 0x7f0c0085;
    /**
     * Text-size entries declared in sp scale with the user's font-size setting as well as with
     * density. A pixel value read from one of them can therefore change between runs on the same
     * device without any change here.
     */
    public static final int abc_text_size_body_1_material = 0x7f0c00b3;
    public static final int abc_text_size_body_2_material = 0x7f0c00b4;
    public static final int abc_text_size_button_material = 0x7f0c00b5;
    public static final int abc_text_size_caption_material = 0x7f0c00b6;
    public static final int abc_text_size_display_1_material = 0x7f0c00b7;
    public static final int abc_text_size_display_2_material = 0x7f0c00b8;
    public static final int abc_text_size_display_3_material = 0x7f0c00b9;
    public static final int abc_text_size_display_4_material = 0x7f0c00ba;
    public static final int abc_text_size_headline_material = 0x7f0c00bb;
    public static final int abc_text_size_large_material = 0x7f0c00bc;
    public static final int abc_text_size_medium_material = 0x7f0c00bd;
    public static final int abc_text_size_menu_material = 0x7f0c00be;
    public static final int abc_text_size_small_material = 0x7f0c00bf;
    public static final int abc_text_size_subhead_material = 0x7f0c00c0;
    public static final int abc_text_size_subtitle_material_toolbar = 0x7f0c0003;
    public static final int abc_text_size_title_material = 0x7f0c00c1;
    public static final int abc_text_size_title_material_toolbar = 0x7f0c0004;
    /**
     * The four achievement_ entries take consecutive indexes 0x00c2 to 0x00c5 (194 to 197). That
     * adjacency happens only where runs line up: the field just before them,
     * abc_text_size_title_material_toolbar, is entry 0x0004.
     */
    public static final int achievement_icon_size = 0x7f0c00c2;
    public static final int achievement_image_size = 0x7f0c00c3;
    public static final int achievement_item_space = 0x7f0c00c4;
    public static final int achievement_recycler_height = 0x7f0c00c5;
    public static final int action_bar_auto_hide_min_y = 0x7f0c00c6;
    public static final int action_bar_auto_hide_sensivity = 0x7f0c00c7;
    public static final int action_button_min_width = 0x7f0c0048;
    public static final int activity_horizontal_margin = 0x7f0c008d;
    public static final int activity_vertical_margin = 0x7f0c00c8;
    public static final int badge_min_width = 0x7f0c0049;
    public static final int badge_padding_bottom = 0x7f0c004a;
    public static final int badge_padding_left = 0x7f0c004b;
    public static final int badge_padding_right = 0x7f0c004c;
    public static final int badge_padding_top = 0x7f0c004d;
    public static final int badge_ratio = 0x7f0c004e;
    public static final int badge_text_size = 0x7f0c004f;
    public static final int blocked_profile_avatar_size = 0x7f0c00c9;
    public static final int bottom_left_radius = 0x7f0c007d;
    public static final int bottom_left_radius_s = 0x7f0c007e;
    public static final int bottom_right_radius = 0x7f0c007f;
    public static final int bottom_right_radius_s = 0x7f0c0080;
    public static final int browse_action_horizontal_margin = 0x7f0c0043;
    public static final int browse_card_elevation = 0x7f0c00ca;
    public static final int browse_card_horizontal_margin = 0x7f0c0050;
    public static final int browse_info_text_size = 0x7f0c0044;
    /**
     * btn_corner_radius (0x00cb) and button_corner_radius (0x00cf) are separate entries with
     * separate IDs. Picking one or the other decides which resource value is read, whatever the
     * two hold at the moment.
     */
    public static final int btn_corner_radius = 0x7f0c00cb;
    public static final int btn_corner_radius_small = 0x7f0c00cc;
    public static final int btn_stroke_width = 0x7f0c00cd;
    public static final int butter_bar_button_max_width = 0x7f0c0016;
    public static final int butter_bar_height = 0x7f0c00ce;
    public static final int button_corner_radius = 0x7f0c00cf;
    public static final int button_elevation_material = 0x7f0c00d0;
    public static final int button_height_large = 0x7f0c00d1;
    public static final int button_pressed_z_material = 0x7f0c00d2;
    public static final int button_stroke_width = 0x7f0c00d3;
    public static final int button_width_large = 0x7f0c00d4;
    /**
     * getDimensionPixelSize rounds to the nearest pixel and returns a nonzero value that would
     * round to 0 as 1, while getDimensionPixelOffset truncates. A hypothetical 0.3dp inset on a
     * 1.0-density screen reads as 1 from the first and 0 from the second.
     */
    public static final int cardview_compat_inset_shadow = 0x7f0c00d5;
    public static final int cardview_default_elevation = 0x7f0c00d6;
    public static final int cardview_default_radius = 0x7f0c00d7;
    public static final int chat_list_avatar_size = 0x7f0c00d8;
    public static final int circular_button_size = 0x7f0c00d9;
    /**
     * The com_facebook_ entries keep their library prefix but share this class's type byte and
     * index space, here 0x00da to 0x00ec. They are looked up exactly like any other entry in the
     * class.
     */
    public static final int com_facebook_likeboxcountview_border_radius = 0x7f0c00da;
    public static final int com_facebook_likeboxcountview_border_width = 0x7f0c00db;
    public static final int com_facebook_likeboxcountview_caret_height = 0x7f0c00dc;
    public static final int com_facebook_likeboxcountview_caret_width = 0x7f0c00dd;
    public static final int com_facebook_likeboxcountview_text_padding = 0x7f0c00de;
    public static final int com_facebook_likeboxcountview_text_size = 0x7f0c00df;
    public static final int com_facebook_likeview_edge_padding = 0x7f0c00e0;
    public static final int com_facebook_likeview_internal_padding = 0x7f0c00e1;
    public static final int com_facebook_likeview_text_size = 0x7f0c00e2;
    public static final int com_facebook_profilepictureview_preset_size_large = 0x7f0c00e3;
    public static final int com_facebook_profilepictureview_preset_size_normal = 0x7f0c00e4;
    public static final int com_facebook_profilepictureview_preset_size_small = 0x7f0c00e5;
    public static final int com_facebook_share_button_compound_drawable_padding = 0x7f0c00e6;
    public static final int com_facebook_share_button_padding_bottom = 0x7f0c00e7;
    public static final int com_facebook_share_button_padding_left = 0x7f0c00e8;
    public static final int com_facebook_share_button_padding_right = 0x7f0c00e9;
    public static final int com_facebook_share_button_padding_top = 0x7f0c00ea;
    public static final int com_facebook_share_button_text_size = 0x7f0c00eb;
    public static final int com_facebook_tooltip_horizontal_padding = 0x7f0c00ec;
    public static final int crop_rect_dimen = 0x7f0c0017;
    public static final int design_appbar_elevation = 0x7f0c00ed;
    public static final int design_bottom_sheet_modal_elevation = 0x7f0c00ee;
    public static final int design_bottom_sheet_modal_peek_height = 0x7f0c00ef;
    public static final int design_fab_border_width = 0x7f0c00f0;
    public static final int design_fab_elevation = 0x7f0c00f1;
    public static final int design_fab_image_size = 0x7f0c00f2;
    public static final int design_fab_size_mini = 0x7f0c00f3;
    public static final int design_fab_size_normal = 0x7f0c00f4;
    public static final int design_fab_translation_z_pressed = 0x7f0c00f5;
    public static final int design_navigation_elevation = 0x7f0c00f6;
    public static final int design_navigation_icon_padding = 0x7f0c00f7;
    public static final int design_navigation_icon_size = 0x7f0c00f8;
    public static final int design_navigation_max_width = 0x7f0c0051;
    public static final int design_navigation_padding_bottom = 0x7f0c00f9;
    public static final int design_navigation_separator_vertical_padding = 0x7f0c00fa;
    public static final int design_snackbar_action_inline_max_width = 0x7f0c0052;
    public static final int design_snackbar_background_corner_radius = 0x7f0c0053;
    public static final int design_snackbar_elevation = 0x7f0c00fb;
    public static final int design_snackbar_extra_spacing_horizontal = 0x7f0c0054;
    public static final int design_snackbar_max_width = 0x7f0c0055;
    public static final int design_snackbar_min_width = 0x7f0c0056;
    public static final int design_snackbar_padding_horizontal = 0x7f0c00fc;
    public static final int design_snackbar_padding_vertical = 0x7f0c00fd;
    public static final int design_snackbar_padding_vertical_2lines = 0x7f0c0057;
    public static final int design_snackbar_text_size = 0x7f0c00fe;
    public static final int design_tab_max_width = 0x7f0c00ff;
    public static final int design_tab_scrollable_min_width = 0x7f0c0058;
    public static final int design_tab_text_size = 0x7f0c0100;
    public static final int design_tab_text_size_2line = 0x7f0c0101;
    public static final int dialog_back_corner_radius = 0x7f0c0102;
    public static final int dialog_balance_text_size = 0x7f0c0103;
    public static final int dialog_bonus_cum_text_size = 0x7f0c0104;
    public static final int dialog_bonus_image_size = 0x7f0c0105;
    public static final int dialog_bonus_text_size = 0x7f0c0106;
    public static final int dialog_horizontal_padding = 0x7f0c0059;
    public static final int dialog_min_height = 0x7f0c0018;
    public static final int dialog_min_width = 0x7f0c0019;
    public static final int dialog_vertical_padding = 0x7f0c005a;
    /**
     * The dimen_ sizes follow name order (large, medium, small, xlarge, xsmall, xxlarge), and
     * their indexes 0x0107 to 0x010c follow that same order. Comparing these IDs therefore cannot
     * rank the sizes they hold.
     */
    public static final int dimen_large = 0x7f0c0107;
    public static final int dimen_medium = 0x7f0c0108;
    public static final int dimen_small = 0x7f0c0109;
    public static final int dimen_xlarge = 0x7f0c010a;
    public static final int dimen_xsmall = 0x7f0c010b;
    public static final int dimen_xxlarge = 0x7f0c010c;
    public static final int disabled_alpha = 0x7f0c010d;
    public static final int disabled_alpha_material_dark = 0x7f0c010e;
    public static final int disabled_alpha_material_light = 0x7f0c010f;
    public static final int divider_size = 0x7f0c0110;
    public static final int done_image_height = 0x7f0c0111;
    public static final int done_image_width = 0x7f0c0112;
    public static final int edit_profile_item_max_width = 0x7f0c0113;
    /**
     * A height and a width are separate resources with separate IDs. Each is resolved on its own
     * against the current configuration, so the two can come from different qualified resource
     * folders and must each be looked up.
     */
    public static final int empty_image_height = 0x7f0c0005;
    public static final int empty_image_width = 0x7f0c0006;
    public static final int enter_app_text_size = 0x7f0c001a;
    public static final int enter_button_vertical_margin = 0x7f0c001b;
    public static final int enter_logo_size = 0x7f0c001c;
    public static final int enter_message_bottom_margin = 0x7f0c001d;
    public static final int enter_message_text_size = 0x7f0c001e;
    public static final int enter_message_top_margin = 0x7f0c001f;
    public static final int enter_message_vertical_margin = 0x7f0c0020;
    public static final int enter_small_logo_size = 0x7f0c0021;
    public static final int enter_title_vertical_margin = 0x7f0c0022;
    public static final int fab_elevation = 0x7f0c0087;
    public static final int fab_margin_end = 0x7f0c0088;
    public static final int fab_translation_z_pressed = 0x7f0c0089;
    public static final int featured_promo_image_height = 0x7f0c0114;
    public static final int featured_promo_image_width = 0x7f0c0115;
    public static final int first_wm_logo_height = 0x7f0c005b;
    public static final int first_wm_logo_width = 0x7f0c005c;
    public static final int geolocation_arrow_title_size = 0x7f0c0116;
    public static final int geolocation_back_height = 0x7f0c0023;
    public static final int geolocation_back_width = 0x7f0c0024;
    public static final int geolocation_circle_padding = 0x7f0c0025;
    public static final int geolocation_promo_image_height = 0x7f0c0117;
    public static final int geolocation_promo_image_width = 0x7f0c0118;
    public static final int highlight_alpha_material_colored = 0x7f0c0119;
    public static final int highlight_alpha_material_dark = 0x7f0c011a;
    public static final int highlight_alpha_material_light = 0x7f0c011b;
    public static final int indeterminate_progress_size = 0x7f0c005d;
    /**
     * A dimension lookup always returns pixels converted from the unit in the resource file. A
     * rate or velocity kept as a dimen therefore comes back already adjusted for the screen's
     * density.
     */
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0c011c;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0c011d;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f0c011e;
    public static final int keyboard_height = 0x7f0c0007;
    public static final int label_corner_radius = 0x7f0c011f;
    public static final int label_padding = 0x7f0c0120;
    public static final int label_stroke_width = 0x7f0c0121;
    public static final int left_sliding_pane_width = 0x7f0c0026;
    public static final int like_button_min_height = 0x7f0c0122;
    public static final int like_corner_radius = 0x7f0c0123;
    public static final int like_round_btn_size = 0x7f0c007a;
    public static final int like_round_btn_stroke_width = 0x7f0c0124;
    public static final int like_top_left_corner_radius = 0x7f0c0014;
    public static final int like_top_right_corner_radius = 0x7f0c0015;
    /**
     * Values resolve at lookup time, so a size read once and cached in a field keeps the old
     * number after a configuration change unless it is read again from the new Resources.
     */
    public static final int list_item_height = 0x7f0c0125;
    public static final int list_text_size = 0x7f0c0126;
    public static final int login_in_frame_padding = 0x7f0c0027;
    public static final int login_out_frame_padding = 0x7f0c0028;
    public static final int margin_huge = 0x7f0c0127;
    public static final int margin_large = 0x7f0c0128;
    public static final int margin_medium = 0x7f0c0129;
    public static final int margin_small = 0x7f0c012a;
    public static final int margin_tiny = 0x7f0c012b;
    public static final int match_circle_overlap = 0x7f0c0029;
    public static final int match_circle_size = 0x7f0c002a;
    public static final int menu_avatar_size = 0x7f0c005e;
    public static final int menu_counter_bottom_padding = 0x7f0c005f;
    public static final int menu_counter_horizontal_padding = 0x7f0c0060;
    public static final int menu_counter_top_padding = 0x7f0c0061;
    public static final int menu_divider_height = 0x7f0c0062;
    public static final int menu_header_height = 0x7f0c002b;
    public static final int menu_item_height = 0x7f0c002c;
    public static final int message_list_avatar_size = 0x7f0c0063;
    public static final int message_list_item_padding_horizontal = 0x7f0c003f;
    public static final int message_list_item_padding_vertical = 0x7f0c0064;
    public static final int message_list_progress_size = 0x7f0c0065;
    public static final int min_button_width = 0x7f0c0066;
    public static final int minimum_narrow_size = 0x7f0c0067;
    public static final int minimum_size = 0x7f0c0068;
    public static final int navigation_drawer_width = 0x7f0c002d;
    public static final int nearby_action_max_width = 0x7f0c012c;
    public static final int nearby_featured_stroke_width = 0x7f0c0069;
    public static final int nearby_featured_stroke_width_hack = 0x7f0c006a;
    public static final int nearby_item_horizontal_padding = 0x7f0c006b;
    public static final int nearby_item_photo_margin = 0x7f0c006c;
    public static final int nearby_item_vertical_padding = 0x7f0c006d;
    public static final int nearby_panel_height = 0x7f0c012d;
    public static final int notification_card_corner_radius = 0x7f0c012e;
    public static final int notification_card_elevation = 0x7f0c012f;
    public static final int notification_large_icon_height = 0x7f0c0130;
    public static final int notification_large_icon_width = 0x7f0c0131;
    public static final int notification_subtext_size = 0x7f0c0132;
    /**
     * The ten place_autocomplete_ entries happen to form one consecutive block, 0x0133 to 0x013c.
     * That grouping comes from their shared name prefix and sort order, not from any rule that
     * code can rely on.
     */
    public static final int place_autocomplete_button_padding = 0x7f0c0133;
    public static final int place_autocomplete_powered_by_google_height = 0x7f0c0134;
    public static final int place_autocomplete_powered_by_google_start = 0x7f0c0135;
    public static final int place_autocomplete_prediction_height = 0x7f0c0136;
    public static final int place_autocomplete_prediction_horizontal_margin = 0x7f0c0137;
    public static final int place_autocomplete_prediction_primary_text = 0x7f0c0138;
    public static final int place_autocomplete_prediction_secondary_text = 0x7f0c0139;
    public static final int place_autocomplete_progress_horizontal_margin = 0x7f0c013a;
    public static final int place_autocomplete_progress_size = 0x7f0c013b;
    public static final int place_autocomplete_separator_start = 0x7f0c013c;
    public static final int popup_icon_size = 0x7f0c013d;
    public static final int profile_action_max_width = 0x7f0c002e;
    public static final int profile_info_max_header_elevation = 0x7f0c013e;
    public static final int profile_item_icon_size = 0x7f0c013f;
    public static final int profile_item_text_padding = 0x7f0c0140;
    public static final int progress_item_size = 0x7f0c0141;
    public static final int progress_size = 0x7f0c0142;
    public static final int progress_wheel_size = 0x7f0c0008;
    public static final int progress_wheel_text_size = 0x7f0c0009;
    public static final int promo_image_height = 0x7f0c0143;
    public static final int promo_image_width = 0x7f0c0144;
    public static final int reject_icon_bottom_margin = 0x7f0c002f;
    public static final int reject_icon_left_margin = 0x7f0c0030;
    public static final int requests_closed_spacing = 0x7f0c000a;
    public static final int requests_list_land_card_elevation = 0x7f0c008a;
    public static final int requests_list_land_card_padding = 0x7f0c008b;
    public static final int requests_list_land_image_size = 0x7f0c0031;
    public static final int right_sliding_pane_width = 0x7f0c0032;
    public static final int side_menu_couner_horizontal_margin = 0x7f0c007b;
    public static final int side_menu_couner_vertical_margin = 0x7f0c0040;
    public static final int side_menu_item_min_height = 0x7f0c0041;
    public static final int side_menu_width = 0x7f0c007c;
    public static final int smiley_size = 0x7f0c006e;
    public static final int smiley_text_size = 0x7f0c006f;
    public static final int sticker_cover_size = 0x7f0c0033;
    public static final int sticker_list_item_padding_horizontal = 0x7f0c0070;
    public static final int sticker_size = 0x7f0c0034;
    public static final int sticker_text_size = 0x7f0c0035;
    public static final int surf_box_margin = 0x7f0c0036;
    public static final int surf_box_margin_double = 0x7f0c0037;
    public static final int surf_grid_popular_height = 0x7f0c0038;
    public static final int surf_grid_popular_width = 0x7f0c0039;
    public static final int surf_user_container_padding = 0x7f0c0071;
    public static final int surf_user_info_like_end_margin = 0x7f0c0072;
    public static final int surf_user_info_padding = 0x7f0c0073;
    public static final int swipe_refresh_progress_bar_end_margin = 0x7f0c0145;
    public static final int swipe_refresh_progress_bar_start_margin = 0x7f0c0146;
    public static final int top_action_bottom_left_corner_radius = 0x7f0c0081;
    public static final int top_action_bottom_right_corner_radius = 0x7f0c0082;
    public static final int top_action_top_left_corner_radius = 0x7f0c0083;
    public static final int top_action_top_right_corner_radius = 0x7f0c0084;
    public static final int top_left_radius = 0x7f0c0147;
    public static final int top_left_radius_s = 0x7f0c0148;
    public static final int top_right_radius = 0x7f0c0149;
    public static final int top_right_radius_s = 0x7f0c014a;
    public static final int tutorial_button_horizontal_margin = 0x7f0c0042;
    public static final int tutorial_chat_bubble_margin = 0x7f0c003a;
    public static final int tutorial_chat_text_size = 0x7f0c003b;
    public static final int tutorial_circle_size = 0x7f0c003c;
    public static final int tutorial_phone_horizontal_margin = 0x7f0c0074;
    public static final int tutorial_phone_top_margin = 0x7f0c000b;
    public static final int tutorial_text_bottom_margin = 0x7f0c0075;
    public static final int tutorial_text_size = 0x7f0c003d;
    public static final int tutorial_text_top_margin = 0x7f0c0076;
    public static final int update_app_dialog_min_height = 0x7f0c003e;
    public static final int visitors_item_horizontal_padding = 0x7f0c0077;
    public static final int visitors_item_vertical_padding = 0x7f0c0078;
    public static final int visitors_lock_promo_image_height = 0x7f0c014b;
    public static final int visitors_lock_promo_image_width = 0x7f0c014c;
    public static final int visitors_padding = 0x7f0c0079;
    /**
     * The vk_share_ entries run from 0x014d to 0x015a, except vk_share_dialog_view_padding at
     * 0x008c. Here too a shared prefix does not mean a shared block of indexes.
     */
    public static final int vk_share_dialog_padding = 0x7f0c014d;
    public static final int vk_share_dialog_padding_top = 0x7f0c014e;
    public static final int vk_share_dialog_view_padding = 0x7f0c008c;
    public static final int vk_share_link_top_margin = 0x7f0c014f;
    public static final int vk_share_send_text_size = 0x7f0c0150;
    public static final int vk_share_settings_button_min_height = 0x7f0c0151;
    public static final int vk_share_title_link_host_size = 0x7f0c0152;
    public static final int vk_share_title_link_title_size = 0x7f0c0153;
    public static final int vk_share_title_text_size = 0x7f0c0154;
    public static final int vk_share_top_button_padding_left = 0x7f0c0155;
    public static final int vk_share_top_button_padding_right = 0x7f0c0156;
    public static final int vk_share_top_image_margin = 0x7f0c0157;
    public static final int vk_share_top_line_margin = 0x7f0c0158;
    public static final int vk_share_top_panel_height = 0x7f0c0159;
    public static final int vk_share_top_title_margin = 0x7f0c015a;
    public static final int wannachat_owner_avatar_size = 0x7f0c015b;
    public static final int wannapower_tutorial_image_height = 0x7f0c015c;
    public static final int wannapower_tutorial_image_width = 0x7f0c015d;
    public static final int wannapower_tutorial_pager_width = 0x7f0c015e;
    public static final int wannapower_tutorial_status_left_margin = 0x7f0c015f;
    public static final int wannapower_tutorial_status_top_margin = 0x7f0c0160;
    public static final int wannapower_tutorial_topup_left_margin = 0x7f0c0161;
    public static final int wannapower_tutorial_topup_top_margin = 0x7f0c0162;
    public static final int wm_action_corner_radius = 0x7f0c0163;
    public static final int wm_button_corner_radius = 0x7f0c0164;
    public static final int wm_button_stroke_width = 0x7f0c0165;
    public static final int wp_avatar_size = 0x7f0c0166;
    /**
     * This is the highest index in the class, 0x0167 = 359. With index 0 also present and 360
     * fields, adding or removing any dimen resource can reassign indexes, so an ID saved to disk
     * or sent elsewhere may name a different resource once the table is rebuilt.
     */
    public static final int wp_status_stroke_width = 0x7f0c0167;
}
