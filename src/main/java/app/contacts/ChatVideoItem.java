package app.contacts;

import app.chat.ChatActions;
import app.db.ViewUtils;
import app.db.ImageSizes;
import app.db.Jid;
import app.db.ThreadUtils;
import app.db.TimeFormatter;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import adapters.MessageAdapter;

import com.bumptech.glide.signature.ObjectKey;

import app.items.ChatItem;
import app.chat.MessageState;

import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.util.Objects;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import views.CircularVideoView;

/**
 * ChatItem implementation for video messages.
 * Supports sent (outgoing) and received (incoming) videos, including selfie videos
 * that play inline.
 */
public final class ChatVideoItem implements ChatItem {

    // ── Identity ─────────────────────────────────────────────────
    private long messageId;       // globally-unique message UUID
    private long chatSeq;
    private final Jid contact;            // sender / recipient
    private final String conversationId;  // conversation key

    // ── Display ──────────────────────────────────────────────────
    private long timestamp;
    private String timeLabel;   // pre-computed
    private String dateLabel;   // pre-computed
    private final ChatModel.MessageType messageType;
    private MessageState.ChatItemListener status;

    // ── Media identifiers ────────────────────────────────────────
    private volatile String fileKey;
    /**
     * Media and thumbnail ids and keys are volatile, so a write from any thread is seen by the
     * next read during binding.
     */
    private volatile long fileId;
    private final long fileSize;
    private String localPath;    // local video file path (immediate display)

    // ── Thumbnail ────────────────────────────────────────────────
    private volatile long thumbnailFileId;
    private volatile String thumbnailKey;

    // ── Video metadata ───────────────────────────────────────────
    private final long durationMs;
    private final int width;
    private final int height;

    // ── Upload state ─────────────────────────────────────────────
    private long totalBytes;
    private long uploadedBytes;

    // ── Caption (optional text accompanying the video) ───────────
    private String caption;

    // ── Quote reply ──────────────────────────────────────────────
    private long quotedMessageId;

    // ── Selfie video note ────────────────────────────────────────
    private final boolean selfie;

    // ── Sender identity (group chats) ───────────────────────────
    private String primaryName;    // display name from account
    private String secondaryName;  // device nickname
    private boolean showSenderName;

    // ── Edit and forward state ──────────────────────────────────
    private boolean edited;
    private long editTime;
    private boolean forwarded;  // true if this message was forwarded from another chat

    // ── Adapter position ────────────────────────────────────────
    private int adapterPosition;

    /**
     * Constructs a new chat video item.
     */
    public ChatVideoItem(final String conversationId, final Jid contact, final long timestamp,
                         final ChatModel.MessageType messageType, final MessageState.ChatItemListener status,
                         final String fileKey, final long fileId, final long fileSize,
                         final long durationMs, final int width, final int height,
                         final long thumbnailFileId, final String thumbnailKey,
                         final boolean selfie) {
        this.conversationId   = conversationId;
        this.contact          = contact;
        this.timestamp        = timestamp;
        this.messageType      = messageType;
        this.status           = status;
        this.fileKey          = fileKey;
        this.fileId           = fileId;
        this.fileSize         = fileSize;
        this.durationMs       = durationMs;
        this.width            = width;
        this.height           = height;
        this.thumbnailKey     = thumbnailKey;
        this.thumbnailFileId  = thumbnailFileId;
        this.selfie           = selfie;
        // Both labels are computed once here and again in setTimestamp, never during binding.
        this.dateLabel        = TimeFormatter.formatShortDateTime(timestamp);
        this.timeLabel        = TimeFormatter.formatFileDate(timestamp);
    }


    // ── Private helpers ──────────────────────────────────────────

    /**
     * Shows the inline player if the video is cached, otherwise starts downloading it.
     */
    private void playOrDownload(final CircularVideoView player, final ImageView thumb,
                                final ImageView placeholder, final ImageView playButton,
                                final TextView durationText, final View anchorView) {
        // Every tap on an uncached video shows a toast and makes another download request.
        final Context ctx = anchorView.getContext();
        // This uses the same "mp4" cache file that getView checks, so a finished download is found
        // on the next tap.
        final File videoFile = ChatModel.mediaFile(fileId, "mp4");
        if (videoFile != null && videoFile.exists()) {
            showVideo(ctx, videoFile, player, thumb, placeholder, playButton, durationText);
        } else {
            // Not cached — download first
            Toast.makeText(ctx, StringResources.chat_downloading, Toast.LENGTH_SHORT).show();
            ChatModel.getInstance().downloadMedia(conversationId, fileId, fileKey, "mp4",
                    new VideoFileConsumer(ctx, player, thumb, placeholder, playButton, durationText));
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Interfaces
    // ═══════════════════════════════════════════════════════════════

    /**
     * Listener for video-specific actions.
     */
    public interface VideoActionListener {
        void onCancelUpload(long chatSeq);
    }

    // ── Static shared state ──────────────────────────────────────

    private static VideoActionListener videoActionListener;
    private static GranularRoundedCorners sentBubbleRadii;
    private static GranularRoundedCorners receivedBubbleRadii;
    private static final CenterCrop cropTransform = new CenterCrop();
    /**
     * This field is shared by every instance; see the auto-download step in getView.
     */
    private static final AtomicBoolean retryScheduled = new AtomicBoolean(false);
    private static float lastDensity = -1;

    // ═══════════════════════════════════════════════════════════════
    // Static setter
    // ═══════════════════════════════════════════════════════════════

    /**
     * Sets the global video action listener.
     *
     * @param videoActionListener The listener for video actions
     */
    public static void setVideoActionListener(final VideoActionListener videoActionListener) {
        ChatVideoItem.videoActionListener = videoActionListener;
    }

    // ═══════════════════════════════════════════════════════════════
    // Static utility methods
    // ═══════════════════════════════════════════════════════════════

    /**
     * Toggles visibility of the loading scrim and spinner
     * and the play button / duration text.  When loading, the play controls
     * are hidden and vice-versa.
     */
    private static void setPlaceholderVisibility(final ViewHolder holder, final boolean isPlaceholder) {
        ViewHolder.getMeasureTag(holder);
        holder.loadingScrim.getVisibility();
        holder.loadingSpinner.getVisibility();
        holder.loadingScrim.setVisibility(isPlaceholder ? View.VISIBLE : View.GONE);
        holder.loadingSpinner.setVisibility(isPlaceholder ? View.VISIBLE : View.GONE);
        holder.duration.setVisibility(isPlaceholder ? View.GONE : View.VISIBLE);
        // The play icon is optional in the layouts, so it may be null.
        if (holder.playIcon != null) {
            holder.playIcon.setVisibility(isPlaceholder ? View.GONE : View.VISIBLE);
        }
    }

    // ── Utility helpers ──────────────────────────────────────────

    /**
     * Shows the inline VideoView with the cached video file and starts playback.
     */
    private static void showVideo(final Context ctx, final File file,
                                  final CircularVideoView player,
                                  final ImageView thumb, final ImageView placeholder,
                                  final ImageView playButton, final TextView durationText) {
        // The authority must match the FileProvider declared for this package. getUriForFile
        // throws IllegalArgumentException when the file lies outside the provider's configured
        // paths.
        final Uri videoUri = FileProvider.getUriForFile(ctx,
                ctx.getPackageName() + ".provider", file);
        thumb.setVisibility(View.GONE);
        if (placeholder != null) placeholder.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);
        player.setVisibility(View.VISIBLE);
        if (playButton != null) playButton.setVisibility(View.GONE);
        player.setOnCompletionListener(() -> {
            // Reset when playback finishes, show poster
            player.setVideoUri(videoUri, false);
            player.setVisibility(View.VISIBLE);
            thumb.setVisibility(View.GONE);
            if (placeholder != null) placeholder.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.VISIBLE);
            if (playButton != null) playButton.setVisibility(View.GONE);
        });
        player.setVideoUri(videoUri, true); // autoplay
    }

