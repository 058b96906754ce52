/*
 * Shows a dialog for sending a gift to a receiver, both passed in the arguments, and sends the
 * request through the AsyncDialogFragment base class, whose onSuccess and onError are overridden
 * here. onViewCreated loads the gift image, the receiver's avatar and name, and shows a comment
 * field only for premium gifts. The send action is only wired when a gift with a non-negative
 * price is present, and the keyboard's send key triggers the same click. Both outcomes log a
 * billing analytics event with a status and the premium flag; success also logs app events unless
 * FlavorHelper.isX() is true.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.BaseUser;
import com.calmedor.android.app.model.Gift;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class SendGiftDFragment extends AsyncDialogFragment {

    private View mActionView;
    private TextInputEditText mMessageView;

    public static SendGiftDFragment getInstance(@Nullable Gift gift, SurfUser receiver) {
        SendGiftDFragment fragment = new SendGiftDFragment();
        Bundle args = new Bundle();
        args.putParcelable("gift", gift);
        args.putParcelable("user", receiver);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // The keyboard starts hidden and the window resizes when it opens, so the input stays
            // above it.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context appContext = getContext();

        Gift gift = getArguments().getParcelable("gift");
        // The image and premium label are only set when the gift has an image URL; otherwise the
        // layout's defaults stay.
        if (gift != null && !TextUtils.isEmpty(gift.image)) {
            ImageView giftImageView = (ImageView) view.findViewById(R.id.image);
            Picasso.with(appContext)
                    .load(gift.image)
                    .resizeDimen(R.dimen.gift_image_size, R.dimen.gift_image_size)
                    .centerCrop()
                    .into(giftImageView);

            ImageView premiumLabelView = (ImageView) view.findViewById(R.id.iv_label);
            premiumLabelView.setVisibility(gift.isPremium ? View.VISIBLE : View.GONE);
        }

        SurfUser receiver = getArguments().getParcelable("user");
        if (receiver != null) {
            ImageView userImageIV = (ImageView) view.findViewById(R.id.iv_avatar);
            int size = getResources().getDimensionPixelSize(R.dimen.gift_info_avatar_size);
            UIUtils.setProfileAvatar(userImageIV, receiver.avatarSmall, size);
            TextView nameTV = (TextView) view.findViewById(R.id.tv_name);
            nameTV.setText(receiver.name);
        }


        TextInputLayout messageLayout = (TextInputLayout) view.findViewById(R.id.input_layout);
        // The comment field is shown only for premium gifts, and the comment parameter is likewise
        // only sent for them.
        messageLayout.setVisibility(gift != null && gift.isPremium ? View.VISIBLE : View.GONE);
        mMessageView = (TextInputEditText) messageLayout.findViewById(R.id.input_edit_text);
        mMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // mActionView stays null until the send action is wired below, so without a gift
                // or with a negative price the send key does nothing and returns false.
                if (!isResumed() || mActionView == null) {
                    return false;
                }
                if (i == EditorInfo.IME_ACTION_SEND) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mActionView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception ignored) {}
                    // callOnClick runs the same listener as a tap, including its connection and
                    // length checks.
                    mActionView.callOnClick();
                    return true;
                }
                return false;
            }
        });

        // Past this point the gift is non-null with a price of zero or more; otherwise the action
        // view gets no listener and no price is shown.
        if (gift == null || gift.price < 0) {
            return;
        }

        mActionView = view.findViewById(R.id.action_container);
        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isResumed()) {
                    return;
                }
                if (HelpUtils.isOnline(view.getContext())) {
                    String comment = mMessageView.getText().toString().trim();
                    // A trimmed comment longer than 140 characters stops the send with no request
                    // and no message; e.g. 141 characters returns here.
                    if (comment.length() > 140) {
                        return;
                    }

                    TypeToken<StateResponse<JsonElement>> token = new TypeToken<StateResponse<JsonElement>>() {};
                    BaseRequest request = new SimpleGsonRequest<>(token.getType(), 1, "https://api.example/v6/gift/send", SendGiftDFragment.this);
                    BaseUser receiver = getArguments().getParcelable("user");
                    // A missing receiver or gift sends 0 as its id.
                    request.addParam("receiverId", receiver != null ? receiver.id : 0);
                    Gift gift = getArguments().getParcelable("gift");
                    request.addParam("giftId", gift != null ? gift.giftId : 0);
                    if (gift != null && gift.isPremium) {
                        request.addParam("comment", comment);
                    }
                    sendRequest(request);
                } else {
                    Toast.makeText(view.getContext(), R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView priceView = (TextView) mActionView.findViewById(R.id.price);
        priceView.setText(String.valueOf(gift.price));
    }

    @Override
    protected void onShowDoneView() {
        super.onShowDoneView();
    }

    @Override
    protected void onSuccess(BaseResponse<?> r) {
        // The base class handles the response first, then the analytics events are logged.
        super.onSuccess(r);

        Gift gift = getArguments().getParcelable("gift");

        Map<String, Object> params = new HashMap<>();
        params.put("status", "success");
        if (gift != null) {
            params.put("isPremium", gift.isPremium);
        }

        AnalyticsManager.sendEvent("Billing::ForCoins::Gift", params);

        // Falls back to the application context when the fragment is detached, since the response
        // may arrive after the dialog is gone.
        Context context = getContext() != null ? getContext() : WMApp.getApp();

        if (!FlavorHelper.isX()) {
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent("Purchase_ForCoins");
            logger.logEvent(gift != null && gift.isPremium ? "Purchase_ForCoins_PremiumGift" : "Purchase_ForCoins_Gift");
        }
    }

    @Override
    protected void onError(VolleyError e) {
        NetworkResponse networkResponse = e.networkResponse;
        Map<String, Object> params = new HashMap<>();
        // The status carries the HTTP code, e.g. "error::500"; with no network response it is just
        // "error::".
        params.put("status", "error::" + (networkResponse != null ? networkResponse.statusCode : ""));
        Gift gift = getArguments().getParcelable("gift");
        if (gift != null) {
            params.put("isPremium", gift.isPremium);
        }
        AnalyticsManager.sendEvent("Billing::ForCoins::Gift", params);
        // The event is logged before the base class handles the error.
        super.onError(e);
    }

    @Override
    protected boolean useHeartProgress() {
        return true;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.content_send_gift;
    }

}
