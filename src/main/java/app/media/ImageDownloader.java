/*
 * Downloads the content at a URI through a URL connection and copies it into a new share-image
 * file, reporting the file or the error through an RxJava Single. downloadImage only wraps
 * copyUriToGallery in Single.create, so nothing runs until subscription and the copy runs on the
 * subscribing thread. Creating the file, opening its stream and clearing its pending flag are
 * blocking calls run on the io scheduler.
 */
package app.media;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import app.db.MediaFiles;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import org.jetbrains.annotations.NotNull;

import utils.file.FileHandle;

public abstract class ImageDownloader {
    @NotNull
    public static final Single downloadImage(@NotNull ContentResolver contentResolver, @NotNull Uri uri) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uri, "uri");
        // Each subscription opens a new connection and creates a new file.
        Single single = Single.create(emitter -> {
            copyUriToGallery(uri, contentResolver, emitter);
        });
        return single;
    }

    public static final void copyUriToGallery(Uri uri, ContentResolver contentResolver, SingleEmitter emitter) throws MalformedURLException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(emitter, "emitter");
        // A URI string that is not a valid URL throws here, outside the try; Single.create passes
        // that exception to the observer as an error.
        URL u = new URL(uri.toString());
        InputStream input = null;
        OutputStream output = null;
        try {
            u.openConnection().connect();
            input = new BufferedInputStream(u.openStream(), 8192);
            // The name is the current time in milliseconds plus ".jpg", for example
            // 1700000000000.jpg.
            Object fileResult = FileHandle.Companion.forShareImageJvm(contentResolver, System.currentTimeMillis() + ".jpg").subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(fileResult, "blockingGet(...)");
            FileHandle fileHandle = (FileHandle) fileResult;
            Object streamResult = fileHandle.outputStreamJvm(contentResolver).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(streamResult, "blockingGet(...)");
            output = (OutputStream) streamResult;
            // Copies in 1024-byte chunks until read returns -1, writing only the i bytes read on
            // each pass.
            byte[] data = new byte[1024];
            while (true) {
                int i = input.read(data);
                if (i == -1) {
                    break;
                } else {
                    output.write(data, 0, i);
                }
            }
            output.flush();
            output.close();
            input.close();
            fileHandle.setPendingJvm(contentResolver, false).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
            emitter.onSuccess(fileHandle);
            // On API level 29 and below the file is also sent to a media scan, which happens after
            // success has been emitted.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                MediaFiles.scanMediaPath(fileHandle.toString());
            }
        } catch (Throwable t) {
            // Any failure closes whichever streams were opened, ignoring close errors, then sends
            // the original throwable to the emitter.
            closeQuietly(output);
            closeQuietly(input);
            emitter.onError(t);
        }
    }

    /**
     * Accepts null and swallows IOException, so cleanup cannot replace the error being reported.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
