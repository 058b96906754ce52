package com.calmedor.android.app;

import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.widget.SwipeStackView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BrowseTest extends AppTestBase {

    @Test
    public void explore() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        android.content.Intent start = nextStartedActivity(Robolectric.buildActivity(com.calmedor.android.app.ui.EnterActivityNew.class).setup().get());
        ActivityController<BrowseActivity> controller = Robolectric.buildActivity(BrowseActivity.class, start).setup();
        BrowseActivity activity = controller.get();
        android.support.v4.app.DialogFragment d = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("explainLocation");
        d.getDialog().findViewById(R.id.button_later).performClick();
        for (int i = 0; i < 30; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        final BrowseActivity act = activity;
        try { waitFor("req", () -> { try { java.lang.reflect.Field fl = BrowseActivity.class.getDeclaredField("mRequest"); fl.setAccessible(true); return fl.get(act) == null; } catch (Exception e) { throw new RuntimeException(e); } }); } catch (Throwable t) { System.out.println("TIMEOUT"); }
        System.out.println("INTENT " + start + " " + start.getExtras());
        for (String f : new String[]{"mBrowseList", "mRequest", "mIsEndReached", "mClearSessionRequest"}) {
            java.lang.reflect.Field fl = BrowseActivity.class.getDeclaredField(f); fl.setAccessible(true);
            System.out.println("FIELD " + f + "=" + fl.get(activity));
        }
        System.out.println("FRAGS " + activity.getSupportFragmentManager().getFragments());
        SwipeStackView stack = activity.findViewById(R.id.stack_view);
        System.out.println("STACK count=" + (stack.getAdapter() == null ? -1 : stack.getAdapter().getCount())
                + " w=" + stack.getWidth() + " children=" + stack.getChildCount() + " vis=" + stack.getVisibility());
        stack.showNext(-1);
        for (int i = 0; i < 30; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println("STACK count=" + (stack.getAdapter() == null ? -1 : stack.getAdapter().getCount())
                + " w=" + stack.getWidth() + " children=" + stack.getChildCount() + " top=" + stack.getTopPostion());
        System.out.println("REQ " + server.state().users.get(1002).seen);
    }
}
