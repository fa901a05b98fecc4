/*
 * Static helpers that decode, downscale, crop, rotate, flip, round and filter Android bitmaps, and
 * produce the app's thumbnails and transmit-sized JPEGs. Most save paths follow one chain: read
 * metadata, pick a sample size from it, decode through decodeStream, then pass the result to
 * transform, which applies scale, flip and rotation as one matrix and recycles its input when it
 * makes a new bitmap. Callers own whatever bitmap comes back, and several helpers recycle the
 * bitmap they were given, so an input must not be reused afterwards. Most out-of-memory failures
 * are recorded with AppStateMonitor and followed by a garbage-collection request, then either
 * swallowed or turned into an IOException.
 */
package app.image2;

import app.db.ViewUtils;
import app.db.MediaFiles;
import androidx.core.util.Pair;
import app.resources.AppStateMonitor;
import app.resources.StringResources;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import schedulers.AppSchedulers;

import reporting.ErrorReporter;

import image.blur.BlurFilter;
import image.blur.ImageFilter;
import image.blur.ThumbnailEffects;

import im.twogo.godroid.GoApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import utils.file.FileHandle;

/**
 * Holds only static members and nested types; no instance state is kept.
 */
public abstract class ImageUtils {

    /**
     * Built once at class load and holding a single BlurFilter constructed with 10; one static
     * list shared by every caller.
     */
    private static final List<ImageFilter> transformations = new LinkedList<>();

    static {
        transformations.add(new BlurFilter(10));
    }

    /**
     * Cached probe result: -1 until supportsWebp first runs, then 1 if the platform decoded the
     * sample image and 0 otherwise.
     */
    private static int webpSupport = -1;

    /**
     * Runs the decode probe only on the first call and reads the cached flag afterwards; any
     * exception during the probe counts as no support.
     */
    public static boolean supportsWebp() {
        if (webpSupport == -1) {
            try {
                // a tiny lossless webp image
                byte[] imageBytes = new byte[]{
                        (byte) 0x52, (byte) 0x49, (byte) 0x46, (byte) 0x46,  // RIFF
                        (byte) 0x1a, (byte) 0x00, (byte) 0x00, (byte) 0x00,  // 4-byte file size
                        (byte) 0x57, (byte) 0x45, (byte) 0x42, (byte) 0x50,  // WEBP
                        (byte) 0x56, (byte) 0x50, (byte) 0x38, (byte) 0x4C,  // VP8L
                        (byte) 0x0D, (byte) 0x00, (byte) 0x00, (byte) 0x00,  // 4-byte chunk size
                        (byte) 0x2f, (byte) 0x00, (byte) 0x00, (byte) 0x00,  // signature and start of size header
                        (byte) 0x10, (byte) 0x07, (byte) 0x10, (byte) 0x11,  // end of size header and encoded image
                        (byte) 0x11, (byte) 0x88, (byte) 0x88, (byte) 0xfe,  // encoded image
                        (byte) 0x07, (byte) 0x00
                };
                // Only whether decoding succeeds matters, so a non-null probe bitmap is recycled
                // at once.
                Bitmap webp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                if (webp != null) {
                    webpSupport = 1;
                    webp.recycle();
                } else {
                    webpSupport = 0;
                }
            } catch (Exception e) {
                webpSupport = 0;
            }
        }

        return webpSupport == 1;
    }

