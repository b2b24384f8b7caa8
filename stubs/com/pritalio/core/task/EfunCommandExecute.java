/*
 * Stand-in for the game platform's SDK, which can't be had here: runs a request command on a
 * background thread, then calls its callback on the main thread. A command that throws is logged
 * and gets no callback.
 */
package com.pritalio.core.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritalio.core.task.command.abstracts.EfunCommand;
import com.pritalio.core.tools.PritalioLogUtil;

public class EfunCommandExecute {

    private static EfunCommandExecute instance = null;

    public static synchronized EfunCommandExecute getInstance() {
        if (instance == null) {
            instance = new EfunCommandExecute();
        }
        return instance;
    }

    private EfunCommandExecute() {
    }

    public void asynExecute(Context context, final EfunCommand command) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    command.execute();
                } catch (RuntimeException e) {
                    PritalioLogUtil.logE(e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EfunCommandCallBack callback = command.getCallback();
                        if (callback != null) {
                            callback.cmdCallBack(command);
                        }
                    }
                });
            }
        }, "EfunCommandExecute").start();
    }
}
