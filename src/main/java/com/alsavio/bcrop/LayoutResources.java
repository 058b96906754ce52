package com.alsavio.bcrop;

public final class LayoutResources {

    public static final int bcrop_crop_activity = R.layout.bcrop_crop_activity;

    private LayoutResources() {
    }
}
