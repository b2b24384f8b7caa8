/*
 * Stand-in for Facebook's Android SDK, which can't be had here: the outcome of a share.
 */
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
