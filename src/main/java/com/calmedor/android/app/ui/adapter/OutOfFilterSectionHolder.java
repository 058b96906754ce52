/*
 * Holds the views of an empty-state section row, a container with its text and image, looked up
 * once when the holder is built.
 */
package com.calmedor.android.app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;

public class OutOfFilterSectionHolder extends SectionedAdapter.SimpleSectionHolder {

    public final ViewGroup emptyContainer;
    public final TextView emptyText;
    public final ImageView emptyImage;

    public OutOfFilterSectionHolder(View itemView) {
        super(itemView);
        emptyContainer = (ViewGroup) itemView.findViewById(R.id.container);
        // Text and image are searched inside the container rather than the whole row, so both must
        // be children of R.id.container.
        emptyText = (TextView) emptyContainer.findViewById(R.id.empty_text);
        emptyImage = (ImageView) emptyContainer.findViewById(R.id.image);
    }
}
