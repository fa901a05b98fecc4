/*
 * Declares playback commands in Kotlin continuation-passing form: each takes a Continuation and
 * returns an Object.
 */
package utils.media;

import kotlin.coroutines.Continuation;

public interface PlaybackControls {
    Object start(Continuation continuation);

    Object pause(Continuation continuation);

    Object stop(Continuation continuation);

    Object prepare(Continuation continuation);

    Object seekTo(int position, Continuation continuation);

    Object setSpeed(float speed, Continuation continuation);
}
