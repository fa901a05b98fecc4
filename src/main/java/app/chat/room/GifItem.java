/*
 * Chat list row for a GIF message, plus static helpers that load a GIF into any ImageView.
 * createView binds the nickname, an optional quote bubble, the GIF and reactions. loadGifWithPrefs
 * checks the network-specific auto-download preference. loadGifByType turns a source type and
 * label into a URL, resolving Klipy slugs asynchronously, and loadGifInto loads it through Glide
 * inside a 200x300 dp box. Decoded sizes are kept in a static map mirrored to a SharedPreferences
 * file, so a view can be sized before its next load. Resizing a view can scroll a list that is
 * near its bottom to the end.
 */
package app.chat.room;

import app.resources.DrawableIds;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.Dimens;

import app.db.ViewUtils;

import app.chat.MessageState;

import android.graphics.Outline;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.twogo.godroid.reactions.EmojiCompatTextView;

import java.util.concurrent.ConcurrentHashMap;

import java.lang.ref.Reference;

public class GifItem extends ChatItem {
    /**
     * Every getter delegates to this message; the item keeps no copy of its fields.
     */
    private final ChatMessage message;

    /**
     * Maps a GIF URL to {width, height} in pixels. Being static, a size learned by one row applies
     * to every row and later load showing the same URL.
     */
    private static final ConcurrentHashMap<String, int[]> gifDimensionsCache = new ConcurrentHashMap<>();
    /**
     * Volatile so the unsynchronized first check in loadCachedDimensions sees a true set by
     * another thread.
     */
    private static volatile boolean dimensionsLoaded = false;

    public GifItem(ChatMessage message) {
        this.message = message;
    }

    public long getMessageId() { return this.message.getId(); }

    public ChatMessage getMessage() { return this.message; }

    @Override
    public long getTimestamp() {
        return this.message.getTimestamp();
    }

    @Override
    public MessageState.ChatItemListener getStatus() {
        return this.message.getStatus();
    }

    @Override
    public String getText() {
        // Fixed text, whatever the message holds.
        return "GIF";
    }

    @Override
    public ChatItem withHighlight(boolean removeReactions) {
        // With true, returns a new GifMessageItem wrapping the same message; otherwise returns
        // this item unchanged.
        return removeReactions ? new GifMessageItem(this.message) : this;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public View createView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        GifViewHolder holder;

        // A null convertView means no recycled row; the holder goes into the tag so reused rows
        // skip the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.room_user_gif_view, parent, false);

            holder = new GifViewHolder(
                    (TextView) convertView.findViewById(ViewIds.nickname),
                    (ImageView) convertView.findViewById(ViewIds.gif_image),
                    (TextView) convertView.findViewById(ViewIds.gif_label),
                    (EmojiCompatTextView) convertView.findViewById(ViewIds.reactions),
                    (LinearLayout) convertView.findViewById(ViewIds.quote_bubble),
                    (TextView) convertView.findViewById(ViewIds.quote_sender),
                    (TextView) convertView.findViewById(ViewIds.quote_text),
                    (ImageView) convertView.findViewById(ViewIds.quote_image));

            convertView.setTag(holder);
        } else {
            holder = (GifViewHolder) convertView.getTag();
        }

        holder.getNickname().setText(message.getName().toString());
        setAuthorDrawable(holder.getNickname(), message.getAuthor(), message.getStyle());

