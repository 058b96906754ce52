/*
 * Cell kinds: SIMPLE holds one user, DOUBLE holds two, and BIG holds one user spanning two
 * columns.
 */
package com.calmedor.android.app.ui;

enum Type {
    SIMPLE, DOUBLE, BIG
}
