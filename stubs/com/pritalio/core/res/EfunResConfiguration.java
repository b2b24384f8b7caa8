/*
 * Stand-in for the game platform's SDK, which can't be had here: its configuration lookup. The
 * game code is the last segment of the app's package name (com.pritalio.slhk -> "slhk").
 */
package com.pritalio.core.res;

import android.content.Context;

public class EfunResConfiguration {

    public static String getGameCode(Context context) {
        String pkg = context.getPackageName();
        return pkg.substring(pkg.lastIndexOf('.') + 1);
    }
}
