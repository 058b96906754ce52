/*
 * Maps each integer resource name to the ID passed to Resources.getInteger, which resolves it for
 * the current configuration, so per-screen column counts or durations come from one constant.
 */
package com.calmedor.android.app;

public final class R$integer {
    /**
     * Every field here shares the type byte 0x09, unlike the 0x0c of the dimen IDs, so these IDs
     * work only with integer lookups. A dimension lookup on any of them fails.
     */
    public static final int abc_config_activityDefaultDur = 0x7f09000a;
    public static final int abc_config_activityShortDur = 0x7f09000b;
    public static final int abc_max_action_buttons = 0x7f090003;
    public static final int achievements_num_columns = 0x7f090001;
    public static final int bottom_sheet_slide_duration = 0x7f09000c;
    public static final int button_pressed_animation_delay = 0x7f09000d;
    public static final int button_pressed_animation_duration = 0x7f09000e;
    public static final int cancel_button_image_alpha = 0x7f09000f;
    public static final int com_vk_sdk_AppId = 0x7f090010;
    public static final int design_snackbar_text_max_lines = 0x7f090006;
    public static final int font_textStyle_medium = 0x7f090009;
    public static final int google_play_services_version = 0x7f090011;
    public static final int max_lines_input_text = 0x7f090004;
    public static final int min_lines_wt_title = 0x7f090000;
    public static final int nearby_num_columns = 0x7f090007;
    public static final int notifications_num_columns = 0x7f090005;
    public static final int requests_num_columns = 0x7f090012;
    public static final int status_bar_notification_info_maxnum = 0x7f090013;
    public static final int surf_grid_num_columns = 0x7f090002;
    public static final int tab_pane_width_percent = 0x7f090008;
    public static final int yandex_metrika_dispatch_period = 0x7f090014;
    public static final int yandex_metrika_session_timeout = 0x7f090015;
}
