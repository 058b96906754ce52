package com.calmedor.android.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.calmedor.android.app.ui.SocialInvitationTestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The social invitation test screen: each handler is reached from a button of its own. */
public class InvitationTest extends AppTestBase {

    @Test
    public void everyActionHasAButtonThatReachesIt() {
        SocialInvitationTestActivity screen = Robolectric.buildActivity(SocialInvitationTestActivity.class).setup().get();
        ViewGroup root = (ViewGroup) screen.findViewById(android.R.id.content);
        ViewGroup form = (ViewGroup) root.getChildAt(0);
        int buttons = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Button) buttons++;
        }
        assertEquals(6, buttons);

        // Facebook is not wired for friends, search, messages and wall posts yet: each says so.
        ((Spinner) screen.findViewById(R.id.social_spinner)).setSelection(1);
        for (int i = 0, tapped = 0; i < form.getChildCount() && tapped < 4; i++) {
            View child = form.getChildAt(i);
            if (!(child instanceof Button)) continue;
            ShadowToast.reset();
            child.performClick();
            assertEquals(((Button) child).getText() + "", "Not yet available", ShadowToast.getTextOfLatestToast());
            tapped++;
        }
    }
}