    public static void resetRetryFlag(long seq, File file) {
        retryScheduled.set(false);
    }

    /**
     * Re-dispatches showVideo to the main thread (used from download callbacks).
     */
    public static void showVideoOnMainThread(final Context ctx, final CircularVideoView player,
                                             final ImageView thumb, final ImageView placeholder,
                                             final ImageView playButton, final TextView durationText,
                                             final File file) {
        // View changes must run on the main thread; download callbacks may arrive on another
        // thread.
        ThreadUtils.postToMain(() -> {
            showVideo(ctx, file, player, thumb, placeholder, playButton, durationText);
        });
    }

    /**
     * Constrains a TextView's width to match the video thumbnail width,
     * minus its horizontal margins. Also sets maxWidth to the same value.
     * No-op if the view is null or the width is not positive.
     */
    private static void fitTextWidth(final TextView tv, int availableWidth) {
        // The caption is sized to the image width. Null views and widths of 0 or less are ignored.
        if (tv == null) return;
        if (availableWidth <= 0) return;

        final android.view.ViewGroup.LayoutParams lp = tv.getLayoutParams();

        if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
            android.view.ViewGroup.MarginLayoutParams mlp =
                    (android.view.ViewGroup.MarginLayoutParams) lp;
            // Margins are taken off the available width, with a floor of 1px. For example, 300
            // minus margins of 8 and 8 gives 284.
            int adjusted = availableWidth - mlp.leftMargin - mlp.rightMargin;
            if (adjusted < 1) adjusted = 1;
            availableWidth = adjusted;
            mlp.width = adjusted;
            tv.setLayoutParams(mlp);
        } else if (lp != null) {
            lp.width = availableWidth;
            tv.setLayoutParams(lp);
        }

