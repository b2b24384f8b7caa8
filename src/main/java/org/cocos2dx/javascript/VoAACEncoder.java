/*
 * JNI bindings to the native VoAACEncoder library, loaded when the class initializes.
 */
package org.cocos2dx.javascript;

public class VoAACEncoder {
	public native int Init(int sampleRate, int bitRate, short channels, short adtsUsed);

	public native byte[] Enc(byte[] input);

	public native int Uninit();

	static {
		System.loadLibrary("VoAACEncoder");
	}
}
