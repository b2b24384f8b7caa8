/*
 * Stand-in for the game platform's server, which can't be had here: the common part of the
 * event share/invite requests. execute() logs the request (tag "pritalio") and sets the answer
 * the server would give, made from the request's fields.
 */
package com.pritalio.socialnetwork.execute;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pritalio.core.res.EfunResConfiguration;
import com.pritalio.core.task.command.abstracts.EfunCommand;
import com.pritalio.socialnetwork.bean.SNWActivityType;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PritalioSNWCmd extends EfunCommand {

    static final String TAG = "pritalio";
    static final String HOST = "http://www.game-portal.example/";

    final String gameCode;
    final String userId;
    final String roleId;
    final String serverCode;
    final String activityCode;
    final SNWActivityType type;

    PritalioSNWCmd(Context context, String userId, String roleId, String serverCode, String activityCode,
                   SNWActivityType type) {
        this.gameCode = EfunResConfiguration.getGameCode(context);
        this.userId = userId;
        this.roleId = roleId;
        this.serverCode = serverCode;
        this.activityCode = activityCode;
        this.type = type;
    }

    /** The invite code the server gives this user's role for the event. */
    String makeInviteCode() {
        return activityCode + "-" + serverCode + "-" + roleId + "-" + userId;
    }

    /**
     * The content answer for a share ("share") or invite ("invite") request: code "1000" with the
     * text, the event address, its image and the invite code; code "1002" when activityCode names
     * no event.
     */
    String contentAnswer(String kind) {
        Log.i(TAG, "get " + kind + " content, userId=" + userId + ", roleId=" + roleId + ", serverCode="
                + serverCode + ", activityCode=" + activityCode + ", type=" + type);
        try {
            JSONObject json = new JSONObject();
            if (TextUtils.isEmpty(activityCode)) {
                json.put("code", "1002");
                json.put("message", "no activity");
                return json.toString();
            }
            String inviteCode = makeInviteCode();
            String page = HOST + gameCode + "/event/" + Uri.encode(activityCode);
            json.put("code", "1000");
            json.put("content", "Role " + roleId + " of server " + serverCode + " " + kind + "s event "
                    + activityCode + " (" + type + "), invite code " + inviteCode);
            json.put("url", page + "?inviteCode=" + Uri.encode(inviteCode));
            json.put("imgUrl", page + ".png");
            json.put("inviteCode", inviteCode);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
