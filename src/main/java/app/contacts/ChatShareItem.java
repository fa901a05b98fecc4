/*
 * Models one share (a contact, credit, group chat, file, image, audio, video or voice note)
 * exchanged in a private chat, holding its share id, peer, type, direction, transfer state,
 * progress and media handle. Its getters turn the type and state into bubble text, titles,
 * notification text, button labels, listeners and placeholder drawables. getView inflates a left
 * or right layout by direction and passes all of these to ViewHolder.bind, which shows or hides
 * the text views, image, progress bar and buttons. State moves forward through
 * ChatModel.updateShareState, called from server request callbacks or the send retry listener;
 * setStateAndProgress stores a new state and the next getView draws it. loadMedia turns a key into
 * a FileHandle, blocking on the io scheduler and falling back to a plain file handle when a typed
 * one is rejected.
 */
package app.contacts;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.image.ImageCacheManager;

import reporting.ErrorReporter;

import chat.ChatSubscriptions;
import app.chat.MessageState;
import app.chat.MessageState.ChatItemListener;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.activities.ImageViewerActivity;

import java.util.Objects;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.contacts.ChatModel.MessageType;

import app.db.AlertAction;
import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.HeartbeatMonitor;
import app.db.Jid;
import app.db.TimeFormatter;

import app.auth.ConnectionManager;
import app.command.ServerRequests;

import account.AccountManager;

import utils.file.FileHandle;
import utils.file.GoFileHandleJvmBase;

import views.ImageLoaderView;

/**
 * Implements MessageState so the chat list can ask each item for its view type, view, timestamp,
 * title and chat id, whatever kind of message it is.
 */
public class ChatShareItem implements MessageState
{
	/**
	 * Kind of shared item, with its single-letter code.
	 */
	public enum ShareType
	{
		/**
		 * Each code is a single letter; fromCode matches them ignoring case, so "c" and "C" both
		 * give CONTACT.
		 */
		CONTACT("C"),
		CREDIT("R"),
		FILE("F"),
		GROUP_CHAT("G"),
		IMAGE("I"),
		AUDIO("A"),
		VIDEO("V"),
		VOICE_NOTE("N");

		private final String code;

		private ShareType(final String code)
		{
			this.code = code;
		}

		/**
		 * Scans values() in declaration order and returns the first constant whose code matches
		 * ignoring case, for example "n" gives VOICE_NOTE. A null or unknown code throws
		 * IllegalArgumentException instead of returning null, so callers parsing stored or
		 * received codes must expect the exception.
		 */
		public static ShareType fromCode(final String code)
		{
			if (code == null) throw new IllegalArgumentException();
			for (ShareType shareType : values())
				if (code.equalsIgnoreCase(shareType.getCode())) return shareType;
			throw new IllegalArgumentException();
		}

		public String getCode()
		{
			return code;
		}

		/**
		 * Returns the code rather than the constant name, so string concatenation with a ShareType
		 * yields its letter.
		 */
		@Override
		public String toString()
		{
			return getCode();
		}
	}

	/**
	 * NEW_OFFER is the only state in which bind shows both accept and decline buttons; the two
	 * failure states show a retry button, and DOWNLOADING and SENDING show the progress bar.
	 */
	public enum ShareState
	{
		NEW_OFFER,
		ACCEPTED,
		DECLINED,
		DOWNLOADING,
		DOWNLOADED,
		SENDING,
		SENT,
		DOWNLOAD_FAILED,
		SEND_FAILED
	}

	/**
	 * peerId is parsed into a Jid on demand by getDisplayName, isPeerNotRobot and the send
	 * listener, while peer is kept separately and only returned by getSenderId; the constructors
	 * set the two independently.
	 */
	protected String peerId;
	protected String shareId;
	protected Jid peer;

	/**
	 * Epoch milliseconds; dateText and timeText are derived from it and must be recomputed
	 * together, as the first constructor and setTimestamp do.
	 */
	protected long time;
	protected String dateText;
	protected String timeText;

	protected ShareType shareType;
	protected String count; // contact id or credit amount
	protected ShareState state;
	protected String title;
	protected ChatItemListener callback;
	/**
	 * Its ordinal is the list view type, and SHARE_RECEIVED selects the left layout in getView.
	 */
	protected MessageType direction; // sent or received
	/**
	 * Returned by getFilename; when it has text it wins over asking the media handle for its name,
	 * both for display and for choosing a mime type.
	 */
	protected String uriString;
	protected FileHandle media;
	/**
	 * Passed to bind as the image cache key for IMAGE previews.
	 */
	protected String fileKey;
	/**
	 * Only shown while DOWNLOADING or SENDING, as the progress bar value.
	 */
	protected int progress;
	protected long rowId;

	/**
	 * Set through setSeparatorVisible; bind shows the separator text only when it is true.
	 */
	protected boolean selected;
	/**
	 * Assigned only by the full constructor and not read elsewhere in this class.
	 */
	protected int flags;

	/**
	 * Supplied from outside through setClickListener and null until then; bind uses it for the
	 * accept button of a new offer, and getActionListener returns it as the retry action after a
	 * failed download.
	 */
	View.OnClickListener clickListener = null;
	/**
	 * Used as the decline button listener; it goes through declineIfNewOffer, so a click does
	 * nothing unless the item is still a NEW_OFFER.
	 */
	final View.OnClickListener viewClickListener = view -> onActionClicked(view);

