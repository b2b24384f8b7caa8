/*
 * Package-private holder of three int audio settings, with no behavior of its own.
 */
package org.cocos2dx.javascript;

public class AudioParam {
    int mSampBit;
    int mChannel;
    int mFrequency;
}
