/*
 * Int constants 0 to 4 that name the playback states.
 */
package org.cocos2dx.javascript;

public interface PlayState {
	int MPS_UNINIT = 0;
	int MPS_PREPARE = 1;
	int MPS_PLAYING = 2;
	int MPS_PAUSE = 3;
	int MPS_COMPLETE = 4;
}
