/*
 * Re-encodes the first video track of a media file to H.264 at a reduced height and writes it to
 * an MPEG-4 file, copying the first audio track's samples across unchanged unless audio is
 * stripped. The extractor feeds video samples to a decoder, which renders onto the encoder's input
 * surface; encoder output goes to the muxer. The muxer can only start once the encoder reports its
 * real output format, so audio samples read before then are held in memory and flushed at start. A
 * shared cancel flag is polled on each loop pass, and progress is reported as a fraction from 0 to
 * 1.
 */
package app.transcode;

import kotlin.jvm.functions.Function1;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Transcoder {

   /**
    * Shared instance; the class keeps no fields, so all state of a run lives in locals of
    * transcodeTracks.
    */
   public static final Transcoder INSTANCE = new Transcoder();

   /**
    * Opens the input, runs transcodeTracks, and releases the extractor in the finally block even
    * when transcoding throws. The callback may be null; the other reference parameters are checked
    * non-null.
    */
   public final void transcode(String inputPath, String outputPath, Resolution targetResolution, boolean stripAudio, AtomicBoolean cancelFlag, Function1 progressCallback) throws IOException {
      Intrinsics.checkNotNullParameter(inputPath, "inputPath");
      Intrinsics.checkNotNullParameter(outputPath, "outputPath");
      Intrinsics.checkNotNullParameter(targetResolution, "targetResolution");
      Intrinsics.checkNotNullParameter(cancelFlag, "cancelFlag");

      MediaExtractor extractor = new MediaExtractor();
      extractor.setDataSource(inputPath);
      try {
         this.transcodeTracks(extractor, outputPath, targetResolution, stripAudio, cancelFlag, progressCallback);
      } finally {
         extractor.release();
      }
   }

   /**
    * The extractor must already have a data source. Returns without creating the output when no
    * video track exists.
    */
   public final void transcodeTracks(MediaExtractor extractor, String outputPath, Resolution targetResolution, boolean stripAudio, AtomicBoolean cancelFlag, Function1 progressCallback) throws IOException {
      int videoTrack = -1;
      MediaFormat videoFormat = null;
      int audioTrack = -1;
      MediaFormat audioFormat = null;

      int count = extractor.getTrackCount();
      for (int trackIndex = 0; trackIndex < count; ++trackIndex) {
         MediaFormat trackFormat = extractor.getTrackFormat(trackIndex);
         Intrinsics.checkNotNullExpressionValue(trackFormat, "getTrackFormat(...)");
         String mime = trackFormat.getString("mime");
         if (mime == null) {
            continue;
         }

         // Only the first video track and the first audio track are kept, and audio is ignored
         // entirely when stripAudio is set. The prefix match is case-sensitive.
         if (kotlin.text.StringsKt.startsWith(mime, "video/", false) && videoTrack < 0) {
            videoTrack = trackIndex;
            videoFormat = trackFormat;
         } else if (kotlin.text.StringsKt.startsWith(mime, "audio/", false) && !stripAudio && audioTrack < 0) {
            audioTrack = trackIndex;
            audioFormat = trackFormat;
         }
      }

      if (videoTrack < 0 || videoFormat == null) {
         return;
      }

      int srcWidth = videoFormat.getInteger("width");
      int srcHeight = videoFormat.getInteger("height");

      // Detect source rotation
      int rotation = -1;
      // Stays -1 when the key is absent, so the rotation > 0 test below skips the orientation
      // hint.
      if (videoFormat.containsKey("rotation-degrees")) {
         rotation = videoFormat.getInteger("rotation-degrees");
      }

      int colorFormat = -1;
      if (videoFormat.containsKey("color-format")) {
         colorFormat = videoFormat.getInteger("color-format");
      }

      String mime = videoFormat.getString("mime");

      // A duration of 0 turns off the per-sample progress reports, leaving only the final 1.0.
      long durationUs = 0L;
      if (videoFormat.containsKey("durationUs")) {
         durationUs = videoFormat.getLong("durationUs");
      }

      String videoFormatDesc = videoFormat.toString();

      targetResolution.getWidth();
      targetResolution.getHeight();

      // fitSize scales by height alone, keeping the aspect ratio; widths follow from it.
      kotlin.Pair fitted = fitSize(srcWidth, srcHeight, rotation != 90 && rotation != 270 ? targetResolution.getHeight() : targetResolution.getHeight());
      int outWidth = ((Number) fitted.getFirst()).intValue();
      int outHeight = ((Number) fitted.getSecond()).intValue();

      // Example: a fitted height of 720 is not above 720, so it gets 2 Mbps.
      int bitrate = chooseBitrate(outHeight);

      // Video encoder format
      MediaFormat outFormat = MediaFormat.createVideoFormat("video/avc", outWidth, outHeight);
      Intrinsics.checkNotNullExpressionValue(outFormat, "createVideoFormat(...)");
      // Surface color format is needed because frames reach the encoder through
      // createInputSurface, not byte buffers.
      outFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      outFormat.setInteger("bitrate", bitrate);
      outFormat.setInteger("frame-rate", 30);
      // Requests a key frame about every second at the nominal 30 fps.
      outFormat.setInteger("i-frame-interval", 1);

      if (outWidth != srcWidth || outHeight != srcHeight) {
         outFormat.setInteger("width", outWidth);
         outFormat.setInteger("height", outHeight);
      }

      String encoderFormatDesc = outFormat.toString();

      // Encoder
      MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
      Intrinsics.checkNotNullExpressionValue(encoder, "createEncoderByType(...)");
      // CONFIGURE_FLAG_ENCODE configures this codec as an encoder. The input surface can only be
      // created after configure and before start, so this order must stay.
      encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      Surface inputSurface = encoder.createInputSurface();
      Intrinsics.checkNotNullExpressionValue(inputSurface, "createInputSurface(...)");
      MediaCodec decoder = null;
      MediaMuxer muxer = null;
      // True only between muxer.start and muxer.stop; the finally block uses it to decide whether
      // stop is still owed.
      boolean muxerStarted = false;
      try {
      encoder.start();

      String encoderName = encoder.getName();

      // Clear rotation from decoder input
      if (videoFormat.containsKey("rotation-degrees")) {
         // The orientation reaches the output through the muxer hint below, so the decoder is
         // configured with the key set to 0.
         videoFormat.setInteger("rotation-degrees", 0);
      }

      // Decoder
      if (videoFormat.containsKey("rotation-degrees")) {
         videoFormat.setInteger("rotation-degrees", 0);
      }

      String decoderMime = videoFormat.getString("mime");
      if (decoderMime == null) {
         decoderMime = "video/avc";
      }

      decoder = MediaCodec.createDecoderByType(decoderMime);
      Intrinsics.checkNotNullExpressionValue(decoder, "createDecoderByType(...)");
      // Passing the encoder's input surface makes decoded frames flow straight into the encoder
      // without copying through app buffers.
      decoder.configure(videoFormat, inputSurface, null, 0);
      decoder.start();

      // Muxer
      muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

      // Set rotation hint so video player displays correctly oriented
      if (rotation > 0) {
         muxer.setOrientationHint(rotation);
      }

      // Configure audio track for passthrough
      int muxAudioTrackIndex = -1;
      if (audioTrack >= 0 && audioFormat != null) {
         // Audio must be selected so its samples appear interleaved with video when the extractor
         // advances.
         extractor.selectTrack(audioTrack);
         // Audio is added before start because MediaMuxer accepts tracks only before it starts;
         // the video track is added later from the encoder's actual format.
         muxAudioTrackIndex = muxer.addTrack(audioFormat);
      }

      // Select video track for reading
      extractor.selectTrack(videoTrack);

      // Buffer for audio samples that arrive before muxer starts
      List<PendingAudioSample> pendingAudioSamples = new ArrayList<>();

      int muxVideoTrackIndex = -1;
      boolean extractorDone = false;
      boolean decoderDone = false;
      boolean encoderDone = false;

         ByteBuffer byteBuffer = ByteBuffer.allocate(1048576);
         MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

         // Each pass does one step of each stage with 10 ms timeouts, so no stage blocks the
         // others for long and cancellation is seen promptly.
         while (!encoderDone && !cancelFlag.get()) {
            // Feed extractor -> decoder (video only)
            if (!extractorDone) {
               int inputIndex = decoder.dequeueInputBuffer(10000L);
               if (inputIndex >= 0) {
                  ByteBuffer buf = decoder.getInputBuffer(inputIndex);
                  if (buf != null) {
                     // Advance to the next video sample
                     while (true) {
                        // Skips forward to the next video sample. Any audio met on the way is
                        // written, or buffered if the muxer hasn't started. A negative index means
                        // end of input, which then reads as size < 0 below.
                        if (extractor.getSampleTrackIndex() == videoTrack) {
                           break;
                        }
                        if (extractor.getSampleTrackIndex() < 0) {
                           break;
                        }
                        // Audio sample - buffer or write to muxer if ready
                        if (muxAudioTrackIndex >= 0 && extractor.getSampleTrackIndex() == audioTrack) {
                           if (muxerStarted) {
                              writeSample(extractor, muxer, muxAudioTrackIndex);
                           } else {
                              bufferAudioSample(extractor, pendingAudioSamples);
                           }
                        }
                        extractor.advance();
                     }
                     int sampleSize = extractor.readSampleData(buf, 0);
                     if (sampleSize < 0) {
                        // No more video samples
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        extractorDone = true;
                     } else {
                        long sampleTime = extractor.getSampleTime();
                        decoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0);

                        // Progress calculation
                        if (progressCallback != null && durationUs > 0L) {
                           // Example: a sample at 3,000,000 µs of a 10,000,000 µs clip reports
                           // 0.3. The cap at 0.95 holds back 1.0 until the end.
                           float progress = (float) sampleTime / (float) durationUs;
                           float fraction = RangesKt.coerceIn(progress, 0.0f, 0.95f);
                           progressCallback.invoke(fraction);
                        }

                        extractor.advance();
                     }
                  }
               }
            }

            // Feed decoder -> encoder
            if (!decoderDone) {
               MediaCodec.BufferInfo decoderBufferInfo = new MediaCodec.BufferInfo();
               int outputIndex = decoder.dequeueOutputBuffer(decoderBufferInfo, 10000L);
               // Negative codes such as format changes are ignored here; only real buffer indices
               // are handled.
               if (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER && outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && outputIndex >= 0) {
                  boolean eos = (decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                  // Rendering to the surface hands the frame to the encoder. The end-of-stream
                  // buffer carries no frame, so it is released without rendering.
                  decoder.releaseOutputBuffer(outputIndex, !eos);
                  if (eos) {
                     // The encoder gets no input buffers from a surface, so end of stream must be
                     // signalled this way.
                     encoder.signalEndOfInputStream();
                     decoderDone = true;
                  }
               }
            }

            // Drain encoder -> muxer
            int encoderOutputIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
            // INFO_OUTPUT_FORMAT_CHANGED: that format, not the one configured above, is what the
            // muxer needs for the video track.
            if (encoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               // Reached once per encoder; the guard keeps the muxer from being started twice.
               if (!muxerStarted) {
                  MediaFormat actualFormat = encoder.getOutputFormat();
                  muxVideoTrackIndex = muxer.addTrack(actualFormat);
                  muxer.start();
                  muxerStarted = true;

                  // Muxer has started: write the buffered audio samples
                  if (muxAudioTrackIndex >= 0) {
                     // The buffered samples keep their original timestamps and flags, so they land
                     // in the audio track as if written live.
                     for (PendingAudioSample sample : pendingAudioSamples) {
                        ByteBuffer body = ByteBuffer.wrap(sample.getData());
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.size = sample.getData().length;
                        info.offset = 0;
                        info.presentationTimeUs = sample.getTimeUs();
                        info.flags = sample.getFlags();
                        muxer.writeSampleData(muxAudioTrackIndex, body, info);
                     }
                     pendingAudioSamples.clear();
                  }
               }
               continue;
            }
            if (encoderOutputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
               continue;
            }
            // Output that arrives before the muxer starts, or has zero size, is released without
            // being written.
            if (encoderOutputIndex >= 0) {
               ByteBuffer outputBuf = encoder.getOutputBuffer(encoderOutputIndex);
               // Position and limit confine the write to the valid region reported in bufferInfo.
               if (outputBuf != null && bufferInfo.size > 0 && muxerStarted) {
                  outputBuf.position(bufferInfo.offset);
                  outputBuf.limit(bufferInfo.offset + bufferInfo.size);
                  muxer.writeSampleData(muxVideoTrackIndex, outputBuf, bufferInfo);
               }
               boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
               // Released with render=false since encoder output is compressed data, not a
               // displayable frame.
               encoder.releaseOutputBuffer(encoderOutputIndex, false);
               if (eos) {
                  encoderDone = true;
               }
            }
         }

         // Copy any remaining audio samples after video encoding is done
         if (muxerStarted && muxAudioTrackIndex >= 0 && !cancelFlag.get()) {
            // After the last video sample, only audio samples remain to be read; these are written
            // until the extractor reaches the end.
            copyRemainingSamples(extractor, muxer, muxAudioTrackIndex, audioTrack);
         }

         // A cancelled output is deleted by the caller, so only a finished one must finalize.
         if (muxerStarted && !cancelFlag.get()) {
            muxer.stop();
            // Cleared so the finally block does not stop the muxer a second time.
            muxerStarted = false;
         }

         if (progressCallback != null) {
            // Also reported when the loop ends on cancellation.
            progressCallback.invoke(1.0f);
         }
      } finally {
         // Each stop and release has its own try so one failure does not skip freeing the other
         // codec, the surface or the muxer.
         try {
            decoder.stop();
         } catch (Exception ignored) {
         }
         try {
            decoder.release();
         } catch (Exception ignored) {
         }
         try {
            encoder.stop();
         } catch (Exception ignored) {
         }
         try {
            encoder.release();
         } catch (Exception ignored) {
         }
         inputSurface.release();
         if (muxerStarted) {
            try {
               muxer.stop();
            } catch (Exception ignored) {
            }
         }
         try {
            muxer.release();
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Copies the current sample out of a fresh 64 KiB buffer into an exactly sized array, since the
    * data must outlive this call. Empty reads and end of input (size ≤ 0) add nothing. The caller
    * advances the extractor.
    */
   public final void bufferAudioSample(MediaExtractor extractor, List buffer) {
      ByteBuffer byteBuffer = ByteBuffer.allocate(65536);
      int size = extractor.readSampleData(byteBuffer, 0);
      if (size > 0) {
         byte[] data = new byte[size];
         // Rewinds to 0 so get copies the first size bytes that readSampleData wrote.
         byteBuffer.position(0);
         byteBuffer.get(data);
         buffer.add(new PendingAudioSample(data, extractor.getSampleTime(), extractor.getSampleFlags()));
      }
   }

   /**
    * Writes the current sample straight to the muxer, which must already be started. Does not
    * advance the extractor, and skips samples of size ≤ 0.
    */
   public final void writeSample(MediaExtractor extractor, MediaMuxer muxer, int muxTrackIndex) {
      ByteBuffer byteBuffer = ByteBuffer.allocate(65536);
      int size = extractor.readSampleData(byteBuffer, 0);
      if (size > 0) {
         MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
         bufferInfo.size = size;
         bufferInfo.offset = 0;
         bufferInfo.presentationTimeUs = extractor.getSampleTime();
         bufferInfo.flags = extractor.getSampleFlags();
         muxer.writeSampleData(muxTrackIndex, byteBuffer, bufferInfo);
      }
   }

   /**
    * Loops until the extractor runs out of samples, advancing past every sample but writing only
    * those from audioTrack.
    */
   public final void copyRemainingSamples(MediaExtractor extractor, MediaMuxer muxer, int muxTrackIndex, int audioTrack) {
      while (extractor.getSampleTrackIndex() >= 0) {
         if (extractor.getSampleTrackIndex() == audioTrack) {
            writeSample(extractor, muxer, muxTrackIndex);
         }
         extractor.advance();
      }
   }

   /**
    * Returns the source size unchanged when it already fits. Otherwise it scales width by the same
    * factor as height and rounds both down to a multiple of 16. Example: 1280x720 to 480 gives
    * scale 0.6667, width 853, which rounds down to 848, so 848x480.
    */
   public final kotlin.Pair fitSize(int srcWidth, int srcHeight, int targetHeight) {
      if (srcHeight <= targetHeight) {
         return new kotlin.Pair(srcWidth, srcHeight);
      } else {
         float scale = (float) targetHeight / (float) srcHeight;
         int newWidth = (int) ((float) srcWidth * scale);
         int newHeight = targetHeight;
         // Round down to a multiple of 16
         newWidth = newWidth & 0x7ffffff0;
         newHeight = newHeight & 0x7ffffff0;
         // Rounding sends any width or height under 16 to 0; they are raised to 2 so the encoder
         // never sees a zero dimension.
         if (newWidth <= 0) {
            newWidth = 2;
         }
         if (newHeight <= 0) {
            newHeight = 2;
         }
         return new kotlin.Pair(newWidth, newHeight);
      }
   }

   /**
    * Three tiers chosen by output height: above 720 gets 4 Mbps, above 480 gets 2 Mbps, anything
    * else 1 Mbps. Example: 1080 picks 4 Mbps and 480 picks 1 Mbps.
    */
   public final int chooseBitrate(int height) {
      if (height > 720) {
         return 4000000;
      } else {
         return height > 480 ? 2000000 : 1000000;
      }
   }

   /**
    * Holds one audio sample's bytes, presentation time in microseconds and extractor flags until
    * the muxer can accept it.
    */
   public static final class PendingAudioSample {
      public final byte[] data;
      public final long timeUs;
      public final int flags;

      public PendingAudioSample(byte[] data, long timeUs, int flags) {
         Intrinsics.checkNotNullParameter(data, "data");
         this.data = data;
         this.timeUs = timeUs;
         this.flags = flags;
      }

      public final byte[] getData() {
         return this.data;
      }

      public final int getFlags() {
         return this.flags;
      }

      public final long getTimeUs() {
         return this.timeUs;
      }

      @Override
      public String toString() {
         return "PendingAudioSample(data=" + Arrays.toString(this.data) + ", timeUs=" + this.timeUs + ", flags=" + this.flags + ")";
      }

      @Override
      public int hashCode() {
         // Hashes the array by content, then folds in time and flags with the usual 31 multiplier.
         int result = Arrays.hashCode(this.data);
         result = result * 31 + Long.hashCode(this.timeUs);
         result = result * 31 + this.flags;
         return result;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof PendingAudioSample)) {
            return false;
         } else {
            PendingAudioSample that = (PendingAudioSample) other;
            if (!Intrinsics.areEqual(this.data, that.data)) {
               return false;
            } else if (this.timeUs != that.timeUs) {
               return false;
            } else {
               return this.flags == that.flags;
            }
         }
      }
   }
}
