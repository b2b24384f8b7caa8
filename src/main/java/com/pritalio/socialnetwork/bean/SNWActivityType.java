package com.pritalio.socialnetwork.bean;

/**
 * The kind of event action that asks the server for content and reports it done.
 */
public enum SNWActivityType {
    fb_share,
    fb_invite,
    line_invite
}