        // A message with an extra carries a quote. This branch sets the visibility of both the
        // quote text and the quote image, because a recycled row may have shown either.
        if (message.hasExtra()) {
            holder.getQuoteBubble().setVisibility(View.VISIBLE);

            String senderName = message.getTag();
            holder.getQuoteSender().setText(ViewUtils.hasLength(senderName) ? senderName : "");

            String thumbnailIndex = message.getThumbnail();
            // Thumbnail "3" means an image quote whose footer is the image URL. Any other value,
            // null included, shows the footer as text.
            if ("3".equals(thumbnailIndex)) {
                holder.getQuoteText().setVisibility(View.GONE);
                holder.getQuoteImage().setVisibility(View.VISIBLE);
                String imageUrl = message.getFooter();
                if (ViewUtils.hasLength(imageUrl)) {
                    // Square size taken from a dimension resource; the image is centre-cropped to
                    // it.
                    int size = holder.getQuoteImage().getResources().getDimensionPixelSize(Dimens.quote_image_size);
                    com.bumptech.glide.Glide.with(holder.getQuoteImage().getContext())
                            .load(imageUrl)
                            .override(size, size)
                            .centerCrop()
                            .placeholder(DrawableIds.media_placeholder)
                            .into(holder.getQuoteImage());
                } else {
                    // Clearing cancels any request still pending from an earlier bind of this
                    // recycled view, so an old image cannot arrive after the reset.
                    com.bumptech.glide.Glide.with(holder.getQuoteImage().getContext()).clear(holder.getQuoteImage());
                    holder.getQuoteImage().setImageDrawable(null);
                }
            } else {
                holder.getQuoteText().setVisibility(View.VISIBLE);
                holder.getQuoteImage().setVisibility(View.GONE);
                String text = message.getFooter();
                // An empty footer falls back to the word "Message".
                holder.getQuoteText().setText(ViewUtils.hasLength(text) ? ViewUtils.applyInlineEmoticons(text) : "Message");
            }

            final String quoteId = message.getExtra();
            if (ViewUtils.hasLength(quoteId)) {
                // The id is captured per bind, so a click reports the quote of the message
                // currently shown.
                holder.getQuoteBubble().setOnClickListener(v -> dispatchQuoteBubbleClick(quoteId, v));
            }
        } else {
            // No quote: hide the bubble and image and drop the click listener, so a recycled row
            // does not keep an earlier message's target.
            holder.getQuoteBubble().setVisibility(View.GONE);
            holder.getQuoteImage().setVisibility(View.GONE);
            holder.getQuoteBubble().setOnClickListener(null);
        }

