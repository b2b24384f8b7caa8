/*
 * Stand-in for the game platform's SDK, which can't be had here: told, on the main thread, that a
 * request command has finished.
 */
package com.pritalio.core.task;

import com.pritalio.core.task.command.abstracts.EfunCommand;

public interface EfunCommandCallBack {
    void cmdCallBack(EfunCommand command);
}
