/*
 * Holds the state for a video edit screen. On construction it copies the source FileHandle's
 * stream into a cache temp file on a worker, reads size, rotation, audio and duration metadata
 * plus thumbnails, and publishes a ReadyState through the state flow. startProcessing then trims
 * or mutes the temp copy with VideoTrimmer and/or downscales it with Transcoder, copies the result
 * into a new share FileHandle and publishes ProcessedState. Exceptions from either background job
 * become ErrorState. The shared cancelled flag is checked after each step, and processVideo needs
 * the tempFile that only a finished analyze sets.
 */
package app.transcode;

import app.db.ThreadUtils;
import app.resources.StringResources;
import utils.file.FileHandle;


import android.app.Application;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import androidx.lifecycle.AndroidViewModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoEditViewModel extends AndroidViewModel {
    public final Application application;
    /**
     * Shared between the caller's thread and the worker: cancelProcessing and onCleared set it,
     * each startProcessing resets it, and it is handed to VideoTrimmer and Transcoder as well as
     * checked after each of their runs.
     */
    public final AtomicBoolean cancelled;
    /**
     * These media fields are written by analyze on the worker and keep their defaults (0, false,
     * null) until it finishes.
     */
    public long durationMs;
    public final FileHandle fileHandle;
    public long fileSize;
    public boolean hasAudio;
    public int height;
    public final MutableStateFlow mutableState;
    public final StateFlow state;
    /**
     * Cache copy of the source; processVideo reads from it, and after deleteTempFile clears it
     * processing fails with IllegalStateException.
     */
    public File tempFile;
    /**
     * Owned here: releaseThumbnails recycles these bitmaps, so they must not be used after
     * onCleared.
     */
    public List<? extends Bitmap> thumbnails;
    public int width;
    public static final Companion Companion = new Companion(null);
    private static final int THUMB_WIDTH = 120;
    private static final int THUMB_HEIGHT = 68;
    /**
     * extractThumbnails spreads at most this many frames evenly over the duration, each scaled to
     * the size above.
     */
    private static final int THUMB_COUNT = 12;

    public VideoEditViewModel(Application application, FileHandle fileHandle) {
        super(application);
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(fileHandle, "fileHandle");
        this.application = application;
        this.fileHandle = fileHandle;
        // mutableState is assigned before startAnalysis because the worker writes to it; state
        // exposes the same flow read-only.
        this.mutableState = StateFlowKt.MutableStateFlow(new EditState.LoadingState(null, 1, null));
        this.state = this.mutableState;
        this.cancelled = new AtomicBoolean(false);
        startAnalysis();
    }

    public final void analyze() throws IOException {
        ContentResolver contentResolver = this.application.getContentResolver();
        FileHandle source = this.fileHandle;
        Intrinsics.checkNotNull(contentResolver);
        // Blocks the worker thread until the stream has been opened on the io scheduler; a null
        // result is rejected below.
        Object opened = source.inputStreamJvm(contentResolver).subscribeOn(Schedulers.io()).blockingGet();
        if (opened == null) {
            throw new IllegalStateException("Could not open video input stream");
        }
        InputStream inputStream = (InputStream) opened;
        // A local file lets MediaMetadataRetriever use a path and lets processing reread the video
        // later.
        File tempFile = File.createTempFile("vid_preview_", ".mp4", this.application.getCacheDir());
        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
        try {
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                } else {
                    fileOutputStream.write(buffer, 0, read);
                }
            }
        } catch (Throwable error) {
            try {
                throw error;
            } finally {
                CloseableKt.closeFinally(fileOutputStream, error);
                CloseableKt.closeFinally(inputStream, error);
            }
        }
        CloseableKt.closeFinally(fileOutputStream, null);
        inputStream.close();
        // tempFile is set only after the whole copy succeeded, so processVideo never sees a
        // partial file through it.
        this.tempFile = tempFile;
        this.fileSize = tempFile.length();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(tempFile.getAbsolutePath());
            String durationText = retriever.extractMetadata(9);
            String widthText = retriever.extractMetadata(18);
            String heightText = retriever.extractMetadata(19);
            String hasAudioText = retriever.extractMetadata(16);
            String rotationText = retriever.extractMetadata(24);
            Long parsedDuration;
            // Missing or non-numeric metadata falls back to 0 instead of throwing; the same holds
            // for width, height and rotation.
            this.durationMs = (durationText == null || (parsedDuration = StringsKt.toLongOrNull(durationText)) == null) ? 0L : parsedDuration;
            Integer parsedWidth;
            int videoWidth = (widthText == null || (parsedWidth = StringsKt.toIntOrNull(widthText)) == null) ? 0 : parsedWidth;
            Integer parsedHeight;
            int videoHeight = (heightText == null || (parsedHeight = StringsKt.toIntOrNull(heightText)) == null) ? 0 : parsedHeight;
            int rotation = 0;
            if (rotationText != null) {
                Integer parsedRotation = StringsKt.toIntOrNull(rotationText);
                if (parsedRotation != null) {
                    rotation = parsedRotation;
                }
            }
            // Only the exact string "yes" counts as having audio; null gives false.
            this.hasAudio = Intrinsics.areEqual(hasAudioText, "yes");
            // Portrait rotations swap the stored frame dimensions
            if (rotation != 90 && rotation != 270) {
                this.width = videoWidth;
                this.height = videoHeight;
            } else {
                // For example a stored 1920x1080 frame with rotation 90 is reported as width 1080,
                // height 1920.
                this.width = videoHeight;
                this.height = videoWidth;
            }
            tempFile.length();
            tempFile.getAbsolutePath();
            // Thumbnails are taken from the same retriever before the finally block releases it.
            List<? extends Bitmap> extracted = this.thumbnails = extractThumbnails(retriever, this.durationMs);
            MutableStateFlow mutableStateFlow = this.mutableState;
            long duration = this.durationMs;
            int readyWidth = this.width;
            int readyHeight = this.height;
            boolean audio = this.hasAudio;
            long size = this.fileSize;
            Intrinsics.checkNotNull(tempFile);
            // The ready state carries the temp file as well as the figures and thumbnails read
            // above.
            mutableStateFlow.setValue(new EditState.ReadyState(duration, readyWidth, readyHeight, audio, size, extracted, tempFile));
        } finally {
            // Release errors are swallowed so they cannot hide the result or an exception already
            // in flight.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public final void startAnalysis() {
        VideoEditViewModel viewModel = this;
        // Work is handed to ThreadUtils.runOffMainThread; any exception from analyze ends as
        // ErrorState.
        ThreadUtils.runOffMainThread(() -> runAnalysisSafely(viewModel));
    }

    /**
     * Turns any Exception from analyze into ErrorState rather than letting it escape the worker.
     */
    public static final void runAnalysisSafely(VideoEditViewModel viewModel) {
        try {
            viewModel.analyze();
        } catch (Exception e) {
            viewModel.mutableState.setValue(new EditState.ErrorState(e));
        }
    }

    /**
     * Same pattern for processing; processVideo deletes its intermediate files before the
     * exception reaches here.
     */
    public static final void runProcessingSafely(VideoEditViewModel viewModel, VideoEditParams videoEditParams) {
        try {
            viewModel.processVideo(videoEditParams);
        } catch (Exception e) {
            viewModel.mutableState.setValue(new EditState.ErrorState(e));
        }
    }

    /**
     * Recycles each bitmap not yet recycled and drops the list; a second call finds null and does
     * nothing.
     */
    public final void releaseThumbnails() {
        List<? extends Bitmap> list = this.thumbnails;
        if (list != null) {
            for (Bitmap bitmap : list) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        this.thumbnails = null;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Setting the flag lets a running trim or transcode stop at its next check.
        this.cancelled.set(true);
        releaseThumbnails();
    }

    public final StateFlow getState() {
        return this.state;
    }

    public final void startProcessing(final VideoEditParams params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // Reset so a cancel from an earlier run does not abort this one at once.
        this.cancelled.set(false);
        VideoEditViewModel viewModel = this;
        ThreadUtils.runOffMainThread(() -> runProcessingSafely(viewModel, params));
    }

    public final void processVideo(VideoEditParams videoEditParams) throws IOException {
        ContentResolver contentResolver = this.application.getContentResolver();
        File file = this.tempFile;
        if (file == null) {
            throw new IllegalStateException("No temp file — video not analyzed");
        }
        // Trimming is needed when the start is after 0 or a finite end falls before the full
        // length in microseconds; e.g. durationMs 10000 and end 10000000 is not smaller, so no
        // trim.
        boolean trimRequired = videoEditParams.getTrimStartUs() > 0 || (videoEditParams.getTrimEndUs() != Long.MAX_VALUE && videoEditParams.getTrimEndUs() < this.durationMs * 1000);
        // Resizing only happens when the video is taller than the target, so it never upscales.
        boolean resizeRequired = videoEditParams.getTargetResolution() != Resolution.ORIGINAL && this.height > videoEditParams.getTargetResolution().getHeight();
        boolean muteAudio = videoEditParams.getMuteAudio();
        videoEditParams.getTargetResolution().getWidth();
        videoEditParams.getTargetResolution().getHeight();
        videoEditParams.getTrimStartUs();
        videoEditParams.getTrimEndUs();
        // With nothing to change, the original handle is returned with the analysed duration and
        // size and no file is written.
        if (!trimRequired && !muteAudio && !resizeRequired) {
            this.mutableState.setValue(new EditState.ProcessedState(this.fileHandle, this.durationMs, this.fileSize));
            return;
        }
        String absolutePath = file.getAbsolutePath();
        // Held in an ObjectRef so the transcode progress lambda can see whether a remux step ran.
        final ObjectRef remuxRef = new ObjectRef();
        File transcodeFile = null;
        try {
            // First step: remux to cut the range and/or drop audio.
            if (trimRequired || muteAudio) {
                this.mutableState.setValue(new EditState.ProcessingState(0.0f, this.application.getString(trimRequired ? StringResources.video_edit_trimming : StringResources.video_edit_processing)));
                File remuxFile = File.createTempFile("vid_remux_", ".mp4", this.application.getCacheDir());
                remuxRef.element = remuxFile;
                // An end of Long.MAX_VALUE means up to the end, resolved here to the full duration
                // in microseconds.
                long trimEndUs = videoEditParams.getTrimEndUs() == Long.MAX_VALUE ? this.durationMs * 1000 : videoEditParams.getTrimEndUs();
                Intrinsics.checkNotNull(absolutePath);
                String remuxPath = remuxFile.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(remuxPath, "getAbsolutePath(...)");
                // When only muting, the full range 0 to Long.MAX_VALUE is passed.
                long trimStartUs = trimRequired ? videoEditParams.getTrimStartUs() : 0L;
                long endUs = trimRequired ? trimEndUs : Long.MAX_VALUE;
                AtomicBoolean atomicBoolean = this.cancelled;
                final boolean transcodeFollows = resizeRequired;
                final boolean trimming = trimRequired;
                VideoTrimmer.INSTANCE.trim(absolutePath, remuxPath, trimStartUs, endUs, muteAudio, atomicBoolean, progress -> onRemuxProgress(transcodeFollows, this, trimming, (Float) progress));
                // On cancel the remux output is deleted and the method returns without publishing
                // a result.
                if (this.cancelled.get()) {
                    ((File) remuxRef.element).delete();
                    return;
                }
                // A following transcode reads the remux output instead of the temp copy.
                absolutePath = ((File) remuxRef.element).getAbsolutePath();
            }
            if (resizeRequired) {
                // Progress starts at 0.3 when a remux already filled the first part.
                this.mutableState.setValue(new EditState.ProcessingState(remuxRef.element != null ? 0.3f : 0.0f, this.application.getString(StringResources.video_edit_compressing)));
                File transcodeTarget = File.createTempFile("vid_transcode_", ".mp4", this.application.getCacheDir());
                transcodeFile = transcodeTarget;
                Intrinsics.checkNotNull(absolutePath);
                String transcodePath = transcodeTarget.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(transcodePath, "getAbsolutePath(...)");
                Transcoder.INSTANCE.transcode(absolutePath, transcodePath, videoEditParams.getTargetResolution(), muteAudio, this.cancelled, progress -> onTranscodeProgress(remuxRef, this, (Float) progress));
                if (this.cancelled.get()) {
                    transcodeTarget.delete();
                    File remuxFile = (File) remuxRef.element;
                    if (remuxFile != null) {
                        remuxFile.delete();
                        return;
                    }
                    return;
                }
                // The intermediate remux is dropped once the transcode has its output; the
                // equality check keeps the analysed temp copy from being removed.
                File remuxFile = (File) remuxRef.element;
                if (remuxFile != null && !Intrinsics.areEqual(remuxFile, file)) {
                    ((File) remuxRef.element).delete();
                }
                absolutePath = transcodeTarget.getAbsolutePath();
                transcodeFile = transcodeTarget;
            }
            // Whichever step ran last produced this file.
            File resultFile = new File(absolutePath);
            FileHandle.Companion companion = FileHandle.Companion;
            Intrinsics.checkNotNull(contentResolver);
            // A new share handle is created and the result copied into it; the nested closeFinally
            // calls close both streams and attach any copy error.
            Object created = companion.forShareVideoJvm(contentResolver, null).subscribeOn(Schedulers.io()).blockingGet();
            Intrinsics.checkNotNullExpressionValue(created, "blockingGet(...)");
            FileHandle fileHandle = (FileHandle) created;
            Object opened = fileHandle.outputStreamJvm(contentResolver).subscribeOn(Schedulers.io()).blockingGet();
            Intrinsics.checkNotNullExpressionValue(opened, "blockingGet(...)");
            OutputStream outputStream = (OutputStream) opened;
            FileInputStream fileInputStream = new FileInputStream(resultFile);
            try {
                try {
                    ByteStreamsKt.copyTo(fileInputStream, outputStream, 8192);
                } catch (Throwable copyError) {
                    try {
                        throw copyError;
                    } finally {
                        CloseableKt.closeFinally(outputStream, copyError);
                    }
                }
                CloseableKt.closeFinally(outputStream, null);
            } catch (Throwable error) {
                try {
                    throw error;
                } finally {
                    CloseableKt.closeFinally(fileInputStream, error);
                }
            }
            CloseableKt.closeFinally(fileInputStream, null);
            // Duration is re-read from the result, falling back to the analysed duration when it
            // cannot be parsed.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long resultDurationMs;
            try {
                retriever.setDataSource(absolutePath);
                String durationText = retriever.extractMetadata(9);
                retriever.extractMetadata(18);
                retriever.extractMetadata(19);
                retriever.extractMetadata(24);
                Long parsedDuration;
                resultDurationMs = (durationText == null || (parsedDuration = StringsKt.toLongOrNull(durationText)) == null) ? this.durationMs : parsedDuration;
                new File(absolutePath).length();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            // The size must be read before the deletions below, because resultFile may be the
            // transcode file.
            long resultSize = resultFile.length();
            if (transcodeFile != null) {
                transcodeFile.delete();
            }
            File remuxFile = (File) remuxRef.element;
            // Without a transcode the remux file is the result and is deleted here, after its
            // bytes were copied.
            if (remuxFile != null && !Intrinsics.areEqual(remuxFile, transcodeFile)) {
                ((File) remuxRef.element).delete();
            }
            this.mutableState.setValue(new EditState.ProcessedState(fileHandle, resultDurationMs, resultSize));
        } catch (Throwable processError) {
            if (transcodeFile != null) {
                transcodeFile.delete();
            }
            if (remuxRef.element != null) {
                ((File) remuxRef.element).delete();
            }
            throw processError;
        }
    }

    public final void deleteTempFile() {
        File file = this.tempFile;
        if (file != null) {
            file.delete();
        }
        this.tempFile = null;
    }

    /**
     * Only sets the flag; work stops when a step next checks it.
     */
    public final void cancelProcessing() {
        this.cancelled.set(true);
    }

    /**
     * Estimates output bytes from the source's average bitrate, the trimmed length and a fixed
     * bitrate per target resolution.
     */
    public final long estimateOutputBytes(VideoEditParams params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // Guards the division below; without analysis data the estimate is 0.
        if (this.durationMs <= 0 || this.fileSize <= 0) {
            return 0L;
        }
        // Source bitrate in bits per second
        double sourceBitrate = (this.fileSize * 8.0d) / (this.durationMs / 1000.0d);
        // Example: fileSize 10000000 and durationMs 20000 give 4000000 bps; a 0 to 10000000 µs
        // trim is 10 s, so HD_720 gives min(2000000, 4000000) * 10 / 8 = 2500000 bytes.
        long trimEndUs = params.getTrimEndUs() == Long.MAX_VALUE ? this.durationMs * 1000 : params.getTrimEndUs();
        double trimmedSeconds = (trimEndUs - params.getTrimStartUs()) / 1000000.0d;
        double targetBitrate;
        switch (params.getTargetResolution()) {
            case ORIGINAL:
                targetBitrate = sourceBitrate;
                break;
            case HD_720:
                targetBitrate = 2000000.0d;
                break;
            case SD_480:
                targetBitrate = 1000000.0d;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Taking the minimum keeps the estimate from exceeding the source's own bitrate.
        return (long) ((Math.min(targetBitrate, sourceBitrate) * trimmedSeconds) / 8.0d);
    }

    /**
     * Grabs evenly spaced frames; frames that are null or throw are skipped, so the list can be
     * shorter than THUMB_COUNT.
     */
    public final List<Bitmap> extractThumbnails(MediaMetadataRetriever retriever, long durationMs) {
        if (durationMs <= 0) {
            return CollectionsKt.emptyList();
        }
        ArrayList arrayList = new ArrayList();
        // Example: durationMs 6000 gives 500000 µs spacing, frames at 0, 0.5 s up to 5.5 s.
        long intervalUs = (durationMs * 1000) / THUMB_COUNT;
        for (int index = 0; index < THUMB_COUNT; index++) {
            long timeUs = index * intervalUs;
            try {
                Bitmap frameAtTime = retriever.getFrameAtTime(timeUs, 2);
                if (frameAtTime != null) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(frameAtTime, THUMB_WIDTH, THUMB_HEIGHT, true);
                    Intrinsics.checkNotNullExpressionValue(scaledBitmap, "createScaledBitmap(...)");
                    // createScaledBitmap can return the same object when no scaling is needed, so
                    // the source is recycled only when it differs.
                    if (scaledBitmap != frameAtTime) {
                        frameAtTime.recycle();
                    }
                    arrayList.add(scaledBitmap);
                }
            } catch (Exception ignored) {
                StringBuilder sb = new StringBuilder();
                sb.append("Failed to extract thumbnail at ");
                sb.append(timeUs);
                sb.append(" us");
            }
        }
        return arrayList;
    }

    // The remux step covers the first 30% of the progress when a transcode follows
    public static final Unit onRemuxProgress(boolean transcodeFollows, VideoEditViewModel viewModel, boolean trimming, float progress) {
        // Example: progress 0.5 with a transcode following shows 0.15; without one it shows 0.5.
        float scaled = transcodeFollows ? progress * 0.3f : progress;
        MutableStateFlow mutableStateFlow = viewModel.mutableState;
        String string = viewModel.application.getString(trimming ? StringResources.video_edit_trimming : StringResources.video_edit_processing);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        mutableStateFlow.setValue(new EditState.ProcessingState(scaled, string));
        return Unit.INSTANCE;
    }

    // The transcode step fills what the remux step left of the progress
    public static final Unit onTranscodeProgress(ObjectRef remuxRef, VideoEditViewModel viewModel, float progress) {
        float offset = remuxRef.element != null ? 0.3f : 0.0f;
        // Example: after a remux, progress 0.5 gives 0.3 + 0.5 * 0.7 = 0.65; without a remux it
        // maps straight through.
        float scaled = offset + (progress * (1.0f - offset));
        MutableStateFlow mutableStateFlow = viewModel.mutableState;
        String string = viewModel.application.getString(StringResources.video_edit_compressing);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        mutableStateFlow.setValue(new EditState.ProcessingState(scaled, string));
        return Unit.INSTANCE;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }
    }
}
