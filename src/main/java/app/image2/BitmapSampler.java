/*
 * Works out a downscaling sample size and decodes a file in two passes. The first pass reads only
 * the image dimensions. decodeSampledBitmap passes those dimensions to calculateSampleSize, then
 * decodes again with the result.
 */
package app.image2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import im.twogo.godroid.GoApp;

import utils.file.FileHandle;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapSampler {

	/**
	 * @param options Options to fill with a sample size
	 * @param requiredWidth The required width
	 * @param requiredHeight The required height
	 */
	@Deprecated
	public static void computeSampleSizeDeprecated(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
		int width = options.outWidth;
		int height = options.outHeight;

		// Only shrinks when a dimension is larger than its target; otherwise the sample size stays
		// 1, which decodes at full size.
		if (width > requiredWidth || height > requiredHeight) {
			float ratioWidth = (float) width / requiredWidth;
			float ratioHeight = (float) height / requiredHeight;
			options.inSampleSize = Math.min(Math.round(ratioWidth), Math.round(ratioHeight));
		} else {
			options.inSampleSize = 1;
		}
	}

	public static int calculateSampleSize(int width, int height, int requiredWidth, int requiredHeight) {
		if (width <= requiredWidth && height <= requiredHeight) {
			return 1;
		}
		// Each side's ratio is rounded and the smaller is used, e.g. 4000x3000 toward 1000x1000
		// gives 4.0 and 3.0, so the result is 3.
		float ratioWidth = (float) width / requiredWidth;
		float ratioHeight = (float) height / requiredHeight;
		return Math.min(Math.round(ratioWidth), Math.round(ratioHeight));
	}

	public static Bitmap decodeSampledBitmap(FileHandle file, int requiredWidth, int requiredHeight, Bitmap.Config preferredConfig) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;

		// blockingGet blocks the calling thread until the stream, opened on the IO scheduler,
		// arrives; any IOException or RuntimeException in either pass returns null.
		try (InputStream is = file.inputStreamJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet())
		{
			BitmapFactory.decodeStream(is, null /* outPadding */, options);
		} catch (IOException | RuntimeException e) {
			return null;
		}

		int sampleSize = calculateSampleSize(options.outWidth, options.outHeight, requiredWidth, requiredHeight);

		// Fresh Options leave inJustDecodeBounds off, and the file is reopened because
		// try-with-resources closed the first stream.
		options = new BitmapFactory.Options();
		options.inPreferredConfig = preferredConfig;
		options.inSampleSize = sampleSize;

		try (InputStream is = file.inputStreamJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet()) {
			return BitmapFactory.decodeStream(is, null /* outPadding */, options);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
