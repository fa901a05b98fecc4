/*
 * Models a voice-note chat entry that carries its duration, playback position, caption, and reply
 * and forward details, and renders itself into a recycled chat row. getView inflates a left or
 * right layout by direction and caches child views in a ViewHolder kept in the row tag. It then
 * hands the note's state to ViewHolder.render, which switches on the share state to show either
 * the waveform with play controls or a progress and retry layout. While the user drags the seek
 * bar or the waveform, progressUpdating is cleared so render leaves the waveform alone. On release
 * the flag is set again and the shared VoiceNotePlayer is asked to seek. The play button toggles
 * playback through that same player, and scheduleAutoAction asks ChatModel to download the note.
 */
package app.contacts;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.chat.ChatActions;
import app.db.ViewUtils;
import app.db.Jid;
import app.db.ThemeUtils;
import app.resources.AttrIds;
import app.resources.Dimens;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import adapters.MessageAdapter;

import app.items.ChatItem;
import app.chat.MessageState;

import java.util.Objects;

import account.AccountManager;

import utils.file.FileHandle;

import views.WaveformView;

public class VoiceNoteMessage extends ChatShareItem implements ChatItem {
    /**
     * Server-side message id; the shorter constructor sets it to 0, and getView wires the
     * reactions tap only when it is positive.
     */
    private long remoteId;
    /**
     * Total length in milliseconds, fixed at construction; render divides by it only when
     * positive, and a waveform seek scales a 0 to 1 fraction onto it.
     */
    private final long durationMs;
    /**
     * Playback position in milliseconds, starting at 0 and updated through setPositionMs; render
     * turns it into the waveform fraction and the position text.
     */
    private int positionMs;
    /**
     * Sent to downloadShare, with null sent as an empty string, and also returned by getHash.
     */
    private String caption;

    /**
     * False while the user is dragging either seek control, so render does not move the waveform
     * under their finger. Volatile makes a write on one thread visible to reads on another.
     */
    private volatile boolean progressUpdating = true;
    private boolean autoPlay;
    /**
     * Id of the message this note replies to; 0 or below means no reply, and getView then hides
     * the quote bubble.
     */
    private long quotedMessageId;
    private long playedAt;
    /**
     * forwardedFrom and forwardedFromAlt are the two name parts that getForwardedLabel joins.
     */
    private String forwardedFrom;
    private String forwardedFromAlt;
    /**
     * Only drives the visibility of the forwarded label in getView.
     */
    private boolean forwarded;

    /**
     * Acts only on drag start and release; intermediate progress changes are ignored, so the
     * player seeks once, to the bar's final progress value.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            VoiceNoteMessage.this.progressUpdating = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            VoiceNoteMessage.this.progressUpdating = true;
            VoiceNotePlayer.getInstance().seekTo(VoiceNoteMessage.this, seekBar.getProgress());
        }
    };

    private final WaveformView.OnSeekListener waveformListener = new WaveformView.OnSeekListener() {
        @Override
        public void onSeekProgress(float seekProgress) {}

        @Override
        public void onSeekStart() {
            VoiceNoteMessage.this.progressUpdating = false;
        }

        @Override
        public void onSeekEnd(float seekProgress) {
            VoiceNoteMessage.this.progressUpdating = true;
            // Scales the 0 to 1 fraction to milliseconds, for example 0.25 of a 40000 ms note
            // gives 10000; the cast truncates any fraction of a millisecond.
            int positionMs = (int) (seekProgress * VoiceNoteMessage.this.durationMs);
            VoiceNotePlayer.getInstance().seekTo(VoiceNoteMessage.this, positionMs);
        }
    };

    /**
     * The body is kept in the inherited title field, the same field the title constructor argument
     * fills and getFileId reads.
     */
    public void setBody(String body) {
        this.title = body;
    }

    public void setQuotedMessageId(long id) {
        this.quotedMessageId = id;
    }

