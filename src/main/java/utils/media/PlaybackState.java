package utils.media;

import R7.e_2;

/**
 * Both queries return Object and may answer through continuation instead.
 */
public interface PlaybackState {
     Object getPosition(e_2 continuation);

     Object getDuration(e_2 continuation);
}
