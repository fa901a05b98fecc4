/*
 * Renders a user's GIF chat message as a selectable list row showing avatar, nickname, optional
 * status, an optional quote of the replied-to message, the GIF with rounded corners, a provider
 * label and a reactions line. createView inflates the row once and caches its ten child views in a
 * ViewHolder kept as the view tag. On each bind it rewrites those views from the wrapped
 * ChatMessage. Taps and long presses on the nickname, avatar, GIF and quote bubble go to the
 * listener held through the inherited reference, and are dropped when that reference is unset or
 * cleared.
 */
package app.chat.room;

import android.graphics.Outline;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.MessageState;

import com.bumptech.glide.Glide;

import app.image.ImageCacheManager;

import app.resources.Dimens;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.db.ViewUtils;

import im.twogo.godroid.reactions.EmojiCompatTextView;

import java.util.Objects;

import java.lang.ref.Reference;

import views.ImageLoaderView;

/**
 * A user gif
 * 
 */
public class GifMessageItem extends ChatItem {
	private final ChatMessage message;

	public GifMessageItem(ChatMessage message) {
		super();
		this.message = message;
	}

	@Override
	public int getViewType() {
		return 7;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public long getTimestamp() {
		return message.getTimestamp();
	}

	/**
	 * When highlighted, this same item is kept. Clearing the highlight swaps in a GifItem built on
	 * the same message, so the highlight is carried by the item's class rather than by a flag.
	 */
	@Override
	public ChatItem withHighlight(boolean isHighlighted) {
		// otherwise return a standard GifItem
		if (isHighlighted) {
			return this;
		} else {
			return new GifItem(message);
		}
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public String getText() {
		// Returns the literal "GIF" whatever the message holds, while the title stays null.
		return "GIF";
	}

	public ChatMessage getMessage() {
		return message;
	}

	@Override
	public View createView(View convertView, LayoutInflater inflater,
			ViewGroup parent) {
		
		ViewHolder holder = null;
		// A recycled row is assumed to carry this class's ViewHolder as its tag, which is cast
		// below without a check.
		if (convertView == null) {
			convertView = inflater.inflate(
					LayoutIds.room_user_gif_profile_pic_view, parent, false);

			ImageLoaderView profilePic = (ImageLoaderView) convertView
					.findViewById(ViewIds.profile_pic);
			TextView nickname = (TextView) convertView
					.findViewById(ViewIds.nickname);
			TextView sent = (TextView) convertView
					.findViewById(ViewIds.sent);
			ImageView iv = (ImageView) convertView
					.findViewById(ViewIds.gif_image);
			TextView gifLabel = (TextView) convertView
					.findViewById(ViewIds.gif_label);
			EmojiCompatTextView reactions = (EmojiCompatTextView) convertView
					.findViewById(ViewIds.reactions);
			LinearLayout quoteLayout = convertView
					.findViewById(ViewIds.quote_bubble);
			TextView quoteSender = convertView
					.findViewById(ViewIds.quote_sender);
			TextView quoteText = convertView
					.findViewById(ViewIds.quote_text);
			ImageView quoteImage = convertView
					.findViewById(ViewIds.quote_image);

			holder = new ViewHolder(profilePic, nickname, sent,
					iv, gifLabel, reactions, quoteLayout, quoteSender,
					quoteText, quoteImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ControlNick controlNick = message.getType();
		final DisplayNick displayName = message.getName();
		// Throws a NullPointerException before any view is touched if the message has no display
		// name, since the nickname text and the tap callbacks both use it.
		Objects.requireNonNull(displayName);
		final RoomPath roomPath = message.getRoomPath();
		final String status = message.getSource();
		String sortKey = message.getSortKey();
		// The sort key doubles as the profile image path. A value that ViewUtils.hasText rejects,
		// or that is exactly "0", counts as no picture and shows the genderless thumbnail.
		boolean hasImagePath = ViewUtils.hasText(sortKey)
				&& !"0".equals(sortKey);

		if (hasImagePath) {
			ImageCacheManager.getInstance().setProfileImage(sortKey,
					holder.profilePic, 0);
		} else {
			/*
			 * If there is no actual profile picture, use
			 * genderless_avatar_thumbnail.
			 */
			holder.profilePic.setImageResource(DrawableIds.genderless_avatar_thumbnail);
		}
		holder.nickname.setText(displayName.toString());

		setAuthorDrawable(holder.nickname, message.getAuthor(), message.getStyle());

		// A status of "busy" shows as "(busy)". An empty status sets empty text, so a recycled row
		// does not keep an older status.
		holder.sent
				.setText(ViewUtils.hasText(status) ? "(" + status + ")" : "");

		// Check if there is an extra and if so display the reply message
		if (message.hasExtra()) {
			// A message with an extra is shown as a reply. The bubble takes the quoted sender from
			// the tag and shows either an image or the quoted text, both from the footer.
			holder.quoteBubble.setVisibility(View.VISIBLE);
			final String nick = message.getTag();
			holder.quoteSender.setText(ViewUtils.hasLength(nick) ? nick : "");
			// When the thumbnail value equals "3", the footer is loaded by Glide as an image
			// source, sized to quote_image_size on both sides and center-cropped; any other value
			// treats the footer as quoted text.
			if ("3".equals(message.getThumbnail())) {
				holder.quoteText.setVisibility(View.GONE);
				holder.quoteImage.setVisibility(View.VISIBLE);
				String listenerRef = message.getFooter();
				if (ViewUtils.hasLength(listenerRef)) {
					int imageSize = holder.quoteImage.getResources().getDimensionPixelSize(Dimens.quote_image_size);
					Glide.with(holder.quoteImage.getContext())
							.load(listenerRef)
							.override(imageSize, imageSize)
							.centerCrop()
							.placeholder(DrawableIds.media_placeholder)
							.into(holder.quoteImage);
				} else {
					// With no image source, any pending Glide request on this recycled view is
					// cleared and its drawable removed, so an earlier quote image does not linger.
					Glide.with(holder.quoteImage.getContext()).clear(holder.quoteImage);
					holder.quoteImage.setImageDrawable(null);
				}
			} else {
				holder.quoteText.setVisibility(View.VISIBLE);
				holder.quoteImage.setVisibility(View.GONE);
				String quotedMessage = message.getFooter();
				// Inline emoticons are applied to the quoted text, and an empty footer falls back
				// to the word "Message".
				holder.quoteText.setText(ViewUtils.hasLength(quotedMessage) ? ViewUtils.applyInlineEmoticons(quotedMessage) : "Message");
			}
			final String quotedMessageId = message.getExtra();
			if (ViewUtils.hasLength(quotedMessageId)) {
				// The click goes through dispatchQuoteClick, so the listener reference is read
				// when the bubble is clicked rather than when the row is bound.
				holder.quoteBubble.setOnClickListener(v -> dispatchQuoteClick(quotedMessageId, v));
			}
		} else {
			// Rows without a reply hide the bubble and its image and drop any click handler left
			// by a previous bind.
			holder.quoteBubble.setVisibility(View.GONE);
			holder.quoteImage.setVisibility(View.GONE);
			holder.quoteBubble.setOnClickListener(null);
		}


		// Set the clipping outline
		final float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				12f,
				inflater.getContext().getResources().getDisplayMetrics());
		// The 12dp radius computed above is scaled by display density, giving 36 pixels at density
		// 3.0. Clipping to the outline rounds the GIF's corners to that radius.
		holder.gifImage.setClipToOutline(true);
		holder.gifImage.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				// Uses the view's size at the moment the outline is requested, so the rounded
				// rectangle follows the view's current width and height.
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
			}
		});
		// Load users GIF
		GifItem.loadGifWithPrefs(inflater.getContext(), holder.gifImage, message.getIndex(), message.getLabel(), true);

		// --- GIF provider label ---
		if (message.getIndex() == 3) {
			// An index of 3 selects the provider-specific label string, and any other index shows
			// the generic GIF label; the same index is also passed to loadGifWithPrefs just above.
			holder.gifLabel.setText(StringResources.gif_klipy_label);
		} else {
			holder.gifLabel.setText(StringResources.gif);
		}

		// Kept because inside the anonymous gesture classes below, this refers to the handler,
		// while the listener must receive this item.
		final ChatItem self = this;

		new TapGestureBase(holder.nickname) {

			@Override
			public void onItemClick(View view, MotionEvent ev) {
				// The listener is resolved at tap time. A single tap falls through to
				// onAnyViewSingleTapped only when onNicknameSingleTapped returns false.
				Reference ref = GifMessageItem.this.listener;
				ChatItem.ChatItemListener listener = ref != null ? (ChatItem.ChatItemListener) ref.get() : null;
				if (listener != null) {
					if (!listener.onNicknameSingleTapped(roomPath, controlNick, displayName)) {
						listener.onAnyViewSingleTapped(self, view);
					}
				}
			}

			@Override
			public void onItemLongPress(View view, MotionEvent v) {
				Reference ref = GifMessageItem.this.listener;
				ChatItem.ChatItemListener listener = ref != null ? (ChatItem.ChatItemListener) ref.get() : null;
				if (listener != null) {
					listener.onAnyViewLongPressed(self, view);
				}
			}
		};

		new TapGestureBase(holder.profilePic) {
			@Override
			public void onItemClick(View view, MotionEvent ev) {
				Reference ref = GifMessageItem.this.listener;
				ChatItem.ChatItemListener listener = ref != null ? (ChatItem.ChatItemListener) ref.get() : null;
				if (listener != null) {
					// calculate the click position in the global coord system
					int[] screenCoords = new int[2];
					view.getLocationOnScreen(screenCoords);
					DisplayMetrics displayMetrics = new DisplayMetrics();
					WindowManager wm = listener.getWindowManager();
					Objects.requireNonNull(wm).getDefaultDisplay().getMetrics(displayMetrics);
					// xClick is the screen width minus the touch's x within the view, and yClick
					// is the view's top on screen plus the touch's y. On a 1080-pixel-wide
					// display, a touch at (200, 40) in a view whose top is at 500 gives xClick 880
					// and yClick 540. A null window manager throws just above.
					int xClick = displayMetrics.widthPixels - (int) ev.getX();
					int yClick = screenCoords[1] + (int) ev.getY();
					if (!listener.onProfilePictureSingleTapped(roomPath, controlNick, displayName,
							sortKey, xClick, yClick)) {
						listener.onAnyViewSingleTapped(self, view);
					}
				}
			}

			@Override
			public void onItemLongPress(View view, MotionEvent v) {
				Reference ref = GifMessageItem.this.listener;
				ChatItem.ChatItemListener listener = ref != null ? (ChatItem.ChatItemListener) ref.get() : null;
				if (listener != null) {
					listener.onAnyViewLongPressed(self, view);
				}
			}
		};

		new TapGestureBase(holder.gifImage) {
			@Override
			public void onItemLongPress(View view, MotionEvent v) {
				Reference ref = GifMessageItem.this.listener;
				ChatItem.ChatItemListener listener = ref != null ? (ChatItem.ChatItemListener) ref.get() : null;
				if (listener != null) {
					listener.onAnyViewLongPressed(self, view);
				}
			}

			@Override
			public void onItemClick(View view, MotionEvent ev) {
				Reference ref = GifMessageItem.this.listener;
				ChatItem.ChatItemListener listener = ref != null ? (ChatItem.ChatItemListener) ref.get() : null;
				if (listener != null) {
					// calculate the click position in the global coord system
					int[] screenCoords = new int[2];
					view.getLocationOnScreen(screenCoords);
					DisplayMetrics displayMetrics = new DisplayMetrics();
					WindowManager wm = listener.getWindowManager();
					Objects.requireNonNull(wm).getDefaultDisplay().getMetrics(displayMetrics);
					int xClick = displayMetrics.widthPixels - (int) ev.getX();
					int yClick = screenCoords[1] + (int) ev.getY();
					// The same coordinate arithmetic feeds onMessageSingleTapped along with the
					// message and view, and a false result passes the tap on to
					// onAnyViewSingleTapped.
					if (!listener.onMessageSingleTapped(
							message,
							xClick, yClick, view)) {
						listener.onAnyViewSingleTapped(self, view);
					}
				}
			}
		};

		// A null result from the inherited buildUserList over the message's unique items hides the
		// reactions line and clears its text for recycled rows.
		String mReactions = buildUserList(message.getUniqueItems());
		if (mReactions != null) {
			holder.reactions.setText(mReactions);
			holder.reactions.setVisibility(View.VISIBLE);
		} else {
			holder.reactions.setText(null);
			holder.reactions.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Returns the message timestamp, the same value getTimestamp gives.
	 */
	public long getSortKey() {
		return message.getTimestamp();
	}

	@Override
	public MessageState.ChatItemListener getStatus() {
		return message.getStatus();
	}

	/**
	 * Holds the row's child views so a reused row skips findViewById. It matches only the
	 * room_user_gif_profile_pic_view layout.
	 */
	public static class ViewHolder {
		private final ImageLoaderView profilePic;
		private final TextView nickname;
		private final TextView sent;
		private final ImageView gifImage;
		private final TextView gifLabel;
		private final EmojiCompatTextView reactions;
		private final LinearLayout quoteBubble;
		private final TextView quoteSender;
		private final TextView quoteText;
		private final ImageView quoteImage;

		public ViewHolder(ImageLoaderView profilePic, TextView nickname,
						  TextView sent, ImageView gifImage,
						  TextView gifLabel, EmojiCompatTextView reactions,
						  LinearLayout quoteBubble, TextView quoteSender,
						  TextView quoteText, ImageView quoteImage) {
			super();
			this.profilePic = profilePic;
			this.nickname = nickname;
			this.sent = sent;
			this.gifImage = gifImage;
			this.gifLabel = gifLabel;
			this.reactions = reactions;
			this.quoteBubble = quoteBubble;
			this.quoteSender = quoteSender;
			this.quoteText = quoteText;
			this.quoteImage = quoteImage;
		}
	}

	/**
	 * Resolves the referenced listener only on click, so a listener that was never set or has been
	 * cleared makes the click do nothing.
	 */
	private void dispatchQuoteClick(String messageId, View view) {
		Reference ref = listener;
		final ChatItem.ChatItemListener listener;
		if (ref != null) {
			listener = (ChatItem.ChatItemListener) ref.get();
		} else {
			listener = null;
		}
		if (listener != null) {
			listener.onQuoteBubbleClicked(messageId);
		}
	}
}
