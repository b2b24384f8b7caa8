/*
 * Single-method callback for signalling that playback has finished.
 */
package org.cocos2dx.javascript;

public interface IPlayComplete {
	void onPlayComplete();
}
