package com.calmedor.android.app.ui.image;

import com.d.a.ad;
import com.d.a.e;
import com.d.a.y;

public interface Thumbnail extends ad {

    /**
     * Default edge length in pixels for the thumbnail request.
     */
    int THUMB_SIZE = 20;

    void load(String thumb, y creator, e callback);

    void cancelLoad();

    void setParameters(int thumbSize, boolean blur);
}
