package android.support.v7.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

/**
 * Card view whose elevation can be raised at run time (while a browse card is dragged) without
 * the card moving or resizing. Before Lollipop the shadow is drawn in padding sized by the
 * maximum elevation, so elevation is kept within it there.
 */
public class CustomCardView extends CardView {

    public CustomCardView(Context context) {
        super(context);
    }

    public CustomCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setCardElevation(float elevation) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            elevation = Math.min(elevation, getMaxCardElevation());
        }
        super.setCardElevation(elevation);
    }
}