    /**
     * Returns the same instance when both sides already fit within maxSize; otherwise returns a
     * new scaled bitmap and leaves the original for the caller to recycle.
     */
    public static Bitmap downscale(Bitmap original, int maxSize) {
        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();
        if (originalWidth <= maxSize && originalHeight <= maxSize) {
            return original;
        }

        // Scale so that the longer side becomes maxSize.
        float ratio = (float) maxSize / Math.max(originalWidth, originalHeight);
        // For 4000x3000 with maxSize 1024 the ratio is 0.256, giving 1024x768; the floor of 1
        // keeps a thin side from vanishing, as with 5 pixels of a 10000-wide strip, where 0.512
        // rounds to 1.
        int scaledWidth = Math.max(1, Math.round(ratio * originalWidth));
        int scaledHeight = Math.max(1, Math.round(ratio * originalHeight));

        return Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, true);
    }

    /**
     * Scale, crop, and rotate a bitmap, as per passed ScaleType settings.
     *
     * @param bitmap       Bitmap to scale.
     * @param targetWidth  Scale Bitmap width to.
     * @param targetHeight Scale Bitmap height to.
     * @param scaleType    How to scale and crop.
     * @param rotation     Rotation in degrees, 0 <= rotation < 360.
     * @param flip         horizontally flip the bitmap.
     */
    public static Bitmap transform(Bitmap bitmap, int targetWidth, int targetHeight,
                                   ScaleType scaleType, int rotation, boolean flip) {

        // bw and bh start as the whole bitmap and, for CENTRE_CROP, shrink to the centred source
        // region cut out before scaling; x and y are that region's top-left corner.
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();

        Matrix matrix = new Matrix();

        // figure out the right scaling
        float scale;
        int x = 0;
        int y = 0;
        switch (scaleType) {
            // Scales by the larger factor so the target is fully covered, then trims the other
            // axis. Bitmap 400x200 into 100x100: sx 0.25, sy 0.5, so scale is 0.5, kept width is
            // ceil(400*0.25/0.5)=200, x is 100, and the 200x200 region becomes 100x100.
            case CENTRE_CROP:
                float sx = (float) targetWidth / (float) bw;
                float sy = (float) targetHeight / (float) bh;
                if (sx > sy) {
                    scale = sx;

                    // Width fills exactly, so only bh*(sy/sx) rows are kept, centred by y.
                    int bitmapHeight = (int) Math.ceil(bh * (sy / sx));
                    y = (bh - bitmapHeight) / 2;
                    bh = bitmapHeight;
                } else {
                    scale = sy;

                    int bitmapWidth = (int) Math.ceil(bw * (sx / sy));
                    x = (bw - bitmapWidth) / 2;
                    bw = bitmapWidth;
                }
                break;
            // Scales up or down until the whole bitmap just fits, with no cropping.
            case CENTRE_FIT:
                scale = Math.min((float) targetWidth / bw, (float) targetHeight / bh);
                break;
            // Only shrinks: a bitmap already within both target sides keeps scale 1.
            case CENTRE_INSIDE:
            default:
                if (bw > targetWidth || bh > targetHeight) {
                    scale = Math.min((float) targetWidth / bw, (float) targetHeight / bh);
                } else {
                    scale = 1f;
                }
                break;
        }

        // A horizontal flip is folded into the scale as a negative x factor; with no flip and
        // scale 1 the matrix stays identity.
        if (scale != 1.0f) {
            if (flip) {
                matrix.preScale(-1f * scale, 1f * scale);
            } else {
                matrix.preScale(scale, scale);
            }
        } else if (flip) {
            matrix.preScale(-1f, 1f);
        }

        // rotate by the given degrees
        if (rotation != 0) {
            // Pre-concatenation means each point is rotated first and then scaled and mirrored.
            matrix.preRotate(rotation);
        }

        // create our transformed bitmap
        if (!matrix.isIdentity() || x != 0 || y != 0) {
            // When nothing would change, this block is skipped and the input is returned as is,
            // neither copied nor recycled.
            Bitmap transformed;

            try {
                transformed = Bitmap.createBitmap(bitmap, x, y, bw, bh, matrix, true);

                // createBitmap may return the source itself, which must not be recycled; otherwise
                // the input is recycled and replaced, so callers must not touch the bitmap they
                // passed in.
                if (transformed != bitmap && transformed != null) {
                    bitmap.recycle();
                    bitmap = transformed;
                }
            } catch (OutOfMemoryError e) {
                // On out-of-memory the untransformed input comes back unrecycled, so the result
                // alone does not show that scaling or rotation was skipped.
                AppStateMonitor.getInstance().recordOutOfMemory(e,
                        "ImageUtils, unable to transform bitmap.");
                System.gc();
            } catch (NullPointerException e) {
                // keep the original bitmap
            }
        }

        return bitmap;
    }

    /**
     * Feeds each filter the previous result; when a filter returns a new non-null bitmap the
     * previous one is recycled, while a null or unchanged result keeps the current bitmap. A null
     * or empty filter list returns the input untouched.
     */
    public static Bitmap applyTransformations(List<ImageFilter> filters, Bitmap bitmap) {
        if (filters == null) {
            return bitmap;
        }
        for (ImageFilter filter : filters) {
            Bitmap result = filter.apply(bitmap);
            if (result != null && result != bitmap) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = result;
            }
        }
        return bitmap;
    }

    /**
     * The largest square crop-bounds subset of the bitmap.
     */
    public static Rect squareCropBounds(Bitmap bitmap) {
        // For 301x200 the difference is 50, so the square spans 50..250 by 0..200; integer
        // division leaves the odd pixel on the right.
        int bh = bitmap.getHeight();
        int bw = bitmap.getWidth();

        if (bw > bh) {
            // landscape
            int difference = (bw - bh) / 2;
            return new Rect(difference, 0, bh + difference, bh);
        } else if (bw < bh) {
            // portrait
            int difference = (bh - bw) / 2;
            return new Rect(0, difference, bw, bw + difference);
        } else {
            // all good
            return new Rect(0, 0, bw, bh);
        }
    }

    /**
     * The largest square crop-bounds subset of the bounds.
     */
    public static Rect squareCropBounds(Rect screenBounds) {
        // Only width and height are read, so the square is relative to the rectangle's own
        // top-left corner rather than its position; 1080x1920 gives 0,420,1080,1500.
        int bh = screenBounds.height();
        int bw = screenBounds.width();

        if (bw > bh) {
            // landscape
            int difference = (bw - bh) / 2;
            return new Rect(difference, 0, bh + difference, bh);
        } else if (bw < bh) {
            // portrait
            int difference = (bh - bw) / 2;
            return new Rect(0, difference, bw, bw + difference);
        } else {
            // all good
            return new Rect(0, 0, bw, bh);
        }
    }

    /**
     * Indicate if we should adjust for jpg compression, correction transform, etc.
     */
    public static boolean needsTransform(ExtendedImageInfo info) {
        // False only for a JPEG no larger than 1024 on either side with zero rotation; a null MIME
        // type also counts as needing work.
        return !"image/jpeg".equals(info.mimeType) ||
                info.width > 1024 ||
                info.height > 1024 ||
                info.orientation != 0;
    }

    /**
     * Create a 100x100 thumbnail of the source image, then enhance.
     */
    public static void createChatThumbnail(Context context, String id, FileHandle original)
            throws Throwable {
        ContentResolver contentResolver = context.getContentResolver();

        try {
            // bitmap size uncertain, e.g. a panorama with 5:1
            Bitmap bitmap = BitmapSampler.decodeSampledBitmap(original, 100, 100,
                    Bitmap.Config.ARGB_8888);

            if (bitmap != null) {
                // CENTRE_FIT keeps the whole image rather than cropping: a 500x100 decode scales
                // by min(0.2, 1.0)=0.2 to 100x20, and small decodes are scaled up.
                Bitmap cropped = transform(bitmap, 100, 100,
                        ScaleType.CENTRE_FIT, 0, false);

                Bitmap enhanced = ThumbnailEffects.enhance(cropped);

                // enhance may return its input; the intermediate is recycled only when a separate
                // bitmap came back.
                if (enhanced != cropped) {
                    cropped.recycle();
                }

                MediaFiles.saveThumbnail(contentResolver, FileHandle.forAppFile(context, id), enhanced);
                enhanced.recycle();
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory is swallowed, so the method returns normally with no thumbnail
            // written.
            AppStateMonitor.getInstance().recordOutOfMemory(e,
                    "ImageUtils, chat thumbnail creation failed.");
            System.gc();
        } catch (Throwable e) {
            // Other failures are rethrown as their cause when one exists, so the caller sees the
            // underlying error rather than its wrapper.
            if(e.getCause() != null)
                throw e.getCause();
            throw e;
        }
    }

    /**
     * Create a 45dp square cropped thumbnail of the source image.
     */
    public static void createThumbnail(Context context, String id, FileHandle original)
            throws Throwable {
        createThumbnail(context, id, original, 45);
    }

    public static void createThumbnail(Context context, String id,
                                       FileHandle original, int dpSize) throws Throwable {
        Resources resources = context.getResources();
        ContentResolver contentResolver = context.getContentResolver();
        // Converts the density-independent size to screen pixels, so the same dpSize yields larger
        // thumbnails on denser screens.
        int pixelSize = ViewUtils.dipToPixelsInt(resources, dpSize);

        // The decode uses RGB_565, two bytes per pixel with no alpha channel, half the memory of
        // the ARGB_8888 used for chat thumbnails.
        try {
            // assume 1:1 aspect ratio
            Bitmap bitmap = BitmapSampler.decodeSampledBitmap(original,
                    pixelSize, pixelSize, Bitmap.Config.RGB_565);

            if (bitmap != null) {
                // CENTRE_CROP fills the square: a 90x60 decode into 90 pixels scales by 1.5, keeps
                // a 60x60 region at x=15, and yields 90x90.
                Bitmap cropped = transform(bitmap, pixelSize, pixelSize,
                        ScaleType.CENTRE_CROP, 0, false);

                MediaFiles.saveImage(contentResolver, FileHandle.forAppFile(context, id), cropped);
                // The cropped result is recycled once saved; transform has already recycled the
                // decode if it made a new bitmap.
                cropped.recycle();
            }
        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e,
                    "ImageUtils, thumbnail creation failed.");
            System.gc();
        } catch (Throwable e) {
            if(e.getCause() != null)
                throw e.getCause();
            throw e;
        }
    }

    /**
     * Load image from URI, sampling the data while reading to get a rough estimate
     * of the size, and also un-rotating.
     */
    @TargetApi(29)
    @Deprecated
    public static Bitmap decodeScaledUri(ContentResolver contentResolver, Uri source,
                                         ExtendedImageInfo info) throws IOException {

        // Dimensions from the metadata are preloaded into the options handed to the sample-size
        // computation, so no bounds-only decode is run here.
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.outWidth = info.width;
        options.outHeight = info.height;

        Bitmap bitmap = null;
        // magic number is a fast guess!
        int maximumDimension = 1024;
        int tries = 0;
        // Out-of-memory shrinks the requested size by 20% with integer truncation: 1024, 819, 655,
        // then 524 ends the loop, so there are at most three sized attempts; a plain null decode
        // retries at the same size, up to four times.
        while (bitmap == null && maximumDimension > 640 && tries < 4) {
            BitmapSampler.computeSampleSizeDeprecated(options, maximumDimension,
                    maximumDimension);

            try (InputStream input = contentResolver.openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(input,
                        null, options);
            } catch (OutOfMemoryError e) {
                AppStateMonitor.getInstance().recordOutOfMemory(e,
                        "ImageUtils, image processing while loop.");
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                System.gc();
                // magic number weakens scaling request to attempt to avoid OOM
                maximumDimension *= 0.8f;
            }
            tries++;
        }

        // Reports failure with the app's localized open-failed message rather than returning null.
        if (bitmap == null) {
            throw new IOException(GoApp.getInstance().getString(
                    StringResources.error_general_opening_file_failed));
        }

        // run a transform to rotate and exact scale descale
        return transform(bitmap, 1024,
                1024,
                ScaleType.CENTRE_INSIDE, info.orientation, false);
    }

    /**
     * Load image from file, sampling the data while reading to get a rough estimate
     * of the size, and also un-rotating.
     */
    public static Bitmap loadScaledBitmap(ContentResolver resolver, FileHandle source)
            throws Throwable {

        try {
            // Blocks the calling thread until the metadata read, subscribed on the io scheduler,
            // completes.
            ExtendedImageInfo info = source.imageMetaDataJvm(resolver).subscribeOn(AppSchedulers.io()).blockingGet();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Sampling cuts the decode toward the 1024 bound while reading, and the transform
            // below applies the exact scale and the orientation.
            options.inSampleSize = BitmapSampler.calculateSampleSize(info.width, info.height,
                    1024,
                    1024);

            Bitmap bitmap = decodeStream(resolver, source, options);

            // A null decode becomes an IOException, which the out-of-memory handler below does not
            // intercept.
            if (bitmap == null) {
                throw new IOException(GoApp.getInstance().getString(
                        StringResources.error_general_opening_file_failed));
            }

            // run a transform to rotate and exact scale descale
            return transform(bitmap, 1024,
                    1024,
                    ScaleType.CENTRE_INSIDE, info.orientation, false);

        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e,
                    "ImageUtils, image processing while loop.");
            System.gc();
        }
        // After an out-of-memory the method falls through to the same IOException as a failed
        // decode.
        throw new IOException(GoApp.getInstance().getString(
                StringResources.error_general_opening_file_failed));
    }

    /**
     * Save image to JPEG of a size appropriate for transmitting.
     */
    public static void saveScaledJpeg(ContentResolver resolver,
                                      FileHandle source, FileHandle target) throws Throwable {
        try {
            ExtendedImageInfo info = source.imageMetaDataJvm(resolver).subscribeOn(AppSchedulers.io()).blockingGet();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapSampler.calculateSampleSize(info.width, info.height,
                    1024,
                    1024);

            Bitmap bitmap = decodeStream(resolver, source, options);

            if (bitmap == null) {
                throw new IOException(GoApp.getInstance().getString(
                        StringResources.error_general_opening_file_failed));
            }

            // The transformed bitmap, at most 1024 on its longer side and un-rotated, is written
            // as JPEG at quality 95.
            MediaFiles.compressAndSave(resolver, target, transform(bitmap,
                            1024,
                            1024,
                            ScaleType.CENTRE_INSIDE, info.orientation, false),
                    Bitmap.CompressFormat.JPEG, 95, true);

        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e,
                    "ImageUtils, image processing while loop.");
            System.gc();

            // Out-of-memory is recorded and then reported to the caller as the same open-failed
            // IOException.
            throw new IOException(GoApp.getInstance().getString(
                    StringResources.error_general_opening_file_failed));
        }
    }

    public static void saveSmallThumbnail(ContentResolver resolver,
                                          FileHandle source, FileHandle target) throws Throwable {
        try {
            ExtendedImageInfo info = source.imageMetaDataJvm(resolver).subscribeOn(AppSchedulers.io()).blockingGet();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapSampler.calculateSampleSize(info.width, info.height,
                    500, 500);

            Bitmap bitmap = decodeStream(resolver, source, options);

            if (bitmap == null) {
                throw new IOException(GoApp.getInstance().getString(
                        StringResources.error_general_opening_file_failed));
            }

            // Crops to a centred 500x500 square, applies the stored rotation, mirrors horizontally
            // and saves as JPEG at quality 25.
            MediaFiles.compressAndSave(resolver, target, transform(bitmap, 500, 500,
                            ScaleType.CENTRE_CROP, info.orientation, true),
                    Bitmap.CompressFormat.JPEG, 25, true);

        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e,
                    "ImageUtils, image processing while loop.");
            System.gc();

            throw new IOException(GoApp.getInstance().getString(
                    StringResources.error_general_opening_file_failed));
        }
    }

    /**
     * Crop a bitmap to the requested <code>bounds</code>, or return null on failure.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect cropBounds) {
        // The source is not recycled here. Bounds reaching past the bitmap, such as 50,50,150,150
        // on a 100x100 bitmap, make createBitmap throw IllegalArgumentException, which is logged
        // with both sizes before null is returned; out-of-memory also yields null but is not
        // recorded.
        try {
            return Bitmap.createBitmap(bitmap, cropBounds.left, cropBounds.top,
                    cropBounds.width(), cropBounds.height());
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (IllegalArgumentException e) {
            ErrorReporter.getInstance().log("bitmap.getWidth(): " + bitmap.getWidth() + ", bitmap.getHeight(): "
                    + bitmap.getHeight() + ", cropBounds.toShortString(): " + cropBounds.toShortString());
            ErrorReporter.getInstance().logException(e);
        }
        return null;
    }

    public static Bitmap decodeStream(ContentResolver resolver, FileHandle source,
                                      BitmapFactory.Options options) throws Throwable {
        // Blocks until the stream is opened on the io scheduler; try-with-resources closes it
        // after decoding, and runtime failures are rethrown as their cause when they wrap one.
        try (InputStream input = source.inputStreamJvm(resolver).subscribeOn(AppSchedulers.io()).blockingGet()) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (RuntimeException e) {
            if (e.getCause() != null)
                throw e.getCause();
            throw e;
        }
    }

    public static Bitmap decodeRegion(FileHandle source, Rect region, BitmapFactory.Options options) {
        // Opens the source through the app-wide content resolver and decodes only region, in
        // source pixel coordinates, using the given options; the decoder is recycled after this
        // single region, and any IO or runtime failure yields null.
        try (InputStream input = source.inputStreamJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet()) {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(input, true);
            Bitmap bitmap = decoder.decodeRegion(region, options);
            decoder.recycle();
            return bitmap;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @TargetApi(29)
    public static Rect readBounds(String sourceFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: no pixels are allocated, only outWidth, outHeight and outMimeType
        // are filled, and the returned rect starts at 0,0.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceFile, options);
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    @TargetApi(29)
    public static Rect readBounds(FileHandle source) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try (InputStream stream = source.inputStreamJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet()) {
            BitmapFactory.decodeStream(stream,null,options);
            return new Rect(0, 0, options.outWidth, options.outHeight);
        } catch (IOException | RuntimeException e) {
            // Unlike the path overload, failure to open or read the stream returns null instead of
            // a rect.
            return null;
        }
    }

    /**
     * Convert a square bitmap into a circular one.
     *
     * @return new bitmap of the source size with corners rounded by its shorter side,
     * plus optional <code>strokeWidth</code> outer border of transparent pixels.
     */
    public static Bitmap makeCircular(Bitmap bitmap, int strokeWidth) {
        // Uses the shorter side as the corner radius; rounded-rect radii are clamped to half the
        // side, so a 100x100 source becomes a 100-pixel circle.
        return makeCircular(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()),
                strokeWidth);
    }

    /**
     * Crop a bitmap into a circular one.
     *
     * @return new bitmap of the source size with corners rounded by
     * <code>circularWidth</code>, plus optional
     * <code>strokeWidth</code> outer border of transparent pixels.
     */
    public static Bitmap makeCircular(Bitmap bitmap, int circularWidth, int strokeWidth) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Bitmap circle = null;

        try {
            // The CLAMP shader paints the source at its own 0,0, matching the rect drawn after the
            // canvas is shifted by strokeWidth. For 100x100 with strokeWidth 4 the result is
            // 108x108, with the image in 4..104 and a transparent ring outside.
            BitmapShader bs = new BitmapShader(bitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(bs);

            circle = Bitmap.createBitmap(bitmapWidth + strokeWidth * 2, bitmapHeight + strokeWidth * 2,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(circle);
            canvas.translate(strokeWidth, strokeWidth);
            canvas.drawColor(Color.TRANSPARENT);

            RectF rect = new RectF(0, 0, bitmapWidth, bitmapHeight);
            canvas.drawRoundRect(rect, circularWidth, circularWidth, paint);

        } catch (OutOfMemoryError e) {
            // On out-of-memory any partial output is recycled and null is returned; the source is
            // left as it was.
            AppStateMonitor.getInstance().recordOutOfMemory(e, "Could not make image circular");
            if (circle != null) {
                circle.recycle();
            }
            System.gc();
        }
        return circle;
    }

    /**
     * Inspects the Exif orientation for the rotation needed to un-rotate the image.
     *
     * @param absolutePath The Exif-aware image file to scan for Exif data.
     * @return rotation in degrees needed to undo camera rotation.
     */
    public static int readExifRotation(String absolutePath) throws IOException {

        ExifInterface exif = new ExifInterface(absolutePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        // Mirrored, transposed and undefined orientations, and a missing tag, all map to 0
        // degrees.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return 0;
        }
    }

    /**
     * This reads the easy stuff we can with normal APIs.
     */
    @TargetApi(29)
    public static ExtendedImageInfo readImageInfo(String absolutePath)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absolutePath, options);

        // An IOException from reading Exif propagates to the caller.
        int orientation = readExifRotation(absolutePath);

        String displayName = ViewUtils.getLastPathSegment(absolutePath);
        int extensionIndex = displayName.lastIndexOf('.');
        // Strips the extension only when a dot follows the first character: photo.jpg gives photo,
        // while .nomedia stays whole.
        if (extensionIndex > 0) {
            displayName = displayName.substring(0, extensionIndex);
        }

        return new ExtendedImageInfo(displayName, absolutePath, options.outMimeType, options.outWidth,
                options.outHeight, orientation);
    }

    /**
     * Read just the non-pixel data from image, in particular size and orientation.
     *
     * @param source The image URI to read.
     */
    @Deprecated
    @TargetApi(29)
    public static ExtendedImageInfo readImageInfo(ContentResolver contentResolver, Uri source)
            throws IOException {
        // file URIs are read from their path, content URIs are queried through the resolver, and
        // any other scheme returns null.
        if ("file".equals(source.getScheme())) {
            return readImageInfo(source);
        } else if ("content".equals(source.getScheme())) {
            return queryImageInfo(contentResolver, source);
        } else {
            return null;
        }
    }

    public static ExtendedImageInfo queryImageInfo(ContentResolver contentResolver, Uri source)
            throws IOException {
        String displayName = null;
        String relativePath = null;
        int orientation = 0;

        try (Cursor cursor = contentResolver.query(source,
                ExtendedImageInfo.PROJECTION2, null, null, null)) {
            // Columns are read by position in PROJECTION2: 0 title, 1 data path, 3 orientation;
            // the MIME column is not read, and the MIME type comes from the bounds decode below.
            if ((cursor != null) && cursor.moveToFirst()) {
                displayName = cursor.getString(0);
                relativePath = cursor.getString(1);
                orientation = cursor.getInt(3);
            }
        } catch (RuntimeException e) {
            // fall back to what the stream itself tells
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A failure opening the stream propagates as an IOException, unlike the query failure
        // above, which is ignored.
        try (InputStream input = contentResolver.openInputStream(source)) {
            BitmapFactory.decodeStream(input,
                    null, options);
        }
        return new ExtendedImageInfo(displayName, relativePath, options.outMimeType,
                options.outWidth, options.outHeight, orientation);
    }

    /**
     * Reads the image info of a file URI.
     */
    @Deprecated
    @TargetApi(29)
    public static ExtendedImageInfo readImageInfo(Uri source)
            throws IOException {
        // Reads a file URI through its path, including Exif rotation.
        return readImageInfo(source.getPath());
    }

    public static Bitmap createNotificationIcon(Resources resources, Bitmap source) {
        Bitmap scaled = null, circular = null;

        try {
            // Uses the platform's large notification icon dimensions, truncated to whole pixels.
            int height = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);

            scaled = Bitmap.createScaledBitmap(source, width, height, true);
            // strokeWidth 0 gives no border, and the radius is the shorter scaled side.
            circular = makeCircular(scaled, 0);
        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e,
                    "Error while creating circular profile image for notification");
        } finally {
            // Drops the scaled intermediate unless createScaledBitmap returned the source itself;
            // after out-of-memory circular stays null, and that null is returned.
            if (scaled != null && scaled != source) {
                scaled.recycle();
            }
        }
        return circular;
    }

    /**
     * CENTRE_CROP covers the target and crops the overflow, CENTRE_FIT fits the whole image
     * scaling up or down, and CENTRE_INSIDE fits by shrinking only.
     */
    public enum ScaleType {
        CENTRE_CROP, CENTRE_FIT, CENTRE_INSIDE
    }

    /**
     * Pairs the compression format with its file extension, both chosen from the cached WebP
     * probe.
     */
    public static Pair getThumbnailFormat() {
        if (ImageUtils.supportsWebp()) {
            return Pair.create(Bitmap.CompressFormat.WEBP, ".webp");
        } else {
            return Pair.create(Bitmap.CompressFormat.JPEG, ".jpg");
        }
    }

    /**
     * Returns 3 when the WebP probe succeeds and 1 otherwise, following the same probe as
     * getThumbnailFormat.
     */
    public static int getThumbnailQuality() {
        if (ImageUtils.supportsWebp()) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Immutable base holding name, data location, MIME type and pixel size.
     */
    public static abstract class ImageInfo {

        /**
         * MediaStore columns for name, data path and MIME type, in that order.
         */
        public static final String[] PROJECTION = new String[]{
                "title",
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE
        };

        public final String displayName, data, mimeType;
        public final int width, height;

        public ImageInfo(String displayName, String data, String mimeType,
                         int width, int height) {
            this.displayName = displayName;
            this.data = data;
            this.mimeType = mimeType;
            this.width = width;
            this.height = height;
        }

    }

    public static class ExtendedImageInfo extends ImageInfo {

        /**
         * Same columns as PROJECTION plus orientation; queryImageInfo reads by index, so this
         * order must stay fixed.
         */
        public static final String[] PROJECTION2 = new String[]{
                "title",
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.ORIENTATION
        };

        /**
         * Rotation in degrees, from readExifRotation or the MediaStore orientation column.
         */
        public final int orientation;

        public ExtendedImageInfo(String displayName, String data, String mimeType,
                                 int width, int height, int orientation) {
            super(displayName, data, mimeType, width, height);
            this.orientation = orientation;
        }

        /**
         * Lists every field, including the data path.
         */
        @Override
        public String toString() {
            return "displayName: " + displayName + ", data: " + data
                    + ", mimeType: " + mimeType
                    + ", width: " + width + ", height: " + height
                    + ", orientation: " + orientation;
        }
    }
}
