/*
 * Stand-in for the game platform's server, which can't be had here: reports a finished event
 * share or invite. The report is logged (tag "pritalio") and answered {"code":"1000"}.
 */
package com.pritalio.socialnetwork.execute;

import android.content.Context;
import android.util.Log;

import com.pritalio.socialnetwork.bean.SNWActivityType;

public class PritalioShareInviteDoneCmd extends PritalioSNWCmd {

    private final String inviteCode;

    public PritalioShareInviteDoneCmd(Context context, String userId, String roleId, String serverCode,
                                      String activityCode, String inviteCode, SNWActivityType type) {
        super(context, userId, roleId, serverCode, activityCode, type);
        this.inviteCode = inviteCode;
    }

    @Override
    public void execute() {
        Log.i(TAG, "share invite done, userId=" + userId + ", roleId=" + roleId + ", serverCode=" + serverCode
                + ", activityCode=" + activityCode + ", inviteCode=" + inviteCode + ", type=" + type);
        response = "{\"code\":\"1000\"}";
    }
}
