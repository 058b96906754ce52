package com.alsavio.bcrop;

public final class MenuResources {

    public static final int bcrop_menu_activity = R.menu.bcrop_menu_activity;

    private MenuResources() {
    }
}
