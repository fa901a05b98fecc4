/*
 * Static helpers that put one image source to a list of ImageHeaderParser objects in order,
 * collecting either an int result or an ImageType, and stop at the first parser with a definite
 * answer. Each public method wraps its source (InputStream, ParcelFileDescriptorRewinder or
 * ByteBuffer) in a g_2 or h_2 callback. The callback calls one parser and then restores the
 * source, so the next parser starts from the same place; d and h run the loop. A result of -1 or
 * ImageType.UNKNOWN means no answer, both for a null source and when every parser gives none.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.util.ByteBufferUtil;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public abstract class a_2 {

    public interface g_2 {
        int a(com.bumptech.glide.load.ImageHeaderParser parser) throws IOException;
    }

    public interface h_2 {
        com.bumptech.glide.load.ImageHeaderParser.ImageType a(com.bumptech.glide.load.ImageHeaderParser parser) throws IOException;
    }

    /**
     * A stream without mark support is wrapped in a pooled RecyclableBufferedInputStream, then
     * marked with a 5242880-byte (5 × 1024 × 1024) read limit. The reset in finally returns each
     * parser to the mark, provided it read within that limit.
     */
    public static int b(List list, InputStream inputStream, final ArrayPool byteArrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, byteArrayPool);
        }
        inputStream.mark(5242880);
        final InputStream markedStream = inputStream;
        return d(list, new g_2() {
            @Override
            public int a(com.bumptech.glide.load.ImageHeaderParser parser) throws IOException {
                try {
                    return parser.b(markedStream, byteArrayPool);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Opens a fresh FileInputStream on the descriptor from rewinder.a() for each parser instead of
     * sharing one stream. The finally block calls e() on the wrapper and rewinder.a() again, even
     * when the parser throws.
     */
    public static int a(List list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return d(list, new g_2() {
            @Override
            public int a(com.bumptech.glide.load.ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream bufferedStream = null;
                try {
                    bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.a().getFileDescriptor()), byteArrayPool);
                    return parser.b(bufferedStream, byteArrayPool);
                } finally {
                    if (bufferedStream != null) {
                        bufferedStream.e();
                    }
                    rewinder.a();
                }
            }
        });
    }

    /**
     * The same buffer is handed to every parser and rewound in finally between them.
     */
    public static int c(List list, final ByteBuffer byteBuffer, final ArrayPool byteArrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return d(list, new g_2() {
            @Override
            public int a(com.bumptech.glide.load.ImageHeaderParser parser) throws IOException {
                try {
                    return parser.d(byteBuffer, byteArrayPool);
                } finally {
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * Returns the first result other than -1. For example, results -1, 6, 3 return 6, and the
     * third parser is never called. An empty list returns -1, and an IOException from any parser
     * ends the loop and propagates.
     */
    public static int d(List list, g_2 callback) throws IOException {
        for (int i = 0, size = list.size(); i < size; i++) {
            com.bumptech.glide.load.ImageHeaderParser parser = (com.bumptech.glide.load.ImageHeaderParser) list.get(i);
            int orientation = callback.a(parser);
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Same mark-and-reset handling as b, but collects an ImageType, and the parser gets only the
     * stream.
     */
    public static com.bumptech.glide.load.ImageHeaderParser.ImageType f(List list, InputStream inputStream, final ArrayPool byteArrayPool) throws IOException {
        if (inputStream == null) {
            return com.bumptech.glide.load.ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, byteArrayPool);
        }
        inputStream.mark(5242880);
        final InputStream markedStream = inputStream;
        return h(list, new h_2() {
            @Override
            public com.bumptech.glide.load.ImageHeaderParser.ImageType a(com.bumptech.glide.load.ImageHeaderParser parser) throws IOException {
                try {
                    return parser.c(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    public static com.bumptech.glide.load.ImageHeaderParser.ImageType e(List list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return h(list, new h_2() {
            @Override
            public com.bumptech.glide.load.ImageHeaderParser.ImageType a(com.bumptech.glide.load.ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream bufferedStream = null;
                try {
                    bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.a().getFileDescriptor()), byteArrayPool);
                    return parser.c(bufferedStream);
                } finally {
                    if (bufferedStream != null) {
                        bufferedStream.e();
                    }
                    rewinder.a();
                }
            }
        });
    }

    /**
     * A null buffer gives UNKNOWN without calling any parser; unlike c, no ArrayPool is passed.
     */
    public static com.bumptech.glide.load.ImageHeaderParser.ImageType g(List list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return com.bumptech.glide.load.ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(list, new h_2() {
            @Override
            public com.bumptech.glide.load.ImageHeaderParser.ImageType a(com.bumptech.glide.load.ImageHeaderParser parser) throws IOException {
                try {
                    return parser.a(byteBuffer);
                } finally {
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * Stops at the first type other than UNKNOWN; an empty list, or one where every parser returns
     * UNKNOWN, yields UNKNOWN.
     */
    public static com.bumptech.glide.load.ImageHeaderParser.ImageType h(List list, h_2 callback) throws IOException {
        for (int i = 0, size = list.size(); i < size; i++) {
            com.bumptech.glide.load.ImageHeaderParser parser = (com.bumptech.glide.load.ImageHeaderParser) list.get(i);
            com.bumptech.glide.load.ImageHeaderParser.ImageType type = callback.a(parser);
            if (type != com.bumptech.glide.load.ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return com.bumptech.glide.load.ImageHeaderParser.ImageType.UNKNOWN;
    }
}