	/**
	 * @param time
	 *            may be 0, which implies the current time.
	 */
	@SuppressLint("SimpleDateFormat")
	public ChatShareItem(final String peerId, final String shareId, final Jid peer, final long time,
			final ShareType shareType, final String count, final String uriString, final FileHandle media,
			final String fileKey, final ShareState state, final MessageType direction, final ChatItemListener callback)
	{
		this.peerId = peerId;
		this.peer = peer;
		this.shareType = shareType;
		this.count = count;
		this.uriString = uriString;
		this.media = media;
		this.state = state;
		this.callback = callback;
		this.direction = direction;
		// A time of 0 is replaced by the current clock before the date and time texts are derived,
		// so they always match the stored time.
		this.time = time == 0 ? System.currentTimeMillis() : time;
		this.dateText = TimeFormatter.formatShortDateTime(this.time);
		this.timeText = TimeFormatter.formatFileDate(this.time);
		// A missing fileKey or shareId is generated from the current clock as two-digit year,
		// month, day, an underscore, then hours, minutes, seconds and milliseconds; fileKey is
		// checked with hasLength and shareId with hasText.
		this.fileKey = !ViewUtils.hasLength(fileKey) ? new SimpleDateFormat("yyMMdd_HHmmssSS")
				.format(new Date()) : fileKey;
		this.shareId = !ViewUtils.hasText(shareId) ? new SimpleDateFormat("yyMMdd_HHmmssSS")
				.format(new Date()) : shareId;
		this.selected = false;
		this.progress = 0;
	}

	/**
	 * Runs as the success callback of the request sent by scheduleAutoAction. Shares with no
	 * payload (contact, group chat, credit) go straight to ACCEPTED; media shares go to
	 * DOWNLOADING with progress 0. VOICE_NOTE matches no case, so its state is left unchanged.
	 */
	private void acceptOrDownload()
	{
		switch (shareType)
		{
			case CONTACT: // fall through
			case GROUP_CHAT: // fall through
			case CREDIT:
				ChatModel.getInstance().updateShareState(shareId, ShareState.ACCEPTED, 0);
				break;
			case IMAGE: // fall through
			case FILE: // fall through
			case AUDIO: // fall through
			case VIDEO:
				ChatModel.getInstance().updateShareState(shareId, ShareState.DOWNLOADING, 0);
				break;
		}
	}

	/**
	 * Builds a file handle for the given key. When the typed handle is rejected, a plain file handle is used.
	 */
	public static FileHandle loadMedia(final String fileKey, final ShareType type, final ContentResolver resolver)
	{
		// Every branch subscribes on the io scheduler and then calls blockingGet, so the calling
		// thread waits until the handle is built. Only IllegalArgumentException from a typed
		// handle is caught and reported, which leads to a plain file handle; any other exception
		// reaches the caller.
		switch (type)
		{
			case FILE:
				// An empty key for FILE returns null before any handle is built.
				if (!ViewUtils.hasText(fileKey)) return null;
				// FILE picks the handle kind from the mime type prefix, for example "video/mp4"
				// tries forShareVideoJvm; a blank mime type or one starting with none of video,
				// audio or image gets a plain file handle.
				final String mimeType = ViewUtils.getMimeType(fileKey);
				// pick the handle kind from the mime type
				if (!ViewUtils.hasText(mimeType))
				{
					return FileHandle.Companion.forShareFileJvm(resolver, fileKey).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
				}
				if (mimeType.startsWith( "video" ))
				{
					try
					{
						return FileHandle.Companion.forShareVideoJvm(resolver, fileKey ).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
					}
					catch (IllegalArgumentException e)
					{
						ErrorReporter.getInstance().report(e);
					}
					return FileHandle.Companion.forShareFileJvm(resolver, fileKey).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
				}
				if (mimeType.startsWith( "audio" ))
				{
					try
					{
						return FileHandle.Companion.forShareAudioJvm(resolver, fileKey ).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
					}
					catch (IllegalArgumentException e)
					{
						ErrorReporter.getInstance().report(e);
					}
					return FileHandle.Companion.forShareFileJvm(resolver, fileKey).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
				}
				if (mimeType.startsWith( "image" ))
				{
					try
					{
						return FileHandle.Companion.forShareImageJvm(resolver, fileKey ).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
					}
					catch (IllegalArgumentException e)
					{
						ErrorReporter.getInstance().report(e);
					}
					return FileHandle.Companion.forShareFileJvm(resolver, fileKey).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
				}
				return FileHandle.Companion.forShareFileJvm(resolver, fileKey).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
			case IMAGE:
				// Unlike FILE, the typed handle is attempted even for an empty key; the key is
				// only checked after that attempt fails, and an empty key then gives null instead
				// of a plain handle.
				try{ return FileHandle.Companion.forShareImageJvm(resolver, fileKey ).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet(); }
				catch (IllegalArgumentException e)
				{
					ErrorReporter.getInstance().report(e);
				}
				//try a plain file handle
				if( !ViewUtils.hasText( fileKey ) ) return null;
				return FileHandle.Companion.forShareFileJvm(resolver, fileKey).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
			case AUDIO:
				try{ return FileHandle.Companion.forShareAudioJvm(resolver, fileKey ).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet(); }
				catch (IllegalArgumentException e)
				{
					ErrorReporter.getInstance().report(e);
				}
				//try a plain file handle
				if( !ViewUtils.hasText( fileKey ) ) return null;
				return FileHandle.Companion.forShareFileJvm(resolver, fileKey).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
			case VIDEO:
				try{ return FileHandle.Companion.forShareVideoJvm(resolver, fileKey ).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet(); }
				catch (IllegalArgumentException e)
				{
					ErrorReporter.getInstance().report(e);
				}
				//try a plain file handle
				if( !ViewUtils.hasText( fileKey ) ) return null;
				return FileHandle.Companion.forShareFileJvm(resolver, fileKey).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();

			// CONTACT, CREDIT, GROUP_CHAT and VOICE_NOTE carry no media, so they get no handle.
			default:
				return null;
		}
	}

