/*
 * Maps each layout resource name to the int ID that Android calls such as LayoutInflater.inflate
 * or Activity.setContentView take, so code can name a layout without using a string. Every field
 * is a public static final int holding a compile-time constant, and the class has no other state
 * and no methods. Each ID packs three parts: the high byte 0x7f for the app package, the next byte
 * (0x04 for layouts here) for the resource type, and the low 16 bits for the entry index. The
 * indexes run from 0 to 274 in the order the fields are listed.
 */
package com.calmedor.android.app;

/**
 * Every field is a compile-time constant, so javac copies its value into each class that reads it.
 * A class compiled against older values keeps those old numbers until it is recompiled against
 * this class. The values must also match the resource table packaged with the app, or a lookup
 * finds the wrong layout or none.
 */
public final class R$layout {
    /**
     * Entry 0: 0x7f040000 splits into package 0x7f, type 0x04 and index 0x0000, the first slot of
     * the layout table.
     */
    public static final int ab_spinner_dropdown_item = 0x7f040000;
    /**
     * The _v11 suffix is part of the name, so this is a separate layout with its own index 1. It
     * is not an alternative that the platform picks for ab_spinner_dropdown_item, and callers must
     * name whichever constant they want.
     */
    public static final int ab_spinner_dropdown_item_v11 = 0x7f040001;
    /**
     * The abc_ entries fill 25 consecutive slots, from index 2 (0x02) up to index 26 (0x1a) at
     * abc_select_dialog_material.
     */
    public static final int abc_action_bar_title_item = 0x7f040002;
    public static final int abc_action_bar_up_container = 0x7f040003;
    public static final int abc_action_bar_view_list_nav_layout = 0x7f040004;
    public static final int abc_action_menu_item_layout = 0x7f040005;
    public static final int abc_action_menu_layout = 0x7f040006;
    public static final int abc_action_mode_bar = 0x7f040007;
    public static final int abc_action_mode_close_item_material = 0x7f040008;
    public static final int abc_activity_chooser_view = 0x7f040009;
    public static final int abc_activity_chooser_view_list_item = 0x7f04000a;
    public static final int abc_alert_dialog_button_bar_material = 0x7f04000b;
    public static final int abc_alert_dialog_material = 0x7f04000c;
    public static final int abc_dialog_title_material = 0x7f04000d;
    public static final int abc_expanded_menu_layout = 0x7f04000e;
    public static final int abc_list_menu_item_checkbox = 0x7f04000f;
    public static final int abc_list_menu_item_icon = 0x7f040010;
    public static final int abc_list_menu_item_layout = 0x7f040011;
    public static final int abc_list_menu_item_radio = 0x7f040012;
    public static final int abc_popup_menu_item_layout = 0x7f040013;
    public static final int abc_screen_content_include = 0x7f040014;
    public static final int abc_screen_simple = 0x7f040015;
    public static final int abc_screen_simple_overlay_action_mode = 0x7f040016;
    public static final int abc_screen_toolbar = 0x7f040017;
    public static final int abc_search_dropdown_item_icons_2line = 0x7f040018;
    public static final int abc_search_view = 0x7f040019;
    public static final int abc_select_dialog_material = 0x7f04001a;
    /**
     * The two actionbar_ entries take indexes 0x1b (27) and 0x1c (28).
     */
    public static final int actionbar_indeterminate_progress = 0x7f04001b;
    public static final int actionbar_spinner = 0x7f04001c;
    /**
     * The activity_ entries span 45 slots, from 0x1d (29) to 0x49 (73).
     */
    public static final int activity_achievements = 0x7f04001d;
    public static final int activity_browse = 0x7f04001e;
    /**
     * The _tab_land variant has index 0x1f (31), one above activity_browse at 0x1e (30). Because
     * the two are distinct resources, inflating one never falls back to the other, and the choice
     * between them has to be made by whoever passes the ID.
     */
    public static final int activity_browse_tab_land = 0x7f04001f;
    public static final int activity_email_enter = 0x7f040020;
    public static final int activity_enter_new = 0x7f040021;
    public static final int activity_gender_selection = 0x7f040022;
    public static final int activity_invitation_test = 0x7f040023;
    public static final int activity_list_choise = 0x7f040024;
    public static final int activity_messages = 0x7f040025;
    public static final int activity_messages_tab_land = 0x7f040026;
    /**
     * The _wo_menu variants work the same way: 0x27 and 0x28 are their own entries, not qualifiers
     * of activity_messages at 0x25.
     */
    public static final int activity_messages_wo_menu = 0x7f040027;
    public static final int activity_messages_wo_menu_tab_land = 0x7f040028;
    public static final int activity_nearby = 0x7f040029;
    public static final int activity_nearby_tab_land = 0x7f04002a;
    public static final int activity_notifications = 0x7f04002b;
    public static final int activity_notifications_tab_land = 0x7f04002c;
    public static final int activity_password_recovery = 0x7f04002d;
    public static final int activity_password_recovery_tab = 0x7f04002e;
    public static final int activity_profile = 0x7f04002f;
    public static final int activity_profile_tab_land = 0x7f040030;
    public static final int activity_profile_tab_land_wo_menu = 0x7f040031;
    public static final int activity_profile_wo_menu = 0x7f040032;
    public static final int activity_questionnaire = 0x7f040033;
    public static final int activity_request_list = 0x7f040034;
    public static final int activity_request_list_tab_land = 0x7f040035;
    public static final int activity_request_new = 0x7f040036;
    public static final int activity_settings = 0x7f040037;
    public static final int activity_settings_tab_land = 0x7f040038;
    public static final int activity_single_pane = 0x7f040039;
    public static final int activity_sliding_pane = 0x7f04003a;
    public static final int activity_sms_enter = 0x7f04003b;
    public static final int activity_sticker_market = 0x7f04003c;
    public static final int activity_sticker_market_tab = 0x7f04003d;
    public static final int activity_store = 0x7f04003e;
    public static final int activity_store_dialog = 0x7f04003f;
    public static final int activity_test_list = 0x7f040040;
    public static final int activity_test_renderscript = 0x7f040041;
    public static final int activity_test_ripple = 0x7f040042;
    public static final int activity_visitors = 0x7f040043;
    public static final int activity_visitors_tab_land = 0x7f040044;
    public static final int activity_walkthrough = 0x7f040045;
    public static final int activity_walkthrough_tab = 0x7f040046;
    public static final int activity_walkthrough_tab_land = 0x7f040047;
    public static final int activity_wannachat_tutorial_dialog = 0x7f040048;
    public static final int activity_wannapower_tutorial_dialog = 0x7f040049;
    /**
     * bcrop_crop_activity is index 0x4a (74).
     */
    public static final int bcrop_crop_activity = 0x7f04004a;
    /**
     * The three com_facebook_ entries occupy 0x4b through 0x4d (75 to 77).
     */
    public static final int com_facebook_activity_layout = 0x7f04004b;
    public static final int com_facebook_login_fragment = 0x7f04004c;
    public static final int com_facebook_tooltip_bubble = 0x7f04004d;
    /**
     * The design_ entries take 12 slots, from 0x4e (78) to 0x59 (89).
     */
    public static final int design_bottom_sheet_dialog = 0x7f04004e;
    public static final int design_layout_snackbar = 0x7f04004f;
    public static final int design_layout_snackbar_include = 0x7f040050;
    public static final int design_layout_tab_icon = 0x7f040051;
    public static final int design_layout_tab_text = 0x7f040052;
    public static final int design_menu_item_action_area = 0x7f040053;
    public static final int design_navigation_item = 0x7f040054;
    public static final int design_navigation_item_header = 0x7f040055;
    public static final int design_navigation_item_separator = 0x7f040056;
    public static final int design_navigation_item_subheader = 0x7f040057;
    public static final int design_navigation_menu = 0x7f040058;
    public static final int design_navigation_menu_item = 0x7f040059;
    /**
     * The dialog_ entries run from 0x5a (90) to 0x6c (108), 19 in all.
     */
    public static final int dialog_achievement = 0x7f04005a;
    public static final int dialog_blocked_profile = 0x7f04005b;
    public static final int dialog_bonus_coins_new = 0x7f04005c;
    public static final int dialog_first_wanna_meet = 0x7f04005d;
    public static final int dialog_geolocation = 0x7f04005e;
    public static final int dialog_instagram_auth = 0x7f04005f;
    public static final int dialog_login_modal = 0x7f040060;
    public static final int dialog_match = 0x7f040061;
    public static final int dialog_modal = 0x7f040062;
    public static final int dialog_out_of_requests = 0x7f040063;
    public static final int dialog_promo = 0x7f040064;
    public static final int dialog_rate_app = 0x7f040065;
    public static final int dialog_rate_feedback = 0x7f040066;
    public static final int dialog_rate_gratitude = 0x7f040067;
    public static final int dialog_reject_request = 0x7f040068;
    public static final int dialog_simple_action_new = 0x7f040069;
    public static final int dialog_simple_statistics_new = 0x7f04006a;
    public static final int dialog_update_app_version = 0x7f04006b;
    public static final int dialog_wannapower = 0x7f04006c;
    /**
     * divider_horizontal is index 0x6d (109), and the two done_ layouts follow at 0x6e and 0x6f.
     */
    public static final int divider_horizontal = 0x7f04006d;
    public static final int done_image = 0x7f04006e;
    public static final int done_path_view = 0x7f04006f;
    /**
     * The six empty_ entries take 0x70 to 0x75 (112 to 117), and error_overlay follows at 0x76.
     */
    public static final int empty_action_new = 0x7f040070;
    public static final int empty_action_two = 0x7f040071;
    public static final int empty_image_action = 0x7f040072;
    public static final int empty_progress = 0x7f040073;
    public static final int empty_radar_progress = 0x7f040074;
    public static final int empty_simple = 0x7f040075;
    public static final int error_overlay = 0x7f040076;
    public static final int footer_wp_store = 0x7f040077;
    /**
     * The fragment_ entries span 37 slots, from 0x78 (120) to 0x9c (156). Each _tab or _tab_land
     * name among them is again its own ID, one above its base layout. For example,
     * fragment_settings is 0x90 and fragment_settings_tab is 0x91.
     */
    public static final int fragment_chat_list = 0x7f040078;
    public static final int fragment_crop = 0x7f040079;
    public static final int fragment_editprofile = 0x7f04007a;
    public static final int fragment_editprofile_tab = 0x7f04007b;
    public static final int fragment_email_login = 0x7f04007c;
    public static final int fragment_email_login_tab = 0x7f04007d;
    public static final int fragment_email_signup = 0x7f04007e;
    public static final int fragment_email_signup_tab = 0x7f04007f;
    public static final int fragment_filter = 0x7f040080;
    public static final int fragment_filter_tab = 0x7f040081;
    public static final int fragment_main_menu = 0x7f040082;
    public static final int fragment_message_list = 0x7f040083;
    public static final int fragment_notifications = 0x7f040084;
    public static final int fragment_profile = 0x7f040085;
    public static final int fragment_profile_tab_land = 0x7f040086;
    public static final int fragment_questionnaire_main_info = 0x7f040087;
    public static final int fragment_questionnaire_main_info_tab = 0x7f040088;
    public static final int fragment_questionnaire_secondary_info = 0x7f040089;
    public static final int fragment_questionnaire_secondary_info_tab_land = 0x7f04008a;
    public static final int fragment_questionnaire_tertiary_info = 0x7f04008b;
    public static final int fragment_questionnaire_tertiary_info_tab = 0x7f04008c;
    public static final int fragment_refill = 0x7f04008d;
    public static final int fragment_refreshable_list_no_empty = 0x7f04008e;
    public static final int fragment_request_list = 0x7f04008f;
    public static final int fragment_settings = 0x7f040090;
    public static final int fragment_settings_tab = 0x7f040091;
    public static final int fragment_sms_code = 0x7f040092;
    public static final int fragment_sms_code_tab = 0x7f040093;
    public static final int fragment_sms_phone = 0x7f040094;
    public static final int fragment_sms_phone_tab = 0x7f040095;
    public static final int fragment_sticker_details = 0x7f040096;
    public static final int fragment_sticker_settings = 0x7f040097;
    public static final int fragment_sticker_settings_dragable = 0x7f040098;
    public static final int fragment_store = 0x7f040099;
    public static final int fragment_walkthrough = 0x7f04009a;
    public static final int fragment_wannachat_tutorial = 0x7f04009b;
    public static final int fragment_wannapower_tutorial = 0x7f04009c;
    /**
     * The three header_ entries take 0x9d to 0x9f (157 to 159).
     */
    public static final int header_achievements = 0x7f04009d;
    public static final int header_main_menu = 0x7f04009e;
    public static final int header_store = 0x7f04009f;
    /**
     * The include_ entries fill 15 slots, from 0xa0 (160) to 0xae (174).
     */
    public static final int include_balance = 0x7f0400a0;
    public static final int include_butter_bar_bottom = 0x7f0400a1;
    public static final int include_butter_bar_bottom2 = 0x7f0400a2;
    public static final int include_filter_female = 0x7f0400a3;
    public static final int include_filter_male = 0x7f0400a4;
    public static final int include_location = 0x7f0400a5;
    public static final int include_name = 0x7f0400a6;
    public static final int include_profile_like = 0x7f0400a7;
    public static final int include_profile_m = 0x7f0400a8;
    public static final int include_rating = 0x7f0400a9;
    public static final int include_top_info = 0x7f0400aa;
    public static final int include_wp_status = 0x7f0400ab;
    public static final int include_wp_topup = 0x7f0400ac;
    public static final int include_wp_unlimited = 0x7f0400ad;
    public static final int include_wp_visitors = 0x7f0400ae;
    /**
     * The three input_ entries take 0xaf to 0xb1 (175 to 177).
     */
    public static final int input_email = 0x7f0400af;
    public static final int input_passwords = 0x7f0400b0;
    public static final int input_text = 0x7f0400b1;
    /**
     * The item_ entries span 31 slots, from 0xb2 (178) to 0xd0 (208).
     */
    public static final int item_achievement = 0x7f0400b2;
    public static final int item_add_photo = 0x7f0400b3;
    public static final int item_browse = 0x7f0400b4;
    public static final int item_instagram = 0x7f0400b5;
    public static final int item_instagram_more = 0x7f0400b6;
    public static final int item_instagram_page = 0x7f0400b7;
    public static final int item_like = 0x7f0400b8;
    public static final int item_like_tab_land = 0x7f0400b9;
    public static final int item_main_menu = 0x7f0400ba;
    public static final int item_main_menu_header = 0x7f0400bb;
    public static final int item_modal_list = 0x7f0400bc;
    public static final int item_nearby = 0x7f0400bd;
    public static final int item_nearby_big = 0x7f0400be;
    public static final int item_nearby_double = 0x7f0400bf;
    public static final int item_nearby_progress = 0x7f0400c0;
    public static final int item_profile_photo = 0x7f0400c1;
    public static final int item_request_closed = 0x7f0400c2;
    public static final int item_request_land_new = 0x7f0400c3;
    public static final int item_request_new = 0x7f0400c4;
    public static final int item_reward = 0x7f0400c5;
    public static final int item_reward_tab_land = 0x7f0400c6;
    public static final int item_sticker = 0x7f0400c7;
    public static final int item_sticker_details = 0x7f0400c8;
    public static final int item_sticker_market = 0x7f0400c9;
    public static final int item_sticker_pack = 0x7f0400ca;
    public static final int item_top = 0x7f0400cb;
    public static final int item_top_action = 0x7f0400cc;
    public static final int item_tutorial_text = 0x7f0400cd;
    public static final int item_visitor = 0x7f0400ce;
    public static final int item_visitor_get_more = 0x7f0400cf;
    /**
     * item_calmedor sits at 0xd0, right after item_visitor_get_more at 0xcf. The indexes here
     * follow the listing order, not strict alphabetical order of the names, so an ID cannot be
     * worked out from where a name would sort.
     */
    public static final int item_calmedor = 0x7f0400d0;
    /**
     * The layout_ entries take 15 slots, from 0xd1 (209) to 0xdf (223).
     */
    public static final int layout_editprofile = 0x7f0400d1;
    public static final int layout_email_login = 0x7f0400d2;
    public static final int layout_email_signup = 0x7f0400d3;
    public static final int layout_filter = 0x7f0400d4;
    public static final int layout_nearby_test = 0x7f0400d5;
    public static final int layout_password_recovery = 0x7f0400d6;
    public static final int layout_questionnaire_main_info = 0x7f0400d7;
    public static final int layout_questionnaire_secondary_info = 0x7f0400d8;
    public static final int layout_questionnaire_secondary_info_tab_land = 0x7f0400d9;
    public static final int layout_questionnaire_tertiary_info = 0x7f0400da;
    public static final int layout_settings = 0x7f0400db;
    public static final int layout_showcase = 0x7f0400dc;
    public static final int layout_sms_code = 0x7f0400dd;
    public static final int layout_wp_stats_man = 0x7f0400de;
    public static final int layout_wp_stats_woman = 0x7f0400df;
    /**
     * The list_item_ entries take 10 slots, from 0xe0 (224) to 0xe9 (233).
     */
    public static final int list_item_chat = 0x7f0400e0;
    public static final int list_item_message_left = 0x7f0400e1;
    public static final int list_item_message_right = 0x7f0400e2;
    public static final int list_item_messenger_header = 0x7f0400e3;
    public static final int list_item_multiple_choice = 0x7f0400e4;
    public static final int list_item_refill = 0x7f0400e5;
    public static final int list_item_refill_popular = 0x7f0400e6;
    public static final int list_item_single_choice = 0x7f0400e7;
    public static final int list_item_store = 0x7f0400e8;
    public static final int list_item_store_subs = 0x7f0400e9;
    /**
     * The six messenger_button_ entries occupy 0xea to 0xef (234 to 239).
     */
    public static final int messenger_button_send_blue_large = 0x7f0400ea;
    public static final int messenger_button_send_blue_round = 0x7f0400eb;
    public static final int messenger_button_send_blue_small = 0x7f0400ec;
    public static final int messenger_button_send_white_large = 0x7f0400ed;
    public static final int messenger_button_send_white_round = 0x7f0400ee;
    public static final int messenger_button_send_white_small = 0x7f0400ef;
    /**
     * The eight notification_ entries occupy 0xf0 to 0xf7 (240 to 247).
     */
    public static final int notification_media_action = 0x7f0400f0;
    public static final int notification_media_cancel_action = 0x7f0400f1;
    public static final int notification_template_big_media = 0x7f0400f2;
    public static final int notification_template_big_media_narrow = 0x7f0400f3;
    public static final int notification_template_lines = 0x7f0400f4;
    public static final int notification_template_media = 0x7f0400f5;
    public static final int notification_template_part_chronometer = 0x7f0400f6;
    public static final int notification_template_part_time = 0x7f0400f7;
    /**
     * The four ok_ entries take 0xf8 to 0xfb (248 to 251).
     */
    public static final int ok_app_invite_activity = 0x7f0400f8;
    public static final int ok_app_suggest_activity = 0x7f0400f9;
    public static final int ok_auth_activity = 0x7f0400fa;
    public static final int ok_posting_activity = 0x7f0400fb;
    /**
     * The place_autocomplete_ entries fill 0xfc to 0xff (252 to 255), the last indexes that fit in
     * one byte.
     */
    public static final int place_autocomplete_fragment = 0x7f0400fc;
    public static final int place_autocomplete_item_powered_by_google = 0x7f0400fd;
    public static final int place_autocomplete_item_prediction = 0x7f0400fe;
    public static final int place_autocomplete_progress = 0x7f0400ff;
    /**
     * Adding one to 0x7f0400ff gives 0x7f040100. The carry stays inside the 16-bit entry field, so
     * this is still type 0x04, at index 256.
     */
    public static final int popup_smiley = 0x7f040100;
    /**
     * The three select_dialog_ entries take 0x101 to 0x103 (257 to 259).
     */
    public static final int select_dialog_item_material = 0x7f040101;
    public static final int select_dialog_multichoice_material = 0x7f040102;
    public static final int select_dialog_singlechoice_material = 0x7f040103;
    /**
     * side_menu is index 0x104 (260).
     */
    public static final int side_menu = 0x7f040104;
    /**
     * The stub_ entries take seven slots, from 0x105 (261) to 0x10b (267).
     */
    public static final int stub_status_avatar = 0x7f040105;
    public static final int stub_topup_avatar = 0x7f040106;
    public static final int stub_tutorial_chat = 0x7f040107;
    public static final int stub_tutorial_chat_tab_land = 0x7f040108;
    public static final int stub_tutorial_image = 0x7f040109;
    public static final int stub_wannachat_chat = 0x7f04010a;
    public static final int stub_wannachat_messages = 0x7f04010b;
    /**
     * support_simple_spinner_dropdown_item is index 0x10c (268), followed by tab_indicator,
     * toolbar_actionbar and upload_progress at 0x10d to 0x10f.
     */
    public static final int support_simple_spinner_dropdown_item = 0x7f04010c;
    public static final int tab_indicator = 0x7f04010d;
    public static final int toolbar_actionbar = 0x7f04010e;
    public static final int upload_progress = 0x7f04010f;
    /**
     * The three vk_ entries end the table, at 0x110 to 0x112 (272 to 274).
     */
    public static final int vk_captcha_dialog = 0x7f040110;
    public static final int vk_open_auth_dialog = 0x7f040111;
    /**
     * This last entry has index 0x112 (274), so the table holds 275 layouts, well under the 65536
     * that a 16-bit entry field allows for one type.
     */
    public static final int vk_share_dialog = 0x7f040112;
}
