/*
 * Declares continuation-passing queries for the current playback position and duration.
 */
package utils.media;

import kotlin.coroutines.Continuation;

public interface PlaybackState {
     Object getPosition(Continuation continuation);

     Object getDuration(Continuation continuation);
}
