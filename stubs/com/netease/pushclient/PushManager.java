package com.netease.pushclient;

import java.util.UUID;

/**
 * Stand-in for the push service's client, which needs the push servers: the device id is made
 * once and kept for the life of the process.
 */
public class PushManager {
    private static String sDevId = null;

    public static synchronized String getDevId() {
        if (sDevId == null) {
            sDevId = UUID.randomUUID().toString().replace("-", "");
        }
        return sDevId;
    }
}
