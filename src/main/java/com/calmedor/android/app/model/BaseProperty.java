/*
 * Base for profile property types, supplying the shared NONE value for unset answers.
 */
package com.calmedor.android.app.model;

public class BaseProperty {

    public static final String NONE = "none";

    protected BaseProperty() {}
}