	/**
	 * Decline the share offer
	 */
	private void decline()
	{
		// Runs as the success callback of the request sent by declineIfNewOffer, so the model
		// changes only after the server request succeeds.
		ChatModel.getInstance().updateShareState(shareId, ShareState.DECLINED, 0);
	}

	private void openMediaFromClick(final FileHandle media, final ShareType type, final View view)
	{
		openFile(view, media, type);

	}

	private void onActionClicked(final View view)
	{
		declineIfNewOffer();
	}

	public ShareState getShareState()
	{
		return state;
	}

	/**
	 * Builds the bubble text from the type and then the state; null means no text, and bind then
	 * hides both text views. Offers place the peer name before the file name, while declined and
	 * failed messages place the file name first. Every inner switch returns for each ShareState,
	 * so the outer cases do not run into each other. GROUP_CHAT and VOICE_NOTE reach the final
	 * null. getFileName may block while it resolves a media name.
	 */
	public String getMessage()
	{
		final GoApp app = GoApp.getAppInstance();
		final Resources res = app.getResources();
		final ContentResolver contentResolver = GoApp.getInstance().getContentResolver();
		String name = getDisplayName();
		switch (shareType)
		{
			case VIDEO:
				switch (state)
				{
					case NEW_OFFER:
						return res.getString(StringResources.chat_share_video_offer, name, getFileName(res, contentResolver));
					case DECLINED:
						return res.getString(StringResources.chat_share_video_declined, getFileName(res, contentResolver), name);
					case DOWNLOADING:
						return null;
					case DOWNLOAD_FAILED:
						return res.getString(StringResources.chat_share_video_download_failed, getFileName(res, contentResolver), name);
					case ACCEPTED:
						return null;
					case DOWNLOADED:
						return getFileName( res, contentResolver );
					case SENDING:
						return null;
					case SENT:
						return getFileName( res, contentResolver );
					case SEND_FAILED:
						return res.getString(StringResources.chat_share_video_send_failed, getFileName(res, contentResolver), name);
				}
			case AUDIO:
				switch (state)
				{
					case NEW_OFFER:
						return res.getString(StringResources.chat_share_audio_offer, name, getFileName(res, contentResolver));
					case DECLINED:
						return res.getString(StringResources.chat_share_audio_declined, getFileName(res, contentResolver), name);
					case DOWNLOADING:
						return null;
					case DOWNLOAD_FAILED:
						return res.getString(StringResources.chat_share_audio_download_failed, getFileName(res, contentResolver), name);
					case ACCEPTED:
						return null;
					case DOWNLOADED:
						return getFileName( res, contentResolver );
					case SENDING:
						return null;
					case SENT:
						return getFileName( res, contentResolver );
					case SEND_FAILED:
						return res.getString(StringResources.chat_share_audio_send_failed, getFileName(res, contentResolver), name);
				}

			case IMAGE:
				switch (state)
				{
					case NEW_OFFER:
						return res.getString(StringResources.chat_share_image_offer, name);
					case DECLINED:
						return res.getString(StringResources.chat_share_image_declined, name);
					case DOWNLOADING:
						return null;
					case DOWNLOAD_FAILED:
						return res.getString(StringResources.chat_share_image_download_failed, name);
					case ACCEPTED: // fall through
					case DOWNLOADED:
						return null;
					case SENDING:
						return null;
					case SENT:
						return null;
					case SEND_FAILED:
						return res.getString(StringResources.chat_share_image_send_failed, name);
				}
			case FILE:
				switch (state)
				{
					case NEW_OFFER:
						return res.getString(StringResources.chat_share_file_offer, name, getFileName(res, contentResolver));
					case DECLINED:
						return res.getString(StringResources.chat_share_file_declined, getFileName(res, contentResolver), name);
					case DOWNLOADING:
						return null;
					case DOWNLOAD_FAILED:
						return res.getString(StringResources.chat_share_file_download_failed, getFileName(res, contentResolver), name);
					case SENDING:
						return null;
					case ACCEPTED:
						return null;
					case DOWNLOADED:
						return getFileName( res, contentResolver );
					case SENT:
						return getFileName( res, contentResolver );
					case SEND_FAILED:
						return res.getString(StringResources.chat_share_file_send_failed, getFileName(res, contentResolver), name);
				}
			case CREDIT:
				switch (state)
				{
					case NEW_OFFER:
						// count is parsed as an int to pick the plural form and is also passed as
						// text; for example "5" gives quantity 5 with arguments name and "5". A
						// count that is not a number throws NumberFormatException.
						return res.getQuantityString(StringIds.chat_share_credit_offer_count, Integer.parseInt(count), name, count);
					case ACCEPTED:
						return res.getString(StringResources.chat_share_credits_accepted, name);
					case DECLINED:
						return res.getString(StringResources.chat_share_credits_declined, name);
					case DOWNLOADING:
						return null;
					case DOWNLOADED:
					case DOWNLOAD_FAILED:
						return null;
					case SENDING:
						return null;
					case SENT:
						return res.getQuantityString(StringIds.chat_share_credit_sent_count, Integer.parseInt(count), count, name);
					case SEND_FAILED:
						return null;
				}
			case CONTACT:
				switch (state)
				{
					case NEW_OFFER:
						// count holds a contact id here, and only the part before the first "@" is
						// shown, so "user42@host" appears as "user42".
						return res.getString(StringResources.chat_share_contact_offer, name, count.split("@")[0]);
					case ACCEPTED:
						return res.getString(StringResources.chat_share_contact_accepted, count.split("@")[0]);
					case DECLINED:
						return res.getString(StringResources.chat_share_contact_declined, name);
					case DOWNLOADING:
						return null;
					case DOWNLOADED:
					case DOWNLOAD_FAILED:
						return null;
					case SENDING:
						return null;
					case SENT:
						return res.getString(StringResources.chat_share_contact_sent, count.split("@")[0], name);
					case SEND_FAILED:
						return null;
				}
		}
		return null;
	}

