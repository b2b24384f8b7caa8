/*
 * Stand-in for the game platform's SDK, which can't be had here: told when the platform's pay
 * page closes.
 */
package com.pritalio.payPageClose;

public interface PayPageCloseListener {
    void payPageClose();
}
