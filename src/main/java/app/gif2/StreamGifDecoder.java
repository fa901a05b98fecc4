/*
 * Glide resource decoder for GIF input streams. handles reports true only when animation is not
 * disabled in the options and the header parsers identify the stream as a GIF; decode reads the
 * whole stream into memory and hands it as a ByteBuffer to the wrapped byteBufferDecoder, which
 * does the actual decoding.
 */
package app.gif2;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

public class StreamGifDecoder implements ResourceDecoder {
    public final ArrayPool arrayPool;
    public final ResourceDecoder byteBufferDecoder;
    /**
     * Header parsers passed to ImageHeaderParserUtils.getType to detect the image type.
     */
    public final List frameTypes;

    @Override
    public boolean handles(Object object, Options options) throws IOException {
        return isGif((InputStream) object, options);
    }

    @Override
    public Resource decode(Object object, int height, int width, Options options) throws IOException {
        return decodeStream((InputStream) object, height, width, options);
    }

    public StreamGifDecoder(List frameTypes, ResourceDecoder byteBufferDecoder, ArrayPool arrayPool) {
        this.frameTypes = frameTypes;
        this.byteBufferDecoder = byteBufferDecoder;
        this.arrayPool = arrayPool;
    }

    public static byte[] readAllBytes(InputStream inputStream) {
        // Reads in 16 KB chunks until read returns -1, growing the output buffer as needed; an
        // empty stream yields an empty array.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
        try {
            byte[] data = new byte[16384];
            while (true) {
                int numRead = inputStream.read(data);
                if (numRead != -1) {
                    byteArrayOutputStream.write(data, 0, numRead);
                } else {
                    byteArrayOutputStream.flush();
                    return byteArrayOutputStream.toByteArray();
                }
            }
        } catch (IOException e) {
            // A read failure is reported as null rather than thrown, and decodeStream turns that
            // into a null resource.
            return null;
        }
    }

    public Resource decodeStream(InputStream inputStream, int height, int width, Options options) throws IOException {
        byte[] readAllBytes = readAllBytes(inputStream);
        if (readAllBytes == null) {
            return null;
        }
        ByteBuffer wrap = ByteBuffer.wrap(readAllBytes);
        return this.byteBufferDecoder.decode(wrap, height, width, options);
    }

    public boolean isGif(InputStream inputStream, Options options) throws IOException {
        // Checked first, so a disabled-animation request skips reading the stream header entirely.
        if (((Boolean) options.get(GifOptions.DISABLE_ANIMATION)).booleanValue()) {
            return false;
        }
        return ImageHeaderParserUtils.getType(this.frameTypes, inputStream, this.arrayPool) == ImageHeaderParser.ImageType.GIF;
    }
}
