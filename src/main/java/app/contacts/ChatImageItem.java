/*
 * Represents one image message in a chat list: setters fill in its metadata, and getView inflates
 * or reuses a row and binds the thumbnail, time, delivery icon, caption, quote bubble and sender
 * label to it. getView takes one of two paths. While the status is OUTGOING_UPLOADING, it shows
 * upload progress and a cancel button and may load a local file. Otherwise it chooses between the
 * downloaded media file, a thumbnail or local file, and a placeholder, and may start a download.
 * All instances share static state: the upload cancel listener and the rounded-corner transforms,
 * which are keyed by screen density. The ViewHolder, stored as the row's tag, caches view lookups
 * and records layout signatures while a message description is bound to it.
 */
package app.contacts;

import app.chat.ChatActions;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import adapters.MessageAdapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;


import com.bumptech.glide.signature.ObjectKey;

import app.items.ChatItem;
import app.chat.MessageState;

import java.util.Objects;

import java.io.File;

import app.db.ViewUtils;
import app.db.ImageSizes;
import app.db.Jid;
import app.db.ThemeUtils;
import app.db.TimeFormatter;

import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

/**
 * Only getView touches views; every other member reads or writes plain fields, so an item can be
 * built and updated before any row exists.
 */
public final class ChatImageItem implements ChatItem {
   /**
    * One shared CenterCrop is passed to every load ahead of the corner transform, so the image
    * first fills the scaled box and is then rounded.
    */
   private static final CenterCrop cornerTransform = new CenterCrop();
   /**
    * Shared by all items and read when the cancel button is clicked, not when the row is bound, so
    * replacing it also affects rows that are already on screen.
    */
   private static UploadCancelListener uploadCancelListener;
   private final String chatId;
   private final Jid jid;
   private final ChatModel.MessageType messageType;
   private final long mediaSize;
   /**
    * Source pixel dimensions, fixed at construction; getView scales them with the display density
    * to size the thumbnail, its parent and the media container.
    */
   private final int width;
   private final int height;
   /**
    * Server-side message id. It stays 0 until setMessageId runs. It is captured for the
    * upload-cancel callback, and reactions are clickable only when it is above 0.
    */
   private long remoteId;
   private boolean showSender;
   private String primarySender;
   private String secondarySender;
   private String caption;
   private boolean edited;
   private boolean forwarded;
   private long uuid;
   private long timestamp;
   private long editTime;
   /**
    * Drives both the delivery icon and the choice of upload path in getView; for IMAGE_SENT items
    * the switch on this value throws NullPointerException if it is null.
    */
   private MessageState.ChatItemListener status;
   private String mediaKey;
   private long fileId;
   private long quotedId;
   private long thumbFileId;
   private String cacheKey;
   /**
    * uploadedBytes and totalBytes feed only the upload progress label, and a numeric ratio is
    * shown only when totalBytes is above 0.
    */
   private long totalBytes;
   private long uploadedBytes;
   private int mediaState;
   private String formattedTime;
   private String formattedDate;
   /**
    * Path to a local image file, used while uploading and, in the normal path, as a fallback when
    * no thumbnail file exists.
    */
   private String localPath;
   /**
    * Per-item copy of the thumbnail from ChatModel's bitmap cache. It is taken once and replaced
    * only when it is null or has been recycled.
    */
   private Bitmap cachedBitmap;
   // Corner radii are rebuilt only when the display density changes.
   private static float cachedDensity = -1.0F;
   /**
    * largeCorners is used for IMAGE_SENT and smallCorners for every other type; both are rebuilt
    * together whenever cachedDensity changes.
    */
   private static GranularRoundedCorners largeCorners;
   private static GranularRoundedCorners smallCorners;

   /**
    * Time and date strings are formatted once here, and setTimestamp keeps them in step, so binds
    * do not reformat them. remoteId, uuid and the byte counters start at 0.
    */
   public ChatImageItem(String chatId, Jid jid, long timestamp, ChatModel.MessageType messageType, MessageState.ChatItemListener status, String mediaKey, long fileId, long mediaSize, int width, int height, long thumbFileId, String cacheKey) {
      this.chatId = chatId;
      this.jid = jid;
      this.timestamp = timestamp;
      this.messageType = messageType;
      this.status = status;
      this.mediaKey = mediaKey;
      this.fileId = fileId;
      this.mediaSize = mediaSize;
      this.width = width;
      this.height = height;
      this.cacheKey = cacheKey;
      this.thumbFileId = thumbFileId;
      this.formattedTime = TimeFormatter.formatShortDateTime(timestamp);
      this.formattedDate = TimeFormatter.formatFileDate(timestamp);
   }