        // maxWidth catches the case where text has no spaces to break on
        tv.setMaxWidth(availableWidth);
        // The layout params change above needs a new layout pass to take effect.
        tv.requestLayout();
    }

    /**
     * Builds the diagnostic description string.
     */
    private String describe() {
        return "uuid=" + messageId + 
               " csm=" + chatSeq +
               " ts=" + timestamp +
               " type=" + messageType +
               " selfie=" + selfie +
               " fm=" + fileId +
               " thumbFm=" + thumbnailFileId +
               " media=" + width + "x" + height +
               " capLen=" + (caption != null ? caption.length() : 0);
    }

    // ═══════════════════════════════════════════════════════════════
    // Getters / Setters
    // ═══════════════════════════════════════════════════════════════

    /**
     * Returns the video width in pixels.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the primary name (account name) of the sender, or null.
     */
    public String getPrimaryName() {
        return primaryName;
    }

    /**
     * Returns the combined sender display name for UI display.
     */
    public String getDisplayName() {
        // If both names are equal, " 2" is appended instead of repeating the name, for example
        // "Ann" and "Ann" give "Ann 2". If only one name is set, that one is returned, and null is
        // returned when neither is.
        if (primaryName != null && secondaryName != null) {
            return primaryName.equals(secondaryName)
                    ? primaryName + " 2"
                    : primaryName + " " + secondaryName;
        }
        if (primaryName != null) return primaryName;
        if (secondaryName != null) return secondaryName;
        return null;
    }

    /**
     * Returns the file ID of the video thumbnail.
     */
    public long getThumbnailFileId() {
        return thumbnailFileId;
    }

    /**
     * Controls whether the sender name is shown (for consecutive message grouping).
     */
    @Override
    public void setSeparatorVisible(final boolean showSenderName) {
        this.showSenderName = showSenderName;
    }

    // ── ChatItem interface ───────────────────────────────────────

    /**
     * Updates the current upload status for the video item.
     */
    @Override
    public void setState(final MessageState.ChatItemListener status) {
        this.status = status;
    }

    /**
     * Returns the decryption key for the video thumbnail.
     */
    public String getThumbnailKey() {
        return thumbnailKey;
    }

    /**
     * Returns the total bytes of the file being uploaded.
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Returns true if this is a selfie video.
     */
    public boolean isSelfie() {
        return selfie;
    }

    /**
     * Returns the conversation-scoped chat sequence number.
     */
    @Override
    public long getMessageId() {
        return chatSeq;
    }

    /**
     * Returns the contact for this video message.
     */
    @Override
    public Jid getSenderId() {
        return contact;
    }

    /**
     * Sets the number of uploaded bytes for the file being uploaded.
     */
    public void setUploadedBytes(final long uploadedBytes) {
        this.uploadedBytes = uploadedBytes;
    }

    /**
     * Sets the optional caption text for this video message.
     */
    public void setCaption(final String caption) {
        this.caption = caption;
    }

    /**
     * Sets the time when the message was last edited.
     */
    public void setEditTime(final long editTime) {
        this.editTime = editTime;
    }

    /**
     * Sets whether this video message has been edited.
     */
    public void setEdited(final boolean edited) {
        this.edited = edited;
    }

    /**
     * Sets whether this message is a forward from another chat.
     */
    public void setForwarded(final boolean forwarded) {
        this.forwarded = forwarded;
    }

    /**
     * Sets the file ID of the video.
     */
    public void setFileId(final long fileId) {
        this.fileId = fileId;
    }

    /**
     * Updates the decryption key for the video file.
     */
    public void setFileKey(final String fileKey) {
        this.fileKey = fileKey;
    }

    /**
     * Sets the local filesystem path for an outgoing video.
     */
    public void setLocalPath(final String localPath) {
        this.localPath = localPath;
    }

    /**
     * Sets the primary name of the sender (account name).
     */
    public void setPrimaryName(final String primaryName) {
        this.primaryName = primaryName;
    }

    /**
     * Sets the secondary name of the sender (device name).
     */
    public void setSecondaryName(final String secondaryName) {
        this.secondaryName = secondaryName;
    }

    /**
     * Sets the quoted message ID for reply context.
     */
    public void setQuotedMessageId(final long quotedMessageId) {
        this.quotedMessageId = quotedMessageId;
    }

    /**
     * Sets the file ID of the video thumbnail.
     */
    public void setThumbnailFileId(final long thumbnailFileId) {
        this.thumbnailFileId = thumbnailFileId;
    }

    /**
     * Returns the message timestamp.
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Updates the decryption key for the video thumbnail.
     */
    public void setThumbnailKey(final String thumbnailKey) {
        this.thumbnailKey = thumbnailKey;
    }

    /**
     * Sets the total bytes for the file being uploaded.
     */
    public void setTotalBytes(final long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * Returns the preview text shown in the chats list.
     */
    @Override
    public String getTitle() {
        // An empty caption counts as no caption.
        if (caption != null && !caption.isEmpty()) {
            return caption;
        }
        // When no caption, show "Video" or "Selfie video" for chat-list preview
        return selfie ? "Selfie video" : "Video";
    }

    /**
     * Sets the adapter position.
     */
    public void setPosition(final int position) {
        this.adapterPosition = position;
    }

    /**
     * Sets the globally-unique message UUID.
     */
    public void setRowId(final long id) {
        this.messageId = id;
    }

    /**
     * Returns the conversation ID this video message belongs to.
     */
    @Override
    public String getChatId() {
        return conversationId;
    }

    /**
     * Sets the conversation-scoped chat sequence number.
     */
    @Override
    public void setMessageId(final long chatSeq) {
        this.chatSeq = chatSeq;
    }

    /**
     * Creates or recycles the video bubble row and attaches per-message widget state.
     */
    @Override
    public View getView(final View recycled, final LayoutInflater inflater, final ViewGroup parent) {
        View row;
        ViewHolder holder;

        if (recycled == null) {
            // Inflate the layout that matches message direction and selfie style
            final int layoutId;
            if (selfie) {
                layoutId = (messageType == ChatModel.MessageType.VIDEO_RECEIVED)
                        ? LayoutIds.chat_selfie_video_private_left_view
                        : LayoutIds.chat_selfie_video_private_right_view;
            } else {
                layoutId = (messageType == ChatModel.MessageType.VIDEO_RECEIVED)
                        ? LayoutIds.chat_video_private_left_view
                        : LayoutIds.chat_video_private_right_view;
            }
            row = inflater.inflate(layoutId, parent, false);

            holder = new ViewHolder(row,
                    row.findViewById(ViewIds.chat_video_date_separator),
                    row.findViewById(ViewIds.chat_video_time),
                    row.findViewById(ViewIds.chat_video_container),
                    row.findViewById(ViewIds.chat_video_thumbnail),
                    row.findViewById(ViewIds.chat_media_loading_scrim),
                    row.findViewById(ViewIds.chat_media_loading_spinner),
                    row.findViewById(ViewIds.chat_video_duration),
                    row.findViewById(ViewIds.chat_video_caption),
                    row.findViewById(ViewIds.chat_video_reactions),
                    row.findViewById(ViewIds.chat_video_quote_bubble),
                    row.findViewById(ViewIds.chat_video_quote_sender),
                    row.findViewById(ViewIds.chat_video_quote_text));
            holder.forwardedLabel = row.findViewById(ViewIds.chat_forwarded_label);
            holder.uploadProgress = row.findViewById(ViewIds.chat_media_upload_progress);
            holder.cancelUpload = row.findViewById(ViewIds.chat_media_cancel_upload);
            holder.inlinePlayer = row.findViewById(ViewIds.chat_video_inline_player);
            holder.playIcon = row.findViewById(ViewIds.chat_video_play_icon);
            holder.muteToggle = row.findViewById(ViewIds.chat_video_mute_toggle);
            // Track all views that might resize the row for diagnostics
            if (holder.inlinePlayer != null) ViewHolder.addTracker(holder, holder.inlinePlayer, "inlinePlayer");
            if (holder.playIcon != null) ViewHolder.addTracker(holder, holder.playIcon, "playIcon");
            if (holder.muteToggle != null) ViewHolder.addTracker(holder, holder.muteToggle, "muteToggle");
            row.setTag(holder);
        } else {
            row = recycled;
            holder = (ViewHolder) row.getTag();
        }

        // ── Store per-message values for diagnostic tag ──
        ViewHolder.applyMeasureTag(holder, describe());

        // ── Diagnostic: thumbnail size ──
        ViewGroup.LayoutParams rowLp = holder.thumbnail.getLayoutParams();
        Objects.toString(messageType);
        int rowWidth = rowLp.width;

        if (holder.thumbnail.getParent() != null) {
            holder.thumbnail.getParent().getClass();
        }


        // ── Compute and apply scaled image size (skip for selfies) ──
        // Selfies keep the dimensions set in XML.
        if (!selfie) {
            // Non-selfie sizing comes from the video's own dimensions and the screen density. The
            // thumbnail, container width and thumbnail wrapper all get the same size, so they stay
            // aligned.
            final float scaleDensity = inflater.getContext().getResources().getDisplayMetrics().density;
            final int[] scaled = ImageSizes.computeScaledSize(width, height,
                    scaleDensity);

            final ViewGroup.LayoutParams p = holder.thumbnail.getLayoutParams();
            p.width = scaled[0];
            p.height = scaled[1];
            holder.thumbnail.setLayoutParams(p);

            final ViewGroup.LayoutParams cp = holder.container.getLayoutParams();
            cp.width = scaled[0];
            holder.container.setLayoutParams(cp);

            // Size the thumbnail's parent wrapper to match the thumbnail.
            final android.view.View wrapper = (android.view.View) holder.thumbnail.getParent();
            // A thumbnail that is not yet attached to a parent has no wrapper to size.
            if (wrapper != null) {
                final ViewGroup.LayoutParams wp = wrapper.getLayoutParams();
                wp.width = scaled[0];
                wp.height = scaled[1];
                wrapper.setLayoutParams(wp);
            }
        }

        // ── Selfie diagnostics ────────────────────────────────────────────────
        if (selfie) {
            ViewHolder.getMeasureTag(holder);
            Objects.toString(status);
            Objects.toString(messageType);
            int thumbWidth = holder.thumbnail.getLayoutParams().width;
            int thumbHeight = holder.thumbnail.getLayoutParams().height;
            if (holder.container != null) {
                new StringBuilder().append(holder.container.getLayoutParams().width).append("x")
                        .append(holder.container.getLayoutParams().height);
            }
            if (holder.inlinePlayer != null) {
                new StringBuilder().append(holder.inlinePlayer.getLayoutParams().width).append("x")
                        .append(holder.inlinePlayer.getLayoutParams().height);
            }
        }

        holder.dateSeparator.setText(timeLabel);
        // The date separator is shown only when showSenderName is set.
        holder.dateSeparator.setVisibility(showSenderName ? View.VISIBLE : View.GONE);
        // Default: just the date
        holder.timeText.setText(dateLabel);

        holder.duration.setText(formatDuration());

        // Edited label: append "(Edited date)" when message was edited
        if (edited && editTime > 0) {
            final String editDate = TimeFormatter.formatShortDateTime(editTime);
            holder.timeText.setText(dateLabel + " (Edited " + editDate + ")");
        }


        // ── Status indicator ─────────────────────────────────────────
        if (messageType == ChatModel.MessageType.VIDEO_SENT) {
            final int p = ViewUtils.dipToPixelsLegacy(8);
            // A switch on an enum throws NullPointerException when the value is null, so sent
            // videos must have a non-null status here.
            switch (status) {
                case OUTGOING_UPLOADING:
                    holder.timeText.setCompoundDrawablePadding(p);
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.sending, 0);
                    break;
                case OUTGOING_UNSENT:
                    holder.timeText.setCompoundDrawablePadding(p);
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.sending, 0);
                    break;
                case OUTGOING_SENT:
                    holder.timeText.setCompoundDrawablePadding(p);
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.sent, 0);
                    break;
                case OUTGOING_DELIVERED:
                    holder.timeText.setCompoundDrawablePadding(p);
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.delivered, 0);
                    break;
                case OUTGOING_READ:
                    holder.timeText.setCompoundDrawablePadding(p);
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.read, 0);
                    break;
                case OUTGOING_ERROR:
                    // On error, the date text is cleared and padding set to 0, so only the failed
                    // icon is shown.
                    holder.timeText.setCompoundDrawablePadding(0);
                    holder.timeText.setText(null);
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.failed, 0);
                    break;
                default:
                    // Unlisted states clear the drawable but keep the padding a recycled row had
                    // before.
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    break;
            }
        } else {
            // Received videos never show a status icon; clearing it removes any icon left by a
            // recycled sent row.
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // ── Shared layout setup ────────────────────────────────
        final float density = inflater.getContext().getResources().getDisplayMetrics().density;
        // For selfies use the thumbnail's XML dimensions; otherwise the scaled size.
        final int[] chosen = selfie
                ? new int[]{ holder.thumbnail.getLayoutParams().width,
                             holder.thumbnail.getLayoutParams().height }
                : ImageSizes.computeScaledSize(width, height, density);
        fitTextWidth(holder.captionText, chosen[0]);
        // Radii are cached in statics and rebuilt only when the display density changes.
        // lastDensity starts at -1, which no real density equals, so the first bind always builds
        // them. At density 3.0 the corners are 60px and 12px.
        if (density != lastDensity) {
            lastDensity = density;
            // Sent and received bubbles are mirror images: sent puts the 4dp corner second,
            // received puts it first, and the other three corners are 20dp.
            sentBubbleRadii = new GranularRoundedCorners(20 * density, 4 * density, 20 * density, 20 * density);
            receivedBubbleRadii = new GranularRoundedCorners(4 * density, 20 * density, 20 * density, 20 * density);
        }
        final GranularRoundedCorners bubbleRadii = (messageType == ChatModel.MessageType.VIDEO_SENT)
                ? sentBubbleRadii : receivedBubbleRadii;

        // ── Active-upload branch ──────────────────────────────────
        // Show local file + upload progress overlay while uploading.
        Objects.toString(status);
        // While uploading, the row shows the local file and progress, then returns early. It
        // clears quote, click and inline player state left by a recycled row; the full quote and
        // click bindings further down run only for rows that are not uploading.
        if (status == MessageState.ChatItemListener.OUTGOING_UPLOADING) {
            final int scaledW = chosen[0];
            final int scaledH = chosen[1];
            if (holder.container != null) {
                int containerWidth = holder.container.getLayoutParams().width;
            }
            int thumbWidth = holder.thumbnail.getLayoutParams().width;
            int thumbHeight = holder.thumbnail.getLayoutParams().height;

            // Overlay: scrim + spinner visible, play button hidden,
            // upload progress text shown
            holder.loadingScrim.setVisibility(View.VISIBLE);
            holder.loadingSpinner.setVisibility(View.VISIBLE);
            holder.duration.setVisibility(View.GONE);
            if (holder.playIcon != null) {
                holder.playIcon.setVisibility(View.GONE);
            }

            if (holder.uploadProgress != null) {
                // If total bytes is 0 or less, "Uploading…" is shown instead of a byte count.
                if (totalBytes > 0) {
                    holder.uploadProgress.setText(ViewUtils.formatFileSize(uploadedBytes) + " / " +
                            ViewUtils.formatFileSize(totalBytes));
                    holder.uploadProgress.setVisibility(View.VISIBLE);
                } else {
                    holder.uploadProgress.setText("Uploading…");
                    holder.uploadProgress.setVisibility(View.VISIBLE);
                }
            }

            // Show the local file immediately
            if (localPath != null) {
                final File localFile = new File(localPath);
                if (localFile.exists()) {
                    if (selfie) {
                        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        com.bumptech.glide.Glide.with(inflater.getContext())
                                .load(localFile)
                                .override(chosen[0], chosen[1])
                                .transform(cropTransform)
                                .dontAnimate()
                                .into(holder.thumbnail);
                    } else {
                        com.bumptech.glide.Glide.with(inflater.getContext())
                                .load(localFile)
                                .override(chosen[0], chosen[1])
                                .transform(cropTransform, bubbleRadii)
                                .placeholder(DrawableIds.media_placeholder)
                                .dontAnimate()
                                .into(holder.thumbnail);
                    }
                } else {
                    holder.thumbnail.setImageResource(DrawableIds.media_placeholder);
                }
            } else {
                holder.thumbnail.setImageResource(DrawableIds.media_placeholder);
            }

            if (holder.cancelUpload != null) {
                holder.cancelUpload.setVisibility(View.VISIBLE);
                // The sequence number is captured at bind time. The listener field is read at
                // click time, so a listener set later still receives the cancel.
                final long seq = chatSeq;
                holder.cancelUpload.setOnClickListener(v -> {
                    if (videoActionListener != null) {
                        videoActionListener.onCancelUpload(seq);
                    }
                });
            }

            // ── Caption text (shown while uploading) ──
            if (holder.captionText != null) {
                if (caption != null && !caption.isEmpty()) {
                    // Constrain caption TextView to match actual thumbnail width
                    fitTextWidth(holder.captionText, chosen[0]);
                    holder.captionText.setText(ViewUtils.applyInlineEmoticons(caption));
                    holder.captionText.setVisibility(View.VISIBLE);
                } else {
                    holder.captionText.setVisibility(View.GONE);
                }
            }

            // Clear state a recycled row may still hold from another message
            if (holder.quoteBubble != null) {
                holder.quoteBubble.setVisibility(View.GONE);
                holder.quoteBubble.setOnClickListener(null);
            }
            if (holder.forwardedLabel != null) {
                holder.forwardedLabel.setVisibility(forwarded ? View.VISIBLE : View.GONE);
            }
            if (holder.senderNameText != null) {
                final String uploadName = getDisplayName();
                holder.senderNameText.setText(uploadName);
                holder.senderNameText.setVisibility(uploadName != null ? View.VISIBLE : View.GONE);
                holder.senderNameText.setOnClickListener(null);
            }
            holder.thumbnail.setOnClickListener(null);
            holder.thumbnail.setVisibility(View.VISIBLE);
            if (holder.playIcon != null) holder.playIcon.setOnClickListener(null);
            if (holder.inlinePlayer != null) {
                holder.inlinePlayer.releasePlayer();
                holder.inlinePlayer.setVisibility(View.GONE);
                holder.inlinePlayer.setOnClickListener(null);
            }
            if (holder.muteToggle != null) holder.muteToggle.setVisibility(View.GONE);

            // Early return: the upload branch binds only what it sets above.
            return row;
        }

        // ── Hide upload progress text when not uploading ──
        if (holder.uploadProgress != null) {
            holder.uploadProgress.setVisibility(View.GONE);
        }
        if (holder.cancelUpload != null) {
            holder.cancelUpload.setVisibility(View.GONE);
        }

        // Checks in priority order: the cached video, then the thumbnail file, then the local
        // path, then the placeholder.
        final File videoFile = ChatModel.mediaFile(fileId, "mp4");
        final File thumbFile = ChatModel.thumbFile(thumbnailFileId);

        // True while the video is in the download queue but not yet on disk. The thumbnail branch
        // uses it to show the spinner and to avoid requesting the same download again.
        final boolean justDownloaded = (fileId > 0)
                && MediaSessionManager.getInstance().contains(String.valueOf(fileId))
                && !(videoFile != null && videoFile.exists());

        // ── Reset inline player state when scrolling back ────────
        if (selfie && holder.inlinePlayer != null) {
            // A recycled selfie row may still hold a player for another message. Releasing it and
            // restoring the thumbnail, play icon and duration on every bind keeps playback from
            // carrying over.
            holder.inlinePlayer.releasePlayer();
            holder.inlinePlayer.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.VISIBLE);
            if (holder.playIcon != null) holder.playIcon.setVisibility(View.VISIBLE);
            if (holder.muteToggle != null) {
                holder.muteToggle.setVisibility(View.GONE);
            }
            holder.duration.setVisibility(View.VISIBLE);  // show duration label in placeholder state
        }

        if (videoFile != null && videoFile.exists()) {
            // ── Full video downloaded — show poster frame ──
            setPlaceholderVisibility(holder, false);
            ViewHolder.getMeasureTag(holder);

            // Selfies use a plain crop transform; regular videos use rounded bubble corners.
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (selfie) {
                com.bumptech.glide.Glide.with(inflater.getContext())
                        .asBitmap()
                        .load(videoFile)
                        .frame(0L)
                        .override(chosen[0], chosen[1])
                        .transform(cropTransform)
                        .placeholder(DrawableIds.media_placeholder)
                        .into(holder.thumbnail);
            } else {
                // The signature is built from the file's modified time and length. Rewriting the
                // file changes the cache key, so an old decoded frame is not reused.
                com.bumptech.glide.Glide.with(inflater.getContext())
                        .asBitmap()  // extract poster at frame 0
                        .load(videoFile)
                        .frame(0L)
                        .signature(new ObjectKey(videoFile.lastModified() + "_" + videoFile.length()))
                        .override(chosen[0], chosen[1])
                        .transform(cropTransform, bubbleRadii)
                        .placeholder(DrawableIds.media_placeholder)
                        .dontAnimate()
                        .into(holder.thumbnail);
            }
        } else if (thumbFile != null && thumbFile.exists()) {
            // ── Thumbnail available — show it, with the loading overlay while
            // the video is queued or its auto-download was just started ──

            final boolean needsDownload = (fileId > 0
                    && !justDownloaded
                    && fileKey != null && !fileKey.isEmpty()
                    && ChatModel.getInstance().shouldAutoDownloadVideo(fileSize));

            // ── Start auto-download ──────────────────
            // compareAndSet ensures only one download/reset pair is in flight;
            // the flag is cleared again after two minutes.
            final boolean scheduledDownload = needsDownload
                    && retryScheduled.compareAndSet(false, true);
            // retryScheduled is static, so only one auto-download can be in flight across all
            // video items. While it is set, other rows that need a download start none and show no
            // overlay unless their file is already queued. The flag clears after 120_000 ms (two
            // minutes) or when resetRetryFlag is called.
            if (scheduledDownload) {
                final long capFileId = fileId;
                final String capConvId = conversationId;
                ChatModel.getInstance().downloadMedia(capConvId, fileId, fileKey, "mp4",
                        new PrefetchCallback(capFileId));
                // The delayed reset runs even if the download finishes first. compareAndSet(true,
                // false) makes it a no-op when resetRetryFlag has already cleared the flag.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    retryScheduled.compareAndSet(true, false);
                }, 120_000L);
            }

            // ── Overlay state ─────────────────────────────────────────
            final boolean showOverlay = justDownloaded || scheduledDownload;
            // The overlay shows only when this bind started the download or the video is already
            // queued. Otherwise the thumbnail shows the play controls.
            setPlaceholderVisibility(holder, showOverlay);
            ViewHolder.getMeasureTag(holder);

            // Selfies use a plain crop; regular videos use rounded bubble corners.
            thumbFile.getAbsolutePath();
            thumbFile.length();
            if (selfie) {
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                com.bumptech.glide.Glide.with(inflater.getContext())
                        .load(thumbFile)
                        .override(chosen[0], chosen[1])
                        .placeholder(DrawableIds.media_placeholder)
                        .dontAnimate()
                        .into(holder.thumbnail);
            } else {
                // The signature is keyed on the thumbnail file's modified time and length, so a
                // replaced thumbnail file gets a new cache key.
                com.bumptech.glide.Glide.with(inflater.getContext())
                        .load(thumbFile)
                        .signature(new ObjectKey(thumbFile.lastModified() + "_" + thumbFile.length()))
                        .override(chosen[0], chosen[1])
                        .transform(cropTransform, bubbleRadii)
                        .placeholder(DrawableIds.media_placeholder)
                        .dontAnimate()
                        .into(holder.thumbnail);
            }


        } else if (localPath != null) {
            // ── Local video file available — show poster with rounded corners ──
            final File localFile = new File(localPath);
            if (localFile.exists()) {
                com.bumptech.glide.Glide.with(inflater.getContext())
                        .load(localFile)
                        .override(chosen[0], chosen[1])
                        .transform(cropTransform, bubbleRadii)
                        .dontAnimate()
                        .into(holder.thumbnail);
            } else {
                holder.thumbnail.setImageResource(DrawableIds.media_placeholder);
            }
            setPlaceholderVisibility(holder, false);

        } else {
            // ── Nothing available yet — placeholder icon, start thumbnail download ──
            holder.thumbnail.setImageResource(DrawableIds.media_placeholder);
            ViewHolder.getMeasureTag(holder);

            final boolean showOverlay;
            // With a thumbnail id, a thumbnail download is requested on every bind until the file
            // exists, and the spinner stays up. With an id of 0 or less, only the placeholder is
            // shown, with no spinner.
            if (thumbnailFileId > 0) {
                final String thumbId = String.valueOf(thumbnailFileId);
                MediaSessionManager.getInstance().contains(thumbId);
                ChatModel.getInstance().downloadThumbnail(conversationId,
                        thumbId, thumbnailKey);
                showOverlay = true; // spinner for thumbnail on-demand download
            } else {
                showOverlay = false;
            }
            setPlaceholderVisibility(holder, showOverlay);
        }

        // ── Play button click listener ──
        if (fileId > 0) {
            // The inline player is wired only for selfies with a positive file id whose layout
            // includes a player.
            if (selfie && holder.inlinePlayer != null) {
                // Selfie videos: play inline
                final ImageView capMuteToggle = holder.muteToggle;
                final CircularVideoView capPlayer = holder.inlinePlayer;
                final ImageView capPlayIcon = holder.playIcon;
                final TextView capDuration = holder.duration;
                final ImageView capThumb = holder.thumbnail;
                final View.OnClickListener inlinePlay = v -> {
                    playOrDownload(capPlayer, capThumb, capPlayIcon, capMuteToggle,
                            capDuration, v);
                };
                holder.thumbnail.setOnClickListener(inlinePlay);
                capPlayer.setOnClickListener(inlinePlay);
                if (capPlayIcon != null) capPlayIcon.setOnClickListener(inlinePlay);
                // The mute toggle has no click action and stays hidden
                if (holder.muteToggle != null) {
                    holder.muteToggle.setOnClickListener(null);
                    holder.muteToggle.setVisibility(View.GONE);
                }
            } else {
                // Regular videos: clear click listeners on the recycled views
                holder.thumbnail.setOnClickListener(null);
                holder.thumbnail.setClickable(false);
                if (holder.inlinePlayer != null) { holder.inlinePlayer.setOnClickListener(null); holder.inlinePlayer.setClickable(false); }
                if (holder.playIcon != null) { holder.playIcon.setOnClickListener(null); holder.playIcon.setClickable(false); }
            }
        }

        // ── Quote bubble binding ──
        if (holder.quoteBubble != null) {
            // A quote needs both a positive id and a conversation. If the quoted item can't be
            // found, the text falls back to "Original message".
            if (quotedMessageId > 0 && conversationId != null) {
                final ChatTask cm = ChatModel.getInstance()
                        .getChatModel(conversationId);
                if (cm != null) {
                    final ChatItem refItem = cm.findItem(quotedMessageId);
                    if (refItem != null) {
                        final Jid senderContact = refItem.getSenderId();
                        if (holder.quoteSender != null && senderContact != null) {
                            final ContactItem senderCi =
                                    ContactManager.getInstance().getContact(senderContact);
                            // The contact's name is used when the contact is known; otherwise the
                            // Jid's local part is shown.
                            String sName = senderCi != null
                                    ? senderCi.getNonEmptyName()
                                    : senderContact.getLocalPart();
                            holder.quoteSender.setText(sName);
                        }
                        if (holder.quoteText != null) {
                            // Show a text preview of the quoted message
                            String previewText = refItem.getTitle();
                            // Strip status code for a clean preview
                            if (previewText != null && previewText.length() >= 2
                                    && previewText.charAt(0) == '`'
                                    && Character.isDigit(previewText.charAt(1))) {
                                // Removes just the two leading characters, so "`3hello" becomes
                                // "hello". A code of two or more digits leaves its extra digits in
                                // the preview.
                                previewText = previewText.substring(2);
                            }
                            holder.quoteText.setText(previewText != null
                                    ? ViewUtils.applyInlineEmoticons(previewText) : "");
                        }
                    } else {
                        if (holder.quoteSender != null) holder.quoteSender.setText("");
                        if (holder.quoteText != null) holder.quoteText.setText("Original message");
                    }
                } else {
                    if (holder.quoteSender != null) holder.quoteSender.setText("");
                    if (holder.quoteText != null) holder.quoteText.setText("Original message");
                }
                holder.quoteBubble.setVisibility(View.VISIBLE);
                final long capturedQuotedMsgId = quotedMessageId;
                holder.quoteBubble.setOnClickListener(v -> {
                    final MessageAdapter.OnIdSelectedListener listener = MessageAdapter.getSelectionListener();
                    if (listener != null) {
                        listener.onIdSelected(capturedQuotedMsgId);
                    }
                });
            } else {
                holder.quoteBubble.setVisibility(View.GONE);
                holder.quoteBubble.setOnClickListener(null);
            }
        }

        // ── Caption text ─────────────────────────────────────────
        if (holder.captionText != null) {
            if (caption != null && !caption.isEmpty()) {
                holder.captionText.setText(ViewUtils.applyInlineEmoticons(caption));
                holder.captionText.setVisibility(View.VISIBLE);
            } else {
                holder.captionText.setVisibility(View.GONE);
            }
        }

        // ── Sender name label ──
        final String contactName = getDisplayName();
        if (holder.senderNameText != null) {
            if (contactName != null) {
                holder.senderNameText.setText(contactName);
                holder.senderNameText.setVisibility(View.VISIBLE);
            } else {
                holder.senderNameText.setVisibility(View.GONE);
            }
            // Tappable only when a primary name is known and the message has a sequence number
            if (primaryName != null && chatSeq > 0) {
                // conversationId must parse as a Jid here; the captured seq and name fix the click
                // target to this bind.
                final String snd = Jid.parse(conversationId).getLocalPart();
                final long seq = chatSeq;
                final String otc = primaryName;
                holder.senderNameText.setOnClickListener(v ->
                        ChatActions.getInstance().showReactions(snd, seq, otc));
            } else {
                holder.senderNameText.setOnClickListener(null);
            }
        }

        // ── Forwarded label ─────────────────────────────────────
        if (holder.forwardedLabel != null) {
            holder.forwardedLabel.setVisibility(forwarded ? View.VISIBLE : View.GONE);
        }

        return row;
    }

    @Override
    public int getViewType() {
        // Selfie messages get their own dedicated view type so they
        // are only recycled with other selfie messages.
        if (selfie) {
            // Each selfie direction gets its own view type, so a recycled row always has the
            // layout that was inflated for it. Only the recycled == null path chooses a layout.
            return (messageType == ChatModel.MessageType.VIDEO_SENT)
                    ? ChatModel.MessageType.SELFIE_VIDEO_SENT.ordinal()
                    : ChatModel.MessageType.SELFIE_VIDEO_RECEIVED.ordinal();
        }
        // Non-selfie sent and received videos are kept apart by their message type ordinals. Any
        // type other than VIDEO_RECEIVED inflates the right-side layout.
        return messageType.ordinal();
    }

    /**
     * Returns whether this is a sent or received video.
     */
    @Override
    public ChatModel.MessageType getMessageType() {
        return messageType;
    }

    /**
     * Updates the message timestamp and recomputes visible time labels.
     */
    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        this.dateLabel = TimeFormatter.formatShortDateTime(timestamp);
        // Both labels depend on the timestamp, so they must be recomputed whenever it changes.
        this.timeLabel = TimeFormatter.formatFileDate(timestamp);
    }

    /**
     * Returns the caption text, or null if no caption.
     */
    public String getCaption() {
        return caption;
    }

    /**
     * Returns the file ID of the video.
     */
    public long getFileId() {
        return fileId;
    }

    /**
     * Returns the globally-unique message identifier.
     */
    @Override
    public long getRowId() {
        return messageId;
    }

    /**
     * Returns the media file size in bytes.
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Formats the video duration in m:ss format.
     */
    public String formatDuration() {
        // Integer division drops partial seconds, and minutes never roll into hours. For example,
        // 125_400 ms shows as "2:05" and 3_725_000 ms as "62:05".
        final long totalSec = durationMs / 1000;
        final long min = totalSec / 60;
        final long sec = totalSec % 60;
        return String.format("%d:%02d", min, sec);
    }

    /**
     * Returns the decryption key for the video file.
     */
    public String getFileKey() {
        return fileKey;
    }

    /**
     * Returns the video duration in milliseconds.
     */
    public long getDurationMs() {
        return durationMs;
    }

    /**
     * Returns the video height in pixels.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the current upload status for UI rendering.
     */
    @Override
    public MessageState.ChatItemListener getState() {
        return status;
    }

    // ───────────────────────────────────────────────────
    // ViewHolder
    // ───────────────────────────────────────────────────

    /**
     * Recycled view holder for video bubbles and inline playback state.
     */
    public static class ViewHolder {
        /**
         * The views are looked up once when the row is inflated; optional ones are null when the
         * layout doesn't include them.
         */
        final View row;
        final TextView dateSeparator;
        final TextView timeText;         // time with status icon
        final View container;
        final ImageView thumbnail;
        final View loadingScrim;         // loading overlay
        final ProgressBar loadingSpinner;
        final TextView duration;         // duration overlay
        final TextView captionText;      // caption under image
        final TextView senderNameText;   // sender name label
        final LinearLayout quoteBubble;  // quote reply bubble
        final TextView quoteSender;
        final TextView quoteText;
        TextView forwardedLabel;

        // Upload progress overlay (shown while uploading)
        TextView uploadProgress;     // progress text
        ImageView cancelUpload;      // cancel upload button

        // Inline video player (for selfie videos)
        CircularVideoView inlinePlayer;   // inline video player surface
        ImageView playIcon;               // play icon overlay
        ImageView muteToggle;             // audio mute toggle icon
        // Per-item measurement tag, set on each bind and read by the layout listeners.
        private String measureTag;

        // Last layout signature seen per tracked view
        private String rowSignature;
        private String containerSignature;
        private String thumbnailSignature;

        private String inlinePlayerSignature;
        private String playIconSignature;

        private String muteSignature;
        private String durationSignature;
        private String defaultSignature;

        /**
         * Captures references to child views and attaches layout diagnostics.
         */
        public ViewHolder(final View row, final TextView dateSeparator, final TextView timeText,
                          final View container, final ImageView thumbnail, final View loadingScrim,
                          final ProgressBar loadingSpinner, final TextView duration, final TextView captionText,
                          final TextView senderNameText, final LinearLayout quoteBubble,
                          final TextView quoteSender, final TextView quoteText) {
            this.row = row;
            this.dateSeparator = dateSeparator;
            this.timeText = timeText;
            this.container = container;
            this.thumbnail = thumbnail;
            this.loadingScrim = loadingScrim;
            this.loadingSpinner = loadingSpinner;
            this.duration = duration;
            this.captionText = captionText;
            this.senderNameText = senderNameText;
            this.quoteBubble = quoteBubble;
            this.quoteSender = quoteSender;
            this.quoteText = quoteText;

            // Track views that resize or reposition
            trackView(row, "row");
            if (container != null) trackView(container, "container");
            trackView(thumbnail, "thumbnail");
            trackView(duration, "duration");
            if (captionText != null) trackView(captionText, "caption");
        }

        public static String getMeasureTag(ViewHolder holder) { return holder.measureTag; }

        public static void addTracker(ViewHolder holder, View view, String tag) { holder.trackView(view, tag); }

        public static void applyMeasureTag(ViewHolder holder, String describe) { holder.setMeasureTag(describe); }

        // ── Diagnostic: attaches a layout-change listener to the view ────────────
        private void trackView(View view, String tag) {
            // Listeners are added once per holder and never removed. The holder lives as long as
            // its row, because it is stored as the row's tag.
            view.addOnLayoutChangeListener((v, left, top, right, bottom,
                                            oldLeft, oldTop, oldRight, oldBottom) ->
                    onViewLayout(tag, v, left, top, right, bottom,
                            oldLeft, oldTop, oldRight, oldBottom));
        }

        /**
         * Sets the tag describing the current video item for measurement logs.
         */
        private void setMeasureTag(String tag) {
            measureTag = tag;
        }

        /**
         * Drops redundant layout callbacks and measures meaningful video view resizes.
         */
        private void onViewLayout(String tag, View v, int left, int top, int right, int bottom,
                                  int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Skip no-op layout passes
            if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) return;

            // No tag means nothing has been bound yet
            if (measureTag == null) return;

            // Only track visible views
            if (!v.isShown()) return;

            // Build signature key from the new bounds and measured size.
            final String key = tag + "|" + left + "," + top + "," + right + "," + bottom
                    + "|" + v.getMeasuredWidth() + "x" + v.getMeasuredHeight();

            // Skip if the signature for this view is unchanged
            switch (tag) {
                // One signature is kept per tracked view, so a repeated layout for one view does
                // not hide a change in another. A key looks like "thumbnail|0,0,300,200|300x200".
                case "row":
                    if (key.equals(rowSignature)) return;
                    rowSignature = key;
                    break;
                case "container":
                    if (key.equals(containerSignature)) return;
                    containerSignature = key;
                    break;
                case "thumbnail":
                    if (key.equals(thumbnailSignature)) return;
                    thumbnailSignature = key;
                    break;

                case "inlinePlayer":
                    if (key.equals(inlinePlayerSignature)) return;
                    inlinePlayerSignature = key;
                    break;
                case "playIcon":
                    if (key.equals(playIconSignature)) return;
                    playIconSignature = key;
                    break;
                case "muteToggle":
                    if (key.equals(muteSignature)) return;
                    muteSignature = key;
                    break;
                case "duration":
                    if (key.equals(durationSignature)) return;
                    durationSignature = key;
                    break;
                // Tags outside the list share one signature; "caption" is one of them.
                default:
                    if (key.equals(defaultSignature)) return;
                    defaultSignature = key;
                    break;
            }

            // Actual sizes after layout pass
            int mw = v.getMeasuredWidth();
            int mh = v.getMeasuredHeight();
            // Laid-out sizes = what's actually on screen right now
            int rw = v.getWidth();
            int rh = v.getHeight();
        }
    }

}
