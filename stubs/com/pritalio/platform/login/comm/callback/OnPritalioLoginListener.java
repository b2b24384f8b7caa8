/*
 * Stand-in for the game platform's SDK, which can't be had here: receives the sign-in answer.
 */
package com.pritalio.platform.login.comm.callback;

import com.pritalio.platform.login.comm.bean.LoginParameters;

public interface OnPritalioLoginListener {
    void onFinishLoginProcess(LoginParameters loginParameters);
}