   /**
    * Toggles the scrim and the spinner together; 0 and 8 are View.VISIBLE and View.GONE.
    */
   private static void setOverlayVisible(ViewHolder holder, boolean visible) {
      ViewHolder.getBoundKey(holder);
      holder.loadingScrim.getVisibility();
      holder.loadingSpinner.getVisibility();
      holder.loadingScrim.setVisibility(visible ? 0 : 8);
      holder.loadingSpinner.setVisibility(visible ? 0 : 8);
   }

   /**
    * Does nothing for a null view or a width of 0 or less. Otherwise it sets both the layout width
    * and the max width, so caption text wraps at the image width instead of widening the bubble.
    */
   private static void applyTextWidth(TextView view, int width) {
      if (view != null && width > 0) {
         ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
         if (layoutParams != null) {
            layoutParams.width = width;
            view.setLayoutParams(layoutParams);
         }

         view.setMaxWidth(width);
         view.requestLayout();
      }
   }

   /**
    * Builds the one-line summary that getView binds to the holder as its key. It records the
    * caption's length rather than its text; a null caption counts as length 0.
    */
   private String describe() {
      StringBuilder builder = (new StringBuilder()).append("uuid=").append(this.uuid).append(" csm=").append(this.remoteId).append(" ts=").append(this.timestamp).append(" type=").append(this.messageType).append(" fm=").append(this.fileId).append(" thumbFm=").append(this.thumbFileId).append(" media=").append(this.width).append("x");
      builder.append(this.height);
      builder.append(" capLen=");
      String captionText = this.caption;
      builder.append(captionText != null ? captionText.length() : 0);
      return builder.toString();
   }

   /**
    * Static, so one listener serves every image row.
    */
   public static void setUploadCancelListener(UploadCancelListener listener) {
      uploadCancelListener = listener;
   }

   public void setCaption(String caption) {
      this.caption = caption;
   }

   public void setEditTime(long editTime) {
      this.editTime = editTime;
   }

   public void setEdited(boolean edited) {
      this.edited = edited;
   }

   public void setFileId(long fileId) {
      this.fileId = fileId;
   }

   /**
    * Despite the parameter name, this flag controls only whether getView shows the date label
    * above the row.
    */
   @Override
   public void setSeparatorVisible(boolean showSender) {
      this.showSender = showSender;
   }

   @Override
   public void setState(MessageState.ChatItemListener status) {
      this.status = status;
   }

   public void setForwarded(boolean forwarded) {
      this.forwarded = forwarded;
   }

   public void setMediaKey(String mediaKey) {
      this.mediaKey = mediaKey;
   }

   public void setLocalPath(String localPath) {
      this.localPath = localPath;
   }

   /**
    * Returns remoteId, not the local row id; see getRowId for that.
    */
   @Override
   public long getMessageId() {
      return this.remoteId;
   }

   @Override
   public Jid getSenderId() {
      return this.jid;
   }

   public void setPrimarySender(String primarySender) {
      this.primarySender = primarySender;
   }

   public void setSecondarySender(String secondarySender) {
      this.secondarySender = secondarySender;
   }

   public void setQuotedId(long quotedId) {
      this.quotedId = quotedId;
   }

   public void setThumbFileId(long thumbFileId) {
      this.thumbFileId = thumbFileId;
   }

   public void setCacheKey(String cacheKey) {
      this.cacheKey = cacheKey;
   }

