/*
 * Holds two memory-only Glide options for GIF loading: the decode format, defaulting to
 * DecodeFormat.DEFAULT, and an animation-disable flag defaulting to false.
 */
package app.gif2;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;

public abstract class GifOptions {
    public static final Option DECODE_FORMAT = Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat", DecodeFormat.DEFAULT);
    public static final Option DISABLE_ANIMATION = Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", false);
}
