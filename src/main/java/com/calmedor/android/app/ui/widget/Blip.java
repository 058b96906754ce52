/*
 * Holds one blip's position, distance from the focus, color, alpha and the time a ripple last
 * crossed it.
 */
package com.calmedor.android.app.ui.widget;

class Blip {
    float radius;
    int x;
    int y;
    int color;
    int alpha;
    final RadarView2 radarView;
    long blipTime;

    Blip(RadarView2 radarView) {
        this.radarView = radarView;
        blipTime = 0;
        color = 0xff0000;
        alpha = 0;
    }
}