    /**
     * Rebuilds the note through the private full constructor, then assigns the fields that
     * constructor does not take. A field added to this class must also be copied here, or copies
     * will silently lose it.
     */
    public VoiceNoteMessage copy() {
        VoiceNoteMessage copy = new VoiceNoteMessage(this.rowId, this.peerId, this.shareId, this.peer, this.time, this.dateText, this.timeText, this.shareType, this.count, this.state, this.callback, this.direction, this.uriString, this.media, this.fileKey, this.progress, this.selected, this.flags, this.remoteId, this.durationMs, this.positionMs, this.caption, this.progressUpdating);
        copy.forwardedFrom = this.forwardedFrom;
        copy.forwardedFromAlt = this.forwardedFromAlt;
        copy.quotedMessageId = this.quotedMessageId;
        copy.autoPlay = this.autoPlay;
        copy.playedAt = this.playedAt;
        copy.forwarded = this.forwarded;
        return copy;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public void setForwardedFrom(String name) {
        this.forwardedFrom = name;
    }

    public void setForwardedFromAlt(String name) {
        this.forwardedFromAlt = name;
    }

    /**
     * Shortcut for a note with no server id yet (0) and no title or caption.
     */
    public VoiceNoteMessage(String peerId, String shareId, Jid peer, long time, long count, String fileName, FileHandle uriString, ChatShareItem.ShareState state2, ChatModel.MessageType direction2, MessageState.ChatItemListener callback2, long durationMs2) {
        this(peerId, shareId, peer, time, count, fileName, uriString, state2, direction2, callback2, durationMs2, 0, (String) null, (String) null);
    }

    public VoiceNoteMessage(String peerId, String shareId, Jid peer, long time, long count, String fileName, FileHandle uriString, ChatShareItem.ShareState state2, ChatModel.MessageType direction2, MessageState.ChatItemListener callback2, long durationMs2, long remoteId2, String title, String caption2) {
        // Passes -1 as the row id.
        this(-1, peerId, shareId, peer, time, count, fileName, uriString, state2, direction2, callback2, durationMs2, remoteId2, title, caption2);
    }

    public VoiceNoteMessage(long rowId, String peerId, String shareId, Jid peer, long time, long count, String fileName, FileHandle uriString, ChatShareItem.ShareState state2, ChatModel.MessageType direction2, MessageState.ChatItemListener callback2, long durationMs2, long remoteId2, String title, String caption2) {
        // Fixes the share type to VOICE_NOTE, passes count as its decimal string, and passes null
        // for the parent's message argument.
        super(peerId, shareId, peer, time, ChatShareItem.ShareType.VOICE_NOTE, String.valueOf(count), fileName, uriString, (String) null, state2, direction2, callback2);
        this.rowId = rowId;
        this.durationMs = durationMs2;
        this.positionMs = 0;
        this.remoteId = remoteId2;
        this.caption = caption2;
        // Assigned after super returns, so this value is what title holds afterwards.
        this.title = title;
    }

    /**
     * Called only from copy; it takes every parent field plus the current position and drag flag,
     * so a copy resumes at the same playback point.
     */
    private VoiceNoteMessage(long rowId, String peerId, String shareId, Jid peer, long time, String dateText, String timeText, ChatShareItem.ShareType shareType, String count, ChatShareItem.ShareState state2, MessageState.ChatItemListener callback2, ChatModel.MessageType direction2, String fileName, FileHandle uriString, String message, int progress, boolean selected, int flags, long remoteId2, long durationMs2, int positionMs2, String caption2, boolean progressUpdating2) {
        super(rowId, peerId, shareId, peer, time, dateText, timeText, shareType, count, state2, callback2, direction2, fileName, uriString, message, progress, selected, flags);
        this.remoteId = remoteId2;
        this.durationMs = durationMs2;
        this.positionMs = positionMs2;
        this.caption = caption2;
        this.progressUpdating = progressUpdating2;
    }

    public int getPositionMs() {
        return this.positionMs;
    }

    public void setPositionMs(int positionMs2) {
        this.positionMs = positionMs2;
    }

    public boolean isForwarded() {
        return this.forwarded;
    }

    public String getForwardedFrom() {
        return this.forwardedFrom;
    }

    /**
     * Joins both names with a space when both are set, so "x" and "y" give "x y"; if they are
     * equal, the result is the name followed by " 2", so "x" twice gives "x 2". With only one name
     * set, that name is returned; with neither, the result is null, which getView treats as hiding
     * the label.
     */
    public String getForwardedLabel() {
        if (this.forwardedFrom != null && this.forwardedFromAlt != null) {
            if (this.forwardedFrom.equals(this.forwardedFromAlt)) {
                return this.forwardedFrom + " 2";
            }
            return this.forwardedFrom + ' ' + this.forwardedFromAlt;
        } else if (this.forwardedFrom != null) {
            return this.forwardedFrom;
        } else {
            if (this.forwardedFromAlt != null) {
                return this.forwardedFromAlt;
            }
            return null;
        }
    }

    public String getHash() {
        return this.caption;
    }

    public long getLength() {
        return this.durationMs;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on shareId, and the result is false whenever this note's shareId is
        // null or empty by ViewUtils.hasLength.
        if (!(o instanceof VoiceNoteMessage)) {
            return false;
        }
        // Cast to the parent type because getShareId comes from there.
        ChatShareItem other = (ChatShareItem) o;
        if (ViewUtils.hasLength(this.shareId)) {
            return this.shareId.equals(other.getShareId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null shareId hashes to 0; equal notes share a shareId and therefore a hash.
        return this.shareId != null ? this.shareId.hashCode() : 0;
    }

    public long getReplyToMessageId() {
        return this.quotedMessageId;
    }

    @Override
    public Jid getSenderId() {
        return this.peer;
    }

    @Override
    public void setMessageId(long remoteId2) {
        this.remoteId = remoteId2;
    }

    @Override
    public long getMessageId() {
        return this.remoteId;
    }

    public String getFileId() {
        return this.title;
    }

    public void setPlayedAt(long playedAt2) {
        this.playedAt = playedAt2;
    }

    public void setCaption(String caption2) {
        this.caption = caption2;
    }

    public void setAutoPlay(boolean autoPlay2) {
        this.autoPlay = autoPlay2;
    }

    public boolean isSentByMe() {
        // Only the VOICE_NOTE_SENT direction counts as sent by this user; every other direction is
        // treated as received.
        return this.direction == ChatModel.MessageType.VOICE_NOTE_SENT;
    }

    @Override
    public void scheduleAutoAction() {
        boolean sentByMe = isSentByMe();
        // Starts as the local account id and is replaced by the peer below for received notes.
        Jid jid = AccountManager.getLocalUserId();
        Objects.toString(this.direction);
        Objects.toString(this.peer);
        Objects.toString(jid);
        // Sent notes are fetched for the own account, received ones for the peer
        if (!sentByMe) {
            jid = this.peer;
        }
        // No download is requested when the chosen id is null, for example when no local account
        // id is available for a sent note.
        if (jid != null) {
            String captionText = this.caption == null ? "" : this.caption;
            jid.toString();
            // title is passed as the file identifier, the same value getFileId returns.
            ChatModel.getInstance().downloadShare(jid, this.title, captionText, this.shareId);
        }
    }

    /**
     * Caches a row's child views so a recycled row is rebound without further lookups. speedText,
     * reactionsText, the quote views and forwardedLabel are null-checked before use, so a layout
     * may leave them out.
     */
    public static class ViewHolder {
        final Button retryButton;
        final ImageView playPauseButton;
        final ProgressBar progressBar;
        final RelativeLayout progressContainer;
        final SeekBar seekBar;
        final TextView speedText;
        final TextView dateSeparator;
        final TextView durationText;
        final TextView positionText;
        final TextView timeText;
        final WaveformView waveform;
        final LinearLayout waveformContainer;
        final TextView reactionsText;

        /**
         * Not final because getView assigns it after construction rather than through the
         * constructor.
         */
        TextView forwardedLabel;
        final LinearLayout quoteBubble;
        final TextView quoteSender;
        final TextView quoteText;

        /**
         * Public entry to the private constructor; the last argument is ignored.
         */
        public ViewHolder(TextView dateSeparator2, Button retryButton2, TextView timeText2, SeekBar seekBar2, WaveformView waveform2, LinearLayout waveformContainer2, TextView durationText2, TextView positionText2, ImageView playPauseButton2, ProgressBar progressBar2, RelativeLayout progressContainer2, TextView speedText2, TextView reactionsText2, LinearLayout quoteBubble2, TextView quoteSender2, TextView quoteText2, Object viewHolderExtras) {
            this(dateSeparator2, retryButton2, timeText2, seekBar2, waveform2, waveformContainer2, durationText2, positionText2, playPauseButton2, progressBar2, progressContainer2, speedText2, reactionsText2, quoteBubble2, quoteSender2, quoteText2);
        }

        /**
         * Applies one note's state to the cached views: the date separator and time, a delivery
         * icon for sent notes, and then, per share state, which of the waveform, progress bar and
         * retry button are shown and what the play button does. Branches set visibility explicitly
         * because the row may have been recycled from another message.
         */
        private void render(String date, boolean showDateSeparator, String dateSeparatorText, boolean sentByMe, boolean peerNotRobot, ChatShareItem.ShareState state, MessageState.ChatItemListener callback, int positionMs, int progress, long durationMs, boolean progressUpdating, boolean isPlaying, View.OnClickListener cancelOfferListener, View.OnClickListener actionButtonListener, SeekBar.OnSeekBarChangeListener seekBarChangeListener, WaveformView.OnSeekListener waveformListener) {
            View.OnClickListener onClickListener = actionButtonListener;
            Context ctx = this.dateSeparator.getContext();
            this.dateSeparator.setText(dateSeparatorText);
            this.dateSeparator.setVisibility(showDateSeparator ? View.VISIBLE : View.GONE);
            this.timeText.setText(date);
            // Fixes the progress area to the max message width on every bind.
            this.progressContainer.getLayoutParams().width = ctx.getResources().getDimensionPixelSize(Dimens.max_message_width);
            // Delivery icons appear only on notes sent by this user. Incoming and legacy values
            // clear any icon and padding a recycled row may still carry.
            if (sentByMe) {
                switch (callback) {
                    case INCOMING_ERROR:
                    case INCOMING_READ:
                    case INCOMING_READ_CONFIRMED:
                    case INCOMING_UNREAD:
                    case LEGACY_READ:
                    case LEGACY_SENT:
                    case LEGACY_UNREAD:
                    case INCOMING_VN_SEEN:
                    case INCOMING_VN_UNSEEN:
                        this.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        this.timeText.setCompoundDrawablePadding(0);
                        break;
                    case OUTGOING_DELIVERED:
                        this.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.delivered, 0);
                        this.timeText.setCompoundDrawablePadding(ViewUtils.dipToPixelsLegacy(8.0f));
                        break;
                    case OUTGOING_ERROR:
                        this.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.failed, 0);
                        this.timeText.setCompoundDrawablePadding(ViewUtils.dipToPixelsLegacy(0.0f));
                        // A failed send shows only the failure icon, with the time text cleared.
                        this.timeText.setText((CharSequence) null);
                        break;
                    case OUTGOING_READ:
                        this.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.read, 0);
                        this.timeText.setCompoundDrawablePadding(ViewUtils.dipToPixelsLegacy(8.0f));
                        break;
                    case OUTGOING_SENT:
                        this.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.sent, 0);
                        this.timeText.setCompoundDrawablePadding(ViewUtils.dipToPixelsLegacy(8.0f));
                        break;
                    case OUTGOING_UNSENT:
                        this.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.sending, 0);
                        this.timeText.setCompoundDrawablePadding(ViewUtils.dipToPixelsLegacy(8.0f));
                        break;
                    default:
                        break;
                }
            }
            switch (state) {
                case DECLINED:
                    this.retryButton.setVisibility(View.GONE);
                    this.waveformContainer.setVisibility(View.GONE);
                    this.progressBar.setVisibility(View.GONE);
                    this.playPauseButton.setEnabled(false);
                    this.playPauseButton.setImageResource(DrawableIds.voice_note_mic);
                    if (this.speedText != null) {
                        this.speedText.setVisibility(View.GONE);
                        break;
                    }
                    break;
                case DOWNLOADED:
                case SENT:
                    this.retryButton.setVisibility(View.GONE);
                    this.waveformContainer.setVisibility(View.VISIBLE);
                    this.progressBar.setVisibility(View.GONE);
                    // Skipped while the user drags, and when the duration is 0 to avoid a zero
                    // divisor. For example, 15000 of 60000 ms sets progress 0.25.
                    if (progressUpdating && durationMs > 0) {
                        this.waveform.setProgress(((float) positionMs) / ((float) durationMs));
                    }
                    this.waveform.setOnSeekListener(waveformListener);
                    this.waveform.setEnabled(true);
                    // Formats milliseconds as two-digit minutes and seconds, so 125000 ms gives
                    // "02:05"; minutes are not capped, so 6000000 ms gives "100:00".
                    this.durationText.setText(String.format("%02d:%02d", new Object[]{Long.valueOf((durationMs / 1000) / 60), Long.valueOf((durationMs / 1000) % 60)}));
                    this.positionText.setText(String.format("%02d:%02d", new Object[]{Integer.valueOf((positionMs / 1000) / 60), Integer.valueOf((positionMs / 1000) % 60)}));
                    this.playPauseButton.setOnClickListener(onClickListener);
                    this.playPauseButton.setImageDrawable(ThemeUtils.resolveDrawable(ctx, isPlaying ? AttrIds.voiceNotePauseIcon : AttrIds.voiceNotePlayIcon));
                    this.playPauseButton.setEnabled(true);
                    if (this.speedText != null) {
                        // The speed control shows only while playing or once the position has
                        // moved past zero; a stopped note at the start hides it.
                        if (!isPlaying && positionMs <= 0) {
                            this.speedText.setVisibility(View.GONE);
                            break;
                        } else {
                            this.speedText.setVisibility(View.VISIBLE);
                            // The speed label comes from the shared player, so every note shows
                            // the same current speed.
                            this.speedText.setText(VoiceNotePlayer.getInstance().getSpeedLabel());
                            this.speedText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ViewHolder.this.onSpeedClick(v);
                                }
                            });
                            break;
                        }
                    }
                    break;
                case ACCEPTED:
                case DOWNLOADING:
                case SENDING:
                    this.waveformContainer.setVisibility(View.GONE);
                    this.progressBar.setVisibility(View.VISIBLE);
                    this.retryButton.setVisibility(View.GONE);
                    this.progressBar.setProgress(progress);
                    this.playPauseButton.setEnabled(false);
                    // Mic icon while uploading, download icon while accepting or downloading.
                    this.playPauseButton.setImageResource(state == ChatShareItem.ShareState.SENDING ? DrawableIds.voice_note_mic : DrawableIds.voice_note_download);
                    if (this.speedText != null) {
                        this.speedText.setVisibility(View.GONE);
                        break;
                    }
                    break;
                case NEW_OFFER:
                    this.waveformContainer.setVisibility(View.GONE);
                    this.progressBar.setVisibility(View.VISIBLE);
                    this.progressBar.setProgress(progress);
                    this.retryButton.setVisibility(View.GONE);
                    // In this state the play button carries the cancel-offer listener rather than
                    // the playback one.
                    this.playPauseButton.setOnClickListener(cancelOfferListener);
                    this.playPauseButton.setEnabled(true);
                    this.playPauseButton.setImageResource(DrawableIds.voice_note_download);
                    if (this.speedText != null) {
                        this.speedText.setVisibility(View.GONE);
                        break;
                    }
                    break;
                case SEND_FAILED:
                    this.waveformContainer.setVisibility(View.GONE);
                    // After a failed send the progress bar stays visible and the disabled play
                    // button shows the mic, with no retry button.
                    this.progressBar.setVisibility(View.VISIBLE);
                    this.retryButton.setVisibility(View.GONE);
                    this.playPauseButton.setEnabled(false);
                    this.playPauseButton.setImageResource(DrawableIds.voice_note_mic);
                    if (this.speedText != null) {
                        this.speedText.setVisibility(View.GONE);
                        break;
                    }
                    break;
                case DOWNLOAD_FAILED:
                    this.retryButton.setVisibility(View.VISIBLE);
                    // The retry and play buttons both get the cancel-offer listener in this state.
                    this.retryButton.setOnClickListener(cancelOfferListener);
                    this.waveformContainer.setVisibility(View.GONE);
                    this.playPauseButton.setOnClickListener(cancelOfferListener);
                    this.progressBar.setVisibility(View.GONE);
                    this.progressBar.setProgress(progress);
                    this.playPauseButton.setEnabled(true);
                    this.playPauseButton.setImageResource(DrawableIds.voice_note_download);
                    if (this.speedText != null) {
                        this.speedText.setVisibility(View.GONE);
                        break;
                    }
                    break;
                default:
                    break;
            }
            // Info backgrounds go behind the time and date only when peerNotRobot is true;
            // otherwise resource 0 removes them, so a recycled row does not keep them.
            if (peerNotRobot) {
                this.timeText.setBackgroundResource(DrawableIds.chat_item_info_background);
                this.dateSeparator.setBackgroundResource(DrawableIds.chat_item_info_background);
                return;
            }
            this.timeText.setBackgroundResource(0);
            this.dateSeparator.setBackgroundResource(0);
        }

        /**
         * The speed lives in the player singleton, not in this note; the label is refreshed from
         * the player after cycling.
         */
        private void onSpeedClick(View v) {
            VoiceNotePlayer player = VoiceNotePlayer.getInstance();
            player.cycleSpeed();
            this.speedText.setText(player.getSpeedLabel());
        }

        private ViewHolder(TextView dateSeparator2, Button retryButton2, TextView timeText2, SeekBar seekBar2, WaveformView waveform2, LinearLayout waveformContainer2, TextView durationText2, TextView positionText2, ImageView playPauseButton2, ProgressBar progressBar2, RelativeLayout progressContainer2, TextView speedText2, TextView reactionsText2, LinearLayout quoteBubble2, TextView quoteSender2, TextView quoteText2) {
            this.dateSeparator = dateSeparator2;
            this.retryButton = retryButton2;
            this.timeText = timeText2;
            this.seekBar = seekBar2;
            this.waveform = waveform2;
            this.waveformContainer = waveformContainer2;
            this.durationText = durationText2;
            this.positionText = positionText2;
            this.playPauseButton = playPauseButton2;
            this.progressBar = progressBar2;
            this.progressContainer = progressContainer2;
            this.speedText = speedText2;
            this.reactionsText = reactionsText2;
            this.quoteBubble = quoteBubble2;
            this.quoteSender = quoteSender2;
            this.quoteText = quoteText2;
        }

        /**
         * Static entry that forwards every argument unchanged to render.
         */
        public static void bind(ViewHolder viewHolder, String date, boolean showDateSeparator, String dateSeparator, boolean sentByMe, boolean peerNotRobot, ChatShareItem.ShareState state, MessageState.ChatItemListener callback, int positionMs, int progress, long durationMs, boolean progressUpdating, boolean isPlaying, View.OnClickListener cancelOfferListener, View.OnClickListener actionButtonListener, SeekBar.OnSeekBarChangeListener seekBarChangeListener, WaveformView.OnSeekListener waveformListener) {
            viewHolder.render(date, showDateSeparator, dateSeparator, sentByMe, peerNotRobot, state, callback, positionMs, progress, durationMs, progressUpdating, isPlaying, cancelOfferListener, actionButtonListener, seekBarChangeListener, waveformListener);
        }
    }

    @Override
    public View getView(View convertView, final LayoutInflater inflater, ViewGroup parent) {
        ViewHolder holder;
        View row;
        // Inflates only when no row is offered for reuse; otherwise the holder is read back from
        // the tag set below.
        if (convertView == null) {
            // Received notes use the left layout; every other direction uses the right one.
            if (this.direction == ChatModel.MessageType.VOICE_NOTE_RECEIVED) {
                row = inflater.inflate(LayoutIds.chat_voice_note_private_left, parent, false);
            } else {
                row = inflater.inflate(LayoutIds.chat_voice_note_private_right, parent, false);
            }
            holder = new ViewHolder((TextView) row.findViewById(ViewIds.chat_private_voice_note_date_separator), (Button) row.findViewById(ViewIds.chat_voice_note_retry_button), (TextView) row.findViewById(ViewIds.chat_private_voice_note_time), (SeekBar) row.findViewById(ViewIds.chat_private_voice_note_seek_bar), (WaveformView) row.findViewById(ViewIds.chat_private_voice_note_waveform), (LinearLayout) row.findViewById(ViewIds.chat_private_voice_note_waveform_container), (TextView) row.findViewById(ViewIds.chat_private_voice_note_duration), (TextView) row.findViewById(ViewIds.chat_private_voice_note_current_position), (ImageView) row.findViewById(ViewIds.chat_private_voice_note_play_pause), (ProgressBar) row.findViewById(ViewIds.chat_private_voice_note_progress), (RelativeLayout) row.findViewById(ViewIds.chat_private_voice_note_progress_container), (TextView) row.findViewById(ViewIds.chat_private_voice_note_speed), (TextView) row.findViewById(ViewIds.chat_private_message_reactions), (LinearLayout) row.findViewById(ViewIds.chat_private_voice_note_quote_bubble), (TextView) row.findViewById(ViewIds.chat_private_voice_note_quote_sender), (TextView) row.findViewById(ViewIds.chat_private_voice_note_quote_text), null);
            holder.forwardedLabel = (TextView) row.findViewById(ViewIds.chat_forwarded_label);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }
        // Without a file handle the playback listener stays null, so the play button gets no click
        // action in the ready states.
        View.OnClickListener connectClickListener = null;
        if (getFileHandle() != null) {
            connectClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VoiceNoteMessage.this.togglePlayback(inflater, v);
                }
            };
        }
        // Argument order matters: dateText fills the time view, selected decides whether the
        // separator shows, and timeText becomes the separator's text. The listeners are this
        // note's own, so a recycled row picks up this note's callbacks.
        ViewHolder.bind(holder, this.dateText, this.selected, this.timeText, this.direction == ChatModel.MessageType.VOICE_NOTE_SENT, isPeerNotRobot(), this.state, this.callback, this.positionMs, this.progress, this.durationMs, this.progressUpdating, VoiceNotePlayer.getInstance().isPlaying(this), this.clickListener, connectClickListener, this.seekBarListener, this.waveformListener);
        if (holder.reactionsText != null) {
            String forwardLabel = getForwardedLabel();
            if (forwardLabel != null) {
                holder.reactionsText.setText(forwardLabel);
                holder.reactionsText.setVisibility(View.VISIBLE);
            } else {
                holder.reactionsText.setVisibility(View.GONE);
            }
            // A tap on the label opens reactions only when forwardedFrom is set and the server id
            // is positive. Otherwise the listener is cleared so a recycled row drops another
            // note's handler.
            if (this.forwardedFrom == null || this.remoteId <= 0) {
                holder.reactionsText.setOnClickListener((View.OnClickListener) null);
            } else {
                // Values are captured in finals so the tap uses those current at bind time; the
                // local part comes from parsing peerId.
                final String selfLocal = Jid.parse(this.peerId).getLocalPart();
                final long fwdRemoteId = this.remoteId;
                final String fwdFrom = this.forwardedFrom;
                holder.reactionsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatActions.getInstance().showReactions(selfLocal, fwdRemoteId, fwdFrom);
                    }
                });
            }
        }
        if (holder.quoteBubble != null) {
            // The bubble is hidden, and its tap cleared, when there is no reply id or no peer to
            // look it up in.
            if (this.quotedMessageId <= 0 || this.peerId == null) {
                holder.quoteBubble.setVisibility(View.GONE);
                holder.quoteBubble.setOnClickListener((View.OnClickListener) null);
            } else {
                // Looks the quoted message up in this peer's chat. If either the chat or the item
                // is missing, the bubble still shows, with an empty sender and the "Original
                // message" placeholder.
                ChatTask model = ChatModel.getInstance().getChatModel(this.peerId);
                if (model != null) {
                    ChatItem quotedItem = model.findItem(this.quotedMessageId);
                    if (quotedItem != null) {
                        Jid quotePeer = quotedItem.getSenderId();
                        if (!(holder.quoteSender == null || quotePeer == null)) {
                            ContactItem quoteContact = ContactManager.getInstance().getContact(quotePeer);
                            // Prefers the contact's non-empty name and falls back to the Jid local
                            // part when no contact is found.
                            holder.quoteSender.setText(quoteContact != null ? quoteContact.getNonEmptyName() : quotePeer.getLocalPart());
                        }
                        if (holder.quoteText != null) {
                            String quoteBody = quotedItem.getTitle();
                            // Strip a leading backtick-digit marker from the quoted text
                            if (quoteBody != null && quoteBody.length() >= 2 && quoteBody.charAt(0) == '`' && Character.isDigit(quoteBody.charAt(1))) {
                                // Removes exactly two characters, so "`3hello" becomes "hello" and
                                // "`12x" becomes "2x".
                                quoteBody = quoteBody.substring(2);
                            }
                            // A null body shows as empty text; otherwise inline emoticons are
                            // applied first.
                            holder.quoteText.setText(quoteBody != null ? ViewUtils.applyInlineEmoticons(quoteBody) : "");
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
                // Captured so the tap reports the id this row was bound with; the tap does nothing
                // when the adapter has no selection listener.
                final long referencedId = this.quotedMessageId;
                holder.quoteBubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageAdapter.OnIdSelectedListener listener = MessageAdapter.getSelectionListener();
                        if (listener != null) {
                            listener.onIdSelected(referencedId);
                        }
                    }
                });
            }
        }
        if (holder.forwardedLabel != null) {
            // Set on every bind so a recycled row never keeps another note's forwarded label.
            holder.forwardedLabel.setVisibility(this.forwarded ? View.VISIBLE : View.GONE);
        }
        return row;
    }

    private void togglePlayback(LayoutInflater inflater, View v) {
        // Pauses if the player reports this note as playing, otherwise starts it. The inflater's
        // context is cast to Activity, so rows must be inflated from an Activity context.
        if (VoiceNotePlayer.getInstance().isPlaying(this)) {
            VoiceNotePlayer.getInstance().pausePlayback();
        } else {
            VoiceNotePlayer.getInstance().playVoiceNote((Activity) inflater.getContext(), this);
        }
    }
}