	/**
	 * Returns fileKey, which bind uses to load the local image preview for IMAGE shares.
	 */
	public String getThumbFilename()
	{
		return fileKey;
	}

	public ShareType getShareType()
	{
		return shareType;
	}

	/**
	 * Stores the flag in selected, which bind uses to show or hide the separator text.
	 */
	@Override
	public void setSeparatorVisible(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * Replaces the listener later returned by getState.
	 */
	public void setState(final ChatItemListener callback)
	{
		this.callback = callback;
	}

	public void subscribe()
	{
		ChatSubscriptions.subscribe(this);
	}

	/**
	 * Opens the shared media: images in the image viewer, anything else with an external viewer
	 * chosen by its mime type.
	 */
	public void openFile(final View view, final FileHandle media, final ShareType type)
	{
		// The same context is cast to Activity at the end, so the view must belong to an Activity
		// or the cast throws ClassCastException. Images stop here and never reach the mime type
		// logic.
		final Context context = view.getContext();
		if (type == ShareType.IMAGE)
		{
			// launch image view activity
			ImageViewerActivity.viewImageShare( context, media );
			return;
		}

		Uri uri;
		try
		{
			// If the handle cannot give a uri, the error is reported and an alert is queued, and
			// nothing is opened.
			uri = media.resolveUri( context );
		}
		catch (IllegalArgumentException e)
		{
			ErrorReporter.getInstance().report(e);
			final AlertAction alert = new AlertAction("Error", "ExampleChat could not access: " + getFilename());
			InfoMessageQueue.getInstance().enqueue(alert);
			return;
		}
		final Intent intent;
		final String path = getFilename();

		String result = ViewUtils.hasText(path) ? path :
				media.nameJvm(view.getContext().getContentResolver()).blockingGet();
		
		result = ViewUtils.getMimeType(result);
		
		if (ViewUtils.isBlank(result))
		{
			result = "*/*";
		}

		String mimeType = result;

		intent = new Intent();
		intent.setAction( Intent.ACTION_VIEW );
		intent.setDataAndType(uri, mimeType);
		// NEW_TASK together with the read grant lets the chosen app open the content uri outside
		// this task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ViewUtils.startActivitySafely(
				(Activity) view.getContext()
				, intent, false, null );
	}

	public void setClickListener(View.OnClickListener listener)
	{
		this.clickListener = listener;
	}

	public void setMedia(FileHandle media)
	{
		this.media = media;
	}

	public void setFilePath(final String path)
	{
		this.uriString = path;
	}

	/**
	 * Only stores the values; nothing is redrawn until the list calls getView again.
	 */
	public void setStateAndProgress(final ShareState state, final int progress)
	{
		this.progress = progress;
		this.state = state;
	}

	public void setFileKey(final String fileKey)
	{
		this.fileKey = fileKey;
	}

	public void setRowId(long rowId)
  {
		this.rowId = rowId;
  }

	/**
	 * Returns false when the model is not connected, when the peer is not a known contact, or when
	 * the contact is a ROBOT. bind uses the result to choose the info backgrounds.
	 */
	public boolean isPeerNotRobot()
	{
		if (!ChatModel.getInstance().isConnected()) return false;
		ContactItem contact = ContactManager.getInstance().getContact(Jid.parse(peerId));
		return contact != null && contact.getContactType() != ContactItem.ContactType.ROBOT;
	}

	@Override
	public long getTimestamp()
	{
		return time;
	}

