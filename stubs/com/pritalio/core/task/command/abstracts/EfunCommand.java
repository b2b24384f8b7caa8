/*
 * Stand-in for the game platform's SDK, which can't be had here: a request to the platform
 * server; execute() sends it and sets the response.
 */
package com.pritalio.core.task.command.abstracts;

import com.pritalio.core.task.EfunCommandCallBack;

public abstract class EfunCommand {

    private EfunCommandCallBack callback;

    /** The server's answer, set by execute(). */
    protected String response;

    public void setCallback(EfunCommandCallBack callback) {
        this.callback = callback;
    }

    public EfunCommandCallBack getCallback() {
        return callback;
    }

    public String getResponse() {
        return response;
    }

    /** Sends the request; runs off the main thread. */
    public abstract void execute();
}
