/*
 * Copies a time window of a media file into a new MPEG-4 file by moving encoded samples,
 * optionally leaving audio tracks out. trim opens the extractor and muxer, hands both to
 * copySamples, then attempts to stop and release them in a finally block. copySamples registers
 * the wanted tracks, starts the muxer, seeks near the window start and writes samples with
 * timestamps shifted so the window begins at zero. It stops on cancellation, end of input or a
 * sample past the window end, reporting progress as a fraction of the window length.
 */
package app.transcode;

import kotlin.jvm.functions.Function1;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoTrimmer {
   /**
    * The single shared instance is created in the static initializer; the class has no other
    * fields, so calls share no state.
    */
   public static final VideoTrimmer INSTANCE;

   public final void copySamples(
      MediaExtractor extractor, MediaMuxer muxer, long trimStartUs, long trimEndUs, boolean muteAudio, AtomicBoolean cancelFlag, Function1 onProgress
   ) {
      int trackCount = extractor.getTrackCount();
      ArrayList<TrackMapping> mappings = new ArrayList<>();
      int videoTrackIndex = -1;
      int rotation = 0;

      // Each selected track gets its own mapping, because muxer track numbers come from addTrack
      // and need not equal the source numbers.
      for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
         MediaFormat format = extractor.getTrackFormat(trackIndex);
         Intrinsics.checkNotNullExpressionValue(format, "getTrackFormat(...)");
         String mime = format.getString("mime");
         if (mime != null) {
            // Tracks without a mime are skipped. With muteAudio set, tracks that StringsKt.C matches
            // against "audio/" are neither selected nor added.
            if (!(muteAudio && StringsKt.startsWith(mime, "audio/", false))) {
               if (StringsKt.startsWith(mime, "video/", false)) {
                  if (format.containsKey("rotation-degrees")) {
                     rotation = format.getInteger("rotation-degrees");
                  }
                  // If several video tracks exist, the last one supplies both the rotation and the
                  // index used for the duration fallback.
                  videoTrackIndex = trackIndex;
               }

               extractor.selectTrack(trackIndex);
               int outputTrackIndex = muxer.addTrack(format);
               mappings.add(new TrackMapping(trackIndex, outputTrackIndex));
            }
         }
      }

      if (rotation != 0) {
         muxer.setOrientationHint(rotation);
      }

      // With no usable track the method returns before muxer.start and without any progress
      // callback, leaving cleanup to trim.
      if (mappings.isEmpty()) {
         return;
      }

      muxer.start();
      if (trimStartUs > 0L) {
         // Seeking to the previous sync sample means samples earlier than trimStartUs can be
         // read, and their relative time is negative.
         extractor.seekTo(trimStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
      }

      // Long.MAX_VALUE means "no end bound": the clip length then comes from the video track.
      boolean hasEnd = trimEndUs != Long.MAX_VALUE;
      long durationUs;
      if (hasEnd) {
         // Example: a window from 2,000,000 to 5,000,000 us gives a 3,000,000 us length, used as
         // the progress denominator.
         durationUs = trimEndUs - trimStartUs;
      } else {
         // Stays 0 when there is no video track or no duration key, and a length of 0 or less
         // turns off fractional progress below.
         durationUs = 0L;
         if (videoTrackIndex >= 0) {
            MediaFormat videoFormat = extractor.getTrackFormat(videoTrackIndex);
            Intrinsics.checkNotNullExpressionValue(videoFormat, "getTrackFormat(...)");
            if (videoFormat.containsKey("durationUs")) {
               durationUs = videoFormat.getLong("durationUs") - trimStartUs;
            }
         }
      }

      ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

      while (!cancelFlag.get()) {
         int sampleTrackIndex = extractor.getSampleTrackIndex();
         if (sampleTrackIndex < 0) {
            break;
         }

         long sampleTime = extractor.getSampleTime();
         // The comparison is strict, so a sample stamped exactly at trimEndUs is still written;
         // the first later sample ends copying for every track, not only its own.
         if (hasEnd && sampleTime > trimEndUs) {
            break;
         }

         TrackMapping mapping = null;
         for (int i = 0; i < mappings.size(); i++) {
            TrackMapping candidate = mappings.get(i);
            if (candidate.getInputTrackIndex() == sampleTrackIndex) {
               mapping = candidate;
               break;
            }
         }

         if (mapping == null) {
            extractor.advance();
         } else {
            int sampleSize = extractor.readSampleData(buffer, 0);
            if (sampleSize < 0) {
               extractor.advance();
            } else {
               info.size = sampleSize;
               info.offset = 0;
               // Continuing the example, a sample at 3,500,000 us becomes 1,500,000 us and reports
               // 0.5; one at 1,800,000 us, read because of the sync seek, is written at time 0 and
               // reports 0.
               long relativeTimeUs = sampleTime - trimStartUs;
               info.presentationTimeUs = RangesKt.coerceAtLeast(relativeTimeUs, 0L);
               info.flags = extractor.getSampleFlags();
               muxer.writeSampleData(mapping.getOutputTrackIndex(), buffer, info);
               if (onProgress != null && durationUs > 0L) {
                  onProgress.invoke(RangesKt.coerceIn((float)relativeTimeUs / (float)durationUs, 0.0F, 1.0F));
               }

               extractor.advance();
            }
         }
      }

      // A finished copy must finalize; a failure here reaches the caller instead of leaving a
      // corrupt file. A cancelled one is deleted by the caller.
      if (!cancelFlag.get()) {
         muxer.stop();
      }

      if (onProgress != null) {
         // This call also runs after cancellation, so listeners receive 1.0 whether the copy
         // finished or stopped early.
         onProgress.invoke(1.0F);
      }
   }

   public final void trim(
      String inputPath, String outputPath, long trimStartUs, long trimEndUs, boolean muteAudio, AtomicBoolean cancelFlag, Function1 onProgress
   ) throws IOException {
      Intrinsics.checkNotNullParameter(inputPath, "inputPath");
      Intrinsics.checkNotNullParameter(outputPath, "outputPath");
      Intrinsics.checkNotNullParameter(cancelFlag, "cancelFlag");
      // The extractor is created before anything can fail; if setDataSource or the muxer
      // constructor throws, only the extractor exists, and it is released before the exception is
      // rethrown.
      MediaExtractor extractor = new MediaExtractor();
      MediaMuxer muxer;
      try {
         extractor.setDataSource(inputPath);
         muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      } catch (IOException | RuntimeException e) {
         extractor.release();
         throw e;
      }

      try {
         copySamples(extractor, muxer, trimStartUs, trimEndUs, muteAudio, cancelFlag, onProgress);
      } finally {
         // Stop and release failures are swallowed, so the extractor is still released and any
         // exception from copySamples is the one that propagates.
         try {
            muxer.stop();
         } catch (Exception ignored) {
         }

         try {
            muxer.release();
         } catch (Exception ignored) {
         }

         extractor.release();
      }
   }

   static {
      INSTANCE = new VideoTrimmer();
   }
}
