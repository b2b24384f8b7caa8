/*
 * Stand-in for Facebook's Android SDK (sharing through Facebook's app and servers), which can't
 * be had here: hands activity results to the callbacks that ShareDialogs registered.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns true when a callback was registered for requestCode and got the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