	/**
	 * Picks a short title by type and direction; any direction other than SHARE_SENT is treated as
	 * received, except VOICE_NOTE, which compares against VOICE_NOTE_SENT instead. GROUP_CHAT gets
	 * null.
	 */
	@Override
	public String getTitle()
	{
		final GoApp app = GoApp.getAppInstance();
		String name = getDisplayName();
		switch (shareType)
		{
			case CONTACT:
				if (direction == MessageType.SHARE_SENT)
					return app.getString(StringResources.chat_share_contact_sent_short, name);
				return app.getString(StringResources.chat_share_contact_recieved_short, name);
			case CREDIT:
				if (direction == MessageType.SHARE_SENT)
					return app.getString(StringResources.chat_share_credit_sent_short, name);
				return app.getString(StringResources.chat_share_credit_recieved_short, name);
			case FILE:
				if (direction == MessageType.SHARE_SENT)
					return app.getString(StringResources.chat_share_file_sent_short, name);
				return app.getString(StringResources.chat_share_file_recieved_short, name);
			case IMAGE:
				if (direction == MessageType.SHARE_SENT)
					return app.getString(StringResources.chat_share_image_sent_short, name);
				return app.getString(StringResources.chat_share_image_recieved_short, name);
			case AUDIO:
				if (direction == MessageType.SHARE_SENT)
					return app.getString(StringResources.chat_share_audio_sent_short, name);
				return app.getString(StringResources.chat_share_audio_recieved_short, name);
			case VIDEO:
				if (direction == MessageType.SHARE_SENT)
					return app.getString(StringResources.chat_share_video_sent_short, name);
				return app.getString(StringResources.chat_share_video_recieved_short, name);
			case VOICE_NOTE:
				if (direction == MessageType.VOICE_NOTE_SENT)
					return app.getString(StringResources.chat_share_voice_note_sent, name);
				return app.getString(StringResources.chat_share_voice_note_received, name);
		}
		return null;
	}

	@Override
	public String getChatId()
	{
		return peerId;
	}

	/**
	 * Inflates the left layout for received shares and the right layout otherwise, then binds the share state.
	 */
	@Override
	public View getView(View contentView, LayoutInflater inflater, ViewGroup parent)
	{
		View view = null;
		ViewHolder holder = null;

		// A new view is inflated only when there is nothing to recycle; otherwise the holder is
		// read back from the tag. A recycled view keeps the layout it was inflated with, so the
		// list must pass back only views of the same getViewType, which is the direction ordinal.
		if (contentView == null)
		{
			if (getMessageType() == MessageType.SHARE_RECEIVED)
			{
				view = inflater.inflate(LayoutIds.chat_share_private_left_view, parent, false);
			}
			else
			{
				view = inflater.inflate(LayoutIds.chat_share_private_right_view, parent, false);
			}

			holder = new ViewHolder(
					(TextView) view.findViewById(ViewIds.chat_share_date_separator)
				, (TextView) view.findViewById(ViewIds.chat_share_detail)
				, (ImageLoaderView) view.findViewById(ViewIds.chat_share_image)
				, (ProgressBar) view.findViewById(ViewIds.chat_share_progress)
				, (Button) view.findViewById(ViewIds.chat_share_left_button)
				, (Button) view.findViewById(ViewIds.chat_share_right_button)
				, (TextView) view.findViewById(ViewIds.chat_share_info)
				, (TextView) view.findViewById(ViewIds.chat_share_time));
			view.setTag( holder );
		}
		else
		{
			view = contentView;
			holder = (ViewHolder) view.getTag();
		}
		// The text, labels and listeners are recomputed on every bind, so state changes appear on
		// the next redraw. This call also runs getMessage, which may block while resolving a file
		// name, and isPeerNotRobot.
		holder.bind(getMessage(), getThumbFilename(), dateText, state, shareType, progress,
				selected, isPeerNotRobot(), timeText, getBackgroundRes(),
				clickListener, viewClickListener, getActionListener(), getActionLabel());
		return view;
	}

	@Override
	public int getViewType()
	{
		return direction.ordinal();
	}

	@Override
	public MessageType getMessageType()
	{
		return direction;
	}

	/**
	 * Acts only on DOWNLOAD_FAILED or NEW_OFFER and sends a request with the share id, with
	 * acceptOrDownload as the success callback; every other state does nothing.
	 */
	public void scheduleAutoAction()
	{
		switch (state)
		{
			case DOWNLOAD_FAILED: // fall through
			case NEW_OFFER: // fall through
			{
				ServerRequests.sendSuspendAccount(shareId, () -> ChatShareItem.this.acceptOrDownload(), null );
			}
		}
	}

	/**
	 * Any state other than NEW_OFFER is ignored, so repeated clicks after the offer has been
	 * handled send nothing.
	 */
	public void declineIfNewOffer()
	{
		if (state == ShareState.NEW_OFFER)
		{
			ServerRequests.sendSuspendUserRequest(shareId, () -> ChatShareItem.this.decline(), null );
		}
	}

	/**
	 * For DOWNLOADED and SENT, the lambda captures media and type as they are now, so a later
	 * setMedia only takes effect after the next bind; null media gives no listener.
	 * DOWNLOAD_FAILED returns the external clickListener, SEND_FAILED returns the send retry
	 * listener, and all other states return null.
	 */
	public View.OnClickListener getActionListener()
	{
		switch (state)
		{
			case DOWNLOADED: // fall through
			case SENT:
			{
				// the listener keeps the media and type as they are now
				final FileHandle media = this.media;
				final ShareType shareType = this.shareType;
				return media == null ? null :  view -> openMediaFromClick(media, shareType, view);
			}
			case DOWNLOAD_FAILED:
				return clickListener;
			case SEND_FAILED:
				return sendClickListener;
		}
		return null;
	}

