/*
 * Shows a modal bottom sheet that lists login choices, each row an icon and a title, and reports a
 * tapped row to the host activity. The host is cast to DialogInterface.OnClickListener in
 * onAttach. setupDialog builds the content view, hooks the sheet's behavior so that swiping it
 * hidden dismisses the fragment, and creates the ItemAdapter from createItems. The adapter keeps
 * its own listener copy: onAttach updates it only if the adapter already exists, otherwise the
 * adapter gets the listener when it is constructed, and onDetach clears both. A tap calls the
 * host's onClick with this fragment's dialog and the row's id resource as the which argument.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

public class LoginBottomSheet extends BottomSheetDialogFragment {

    /**
     * Created in setupDialog and null before that, which is why onAttach and onDetach test it.
     */
    private ItemAdapter mAdapter;
    /**
     * The host activity as click listener; set in onAttach, cleared in onDetach.
     */
    private DialogInterface.OnClickListener mListener;

    /**
     * Dismisses the fragment once the user drags the sheet fully down to STATE_HIDDEN, so the
     * fragment does not outlive its hidden sheet; slide offsets are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener cannot attach; the cast failure is
            // replaced by one naming the missing interface, not chained.
            mListener = (DialogInterface.OnClickListener) activity;
            // On a reattach after setupDialog the existing adapter must get the new host, since it
            // holds its own listener reference.
            if (mAdapter != null) {
                mAdapter.setListener(mListener);
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DialogInterface.OnClickListener");
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.dialog_modal, null);
        dialog.setContentView(contentView);

        // The sheet's behavior sits on the layout params of the content view's parent, the
        // container the dialog wraps the content in, so the hide callback is attached there and
        // only to a BottomSheetBehavior.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        // mListener may still be null here; taps then do nothing until setListener supplies one.
        mAdapter = new ItemAdapter(createItems(), mListener);
        RecyclerView list = (RecyclerView) (contentView.findViewById(R.id.recycler_view));
        // The item list never changes after creation, so the RecyclerView need not re-measure
        // itself on adapter updates.
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(mAdapter);

        TextView txtTitle = (TextView) contentView.findViewById(R.id.txt_title);
        txtTitle.setText(R.string.auth_login_with_button);
        txtTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here and in the adapter keeps a late tap from calling into a
        // detached activity.
        mListener = null;
        if (mAdapter != null) {
            mAdapter.setListener(null);
        }
    }

    /**
     * Builds the five rows in display order; each id is a view id resource reused as the click
     * code the host receives. Uses getString, so it needs the fragment attached.
     */
    public List<Item> createItems() {
        List<Item> items = new ArrayList<>();
        items.add(new Item(R.id.fb, R.drawable.login_fb, getString(R.string.auth_with_facebook)));
        items.add(new Item(R.id.vk, R.drawable.login_vk, getString(R.string.auth_with_vk)));
        items.add(new Item(R.id.ok, R.drawable.login_ok, getString(R.string.auth_with_ok)));
        items.add(new Item(R.id.email, R.drawable.login_email, getString(R.string.auth_with_email)));
        items.add(new Item(R.id.sms, R.drawable.login_sms, getString(R.string.auth_with_sms)));
        return items;
    }

    /**
     * Binds the fixed item list to rows and forwards taps, through its own listener field that
     * setListener keeps in step with the fragment's.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

        private List<Item> mItems;
        private DialogInterface.OnClickListener mListener;

        public ItemAdapter(List<Item> items, DialogInterface.OnClickListener listener) {
            mItems = items;
            mListener = listener;
        }

        public void setListener(DialogInterface.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_modal_list, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(mItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }


        /**
         * Each holder keeps the Item it last bound, so a click reports that item's id even after
         * the row is reused for another position.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public Item item;
            public ImageView imageView;
            public TextView textView;

            public ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                imageView = ((ImageView) itemView.findViewById(R.id.img_icon));
                textView = ((TextView) itemView.findViewById(R.id.txt_message));
            }

            public void setData(Item item) {
                this.item = item;
                imageView.setImageResource(item.getDrawableResource());
                textView.setText(item.getTitle());
            }

            @Override
            public void onClick(View view) {
                // With no listener the tap is ignored; getDialog() supplies the DialogInterface
                // argument.
                if (mListener != null) {
                    mListener.onClick(getDialog(), item.getId());
                }
            }
        }
    }

    /**
     * Immutable row model: a view id resource, an icon drawable resource and a display title.
     */
    public class Item {

        @IdRes
        private int mId;
        @DrawableRes
        private int mDrawableRes;
        private String mTitle;

        public Item(@IdRes int id, @DrawableRes int drawableRes, String title) {
            this.mId = id;
            this.mDrawableRes = drawableRes;
            this.mTitle = title;
        }

        public int getId() {
            return mId;
        }

        public int getDrawableResource() {
            return mDrawableRes;
        }

        public String getTitle() {
            return mTitle;
        }
    }

}
