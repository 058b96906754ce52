/*
 * Screen for trying out social sharing: a spinner picks a network and buttons fetch or search
 * friends, send a message, post to a wall, or open the VK or Facebook share dialog. Only the first
 * spinner entry sends VK API requests; the other two entries clear the matching text view and show
 * a toast. Each VK action cancels the previous request, builds parameters through createVKRequest,
 * then executeVKRequest stores the request in mRequest and runs it with one shared listener. That
 * listener sends results whose method name contains "friends" to the friends view and all others
 * to the result view. mRequest survives configuration changes through the SDK's registered-object
 * store, and Facebook dialog results come back through onActivityResult into the CallbackManager
 * made in onCreate.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKRequest.VKProgressType;
import com.vk.sdk.api.VKRequest.VKRequestListener;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.dialogs.VKShareDialogBuilder.VKShareDialogListener;
import com.vk.sdk.dialogs.VKShareDialogBuilder;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.LogUtils;

//TODO: This is test acitvity for social invitations
public class SocialInvitationTestActivity extends AppCompatActivity{
    static final String TAG = LogUtils.makeLogTag("SocialInvitationTestActivity");
    /**
     * Holds only the newest VK request; starting another replaces it, so at most one request is
     * tracked for cancelling and saving.
     */
    private VKRequest mRequest;
    private AppCompatSpinner mSocialSpinner;
    private TextView mFriendsView;
    private TextView mResultView;
    private EditText mCountView;
    private EditText mOffsetView;
    private EditText mUserIdView;
    private SearchView mSearchView;

    /**
     * Created in onCreate; onActivityResult and showFBShareDialog both use it, so neither may run
     * before onCreate.
     */
    private CallbackManager mCallbackManager;
    private ShareDialog mShareDialog;

    /**
     * One listener serves every request and picks the target view by method name: "friends.get"
     * and "friends.search" go to the friends view, "messages.send" and "wall.post" go to the
     * result view.
     */
    private VKRequestListener mVKRequestListener = new VKRequestListener() {
        @Override
        public void onComplete(com.vk.sdk.api.VKResponse response) {
            if (response.request.methodName.contains("friends")) {
                setFriendsList(String.valueOf(response.json));
            } else {
                setResultText(String.valueOf(response.json));
            }
        }

        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            // For example, a second failed attempt out of three shows "Attempt 2/3 failed" in the
            // chosen view.
            if (request.methodName.contains("friends")) {
                setFriendsList(String.format("Attempt %d/%d failed", attemptNumber, totalAttempts));
            } else {
                setResultText(String.format("Attempt %d/%d failed", attemptNumber, totalAttempts));
            }
        }

        @Override
        public void onError(VKError error) {
            if (error.request.methodName.contains("friends")) {
                setFriendsList(error.toString());
            } else {
                setResultText(error.toString());
            }
        }

        @Override
        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_invitation_test);

        mSocialSpinner = (AppCompatSpinner) findViewById(R.id.social_spinner);
        mFriendsView = (TextView) findViewById(R.id.friends);
        mResultView = (TextView)findViewById(R.id.result);
        mCountView = (EditText)findViewById(R.id.count);
        mOffsetView = (EditText)findViewById(R.id.offset);
        mUserIdView = (EditText)findViewById(R.id.user_id);
        mSearchView = (SearchView)findViewById(R.id.search);

        // The array order fixes spinner positions 0, 1 and 2, which every button handler switches
        // on; reordering it would send VK requests for another network's entry.
        ArrayAdapter<String> socialAdapter = new ArrayAdapter<String>(
                this, R.layout.spinner_item, new String[]{
                getString(R.string.vk), getString(R.string.fb_name),
                getString(R.string.google_plus)});
        socialAdapter.setDropDownViewResource(R.layout.spinner_item);
        mSocialSpinner.setAdapter(socialAdapter);

        // Initialize facebook sdk and facebook sharing
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the friends text is saved; the result view's text is not restored after recreation.
        outState.putCharSequence("response", mFriendsView.getText());

        if (mRequest != null) {
            // registerObject returns a key under which the SDK keeps the live request, so the
            // recreated activity can take it back.
            outState.putLong("request", mRequest.registerObject());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        CharSequence response = savedInstanceState.getCharSequence("response");
        if (response != null) {
            mFriendsView.setText(response);
        }

        // Looks the request up by the saved key; when it is found, it is unregistered and given
        // this instance's listener so its callbacks update the new views.
        mRequest = VKRequest.getRegisteredRequest(savedInstanceState.getLong("request"));
        if (mRequest != null) {
            mRequest.unregisterObject();
            mRequest.setRequestListener(mVKRequestListener);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRequest != null && !isChangingConfigurations()) {
            // The outstanding request gets the same cancel() call that is made before each new request
            // starts. On a configuration change it stays, registered for the new activity to take.
            mRequest.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here is what makes the callback registered in showFBShareDialog fire once the
        // Facebook dialog returns.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onGetFriends(View view) {
        // A position without a case, such as -1 when nothing is selected, falls through and does
        // nothing.
        switch (mSocialSpinner.getSelectedItemPosition()) {
            case 0:
                getVKFriends();
                break;
            case 1:
                // Clearing stops output from an earlier VK request staying on screen under another
                // network.
                setFriendsList(null);
                Toast.makeText(this,"Not yet available",Toast.LENGTH_SHORT).show();
                break;
            case 2:
                setFriendsList(null);
                Toast.makeText(this,"Not yet available",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void onSearch(View view) {
        switch(mSocialSpinner.getSelectedItemPosition()) {
            case 0:
                searchVKFriends();
                break;
            case 1:
                setFriendsList(null);
                Toast.makeText(this,"Not yet available",Toast.LENGTH_SHORT).show();
                break;
            case 2:
                setFriendsList(null);
                Toast.makeText(this,"Not yet available",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void onSendMessage(View view) {
        switch (mSocialSpinner.getSelectedItemPosition()) {
            case 0:
                sendVKMessage();
                break;
            case 1:
                // Message and wall handlers clear the result view instead, since their VK
                // responses land there.
                setResultText(null);
                Toast.makeText(this,"Not yet available",Toast.LENGTH_SHORT).show();
                break;
            case 2:
                setResultText(null);
                Toast.makeText(this,"Not yet available",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void onWallPost(View view) {
        switch (mSocialSpinner.getSelectedItemPosition()) {
            case 0:
                postVKWall();
                break;
            case 1:
                setResultText(null);
                Toast.makeText(this,"Not yet available",Toast.LENGTH_SHORT).show();
                break;
            case 2:
                setResultText(null);
                Toast.makeText(this,"Not yet available",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Builds a VK share dialog with one fixed uploaded photo, text from a format resource whose
     * second argument is an empty string, and a titled link; its listener methods are empty, so
     * the outcome is not shown or logged.
     */
    public void showVKShareDialog(View view) {
        VKPhotoArray vkPhotoArray = new VKPhotoArray();
        vkPhotoArray.add(new VKApiPhoto("photo-61825654_382457801"));

        VKShareDialogBuilder vkShareDialogBuilder = new VKShareDialogBuilder()
                .setText(getString(R.string.share_dialog_description_text, getString(R.string.main_message), ""))
                .setUploadedPhotos(vkPhotoArray)
                .setAttachmentLink("Sample App!","http://social-app.example/download")
                .setShareDialogListener(new VKShareDialogListener() {
                    @Override
                    public void onVkShareComplete(int postId) {
                        // post was shared
                    }

                    @Override
                    public void onVkShareCancel() {
                        // sharing was canceled
                    }

                    @Override
                    public void onVkShareError(VKError error) {
                        // error on sharing occurred
                    }
                });
        vkShareDialogBuilder.show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
    }

    public void showFBShareDialog(View view) {

        // A new dialog is made on each press and its callback is registered on the shared
        // CallbackManager.
        mShareDialog = new ShareDialog(this);
        mShareDialog.registerCallback(
                mCallbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        LogUtils.dt(TAG,"FB share callback: success");
                    }

                    @Override
                    public void onCancel() {
                        LogUtils.dt(TAG,"FB share callback: cancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        LogUtils.dt(TAG,"FB share callback: error");
                    }
                });

        // When link content cannot be shown, the method returns without any message to the user.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                    .setContentTitle("Sample App!")
                    .setImageUrl(Uri.parse("https://scontent.xx.fbcdn.net/hphotos-xtf1/t31.0-8/11143300_742193285908957_9048229736653388945_o.png"))
                    .setContentDescription(getString(R.string.share_dialog_description_text, getString(R.string.main_message), ""))
                    .setContentUrl(Uri.parse("http://social-app.example/download"))
                    .build();

            mShareDialog.show(shareLinkContent);
        }
    }

    /**
     * The null check keeps a call made before onCreate has found the views from throwing; passing
     * null clears the text.
     */
    final void setFriendsList(String text) {
        if (mFriendsView != null) {
            mFriendsView.setText(text);
        }
    }

    final void setResultText(String text) {
        if (mResultView != null) {
            mResultView.setText(text);
        }
    }

    private void getVKFriends() {
        if (mRequest != null) {
            mRequest.cancel();
        }
        // Asks for friends sorted by "hints" with their city; createVKRequest then adds the stored
        // user id and any count and offset.
        VKParameters params = VKParameters.from("order", "hints", "fields", "city");
        executeVKRequest(createVKRequest("friends.get", params, true, true));
    }

    private void searchVKFriends() {
        if (mRequest != null) {
            // cancel() runs on the previous request even when the query turns out empty and no new
            // request is sent.
            mRequest.cancel();
        }
        // Trimming makes a query of only spaces count as empty.
        final String query = mSearchView.getQuery().toString().trim();
        if (TextUtils.isEmpty(query)) {
            Toast.makeText(this, "Query filed is empty. Input friend name", Toast.LENGTH_SHORT).show();
            return;
        } else {
            VKParameters params = VKParameters.from("q", query, "fields", "city");
            executeVKRequest(createVKRequest("friends.search", params, true, true));
        }

    }

    private void sendVKMessage() {
        if (mRequest != null) {
            mRequest.cancel();
        }
        // user_id is added only when the field parses as an int, and the round trip normalises it:
        // "007" is sent as "7", while "", "abc" or " 12" (leading space) leave user_id out.
        VKParameters params = VKParameters.from("attachments","wall-61825654_2129");
        try {
            params.put("user_id",String.valueOf(Integer.parseInt(mUserIdView.getText().toString())));
        }
        catch (NumberFormatException e) {
        }

        // No paging and no stored id, so the only user_id in the request comes from the field
        // above.
        executeVKRequest(createVKRequest("messages.send", params, false, false));
    }

    private void postVKWall() {
        if (mRequest != null) {
            mRequest.cancel();
        }
        // The same field is parsed here, but it is sent as owner_id instead of user_id.
        VKParameters params = VKParameters.from("attachments", "http://social-app.example/");
        try {
            params.put("owner_id",String.valueOf(Integer.parseInt(mUserIdView.getText().toString())));
        }
        catch (NumberFormatException e) {
        }
        executeVKRequest(createVKRequest("wall.post", params, false, false));
    }

    /**
     * Adds optional extras to params in place and wraps them in a new request; it does not execute
     * it.
     */
    private VKRequest createVKRequest(String method, VKParameters params,
                                           boolean isPaging, boolean addUserId) {
        if (addUserId) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // Falls back to "" when no social user id has been stored.
            String email = sharedPref.getString(WMApp.PREF_USER_ID_SOCIAL, "");
            // put replaces any user_id the caller already placed in params.
            params.put("user_id", String.valueOf(email));
        }
        if (isPaging) {
            // Both values start at 0, so text that does not parse leaves them at 0 and they are
            // not sent.
            int count = 0;
            int offset = 0;
            try {
                count = Integer.parseInt(mCountView.getText().toString());
            } catch (NumberFormatException ignore) {
            }
            // Only positive values are sent: "20" adds count=20, while "0", "-5" or an empty field
            // leave the server default.
            if (count > 0) {
                params.put("count", String.valueOf(count));
            }
            try {
                offset = Integer.parseInt(mOffsetView.getText().toString());
            } catch (NumberFormatException ignore) {
            }
            if (offset > 0) {
                params.put("offset", String.valueOf(offset));
            }
        }
        return new VKRequest(method, params);
    }

    private void executeVKRequest(VKRequest request) {
        // mRequest must point at the newest request so that later cancel() calls, onDestroy and
        // onSaveInstanceState act on it.
        mRequest = request;
        mRequest.executeWithListener(mVKRequestListener);
        // Logging happens after execution starts and shows the final parameters, including those
        // createVKRequest added.
        LogUtils.dt(TAG, "Send VK request: method=" + mRequest.methodName + ", parameters=" + mRequest.getMethodParameters());
    }
}
