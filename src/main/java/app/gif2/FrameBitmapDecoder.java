/*
 * Glide resource decoder that turns a GIF decoder into a pooled bitmap resource holding the frame
 * the decoder produces. The generic handles and decode entry points cast their input and delegate
 * to the typed methods.
 */
package app.gif2;

import com.bumptech.glide.gifdecoder.GifDecoder;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Decodes the current frame of a GIF decoder into a bitmap resource.
 */
public final class FrameBitmapDecoder implements ResourceDecoder {
    public final BitmapPool bitmapPool;

    @Override
    public boolean handles(Object object, Options options) {
        return isSupported((GifDecoder) object, options);
    }

    @Override
    public Resource decode(Object object, int width, int height, Options options) {
        return decodeBitmap((GifDecoder) object, width, height, options);
    }

    public FrameBitmapDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    public Resource decodeBitmap(GifDecoder decoder, int width, int height, Options options) {
        // The bitmap is wrapped together with the pool, so recycling the resource hands the bitmap
        // back to bitmapPool.
        return BitmapResource.obtain(decoder.getNextFrame(), this.bitmapPool);
    }

    public boolean isSupported(GifDecoder decoder, Options options) {
        // Accepts every GIF decoder regardless of options.
        return true;
    }
}