        // Converts 12 dp to pixels for the current density; at density 2.0 this gives 24 px.
        final float radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12f, inflater.getContext().getResources().getDisplayMetrics());
        holder.getGifImage().setClipToOutline(true);
        // The outline reads the view's size each time it is computed, so the rounded corners
        // follow size changes made later by applyViewSize.
        holder.getGifImage().setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });

        // Passing true takes the animated GIF path in loadGifInto. Nothing is loaded when
        // auto-download is off.
        loadGifWithPrefs(inflater.getContext(), holder.getGifImage(), message.getIndex(), message.getLabel(), true);

        // Source type 3 gets the Klipy label; every other type gets the generic GIF label.
        if (message.getIndex() == 3) {
            holder.getGifLabel().setText(StringResources.gif_klipy_label);
        } else {
            holder.getGifLabel().setText(StringResources.gif);
        }

        // buildUserList returns null when there are no reactions; then the view is cleared and
        // hidden.
        String reactionsText = buildUserList(message.getUniqueItems());
        if (reactionsText != null) {
            holder.getReactions().setText(reactionsText);
            holder.getReactions().setVisibility(View.VISIBLE);
        } else {
            holder.getReactions().setText(null);
            holder.getReactions().setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getViewType() {
        // Type 6 keeps recycled GIF rows separate from other row types such as MessageItem's 1, so
        // the tag cast to GifViewHolder in createView holds.
        return 6;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    private void dispatchQuoteBubbleClick(final String quoteId, final View view) {
        // The listener is held weakly. If it has been cleared, the click is dropped without error.
        Reference<ChatItemListener<ChatItem>> reference = listener;
        ChatItemListener<ChatItem> itemListener = reference != null ? reference.get() : null;
        if (itemListener != null) {
            itemListener.onQuoteBubbleClicked(quoteId);
        }
    }


    /**
     * Picks the preference key by network type. Both default to false, so GIFs are not fetched
     * until the user enables that network.
     */
    public static boolean shouldAutoDownloadGifs() {
        boolean onWifi = app.auth.ConnectionManager.isWifiNetwork();
        if (onWifi) {
            return app.db.AppPrefs.getBooleanPref("auto_download_gifs_wifi", false);
        } else {
            return app.db.AppPrefs.getBooleanPref("auto_download_gifs_mobile", false);
        }
    }

    public static void loadGifWithPrefs(android.content.Context context, android.widget.ImageView target,
                                        int urlIndex, String urlParam, boolean silent) {
        if (shouldAutoDownloadGifs()) {
            loadGifByType(context, target, urlIndex, urlParam, silent);
        } else {
            // Auto-download off: shows the placeholder and starts no request.
            target.setImageResource(DrawableIds.media_placeholder);
        }
    }

    private static void loadGifInto(android.content.Context context,
                                    android.widget.ImageView target, String url, boolean silent) {
        // Glide refuses to start a load for a destroyed Activity, so the call returns early and
        // the view keeps whatever it shows.
        if (context instanceof android.app.Activity
                && ((android.app.Activity) context).isDestroyed()) {
            return;
        }

        // Loads persisted sizes first, so the cache lookup below can hit even on the first GIF of
        // the process.
        loadCachedDimensions(context);

        // Bounding box: 200x300 dp, converted to pixels. Glide decodes to at most this size and
        // applyViewSize fits the view into it.
        int maxW = ViewUtils.dipToPixelsInt(context.getResources(), 200.0f);
        int maxH = ViewUtils.dipToPixelsInt(context.getResources(), 300.0f);

        // A known size sets the view's final dimensions before the image arrives, so the row does
        // not change height when the load ends.
        int[] cached = gifDimensionsCache.get(url);
        if (cached != null) {
            applyViewSize(target, cached[0], cached[1], maxW, maxH);
        }

        // Silent loads decode an animated GifDrawable with a 10% thumbnail first. Otherwise only a
        // Bitmap is decoded. DiskCacheStrategy.DATA keeps the downloaded source bytes on disk.
        if (silent) {
            com.bumptech.glide.Glide.with(context)
                    .asGif()
                    .load(url)
                    .override(maxW, maxH)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                    .placeholder(DrawableIds.media_placeholder)
                    .error(DrawableIds.media_placeholder)
                    .thumbnail(0.1f)
                    .listener(new com.bumptech.glide.request.RequestListener<com.bumptech.glide.load.resource.gif.GifDrawable>() {
                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.gif.GifDrawable resource, Object model,
                                                       com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.gif.GifDrawable> t,
                                                       com.bumptech.glide.load.DataSource ds, boolean first) {
                            int w = resource.getIntrinsicWidth();
                            int h = resource.getIntrinsicHeight();
                            // Records the decoded size and fits the view. Returning false lets
                            // Glide put the resource into the target as usual.
                            cacheDimensions(context, url, w, h);
                            fitViewToBounds(target, w, h, maxW, maxH);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e,
                                                    Object m,
                                                    com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.gif.GifDrawable> t, boolean f) {
                            // Returning false lets Glide show the error drawable.
                            return false;
                        }
                    })
                    .into(target);
        } else {
            com.bumptech.glide.Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .override(maxW, maxH)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                    .placeholder(DrawableIds.media_placeholder)
                    .error(DrawableIds.media_placeholder)
                    .listener(new com.bumptech.glide.request.RequestListener<android.graphics.Bitmap>() {
                        @Override
                        public boolean onResourceReady(android.graphics.Bitmap resource, Object model,
                                                       com.bumptech.glide.request.target.Target<android.graphics.Bitmap> t,
                                                       com.bumptech.glide.load.DataSource ds, boolean first) {
                            int w = resource.getWidth();
                            int h = resource.getHeight();
                            // Same size bookkeeping as the GIF path, using the bitmap's pixel
                            // size.
                            cacheDimensions(context, url, w, h);
                            fitViewToBounds(target, w, h, maxW, maxH);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e,
                                                    Object m,
                                                    com.bumptech.glide.request.target.Target<android.graphics.Bitmap> t,
                                                    boolean f) {
                            return false;
                        }
                    })
                    .into(target);
        }
    }

    /**
     * Walks up from the view to the first RecyclerView or ListView ancestor. The list counts as
     * near the bottom when the last visible position is within the final three. With 50 items,
     * position 47 qualifies (47 >= 47) and 46 does not.
     */
    private static void scrollToEndIfNearBottom(View imageView) {
        ViewParent parent = imageView.getParent();
        while (parent != null) {
            if (parent instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) parent;
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) lm;
                    int lastVisible = llm.findLastVisibleItemPosition();
                    int total = (rv.getAdapter() != null) ? rv.getAdapter().getItemCount() : 0;
                    if (total > 0 && lastVisible >= total - 3) {
                        // Posted so the scroll runs after the layout pass that the new layout
                        // params trigger. The count is read again because the list may have
                        // changed by then.
                        rv.post(() -> {
                            int count = (rv.getAdapter() != null) ? rv.getAdapter().getItemCount() : 0;
                            if (count > 0) {
                                rv.scrollToPosition(count - 1);
                            }
                        });
                    }
                }
                // Stops at the first RecyclerView even when its layout manager is not linear;
                // outer lists are never examined.
                return;
            }
            if (parent instanceof ListView) {
                ListView lv = (ListView) parent;
                int lastVisible = lv.getLastVisiblePosition();
                int total = lv.getCount();
                if (total > 0 && lastVisible >= total - 3) {
                    lv.post(() -> {
                        int count = lv.getCount();
                        if (count > 0) {
                            // setSelection on the last index brings the final row into view.
                            lv.setSelection(count - 1);
                        }
                    });
                }
                return;
            }
            parent = parent.getParent();
        }
    }


    // Source type 1 is Giphy, 2 is Tenor, 3 is Klipy (URL or slug).
    public static String buildGifUrl(int urlIndex, String urlParam) {
        // An empty or null label, or an unknown source type, yields null; loadGifByType then shows
        // the placeholder or resolves a slug.
        if (urlParam == null || urlParam.isEmpty()) {
            return null;
        }
        switch (urlIndex) {
            case 1:
                return "https://media.giphy.com/media/" + urlParam + "/200.gif";
            case 2:
                return "https://media.tenor.com/images/" + urlParam + "/tenor.gif";
            case 3:
                // A Klipy label that is already a full URL is used as is. A slug is looked up in
                // the source's cache, which may return null and send loadGifByType to the async
                // fetch.
                if (urlParam.startsWith("http")) {
                    return urlParam;
                }
                return app.gif.KlipyGifSource.INSTANCE.getCachedUrl(urlParam);
            default:
                return null;
        }
    }

    public static void fitViewToBounds(android.widget.ImageView imageView,
                                       int imageWidth, int imageHeight,
                                       int maxWidth, int maxHeight) {
        applyViewSize(imageView, imageWidth, imageHeight, maxWidth, maxHeight);
    }

    private static void applyViewSize(android.widget.ImageView imageView,
                                       int imageWidth, int imageHeight,
                                       int maxWidth, int maxHeight) {
        // Nothing happens without a positive size or layout params; the view keeps its current
        // size.
        if (imageWidth <= 0 || imageHeight <= 0) return;
        android.view.ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (lp == null) return;

        // The smaller scale fits both bounds and can enlarge small images as well. A 100x50 image
        // in a 400x600 box gives scaleX 4 and scaleY 12, so scale 4 and a 400x200 view.
        float scaleX = (float) maxWidth / (float) imageWidth;
        float scaleY = (float) maxHeight / (float) imageHeight;
        float scale = Math.min(scaleX, scaleY);

        int viewW = Math.round(imageWidth * scale);
        int viewH = Math.round(imageHeight * scale);

        // Params are set only when the size changes, so repeated binds with a cached size trigger
        // neither a layout request nor the scroll check.
        if (lp.width != viewW || lp.height != viewH) {
            lp.width = viewW;
            lp.height = viewH;
            imageView.setLayoutParams(lp);
            scrollToEndIfNearBottom(imageView);
        }
    }

    public static void cacheDimensions(android.content.Context context, String url, int w, int h) {
        // Non-positive sizes are not stored. Valid ones go into memory and into the
        // "gif_dimensions" preferences as "WIDTHxHEIGHT" under the URL. apply() writes
        // asynchronously, and any failure is swallowed so the image load is unaffected.
        if (w <= 0 || h <= 0) return;
        gifDimensionsCache.put(url, new int[]{w, h});
        try {
            android.content.SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("gif_dimensions", android.content.Context.MODE_PRIVATE);
            prefs.edit().putString(url, w + "x" + h).apply();
        } catch (Exception ignored) {}
    }

    // Reads the persisted "WIDTHxHEIGHT" entries into the cache once per process.
    private static void loadCachedDimensions(android.content.Context context) {
        if (dimensionsLoaded) return;
        // Double-checked: the lock on the cache map lets one thread read the file, and a second
        // check stops threads that were waiting from reading it again.
        synchronized (gifDimensionsCache) {
            if (dimensionsLoaded) return;
            try {
                android.content.SharedPreferences prefs = context.getApplicationContext()
                        .getSharedPreferences("gif_dimensions", android.content.Context.MODE_PRIVATE);
                java.util.Map<String, ?> all = prefs.getAll();
                for (java.util.Map.Entry<String, ?> entry : all.entrySet()) {
                    // An entry such as "480x270" splits at index 3 into 480 and 270. Entries with
                    // no 'x' after the first character, non-numeric parts or non-positive values
                    // are skipped.
                    String val = String.valueOf(entry.getValue());
                    int xIdx = val.indexOf('x');
                    if (xIdx > 0) {
                        try {
                            int w = Integer.parseInt(val.substring(0, xIdx));
                            int h = Integer.parseInt(val.substring(xIdx + 1));
                            if (w > 0 && h > 0) {
                                gifDimensionsCache.put(entry.getKey(), new int[]{w, h});
                            }
                        } catch (NumberFormatException ignored) {}
                    }
                }
            } catch (Exception ignored) {}
            // Set even when reading failed, so a bad file is not retried on every load.
            dimensionsLoaded = true;
        }
    }

    /**
     * Lets callers warm the size cache early, before any GIF row binds.
     */
    public static void preloadDimensions(android.content.Context context) {
        loadCachedDimensions(context);
    }

    public static void loadGifByType(android.content.Context context,
                                     android.widget.ImageView target, int indexType,
                                     String label, boolean autoplay) {
        String url = buildGifUrl(indexType, label);
        // Records which label this view now shows, before any async work; the slug callback
        // compares against it.
        target.setTag(ViewIds.gif_image, label);
        if (url != null) {
            loadGifInto(context, target, url, autoplay);
        } else if (indexType == 3 && label != null && !label.isEmpty() && !label.startsWith("http")) {
            // Klipy slug without a cached URL: show the placeholder and resolve it asynchronously.
            target.setImageResource(DrawableIds.media_placeholder);
            // The fetched URL is loaded into the same ImageView only if it was not rebound to
            // another label meanwhile.
            app.gif.KlipyGifSource.INSTANCE.fetchBySlug(label, fetchedUrl -> {
                // A recycled view bound to another label in the meantime no longer matches, so the
                // late URL is dropped instead of overwriting the newer GIF.
                if (fetchedUrl != null && label.equals(target.getTag(ViewIds.gif_image))) {
                    loadGifInto(context, target, (String) fetchedUrl, autoplay);
                }
                // The callback is a Kotlin function type and must return Unit.
                return kotlin.Unit.INSTANCE;
            });
        } else {
            // Any other unresolvable type or label shows the placeholder.
            target.setImageResource(DrawableIds.media_placeholder);
        }
    }

    /**
     * Caches the row's child views once per inflated row; stored as the row's tag.
     */
    public static class GifViewHolder {
        private final TextView nickname;
        private final ImageView gifImage;
        private final TextView gifLabel;
        private final EmojiCompatTextView reactions;
        private final LinearLayout quoteBubble;
        private final TextView quoteSender;
        private final TextView quoteText;
        private final ImageView quoteImage;

        public GifViewHolder(TextView nickname,
                             ImageView gifImage,
                             TextView gifLabel,
                             EmojiCompatTextView reactions,
                             LinearLayout quoteBubble,
                             TextView quoteSender,
                             TextView quoteText,
                             ImageView quoteImage) {
            this.nickname = nickname;
            this.gifImage = gifImage;
            this.gifLabel = gifLabel;
            this.reactions = reactions;
            this.quoteBubble = quoteBubble;
            this.quoteSender = quoteSender;
            this.quoteText = quoteText;
            this.quoteImage = quoteImage;
        }

        public TextView getNickname() {
            return this.nickname;
        }

        public ImageView getGifImage() {
            return this.gifImage;
        }

        public TextView getGifLabel() {
            return this.gifLabel;
        }

        public EmojiCompatTextView getReactions() {
            return this.reactions;
        }

        public LinearLayout getQuoteBubble() {
            return this.quoteBubble;
        }

        public TextView getQuoteSender() {
            return this.quoteSender;
        }

        public TextView getQuoteText() {
            return this.quoteText;
        }

        public ImageView getQuoteImage() {
            return this.quoteImage;
        }
    }
}