   public void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
   }

   public void setMediaState(int mediaState) {
      this.mediaState = mediaState;
   }

   public void setRowId(long uuid) {
      this.uuid = uuid;
   }

   @Override
   public long getTimestamp() {
      return this.timestamp;
   }

   @Override
   public String getTitle() {
      // Falls back to "Photo" for a null or empty caption. getView's quote path calls getTitle on
      // the quoted item, so when the quoted message is an image, the quote shows this text.
      return this.caption != null && !this.caption.isEmpty() ? this.caption : "Photo";
   }

   @Override
   public String getChatId() {
      return this.chatId;
   }

   @Override
   public void setMessageId(long remoteId) {
      this.remoteId = remoteId;
   }

   @Override
   public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
      View row;
      ViewHolder holder;
      // A null convertView means a new row is inflated; otherwise the holder stored in the reused
      // row's tag is recovered.
      if (convertView == null) {
         Context context = inflater.getContext();
         Resources.Theme theme = context.getTheme();
         TypedValue windowBackground = new TypedValue();
         theme.resolveAttribute(android.R.attr.windowBackground, windowBackground, true);
         TypedValue bubbleSelector = new TypedValue();
         boolean hasBubbleSelector = theme.resolveAttribute(context.getResources().getIdentifier("chatBubbleSelectorLeft", "attr", context.getPackageName()), bubbleSelector, true);
         Integer.toHexString(windowBackground.data);
         if (hasBubbleSelector) {
            bubbleSelector.toString();
         }

         ThemeUtils.isLightTheme();
         Objects.toString(this.messageType);
         // IMAGE_RECEIVED inflates the left-aligned layout, and any other message type inflates
         // the right-aligned one.
         row = this.messageType == ChatModel.MessageType.IMAGE_RECEIVED ? inflater.inflate(LayoutIds.chat_image_private_left_view, parent, false) : inflater.inflate(LayoutIds.chat_image_private_right_view, parent, false);
         ImageView thumbnail = (ImageView)row.findViewById(ViewIds.chat_image_thumbnail);
         if (thumbnail != null) {
            thumbnail.getBackground();
         }

         Objects.toString(this.messageType);
         // The constructor takes the views that are always expected. The forwarded label, upload
         // progress label and cancel button are assigned afterwards and may be null, so every
         // later use checks them first.
         holder = new ViewHolder(row, (TextView)row.findViewById(ViewIds.chat_image_date_separator), (TextView)row.findViewById(ViewIds.chat_image_time), (ImageView)row.findViewById(ViewIds.chat_image_thumbnail), row.findViewById(ViewIds.chat_media_loading_scrim), (ProgressBar)row.findViewById(ViewIds.chat_media_loading_spinner), row.findViewById(ViewIds.chat_image_container), (TextView)row.findViewById(ViewIds.chat_image_reactions), (TextView)row.findViewById(ViewIds.chat_image_size_label), (TextView)row.findViewById(ViewIds.chat_image_caption), (LinearLayout)row.findViewById(ViewIds.chat_image_quote_bubble), (TextView)row.findViewById(ViewIds.chat_image_quote_sender), (TextView)row.findViewById(ViewIds.chat_image_quote_text));
         holder.forwardedLabel = (TextView)row.findViewById(ViewIds.chat_forwarded_label);
         holder.uploadProgressLabel = (TextView)row.findViewById(ViewIds.chat_media_upload_progress);
         holder.cancelButton = (ImageView)row.findViewById(ViewIds.chat_media_cancel_upload);
         // The tag is what lets the reuse branch recover the holder; a convertView not created
         // here would fail the ViewHolder cast.
         row.setTag(holder);
      } else {
         holder = (ViewHolder)convertView.getTag();
         row = convertView;
      }

      // The key is refreshed on every bind, before any layout parameters change, so the layout
      // listeners attribute the next layout pass to this message.
      ViewHolder.bindKey(holder, this.describe());
      Resources resources = inflater.getContext().getResources();
      float density = resources.getDisplayMetrics().density;
      // computeScaledSize returns {width, height} in pixels. Both go to the thumbnail and its
      // parent, and only the width goes to the container, so all three agree on the image box.
      int[] size = ImageSizes.computeScaledSize(this.width, this.height, density);
      int scaledWidth = size[0];
      int scaledHeight = size[1];
      holder.thumbnail.getWidth();
      holder.thumbnail.getHeight();
      ViewGroup.LayoutParams thumbnailParams = holder.thumbnail.getLayoutParams();
      thumbnailParams.width = size[0];
      thumbnailParams.height = size[1];
      holder.thumbnail.setLayoutParams(thumbnailParams);
      ViewGroup.LayoutParams containerParams = holder.mediaContainer.getLayoutParams();
      containerParams.width = size[0];
      holder.mediaContainer.setLayoutParams(containerParams);
      View thumbnailParent = (View)holder.thumbnail.getParent();
      if (thumbnailParent != null) {
         ViewGroup.LayoutParams parentParams = thumbnailParent.getLayoutParams();
         parentParams.width = size[0];
         parentParams.height = size[1];
         thumbnailParent.setLayoutParams(parentParams);
      }

      // Caption width is set here for both paths; the upload path applies it again before setting
      // the text.
      applyTextWidth(holder.captionLabel, size[0]);
      holder.dateLabel.setText(this.formattedDate);
      // The date label is shown only when the separator flag was set for this item.
      holder.dateLabel.setVisibility(this.showSender ? 0 : 8);
      holder.timeLabel.setText(this.formattedTime);
      // Only an edited message with a positive edit time gets the suffix, giving the formatted
      // time followed by " (Edited " plus the edit time and ")".
      if (this.edited && this.editTime > 0L) {
         String editedAt = TimeFormatter.formatShortDateTime(this.editTime);
         holder.timeLabel.setText(this.formattedTime + " (Edited " + editedAt + ")");
      }

      // Only sent images carry a delivery icon; for every other type the compound drawables are
      // cleared so a reused row loses any icon left from before.
      if (this.messageType == ChatModel.MessageType.IMAGE_SENT) {
         ViewUtils.dipToPixelsLegacy(1.0F);
         int iconPadding = ViewUtils.dipToPixelsLegacy(8.0F);
         // Each delivered, read, sent or sending state puts its own icon to the right of the time
         // with an 8dp gap. OUTGOING_ERROR also clears the time text and the gap, so only the
         // failed icon remains. UNSENT and UPLOADING share the sending icon.
         switch (this.status) {
            case OUTGOING_DELIVERED:
               holder.timeLabel.setCompoundDrawablePadding(iconPadding);
               holder.timeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.delivered, 0);
               break;
            case OUTGOING_ERROR:
               holder.timeLabel.setCompoundDrawablePadding(0);
               holder.timeLabel.setText((CharSequence)null);
               holder.timeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.failed, 0);
               break;
            case OUTGOING_READ:
               holder.timeLabel.setCompoundDrawablePadding(iconPadding);
               holder.timeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.read, 0);
               break;
            case OUTGOING_SENT:
               holder.timeLabel.setCompoundDrawablePadding(iconPadding);
               holder.timeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.sent, 0);
               break;
            case OUTGOING_UNSENT:
            case OUTGOING_UPLOADING:
               holder.timeLabel.setCompoundDrawablePadding(iconPadding);
               holder.timeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.sending, 0);
               break;
            default:
               holder.timeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
         }
      } else {
         holder.timeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      }

      if (holder.sizeLabel != null) {
         // The size label is hidden on every bind and never filled.
         holder.sizeLabel.setVisibility(View.GONE);
      }

      // Uploading state: the overlay is forced on and the upload label and cancel button are
      // shown. With a local path, the image loads from that file and the method returns early. The
      // sender label and quote bubble are hidden in this state.
      if (this.status == MessageState.ChatItemListener.OUTGOING_UPLOADING) {
         // The scrim and spinner are set directly here instead of through setOverlayVisible, so
         // the overlay stays on for the whole upload.
         holder.loadingScrim.setVisibility(View.VISIBLE);
         holder.loadingSpinner.setVisibility(View.VISIBLE);
         if (holder.uploadProgressLabel != null) {
            // With totalBytes 0, for example before the size is known, the generic text is shown;
            // otherwise both counts are formatted as uploaded / total.
            if (this.totalBytes > 0L) {
               holder.uploadProgressLabel.setText(ViewUtils.formatFileSize(this.uploadedBytes) + " / " + ViewUtils.formatFileSize(this.totalBytes));
            } else {
               holder.uploadProgressLabel.setText("Uploading…");
            }

            holder.uploadProgressLabel.setVisibility(View.VISIBLE);
         }

         if (holder.cancelButton != null) {
            holder.cancelButton.setVisibility(View.VISIBLE);
            // The id is captured at bind time, but the listener is looked up at click time. A row
            // bound before setMessageId passes 0.
            long messageId = this.remoteId;
            holder.cancelButton.setOnClickListener((clickedView) -> {
               UploadCancelListener listener = uploadCancelListener;
               if (listener != null) {
                  listener.onCancelUpload(messageId);
               }

            });
         }

         if (holder.captionLabel != null && this.caption != null && !this.caption.isEmpty()) {
            applyTextWidth(holder.captionLabel, size[0]);
            holder.captionLabel.setText(ViewUtils.applyInlineEmoticons(this.caption));
            holder.captionLabel.setVisibility(View.VISIBLE);
         } else if (holder.captionLabel != null) {
            holder.captionLabel.setVisibility(View.GONE);
         }

         // The quote bubble and sender label are hidden and their click listeners removed, so a
         // reused row cannot fire a click meant for an earlier message.
         if (holder.quoteBubble != null) {
            holder.quoteBubble.setVisibility(View.GONE);
            holder.quoteBubble.setOnClickListener((View.OnClickListener)null);
         }

         if (holder.reactionsLabel != null) {
            holder.reactionsLabel.setVisibility(View.GONE);
            holder.reactionsLabel.setOnClickListener((View.OnClickListener)null);
         }

         if (holder.forwardedLabel != null) {
            holder.forwardedLabel.setVisibility(this.forwarded ? 0 : 8);
         }

         // With a local file, the image loads from it directly, with crop and corners but no size
         // override or cache signature, and the method returns here.
         if (this.localPath != null) {
            Resources currentResources = inflater.getContext().getResources();
            float currentDensity = currentResources.getDisplayMetrics().density;
            // The corner transforms are rebuilt only when the density differs from the cached one.
            // For example, density 2.0 gives radii of 40px and 8px. The small corner sits
            // top-right for sent images and top-left otherwise.
            if (cachedDensity != currentDensity) {
               cachedDensity = currentDensity;
               float largeRadius = 20.0F * currentDensity;
               float smallRadius = 4.0F * currentDensity;
               largeCorners = new GranularRoundedCorners(largeRadius, smallRadius, largeRadius, largeRadius);
               smallCorners = new GranularRoundedCorners(smallRadius, largeRadius, largeRadius, largeRadius);
            }

            GranularRoundedCorners corners = this.messageType == ChatModel.MessageType.IMAGE_SENT ? largeCorners : smallCorners;
            ((RequestBuilder)Glide.with(inflater.getContext()).load(new File(this.localPath)).transform(cornerTransform, corners)).into(holder.thumbnail);
            return row;
         }

         // Without a local path, any pending Glide load for this view is cancelled first, so an
         // earlier request cannot later replace the placeholder.
         Glide.with(inflater.getContext()).clear(holder.thumbnail);
         holder.thumbnail.setImageResource(DrawableIds.media_placeholder);
      } else {
         // Normal path: the upload controls are hidden before the image source is chosen.
         if (holder.uploadProgressLabel != null) {
            holder.uploadProgressLabel.setVisibility(View.GONE);
         }

         if (holder.cancelButton != null) {
            holder.cancelButton.setVisibility(View.GONE);
         }

         Objects.toString(this.status);
         Objects.toString(this.messageType);
         // The full-size file location is derived from fileId with the jpg extension.
         File mediaFile = ChatModel.mediaFile(this.fileId, "jpg");
         boolean downloading;
         // A download counts as active only for a positive fileId whose decimal string is
         // registered in MediaSessionManager.
         if (this.fileId > 0L && MediaSessionManager.getInstance().contains(String.valueOf(this.fileId))) {
            downloading = true;
         } else {
            downloading = false;
         }

         boolean hasMediaFile;
         // A media file is used only if it exists, is non-empty and is not still being downloaded,
         // so a partly written file is never displayed.
         if (mediaFile != null && mediaFile.exists() && mediaFile.length() > 0L && !downloading) {
            hasMediaFile = true;
         } else {
            hasMediaFile = false;
         }

         // May be null when the thumbnail is not in ChatModel's cache.
         Bitmap thumbBitmap = ChatModel.getInstance().getCachedBitmap(this.thumbFileId);
         if (holder.thumbnail.getWidth() == size[0] && holder.thumbnail.getHeight() == size[1]) {
            holder.thumbnail.getDrawable();
         }

         // This density check matches the one in the upload path, so both paths share the same
         // static transforms.
         if (cachedDensity != density) {
            cachedDensity = density;
            float largeRadius = 20.0F * density;
            float smallRadius = 4.0F * density;
            largeCorners = new GranularRoundedCorners(largeRadius, smallRadius, largeRadius, largeRadius);
            smallCorners = new GranularRoundedCorners(smallRadius, largeRadius, largeRadius, largeRadius);
         }

         GranularRoundedCorners corners = this.messageType == ChatModel.MessageType.IMAGE_SENT ? largeCorners : smallCorners;
         File thumbFile = ChatModel.thumbFile(this.thumbFileId);
         if (thumbBitmap != null) {
            thumbBitmap.getWidth();
            thumbBitmap.getHeight();
         }

         if (thumbFile != null) {
            thumbFile.exists();
            thumbFile.length();
         }

         // Bitmap.copy with false yields a separate immutable bitmap, so the item keeps its own
         // pixels even if the cached bitmap is later recycled.
         if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            if (this.cachedBitmap == null || this.cachedBitmap.isRecycled()) {
               this.cachedBitmap = thumbBitmap.copy(thumbBitmap.getConfig(), false);
            }

            if (this.cachedBitmap != null) {
               new BitmapDrawable(inflater.getContext().getResources(), this.cachedBitmap);
            }
         }

         boolean showOverlay;
         // Because hasMediaFile is already false whenever a download is active, this is true
         // exactly when a download is active; for example, downloading true forces hasMediaFile
         // false and showOverlay true.
         if (downloading && !hasMediaFile) {
            showOverlay = true;
         } else {
            showOverlay = false;
         }

         if (this.cachedBitmap != null) {
            this.cachedBitmap.getWidth();
            this.cachedBitmap.getHeight();
            this.cachedBitmap.isRecycled();
         }

         CenterCrop transform = cornerTransform;
         RequestBuilder request;
         // The thumbnail file is preferred, with a signature made from last-modified time and
         // length (for example "5000_2048"), so a rewritten thumbnail bypasses Glide's cached
         // copy. Next comes the local file without a signature. With neither, request stays null.
         if (thumbFile != null && thumbFile.exists() && thumbFile.length() > 0L) {
            thumbFile.getAbsolutePath();
            thumbFile.length();
            thumbFile.lastModified();
            request = (RequestBuilder)((RequestBuilder)((RequestBuilder)((RequestBuilder)Glide.with(inflater.getContext()).load(thumbFile).signature(new ObjectKey(thumbFile.lastModified() + "_" + thumbFile.length()))).override(size[0], size[1])).transform(transform, corners)).dontAnimate();
         } else if (this.localPath != null) {
            File localFile = new File(this.localPath);
            if (localFile.exists()) {
               request = (RequestBuilder)((RequestBuilder)((RequestBuilder)Glide.with(inflater.getContext()).load(localFile).override(size[0], size[1])).transform(transform, corners)).dontAnimate();
            } else {
               request = null;
            }
         } else {
            request = null;
         }

         if (mediaFile != null) {
            mediaFile.getAbsolutePath();
            mediaFile.exists();
            mediaFile.length();
         }

         if (thumbFile != null) {
            thumbFile.getAbsolutePath();
            thumbFile.exists();
         }

         // Source priority: the full media file, then the thumbnail or local-file request with the
         // placeholder, then the bare placeholder. Only the first branch hides the overlay
         // unconditionally.
         if (hasMediaFile) {
            setOverlayVisible(holder, false);
            if (mediaFile != null) {
               mediaFile.length();
            }

            ViewHolder.getBoundKey(holder);
            ViewHolder.getBoundKey(holder);
            ((RequestBuilder)((RequestBuilder)((RequestBuilder)((RequestBuilder)((RequestBuilder)Glide.with(inflater.getContext()).load(mediaFile).signature(new ObjectKey(mediaFile.lastModified() + "_" + mediaFile.length()))).override(size[0], size[1])).transform(transform, corners)).dontAnimate()).placeholder(DrawableIds.media_placeholder)).into(holder.thumbnail);
         } else if (request != null) {
            boolean showLoading;
            // Auto-download starts only for a positive fileId with a non-empty mediaKey, when no
            // download is active and the model allows automatic downloads; the overlay is then
            // shown. Once MediaSessionManager reports the fileId, showOverlay is true and later
            // binds skip this call.
            if (this.fileId > 0L && !showOverlay && this.mediaKey != null && !this.mediaKey.isEmpty() && ChatModel.getInstance().shouldAutoDownloadShares()) {
               ViewHolder.getBoundKey(holder);
               ChatModel.getInstance().downloadMedia(this.chatId, this.fileId, this.mediaKey, "jpg", null);
               showLoading = true;
            } else {
               // With no automatic download started, the overlay simply reflects whether a
               // download is active.
               showLoading = showOverlay;
            }

            setOverlayVisible(holder, showLoading);
            ViewHolder.getBoundKey(holder);
            ((RequestBuilder)request.placeholder(DrawableIds.media_placeholder)).into(holder.thumbnail);
         } else {
            // With nothing to draw, the placeholder is shown. A positive thumbFileId requests the
            // thumbnail, keyed by its decimal string and cacheKey, and turns on the overlay. With
            // thumbFileId 0, nothing is requested and the overlay is hidden.
            holder.thumbnail.setImageResource(DrawableIds.media_placeholder);
            ViewHolder.getBoundKey(holder);
            boolean showLoading = false;
            if (this.thumbFileId > 0L) {
               String thumbKey = String.valueOf(this.thumbFileId);
               MediaSessionManager.getInstance().contains(thumbKey);
               ChatModel.getInstance().downloadThumbnail(this.chatId, thumbKey, this.cacheKey);
               showLoading = true;
            }

            setOverlayVisible(holder, showLoading);
         }

         // A bubble is shown only when quotedId is positive and chatId is non-null. If the chat or
         // the quoted item cannot be found, the sender is blank and the text reads "Original
         // message".
         if (holder.quoteBubble != null) {
            if (this.quotedId > 0L && this.chatId != null) {
               ChatTask chatTask = ChatModel.getInstance().getChatModel(this.chatId);
               // Starts empty, so a quoted item with a null title shows empty quote text.
               CharSequence quoteTextValue = "";
               if (chatTask != null) {
                  ChatItem quotedItem = chatTask.findItem(this.quotedId);
                  if (quotedItem != null) {
                     Jid quotedJid = quotedItem.getSenderId();
                     if (holder.quoteSender != null && quotedJid != null) {
                        ContactItem contact = ContactManager.getInstance().getContact(quotedJid);
                        String senderName;
                        if (contact != null) {
                           // A known contact supplies its display name; otherwise the JID's local
                           // part is used.
                           senderName = contact.getNonEmptyName();
                        } else {
                           senderName = quotedJid.getLocalPart();
                        }

                        holder.quoteSender.setText(senderName);
                     }

                     if (holder.quoteText != null) {
                        String quotedText = quotedItem.getTitle();
                        // Drop a leading "`<digit>" marker from the quoted text.
                        if (quotedText != null && quotedText.length() >= 2 && quotedText.charAt(0) == '`' && Character.isDigit(quotedText.charAt(1))) {
                           quotedText = quotedText.substring(2);
                        }

                        if (quotedText != null) {
                           quoteTextValue = ViewUtils.applyInlineEmoticons(quotedText);
                        }

                        holder.quoteText.setText(quoteTextValue);
                     }
                  } else {
                     if (holder.quoteSender != null) {
                        holder.quoteSender.setText("");
                     }

                     if (holder.quoteText != null) {
                        holder.quoteText.setText("Original message");
                     }
                  }
               } else {
                  if (holder.quoteSender != null) {
                     holder.quoteSender.setText("");
                  }

                  if (holder.quoteText != null) {
                     holder.quoteText.setText("Original message");
                  }
               }

               holder.quoteBubble.setVisibility(View.VISIBLE);
               // The quoted id is captured at bind time, and the adapter's selection listener is
               // looked up at click time; nothing happens if that listener is null.
               long quoteId = this.quotedId;
               holder.quoteBubble.setOnClickListener((clickedView) -> {
                  MessageAdapter.OnIdSelectedListener listener = MessageAdapter.getSelectionListener();
                  if (listener != null) {
                     listener.onIdSelected(quoteId);
                  }

               });
            } else {
               holder.quoteBubble.setVisibility(View.GONE);
               holder.quoteBubble.setOnClickListener((View.OnClickListener)null);
            }
         }

         // The caption width was already applied near the top of getView, so only text and
         // visibility are set here.
         if (holder.captionLabel != null && this.caption != null && !this.caption.isEmpty()) {
            holder.captionLabel.setText(ViewUtils.applyInlineEmoticons(this.caption));
            holder.captionLabel.setVisibility(View.VISIBLE);
         } else if (holder.captionLabel != null) {
            holder.captionLabel.setVisibility(View.GONE);
         }

         // The sender label is shown in the view held as reactionsLabel, which is hidden when
         // getSenderLabel returns null.
         String senderLabel = this.getSenderLabel();
         if (holder.reactionsLabel != null) {
            if (senderLabel != null) {
               holder.reactionsLabel.setText(senderLabel);
               holder.reactionsLabel.setVisibility(View.VISIBLE);
            } else {
               holder.reactionsLabel.setVisibility(View.GONE);
            }

            // The reactions click is enabled only with a primary sender and a positive remoteId.
            // The chat's local part is parsed from chatId at bind time, not on click.
            if (this.primarySender != null && this.remoteId > 0L) {
               String chatLocalPart = Jid.parse(this.chatId).getLocalPart();
               long messageId = this.remoteId;
               String sender = this.primarySender;
               holder.reactionsLabel.setOnClickListener((clickedView) -> {
                  ChatActions.getInstance().showReactions(chatLocalPart, messageId, sender);
               });
            } else {
               holder.reactionsLabel.setOnClickListener((View.OnClickListener)null);
            }
         }

         if (holder.forwardedLabel != null) {
            int forwardedVisibility;
            if (this.forwarded) {
               forwardedVisibility = 0;
            } else {
               forwardedVisibility = 8;
            }

            holder.forwardedLabel.setVisibility(forwardedVisibility);
         }
      }

      return row;
   }

   @Override
   public int getViewType() {
      // The enum ordinal gives each message type its own view type, matching the left or right
      // layout that getView inflates from the same value.
      return this.messageType.ordinal();
   }

   @Override
   public ChatModel.MessageType getMessageType() {
      return this.messageType;
   }

   public String getCaption() {
      return this.caption;
   }

   public long getFileId() {
      return this.fileId;
   }

   public long getMediaSize() {
      return this.mediaSize;
   }

   @Override
   public void setTimestamp(long timestamp) {
      // Both formatted strings are refreshed so getView never shows a time that disagrees with the
      // timestamp.
      this.timestamp = timestamp;
      this.formattedTime = TimeFormatter.formatShortDateTime(timestamp);
      this.formattedDate = TimeFormatter.formatFileDate(timestamp);
   }

   public String getMediaKey() {
      return this.mediaKey;
   }

   public int getHeight() {
      return this.height;
   }

   public int getWidth() {
      return this.width;
   }

   public String getPrimarySender() {
      return this.primarySender;
   }

   /**
    * For example: x and y give "x y"; x and x give "x 2"; a single non-null name is returned
    * alone; two nulls give null, which hides the label.
    */
   public String getSenderLabel() {
      if (this.primarySender != null && this.secondarySender != null) {
         return !this.primarySender.equals(this.secondarySender) ? this.primarySender + " " + this.secondarySender : this.primarySender + " 2";
      } else if (this.primarySender != null) {
         return this.primarySender;
      } else if (this.secondarySender != null) {
         return this.secondarySender;
      } else {
         return null;
      }
   }

   @Override
   public long getRowId() {
      return this.uuid;
   }

   public long getThumbFileId() {
      return this.thumbFileId;
   }

   public String getCacheKey() {
      return this.cacheKey;
   }

   public long getTotalBytes() {
      return this.totalBytes;
   }

   public void setUploadedBytes(long uploadedBytes) {
      this.uploadedBytes = uploadedBytes;
   }

   @Override
   public MessageState.ChatItemListener getState() {
      return this.status;
   }

   /**
    * Called with the remoteId captured when the row was bound.
    */
   public interface UploadCancelListener {
      void onCancelUpload(long remoteId);
   }

   /**
    * Cached lookups for one inflated row, plus per-view layout signatures. The last three
    * non-final view fields may be null for layouts that lack them.
    */
   public static class ViewHolder {
      final View rootView;
      final TextView dateLabel;
      final TextView timeLabel;
      final ImageView thumbnail;
      final View loadingScrim;
      final ProgressBar loadingSpinner;
      final View mediaContainer;
      final TextView reactionsLabel;
      final TextView sizeLabel;
      final TextView captionLabel;
      final LinearLayout quoteBubble;
      final TextView quoteSender;
      final TextView quoteText;
      TextView forwardedLabel;
      TextView uploadProgressLabel;
      ImageView cancelButton;
      /**
       * The describe() string of the message bound most recently. It stays null until the first
       * bind, which keeps onLayoutChanged inactive.
       */
      private String boundKey;
      /**
       * Last recorded layout signature for each watched view, compared in onLayoutChanged.
       */
      private String rowSignature;
      private String containerSignature;
      private String thumbnailSignature;
      private String captionSignature;

      public ViewHolder(View rootView, TextView dateLabel, TextView timeLabel, ImageView thumbnail, View loadingScrim, ProgressBar loadingSpinner, View mediaContainer, TextView reactionsLabel, TextView sizeLabel, TextView captionLabel, LinearLayout quoteBubble, TextView quoteSender, TextView quoteText) {
         this.rootView = rootView;
         this.dateLabel = dateLabel;
         this.timeLabel = timeLabel;
         this.thumbnail = thumbnail;
         this.loadingScrim = loadingScrim;
         this.loadingSpinner = loadingSpinner;
         this.mediaContainer = mediaContainer;
         this.reactionsLabel = reactionsLabel;
         this.sizeLabel = sizeLabel;
         this.captionLabel = captionLabel;
         this.quoteBubble = quoteBubble;
         this.quoteSender = quoteSender;
         this.quoteText = quoteText;
         // The root, container and thumbnail are watched without null checks, so both row layouts
         // must contain those views; the caption is watched only if present.
         this.watchLayoutChanges(rootView, "row");
         this.watchLayoutChanges(mediaContainer, "container");
         this.watchLayoutChanges(thumbnail, "thumbnail");
         if (captionLabel != null) {
            this.watchLayoutChanges(captionLabel, "caption");
         }

      }

      public static String getBoundKey(ViewHolder holder) {
         return holder.boundKey;
      }

      public static void bindKey(ViewHolder holder, String key) {
         holder.setBoundKey(key);
      }

      /**
       * The tag passed in selects which signature field onLayoutChanged compares against.
       */
      private void watchLayoutChanges(View view, String tag) {
         view.addOnLayoutChangeListener((changedView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            this.onLayoutChanged(tag, changedView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
         });
      }

      private void setBoundKey(String key) {
         this.boundKey = key;
      }

      /**
       * Acts only when the bounds actually moved, a key is bound and the view is shown. The
       * signature joins the tag, bounds and measured size, for example
       * "thumbnail|0,0,300,200|300x200". Tags other than container, row and thumbnail share the
       * caption slot.
       */
      private void onLayoutChanged(String tag, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
         if ((left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) && ViewHolder.getBoundKey(this) != null && view.isShown()) {
            String signature = tag + "|" + left + "," + top + "," + right + "," + bottom + "|" + view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
            // Ignore layout passes that repeat the last signature recorded for this view.
            switch (tag) {
               case "container":
                  if (signature.equals(this.containerSignature)) {
                     return;
                  }

                  this.containerSignature = signature;
                  break;
               case "row":
                  if (signature.equals(this.rowSignature)) {
                     return;
                  }

                  this.rowSignature = signature;
                  break;
               case "thumbnail":
                  if (signature.equals(this.thumbnailSignature)) {
                     return;
                  }

                  this.thumbnailSignature = signature;
                  break;
               default:
                  if (signature.equals(this.captionSignature)) {
                     return;
                  }

                  this.captionSignature = signature;
                  break;
            }

            view.getMeasuredWidth();
            view.getMeasuredHeight();
            view.getWidth();
            view.getHeight();
         }
      }
   }
}
