package com.alsavio.bcrop;

/**
 * View and menu item ids of the crop screen.
 */
public final class IdResources {

    public static final int toolbar_actionbar = R.id.toolbar_actionbar;
    public static final int action_done = R.id.action_done;
    public static final int layout_progress = R.id.layout_progress;
    public static final int crop_img_picture = R.id.crop_img_picture;
    public static final int rotate_wheel = R.id.rotate_wheel;
    public static final int img_btn_reset = R.id.img_btn_reset;
    public static final int img_btn_rotate = R.id.img_btn_rotate;
    public static final int layout_rotate_controls = R.id.layout_rotate_controls;

    private IdResources() {
    }
}
