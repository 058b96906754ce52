/*
 * Contract for receiving profile screen events: meet state changes, photo changes, a new
 * scrollable view, scroll direction changes and whether a refresh is needed.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.SurfUser;

interface ProfileFragment$Callbacks {

    void onMeetStateChanged(SurfUser user, boolean isNeedMeetRequest, boolean isChat);

    void onChangePhoto(Photo photo);

    public void onChangeScrollableView(View view);

    void onChangeScrollDirection(int direction);

    void onRefreshStateChanged(SurfUser user, boolean isNeedRefresh);

}
