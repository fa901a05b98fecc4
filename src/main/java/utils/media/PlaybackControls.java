package utils.media;

import R7.e_2;

/**
 * Like Mutex, every call returns Object and may deliver its result through continuation.
 */
public interface PlaybackControls {
    Object start(e_2 continuation);

    Object pause(e_2 continuation);

    Object stop(e_2 continuation);

    Object prepare(e_2 continuation);

    Object seekTo(int position, e_2 continuation);

    Object setSpeed(float speed, e_2 continuation);
}
