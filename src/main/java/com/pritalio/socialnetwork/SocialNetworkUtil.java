/*
 * Fetches share or invite content from the game server, posts it through the Facebook share dialog
 * or Line, then reports completion back to the server. Each public entry point sends an async
 * command. Its callback parses the JSON reply, and only code "1000" leads on to doShare, doInvite
 * or doLineInvite, chosen by the activity type. The single instance keeps roleId and serverCode
 * from the latest request for the completion commands, and keeps the Line invite details until the
 * result returns. The host activity must forward onActivityResult here, or neither the Facebook
 * callbacks nor the Line completion will run.
 */
package com.pritalio.socialnetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pritalio.core.res.EfunResConfiguration;
import com.pritalio.core.task.EfunCommandCallBack;
import com.pritalio.core.task.EfunCommandExecute;
import com.pritalio.core.task.command.abstracts.EfunCommand;
import com.pritalio.core.tools.PritalioLogUtil;
import com.pritalio.socialnetwork.bean.SNWActivityType;
import com.pritalio.socialnetwork.execute.PritalioGetInviteContentCmd;
import com.pritalio.socialnetwork.execute.PritalioGetShareContentCmd;
import com.pritalio.socialnetwork.execute.PritalioShareInviteDoneCmd;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworkUtil {

    private static SocialNetworkUtil instance = null;
    /**
     * One CallbackManager serves the whole life of the instance. Every ShareDialog registers on
     * it, and onActivityResult feeds results into it.
     */
    private CallbackManager callbackManager;
    /**
     * userId, activityCode, inviteCode and activity are written only by doLineInvite, so that
     * onActivityResult can report the Line invite later. Each new Line invite overwrites them.
     */
    private String userId;
    /**
     * roleId and serverCode are overwritten by every content request and read by shareDone,
     * inviteDone and lineInviteDone. A completion report therefore carries the values of the most
     * recent request, not necessarily the one that started the share.
     */
    private String roleId;
    private String serverCode;
    private String activityCode;
    private String inviteCode;
    private Activity activity;

    /**
     * Creates the instance, and with it the CallbackManager, on the first call.
     */
    public static SocialNetworkUtil getInstance() {
        if (instance == null) {
            instance = new SocialNetworkUtil();
        }
        return instance;
    }

    private String genPictureUrl(Context context) {
        String gameCode = EfunResConfiguration.getGameCode(context);
        String url = "http://www.game-portal.example/" + gameCode + "/images/appIcon.png";
        return url;
    }

    private SocialNetworkUtil() {
        this.callbackManager = CallbackManager.Factory.create();
    }

    /**
     * share goes through getShareContext with fb_share. fbInvite and lineInvite go through
     * getShareInviteContext with their own type, and the type later picks how the content is
     * posted.
     */
    public void share(final Activity activity, String userId, String roleId, String serverCode, final String appName, String activityCode) {
        this.getShareContext(activity, userId, roleId, serverCode, appName, activityCode, SNWActivityType.fb_share);
    }

    public void fbInvite(final Activity activity, String userId, String roleId, String serverCode, final String appName, String activityCode) {
        this.getShareInviteContext(activity, userId, roleId, serverCode, appName, activityCode, SNWActivityType.fb_invite);
    }

    public void lineInvite(final Activity activity, String userId, String roleId, String serverCode, final String appName, String activityCode) {
        this.getShareInviteContext(activity, userId, roleId, serverCode, appName, activityCode, SNWActivityType.line_invite);
    }


    public void getShareInviteContext(final Activity activity, final String userId, String roleId, String serverCode, final String appName, final String activityCode, final SNWActivityType type) {

        this.roleId = roleId;
        this.serverCode = serverCode;

        // Differs from getShareContext only in the command sent. The reply is handled identically.
        PritalioGetInviteContentCmd cmd = new PritalioGetInviteContentCmd(activity, userId, roleId, serverCode, activityCode, type);

        cmd.setCallback(new EfunCommandCallBack() {
            @Override
            public void cmdCallBack(EfunCommand command) {
                try {
                    // A reply that isn't valid JSON throws JSONException, which is logged, and the
                    // request ends there.
                    JSONObject json = new JSONObject(command.getResponse());
                    // A missing code defaults to "0000", so only an explicit "1000" goes on to
                    // posting. Any other code, or a type matching none of the branches, does
                    // nothing.
                    String code = json.optString("code", "0000");
                    if (code.equals("1000")) {
                        String description = json.optString("content", "");
                        String link = json.optString("url", "");
                        String inviteCode = json.optString("inviteCode", "");

                        if (type == SNWActivityType.fb_share) {
                            String picture = json.optString("imgUrl", "");
                            doShare(activity, appName, description, link, picture, userId, activityCode, inviteCode);
                        } else if (type == SNWActivityType.fb_invite) {
                            String picture = json.optString("imgUrl", "");
                            doInvite(activity, appName, description, link, picture, userId, activityCode, inviteCode);
                        } else if (type == SNWActivityType.line_invite) {
                            // Line gets no title or picture, only the description and link.
                            doLineInvite(activity, description, link, userId, activityCode, inviteCode);
                        }
                    }
                } catch (JSONException e) {
                    PritalioLogUtil.logE(e);
                }
            }
        });

        // Runs asynchronously, so this method returns before the server replies and before
        // anything is posted.
        EfunCommandExecute.getInstance().asynExecute(activity, cmd);
    }

    public void getShareContext(final Activity activity, final String userId, String roleId, String serverCode, final String appName, final String activityCode, final SNWActivityType type) {

        this.roleId = roleId;
        this.serverCode = serverCode;

        // Sends PritalioGetShareContentCmd. The rest matches getShareInviteContext.
        PritalioGetShareContentCmd cmd = new PritalioGetShareContentCmd(activity, userId, roleId, serverCode, activityCode, type);

        cmd.setCallback(new EfunCommandCallBack() {
            @Override
            public void cmdCallBack(EfunCommand command) {
                try {
                    JSONObject json = new JSONObject(command.getResponse());
                    String code = json.optString("code", "0000");
                    if (code.equals("1000")) {
                        String description = json.optString("content", "");
                        String link = json.optString("url", "");
                        String inviteCode = json.optString("inviteCode", "");

                        if (type == SNWActivityType.fb_share) {
                            String picture = json.optString("imgUrl", "");
                            doShare(activity, appName, description, link, picture, userId, activityCode, inviteCode);
                        } else if (type == SNWActivityType.fb_invite) {
                            String picture = json.optString("imgUrl", "");
                            doInvite(activity, appName, description, link, picture, userId, activityCode, inviteCode);
                        } else if (type == SNWActivityType.line_invite) {
                            doLineInvite(activity, description, link, userId, activityCode, inviteCode);
                        }
                    }
                } catch (JSONException e) {
                    PritalioLogUtil.logE(e);
                }
            }
        });

        EfunCommandExecute.getInstance().asynExecute(activity, cmd);
    }

    /**
     * Shows the Facebook share dialog with the fetched link. Success reports the invite via
     * inviteDone, while cancel and error are only logged.
     */
    private void doInvite(final Activity activity, String appName, String description, String link, String picture, final String userId, final String activityCode, final String inviteCode) {

        ShareDialog shareDialog = new ShareDialog(activity);
        // The callback fires only once onActivityResult passes the dialog's result to
        // callbackManager.
        shareDialog.registerCallback(this.callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                PritalioLogUtil.logD("SocialNetworkUtil invite onSuccess(), result.PostId = " + result.getPostId());
                inviteDone(activity, userId, activityCode, inviteCode);
            }

            @Override
            public void onCancel() {
                PritalioLogUtil.logD("SocialNetworkUtil invite onCancel()");
            }

            @Override
            public void onError(FacebookException e) {
                PritalioLogUtil.logE("SocialNetworkUtil invite onError()");
                PritalioLogUtil.logE(e);
            }
        });

        // If the dialog can't show link content, nothing appears and no callback fires, so the
        // server is never told.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(appName)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(link))
                    .setImageUrl(Uri.parse(picture))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    /**
     * The Line result comes back through onActivityResult under LineUtil.IntenReqCode rather than
     * through a callback. The values needed for the report are therefore stored in fields first.
     */
    private void doLineInvite(final Activity activity, String description, String link, final String userId, final String activityCode, final String inviteCode) {
        this.activity = activity;
        this.userId = userId;
        this.activityCode = activityCode;
        this.inviteCode = inviteCode;

        LineUtil lineUtil = new LineUtil();
        // The message is the description, a space, then the link. For example, "Join" and "L"
        // become "Join L".
        lineUtil.sendTextHandler(activity, description + " " + link);
    }

    /**
     * Same flow as doInvite, but success calls shareDone so the server records a share instead of
     * an invite.
     */
    private void doShare(final Activity activity, String appName, String description, String link, String picture, final String userId, final String activityCode, final String inviteCode) {

        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(this.callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                PritalioLogUtil.logD("SocialNetworkUtil share onSuccess(), result.PostId = " + result.getPostId());
                shareDone(activity, userId, activityCode, inviteCode);
            }

            @Override
            public void onCancel() {
                PritalioLogUtil.logD("SocialNetworkUtil share onCancel()");
            }

            @Override
            public void onError(FacebookException e) {
                PritalioLogUtil.logE("SocialNetworkUtil share onError()");
                PritalioLogUtil.logE(e);
            }
        });

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(appName)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(link))
                    .setImageUrl(Uri.parse(picture))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    /**
     * Receives the outcome from the listener overload of doShare: "0000" on success, "1111" on
     * cancel, "9999" on error.
     */
    public interface Listener {
        void done(String result);
    }

    /**
     * Shares caller-supplied content directly, with no server fetch. The outcome is only logged
     * and reported to neither the server nor the caller.
     */
    public void doShare(Activity activity, String appName, String description, String link, String picture) {
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(this.callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                PritalioLogUtil.logD("SocialNetworkUtil share onSuccess(), result.PostId = " + result.getPostId());
            }

            @Override
            public void onCancel() {
                PritalioLogUtil.logD("SocialNetworkUtil share onCancel()");
            }

            @Override
            public void onError(FacebookException e) {
                PritalioLogUtil.logE("SocialNetworkUtil share onError()");
                PritalioLogUtil.logE(e);
            }
        });

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(appName)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(link))
                    .setImageUrl(Uri.parse(picture))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    /**
     * Like the overload above, but passes the outcome to listener. If ShareDialog.canShow is
     * false, the listener is never called.
     */
    public void doShare(Activity activity, String appName, String description, String link, String picture, final SocialNetworkUtil.Listener listener) {
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(this.callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                PritalioLogUtil.logD("SocialNetworkUtil share onSuccess(), result.PostId = " + result.getPostId());
                listener.done("0000");
            }

            @Override
            public void onCancel() {
                PritalioLogUtil.logD("SocialNetworkUtil share onCancel()");
                listener.done("1111");
            }

            @Override
            public void onError(FacebookException e) {
                PritalioLogUtil.logE("SocialNetworkUtil share onError()");
                PritalioLogUtil.logE(e);
                listener.done("9999");
            }
        });

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(appName)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(link))
                    .setImageUrl(Uri.parse(picture))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    /**
     * Tells the server a Facebook share finished, using roleId and serverCode from the latest
     * fetch. The reply is ignored.
     */
    private void shareDone(Activity activity, String userId, String activityCode, String inviteCode) {
        PritalioShareInviteDoneCmd cmd = new PritalioShareInviteDoneCmd(activity, userId, this.roleId, this.serverCode, activityCode, inviteCode, SNWActivityType.fb_share);

        cmd.setCallback(new EfunCommandCallBack() {
            @Override
            public void cmdCallBack(EfunCommand command) {

            }
        });

        EfunCommandExecute.getInstance().asynExecute(activity, cmd);
    }

    /**
     * Same as shareDone but reports an fb_invite.
     */
    private void inviteDone(Activity activity, String userId, String activityCode, String inviteCode) {
        PritalioShareInviteDoneCmd cmd = new PritalioShareInviteDoneCmd(activity, userId, this.roleId, this.serverCode, activityCode, inviteCode, SNWActivityType.fb_invite);

        cmd.setCallback(new EfunCommandCallBack() {
            @Override
            public void cmdCallBack(EfunCommand command) {

            }
        });

        EfunCommandExecute.getInstance().asynExecute(activity, cmd);
    }

    /**
     * Same report for line_invite. It is reached only from onActivityResult, with the fields saved
     * by doLineInvite.
     */
    private void lineInviteDone(Activity activity, String userId, String activityCode, String inviteCode) {
        PritalioShareInviteDoneCmd cmd = new PritalioShareInviteDoneCmd(activity, userId, this.roleId, this.serverCode, activityCode, inviteCode, SNWActivityType.line_invite);

        cmd.setCallback(new EfunCommandCallBack() {
            @Override
            public void cmdCallBack(EfunCommand command) {

            }
        });

        EfunCommandExecute.getInstance().asynExecute(activity, cmd);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PritalioLogUtil.logD("SocialNetworkUtil onLoginFragmentActivityResult(" + requestCode + ", " + resultCode + ")");

        // Any result with LineUtil.IntenReqCode triggers the Line report, whatever resultCode is,
        // using the values saved by the most recent doLineInvite.
        if (requestCode == LineUtil.IntenReqCode) {
            PritalioLogUtil.logD("SocialNetworkUtil onLoginFragmentActivityResult(data = " + data +")");

            this.lineInviteDone(this.activity, this.userId, this.activityCode, this.inviteCode);
        }
        else {
            // Log the result extras before handing the result to the Facebook callback manager
            if (data != null && data.getExtras() != null) {
                // Logs every extra. Values that are Bundles are walked one level deep, and the
                // rest are logged with their simple class name.
                for (String key : data.getExtras().keySet()) {
                    Object value = data.getExtras().get(key);
                    String valueClassName = value == null ? "null" : value.getClass().getSimpleName();
                    if (valueClassName.equals("Bundle")) {
                        for (String key2 : ((Bundle) value).keySet()) {
                            Object value2 = ((Bundle) value).get(key2);
            PritalioLogUtil.logD("SocialNetworkUtil onLoginFragmentActivityResult(" + key + ":value[" + valueClassName + "->" + key2 + ":" + value2 + "]");
                        }
                    }
                    else {
            PritalioLogUtil.logD("SocialNetworkUtil onLoginFragmentActivityResult(" + key + ":value[" + valueClassName + "," + value + "]");
                    }
                }
            }

            // Only non-Line results reach the CallbackManager, which invokes whichever
            // FacebookCallback the share methods registered.
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
