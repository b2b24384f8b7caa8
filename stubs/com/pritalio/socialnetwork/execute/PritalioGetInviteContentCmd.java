/*
 * Stand-in for the game platform's server, which can't be had here: asks for an event's invite
 * content (see PritalioSNWCmd for the answer).
 */
package com.pritalio.socialnetwork.execute;

import android.content.Context;

import com.pritalio.socialnetwork.bean.SNWActivityType;

public class PritalioGetInviteContentCmd extends PritalioSNWCmd {

    public PritalioGetInviteContentCmd(Context context, String userId, String roleId, String serverCode,
                                       String activityCode, SNWActivityType type) {
        super(context, userId, roleId, serverCode, activityCode, type);
    }

    @Override
    public void execute() {
        response = contentAnswer("invite");
    }
}
