package com.netease.push.utils;

/**
 * Stand-in for the push service's message: the text that a push carries.
 */
public class NotifyMessage {
    public String mMsg;

    public NotifyMessage(String msg) {
        mMsg = msg;
    }

    @Override
    public String toString() {
        return "NotifyMessage{mMsg=" + mMsg + "}";
    }
}
