/*
 * Stand-in for the game platform's SDK, which can't be had here: the store channel the game
 * identifies itself with.
 */
package com.pritalio.tc.identification;

public enum ChannelType {
    Efun_Google,
    Efun_Efun
}
