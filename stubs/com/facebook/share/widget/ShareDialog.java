/*
 * Stand-in for Facebook's Android SDK (share dialog of Facebook's app), which can't be had here:
 * show() starts a plain share intent (ACTION_SEND, text/plain) for a result with REQUEST_CODE.
 * The result, passed to CallbackManager.onActivityResult, reaches the registered callback:
 * RESULT_OK -> onSuccess (post id from the EXTRA_POST_ID extra, else a new one),
 * RESULT_CANCELED -> onCancel, any other code -> onError. No app to share with -> onError.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public class ShareDialog {

    public static final int REQUEST_CODE = 0xface;

    /** Result extra that carries the post id. */
    public static final String EXTRA_POST_ID = "post_id";

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    String postId = data == null ? null : data.getStringExtra(EXTRA_POST_ID);
                    if (postId == null) {
                        postId = UUID.randomUUID().toString();
                    }
                    callback.onSuccess(new Sharer.Result(postId));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("share failed, resultCode=" + resultCode));
                }
                return true;
            }
        });
    }

    public void show(ShareLinkContent content) {
        String text = content.getContentDescription() == null ? "" : content.getContentDescription();
        if (content.getContentUrl() != null) {
            text = TextUtils.isEmpty(text) ? content.getContentUrl().toString() : text + " " + content.getContentUrl();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e("facebook", "no app to share with: " + e);
            if (callback != null) {
                callback.onError(new FacebookException("no app to share with"));
            }
        }
    }
}
