package com.alsavio.bcrop;

public final class StringResources {

    public static final int bcrop_error_input_data_is_absent = R.string.bcrop_error_input_data_is_absent;

    private StringResources() {
    }
}
