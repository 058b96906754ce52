/*
 * Shows a received gift in a dialog with the sender's avatar and name, an optional comment, a
 * premium label and one action button that opens a chat or the sender's profile. The GiftInfo
 * stored under the "giftInfo" argument is the state that every part reads. When that gift lacks a
 * positive id or a sender, onCreate fetches full details with a POST, and the response replaces
 * the argument so that later clicks and onViewCreated see the fetched data. Views are filled from
 * the argument in onViewCreated, and again by the response callback if it arrives after the views
 * exist. onDestroy cancels a fetch that is still pending.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.GiftInfo;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class GiftInfoDFragment extends AsyncDialogFragment {

    private ImageView mAvatarView;
    private ImageView mLabelView;
    private TextView mNameView;
    private TextView mCommentView;
    private Button mActionView;

    /**
     * Holds the detail fetch only while it is in flight; both the success and the error paths
     * reset it to null, so onDestroy cancels only a request that has not yet completed.
     */
    private Request<?> mGiftInfoRequest;

    /**
     * The "giftInfo" key set here is read by onCreate, both click handlers and onViewCreated, and
     * the detail response overwrites it.
     */
    public static GiftInfoDFragment getInstance(GiftInfo giftInfo) {
        GiftInfoDFragment dialog = new GiftInfoDFragment();
        Bundle args = new Bundle();
        args.putParcelable("giftInfo", giftInfo);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects arguments to exist, as getInstance guarantees; if the gift is missing, the
        // dialog closes at once and no analytics or fetch happens.
        GiftInfo giftInfo = getArguments().getParcelable("giftInfo");
        if (giftInfo == null) {
            safeDismiss();
            return;
        }

        // A null savedInstanceState marks the first creation, so the seen event is not sent again
        // when the fragment is recreated from saved state.
        if (savedInstanceState == null) {
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("isPremium", giftInfo.isPremium);
            AnalyticsManager.sendEvent("Event::Gift::Seen", attrs);
        }

        // A gift with a positive giftId and a known sender is treated as complete and skips the
        // fetch; for example, giftId 0 or a null sender sends the request keyed by recordId.
        if (giftInfo.giftId > 0 && giftInfo.sender != null) {
            return;
        }

        // method 1 = POST
        SimpleGsonRequest<BaseResponse<GiftInfo>> req = new SimpleGsonRequest<BaseResponse<GiftInfo>>(
                new TypeToken<StateResponse<GiftInfo>>() {}.getType(),
                1,
                "https://api.dating.example/v6/gift/get",
                new BaseRequest.ResponseListener<BaseResponse<GiftInfo>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mGiftInfoRequest = null;
                    }

                    @Override
                    public void onResponse(BaseResponse<GiftInfo> response) {
                        // A null parsed body is reported through the same error path as a failed
                        // request.
                        if (response == null) {
                            onErrorResponse(new ServerError());

                        } else if ("error".equalsIgnoreCase(response.result)) {
                            // On an "error" result, a numeric message becomes the status of a
                            // synthetic NetworkResponse; for example, message "403" gives status
                            // 403, while "oops" leaves cause null.
                            NetworkResponse cause = null;
                            try {
                                int errorResId = Integer.parseInt(response.message);
                                cause = new NetworkResponse(errorResId, null, null, true);

                            } catch (NumberFormatException ignored) {
                                // A non-numeric message leaves cause null.
                            } finally {
                                // Runs in finally so that the error is reported, and the in-flight
                                // reference cleared, whether or not the message parsed.
                                onErrorResponse(new ServerError(cause));
                            }

                        } else {
                            mGiftInfoRequest = null;

                            if (response.data != null) {
                                // Replacing the argument lets the avatar and action clicks, and a
                                // later onViewCreated, work from the fetched data rather than the
                                // partial one.
                                getArguments().putParcelable("giftInfo", response.data);

                                // The view fields stay null when the response arrives before
                                // onViewCreated; in that case the views pick up this state from
                                // the updated argument when they are created.
                                if (mActionView != null) {
                                    // The button is shown for a premium gift (chat) or when a
                                    // sender is known (profile); its label follows the same
                                    // premium test as the action click handler.
                                    mActionView.setVisibility(response.data.isPremium || response.data.sender != null ? View.VISIBLE : View.GONE);
                                    mActionView.setText(response.data.isPremium ? R.string.button_chat : R.string.edit_profile_title);
                                }
                                if (mLabelView != null) {
                                    mLabelView.setVisibility(response.data.isPremium ? View.VISIBLE : View.GONE);
                                }

                                // Sender views are touched only while the fragment is attached;
                                // otherwise the stored argument is enough for a later
                                // onViewCreated.
                                if (isAdded()) {
                                    updateSenderDataViews(response.data);
                                }
                            }

                            Context context = getContext();
                            // User state is saved only when the parsed object is a StateResponse,
                            // the type the TypeToken above asks Gson to build.
                            if (context != null && response instanceof StateResponse) {
                                PrefUtils.putUserState(context, ((StateResponse) response).state);
                            }
                        }
                    }
                });
        WMApi.addDefaultParams(getContext(), req);
        req.addParam("recordId", giftInfo.recordId);

        // The queue returns the same request, which is kept so onDestroy can cancel it.
        mGiftInfoRequest = WMApi.getInstance().getRequestQueue().add(req);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These fields also tell the response callback whether the views exist yet.
        mAvatarView = (ImageView) view.findViewById(R.id.iv_avatar);
        mLabelView = (ImageView) view.findViewById(R.id.iv_label);
        mNameView = (TextView) view.findViewById(R.id.tv_name);
        mCommentView = (TextView) view.findViewById(R.id.tv_message);
        mActionView = (Button) view.findViewById(R.id.btn_action);

        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored unless the fragment is resumed, for example while it is being
                // dismissed.
                if (!isResumed()) {
                    return;
                }

                GiftInfo giftInfo = getArguments().getParcelable("giftInfo");
                // The profile opens only for a sender with a positive userId.
                if (giftInfo == null || giftInfo.sender == null || giftInfo.sender.userId <= 0) {
                    return;
                }

                startProfileActivity(giftInfo.sender);

                Map<String, Object> attrs = new HashMap<>();
                attrs.put("isPremium", giftInfo.isPremium);
                AnalyticsManager.sendEvent("Tap::Gift::Profile", attrs);
            }
        });

        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isResumed()) {
                    return;
                }
                if (!HelpUtils.isOnline(v.getContext())) {
                    Toast.makeText(v.getContext(), R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Read at click time so a fetch that finished after the views were built is taken
                // into account.
                GiftInfo giftInfo = getArguments().getParcelable("giftInfo");
                if (giftInfo == null) {
                    return;
                }

                if (giftInfo.isPremium) {
                    FragmentActivity activity = getActivity();
                    Map<String, Object> attrs = new HashMap<>();

                    // A known chat opens directly only when chatId is positive, the sender is
                    // present and the host is a BaseActivity; the sender's single photo fills both
                    // avatar sizes of the Chat.
                    if (giftInfo.chatId > 0 && giftInfo.sender != null && (activity instanceof BaseActivity)) {
                        attrs.put("hasChat", true);
                        Chat chat = new Chat();
                        chat.id = giftInfo.chatId;
                        chat.friendId = giftInfo.sender.userId;
                        chat.friendAvatar = giftInfo.sender.photo;
                        chat.friendAvatarMedium = giftInfo.sender.photo;
                        chat.friendName = giftInfo.sender.name;

                        // The dialog is dismissed before the host is asked to open the chat.
                        safeDismiss();
                        ((BaseActivity) activity).onChat(chat);
                    } else {
                        attrs.put("hasChat", false);
                        // Otherwise a chat for this gift is requested by recordId, with the
                        // fragment itself as listener, through the inherited sendRequest; a Chat
                        // payload is then handled in onSuccess.
                        BaseRequest req = new SimpleGsonRequest<>(
                                new TypeToken<StateResponse<Chat>>() {}.getType(),
                                1,
                                "https://api.dating.example/v6/gift/chat",
                                GiftInfoDFragment.this);
                        req.addParam("recordId", giftInfo.recordId);

                        sendRequest(req);
                    }

                    // One chat tap event is sent for either branch, with hasChat telling which one
                    // ran.
                    AnalyticsManager.sendEvent("Tap::Gift::Chat", attrs);
                } else {
                    // For a non-premium gift the button opens the profile, and does nothing when
                    // the sender is missing or has no positive id.
                    if (giftInfo.sender != null && giftInfo.sender.userId > 0) {
                        startProfileActivity(giftInfo.sender);

                        Map<String, Object> attrs = new HashMap<>();
                        attrs.put("isPremium", giftInfo.isPremium);
                        AnalyticsManager.sendEvent("Tap::Gift::Profile", attrs);
                    }
                }
            }
        });

        // Initial fill from the argument, which may already hold fetched details if the response
        // came before the view.
        GiftInfo giftInfo = getArguments().getParcelable("giftInfo");
        if (giftInfo != null) {
            mActionView.setVisibility(giftInfo.isPremium || giftInfo.sender != null ? View.VISIBLE : View.GONE);
            mActionView.setText(giftInfo.isPremium ? R.string.button_chat : R.string.edit_profile_title);
            mLabelView.setVisibility(giftInfo.isPremium ? View.VISIBLE : View.GONE);

            updateSenderDataViews(giftInfo);

            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            // The gift image is resized to a square of gift_image_size on both sides and
            // center-cropped.
            Picasso.with(getContext())
                    .load(giftInfo.image)
                    .resizeDimen(R.dimen.gift_image_size, R.dimen.gift_image_size)
                    .centerCrop()
                    .into(imageView);
        } else {
            // Without a gift there is nothing to act on or label, so both views are hidden.
            mActionView.setVisibility(View.GONE);
            mLabelView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a detail fetch that is still pending is cancelled; a completed one has already
        // reset the field to null.
        if (mGiftInfoRequest != null) {
            mGiftInfoRequest.cancel();
        }
    }

    /**
     * These hooks set up the inherited dialog: heart progress indicator, no balance or done view,
     * and the gift content layout.
     */
    @Override
    protected boolean useHeartProgress() {
        return true;
    }

    @Override
    protected boolean useBalanceView() {
        return false;
    }

    @Override
    protected boolean useDoneView() {
        return false;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.content_gift_info;
    }

    /**
     * Only a Chat payload is acted on, and only when the host is a BaseActivity; other payloads
     * get just the base handling.
     */
    @Override
    protected void onSuccess(BaseResponse<?> response) {
        super.onSuccess(response);

        if (response.data instanceof Chat) {
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).onChat((Chat) response.data);
            }
        }
    }

    /**
     * Avatar and name are set only when a sender is known and those views exist; the comment text
     * is always set but shown only for a premium gift with a non-empty comment.
     */
    private void updateSenderDataViews(@NonNull GiftInfo giftInfo) {
        LogUtils.dt("GiftInfoDialog", "updateSenderDataViews: giftInfo=" + giftInfo);
        if (giftInfo.sender != null && mAvatarView != null && mNameView != null) {
            int avatarSize = mAvatarView.getResources().getDimensionPixelSize(R.dimen.gift_info_avatar_size);
            UIUtils.setProfileAvatar(mAvatarView, giftInfo.sender.photo, avatarSize);
            mNameView.setText(giftInfo.sender.name);
        }
        if (mCommentView != null) {
            mCommentView.setText(giftInfo.comment);
            mCommentView.setVisibility(giftInfo.isPremium && !TextUtils.isEmpty(giftInfo.comment) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Nothing happens when the activity is gone or finishing; otherwise the sender becomes a
     * SurfUser for the profile screen, and the dialog is dismissed before the activity starts with
     * a slide-in transition.
     */
    private void startProfileActivity(GiftInfo.Sender sender) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            SurfUser user = new SurfUser();
            user.id = sender.userId;
            user.name = sender.name;
            user.avatar = sender.photo;

            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra(BaseActivity.EXTRA_USER, user);

            safeDismiss();

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
}