	/**
	 * Unlike the first constructor, a time of 0 is stored as given rather than replaced by the
	 * current clock.
	 */
	public void setTimestamp( final long time )
	{
		this.time = time;
		this.dateText = TimeFormatter.formatShortDateTime(time);
		this.timeText = TimeFormatter.formatFileDate(time);
	}

	/**
	 * Retries a send: when not logged in it does nothing. Otherwise the model marks the share
	 * SENDING with progress 0 and a direct transfer of media to the parsed peer starts under this
	 * share id. media must be non-null, or requireNonNull throws NullPointerException.
	 */
	final View.OnClickListener sendClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if( !ConnectionManager.getInstance().isLoggedIn() ) return;
			ChatModel.getInstance().updateShareState(shareId, ShareState.SENDING, 0);
			final String peerId = getChatId();
			Jid peer = Jid.parse(peerId);
			Objects.requireNonNull(media);
			final HeartbeatMonitor trans = HeartbeatMonitor.createDirect("PrivateChatShare+sendShareListener", media, peer, getShareId(), false);
			trans.start();
		}
	};

	/**
	 * Label for the action button. DOWNLOADED and SENT give an open or view label for media types
	 * and null for the others; every type has a case, so only DOWNLOAD_FAILED reaches the retry
	 * label, and all other states give null. bind ignores this label for failures and sets retry
	 * directly.
	 */
	public String getActionLabel()
	{
		final GoApp app = GoApp.getAppInstance();
		switch (state)
		{
			case SENT: // fall through
			case DOWNLOADED:
				switch (shareType)
				{
					case CONTACT:
					case CREDIT:
					case GROUP_CHAT:
					case VOICE_NOTE:
						return null;
					case FILE:
						return app.getString(StringResources.chat_share_file_open);
					case IMAGE:
						return app.getString(StringResources.chat_share_image_view);
					case AUDIO:
						return app.getString(StringResources.chat_share_audio_open);
					case VIDEO:
						return app.getString(StringResources.chat_share_video_open);
				}
				// fall through

			case DOWNLOAD_FAILED:
				return app.getString(StringResources.general_retry);
		}
		return null;
	}

	/**
	 * Returns the raw count, such as a full contact id or an unparsed credit amount.
	 */
	public String getDetail()
	{
		return count;
	}

	/**
	 * Gets the file path, or else the name of the media.
	 * @param res a resource
	 * @param contentResolver a content resolver for resolving the file reference
	 * @return the file name, or the unknown file name text if it cannot be resolved
	 */
	public String getFileName(final Resources res, final ContentResolver contentResolver)
	{
		// Tries three sources in order: uriString when it has text, then the media handle's name
		// read by a blocking call, then the unknown filename text. A SecurityException is reported
		// under its own tag. Other exceptions caused by FileNotFoundException return the unknown
		// text without a report, and the rest are reported. Each report gets the current thread's
		// stack trace, so it shows the caller instead of the io thread.
		String filePath = getFilename();
		if (ViewUtils.hasText(filePath))
			return filePath;

		GoFileHandleJvmBase fileHandle = getFileHandle();
		if (fileHandle == null)
			return res.getString(StringResources.error_unknown_filename);
		try
		{
			return fileHandle.nameJvm(contentResolver).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
		}
		catch (final java.lang.SecurityException e)
		{
			Throwable t = new Throwable( "PrivateChatShare - 1385", e );
			t.setStackTrace( Thread.currentThread().getStackTrace() );
			ErrorReporter.getInstance().report(t);
		}
		catch( final Exception e )
		{
			// the media may no longer exist
			if( e.getCause() instanceof FileNotFoundException )
				return res.getString( StringResources.error_unknown_filename );
			Throwable t = new Throwable( "PrivateChatShare - 1390", e );
			t.setStackTrace( Thread.currentThread().getStackTrace() );
			ErrorReporter.getInstance().report(t);
		}
		return res.getString(StringResources.error_unknown_filename);
	}

	public String getDisplayName()
	{
		// Defaults to the local part of the peer id; for peers other than the local user, a known
		// contact's non-empty name replaces it.
		final Jid peerJid = Jid.parse(peerId);
		String name = peerJid.getLocalPart();
		if (!peerJid.equals(AccountManager.getLocalUserId()))
		{
			final ContactItem contact = ContactManager.getInstance().getContact(Jid.parse(peerId));
			if (contact != null)
			{
				name = contact.getNonEmptyName();
			}
		}
		return name;
	}

	public FileHandle getFileHandle()
	{
		return media;
	}

	public long getRowId()
	{
		return rowId;
	}

	public String getFilename()
	{
		return uriString;
	}

	/**
	 * GROUP_CHAT and VOICE_NOTE match no case and get the value from CompatUtils.getZero.
	 */
	public int getBackgroundRes()
	{
		int bckgrndResourceId = CompatUtils.getZero();
		switch (shareType)
		{
			case CREDIT:
				return DrawableIds.chat_share_credits_dark;
			case CONTACT:
				return DrawableIds.chat_share_friend_dark;
			case IMAGE:
				return DrawableIds.chat_share_image_dark;
			case AUDIO:
				return DrawableIds.chat_share_audio_dark;
			case VIDEO:
				return DrawableIds.chat_share_video_dark;
			case FILE:
				return DrawableIds.chat_share_file_dark;
		}
		return bckgrndResourceId;
	}

	/**
	 * Uses the same count parsing as getMessage for credits, so a count that is not a number
	 * throws here too; GROUP_CHAT gets null.
	 */
	public String getNotificationText()
	{
		final GoApp app = GoApp.getAppInstance();
		final Resources res = app.getResources();
		final String name = getDisplayName();
		switch (shareType)
		{
			case VOICE_NOTE:
				return res.getString(StringResources.notification_share_subtext_voice_note, name);
			case CONTACT:
				return res.getString(StringResources.notification_share_subtext_contact, name);
			case CREDIT:
				return res.getQuantityString(StringIds.notification_share_subtext_credit, Integer.parseInt(count), name, count);
			case IMAGE:
				return res.getString(StringResources.notification_share_subtext_photo, name);
			case AUDIO:
				return res.getString(StringResources.notification_share_subtext_audio, name);
			case VIDEO:
				return res.getString(StringResources.notification_share_subtext_video, name);
			case FILE:
				return res.getString(StringResources.notification_share_subtext_file, name);
		}
		return null;
	}
	
	public Jid getSenderId()
	{
		return peer;
	}
	
	public String getShareId()
	{
		return shareId;
	}

	@Override
	public ChatItemListener getState()
	{
		return callback;
	}

	/**
	 * Caches the views found once per inflated layout. The field names do not follow the view ids:
	 * detailText holds the date separator view, leftText the detail view, rightText the info view,
	 * dateText the time view, and acceptButton and declineButton the left and right buttons.
	 */
	public static class ViewHolder
	{

		final TextView detailText;
		final TextView leftText;
		final ImageLoaderView imageView;
		final ProgressBar progressBar;
		final Button acceptButton;
		final Button declineButton;
		final TextView rightText;
		final TextView dateText;

		private ViewHolder(TextView detailText, TextView leftText, ImageLoaderView imageView, ProgressBar progressBar,
                Button acceptButton, Button declineButton, TextView rightText, TextView dateText)
		{
			this.detailText = detailText;
			this.leftText = leftText;
			this.imageView = imageView;
			this.progressBar = progressBar;
			this.acceptButton = acceptButton;
			this.declineButton = declineButton;
			this.rightText = rightText;
			this.dateText = dateText;
		}
		
		/**
		 * Binds the given state to the view.
		 * 
		 * @param text the message text
		 * @param fileKey the key used to load the image preview
		 * @param date the date text
		 * @param state the share item state
		 * @param shareType the share item type
		 * @param progress the transfer progress
		 * @param selected whether the date separator is shown
		 * @param peerIsAPerson whether the info background is shown
		 * @param timeString the time text
		 * @param backgroundResId the placeholder image
		 * @param clickListener the listener for the accept button
		 * @param buttonListener the listener for the decline button
		 * @param actionListener the listener for the action button.
		 * @param actionText the button label for the action.
		 */
		public void bind( String text, String fileKey,  String date, ShareState state, ShareType shareType, int progress,
				boolean selected, boolean peerIsAPerson, String timeString, int backgroundResId, View.OnClickListener clickListener,
				View.OnClickListener buttonListener, View.OnClickListener actionListener, String actionText )
		{
			// First decides which text view carries the message. For payload-free types, offers
			// and download states use the left view and the rest use the right view. For media
			// types, SENDING, DECLINED, DOWNLOADING and ACCEPTED use the right view and the rest
			// use the left. Empty text hides both, and VOICE_NOTE matches no case, so both stay
			// hidden for it.
			boolean isLeftTextOn = false;
			boolean isRightTextOn = false;

			// The date string goes into the time view and the time string into the separator view,
			// which shows only when selected is true.
			dateText.setText(date);
			detailText.setText( timeString );
			detailText.setVisibility( selected ? View.VISIBLE : View.GONE );

			switch (shareType)
			{
				case CONTACT: // fall through
				case GROUP_CHAT: // fall through
				case CREDIT:
					switch (state)
					{
						case DECLINED: // fall through
						case ACCEPTED: // fall through
						case DOWNLOADING: // fall through
						case SENDING: // fall through
						case SENT: // fall through
						case SEND_FAILED:
							isRightTextOn = ViewUtils.hasLength(text);
							break;
						case DOWNLOADED: // fall through
						case DOWNLOAD_FAILED: // fall through
						case NEW_OFFER:
							isLeftTextOn = ViewUtils.hasLength(text);
							break;
					}
					break;
				case IMAGE: // fall through
				case FILE: // fall through
				case AUDIO: // fall through
				case VIDEO:
					switch (state)
					{
						case SENDING: // fall through
						case DECLINED: // fall through
						case DOWNLOADING: // fall through
						case ACCEPTED:
							isRightTextOn = ViewUtils.hasLength(text);
							break;
						case DOWNLOAD_FAILED: // fall through
						case NEW_OFFER:
							isLeftTextOn = ViewUtils.hasLength(text);
							break;
						case DOWNLOADED: // fall through
						case SENT: // fall through
						case SEND_FAILED:
							isLeftTextOn = ViewUtils.hasLength(text);
							break;
					}
					break;
			}

			leftText.setVisibility(isLeftTextOn ? View.VISIBLE : View.GONE);
			rightText.setVisibility(isRightTextOn ? View.VISIBLE : View.GONE);

			// Only the visible view gets new text; the hidden one keeps whatever a recycled row
			// left in it.
			if (isLeftTextOn)
			{
				leftText.setText(ViewUtils.formatText(text));
			}
			else if (isRightTextOn)
				rightText.setText(ViewUtils.formatText(text));
			
			switch (shareType)
			{
				case CONTACT: // fall through
				case GROUP_CHAT: // fall through
				case CREDIT: // fall through
				case VOICE_NOTE:
					imageView.setImageResource(backgroundResId);
					
					break;
	
				// IMAGE shows the real picture through the image cache, keyed by fileKey, once it
				// exists locally (sending, sent, failed send or downloaded); before that, or with
				// no key, the placeholder drawable is used.
				case IMAGE:
					switch (state)
					{
						case DECLINED: // fall through
						case NEW_OFFER: // fall through 
						case ACCEPTED: // fall through
						case DOWNLOADING: // fall through
						case DOWNLOAD_FAILED:
							imageView.setImageResource(backgroundResId);
						break;
							
						case SENDING: // fall through
						case SENT: // fall through
						case SEND_FAILED: // fall through
						case DOWNLOADED:
						{
							// show the shared image once it is available locally
							if( ViewUtils.hasLength(fileKey ))
							{
								ImageCacheManager.getInstance().setLocalImage( fileKey,
										null, imageView, 0 );
							}
							else
							{
								imageView.setImageResource( backgroundResId );
							}
						}
						break;
					}
					break;
	
				case FILE: // fall through
				case AUDIO: // fall through
				case VIDEO:
					imageView.setImageResource(backgroundResId);
					break;
				default:
					break;
			}
			
	
			// Sets the buttons by state. A new offer wires accept to the external click listener
			// and decline to the item's decline listener. Finished transfers show one action
			// button only when a label exists. Both failure states show retry with the action
			// listener, which is the external listener for failed downloads and the send listener
			// for failed sends. Listeners left from earlier states stay on hidden buttons.
			switch (state)
			{
				case NEW_OFFER:
				{
					progressBar.setVisibility( View.GONE );
					// show accept and decline buttons
					acceptButton.setVisibility( View.VISIBLE );
					acceptButton.setText(StringResources.general_accept );
					acceptButton.setVisibility(View.VISIBLE );
					acceptButton.setOnClickListener( clickListener );
					declineButton.setVisibility( View.VISIBLE );
					declineButton.setText(StringResources.general_decline );
					declineButton.setOnClickListener( buttonListener );
				}
					break;
	
				case DECLINED: // fall through
				case ACCEPTED: // fall through
				{
					this.progressBar.setVisibility( View.GONE );
					this.acceptButton.setVisibility( View.GONE );
					this.declineButton.setVisibility( View.GONE );
					break;
				}
	
				case DOWNLOADING: // fall through
				case SENDING:
				{
					// show the progress bar and hide the buttons
					this.progressBar.setProgress( progress );
					this.progressBar.setVisibility( View.VISIBLE );
					this.acceptButton.setVisibility( View.GONE );
					this.declineButton.setVisibility( View.GONE );
					break;
				}
	
				case DOWNLOADED: // fall through
				case SENT:
				{
					// only the action button is shown, if there is an action
						this.progressBar.setVisibility(View.GONE);
						this.declineButton.setVisibility(View.GONE);
					if( ViewUtils.hasLength( actionText) ) 
					{
						this.acceptButton.setText( actionText );
						this.acceptButton.setVisibility( View.VISIBLE );
						this.acceptButton.setOnClickListener(actionListener);
					}
					else 
						this.acceptButton.setVisibility( View.GONE );
					break;
				}
								
				case DOWNLOAD_FAILED: // fall through
				case SEND_FAILED:
				{
					// show the retry button
					this.progressBar.setVisibility(View.GONE);
					this.declineButton.setVisibility(View.GONE);
					this.acceptButton.setText(StringResources.general_retry);
					this.acceptButton.setVisibility(View.VISIBLE);
					this.acceptButton.setOnClickListener(actionListener);
					break;
				}
			}

			// Resource 0 clears any background that a recycled view still carries from a person
			// row.
			if (peerIsAPerson)
			{
				detailText.setBackgroundResource( DrawableIds.chat_item_info_background );
				dateText.setBackgroundResource( DrawableIds.chat_item_info_background );
			}
			else
			{
				detailText.setBackgroundResource( 0 );
				dateText.setBackgroundResource( 0 );
			}

		}
	}

	/**
	 * Restores every field exactly as given, with none of the first constructor's defaults: a time
	 * of 0, a blank shareId or fileKey, and the stored date and time texts are all kept unchanged.
	 */
	public ChatShareItem(long rowId, String peerId, String shareId, Jid peer, long time, String dateText, String timeText,
			ShareType shareType, String count, ShareState state, ChatItemListener callback, MessageType direction,
			String uriString, FileHandle media, String fileKey, int progress, boolean selected, int flags)
	{
		this.rowId = rowId;
		this.peerId = peerId;
		this.shareId = shareId;
		this.peer = peer;
		this.time = time;
		this.dateText = dateText;
		this.timeText = timeText;
		this.shareType = shareType;
		this.count = count;
		this.state = state;
		this.callback = callback;
		this.direction = direction;
		this.uriString = uriString;
		this.media = media;
		this.fileKey = fileKey;
		this.progress = progress;
		this.selected = selected;
		this.flags = flags;

	}
}
