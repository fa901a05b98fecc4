package views;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;

import app.chat.room.ChatItem;
import app.chat.room.DisplayNick;
import app.chat.room.RoomManager;

import app.db.ViewUtils;

import text.ColorParser;
import text.MentionSpan;

/**
 * An input view which supports special behaviour for chat rooms, i.e.
 * text-mentions.
 */

public class RoomChatInputView extends ChatInputView {
    private static final int MAX_MENTION_COUNT = 3;

    /**
     * Makes a mention delete as one unit. When the cursor sat exactly at the end of a mention span
     * and text before the cursor was then deleted, the rest of that mention's text is removed too.
     */
    private final TextWatcher mentionDrawableWatcher = new TextWatcher() {
        private int beforeChangeIndex;
        private MentionSpan toDelete;
        private int beforeTextLength = 0;
        private int beforeInviteCount = 0;
        private boolean cursorWasOnInvite = false;
        private int spanStart = -1;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeTextLength  = s.length();
            beforeChangeIndex = getSelectionStart();

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(s);
            MentionSpan[] spans = spannableStringBuilder.getSpans(0, s.length(), MentionSpan.class);
            beforeInviteCount = spans.length;

            for (MentionSpan span : spans) {
                // Only the first mention ending exactly at the cursor, with the change starting
                // before the cursor, is recorded. When none
                // matches, spanStart and toDelete keep old values, so cursorWasOnInvite is what
                // gates their use.
                if (getText().getSpanEnd(span) == beforeChangeIndex && start < beforeChangeIndex) {
                    spanStart = getText().getSpanStart(span);
                    toDelete  = span;
                    cursorWasOnInvite = true;
                    return;
                }
            }
            cursorWasOnInvite = false;
        }

        @Override
        public void afterTextChanged(Editable s) {
            final int changeIndex = getSelectionStart();
            final MentionSpan[] spannables = s.getSpans(0, s.length(), MentionSpan.class);

            // The span count must be unchanged, so a deletion that already removed the span itself
            // is left alone.
            if (beforeTextLength > s.length() && cursorWasOnInvite && spannables.length == beforeInviteCount) {
                // Detached while editing so the replace below does not re-enter this watcher.
                removeTextChangedListener(this);

                s.removeSpan(toDelete);
                s.replace(spanStart, changeIndex, "");

                addTextChangedListener(this);
            }

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * Creates an input view.
     *
     * @param context context to bind to
     */
    public RoomChatInputView(final Context context) {
        this(context, null);
    }

    /**
     * Adds a mention to the input text.
     * @param nick The nick to add this mention for.
     */
    public void addMention(final DisplayNick nick) {
        // Once MAX_MENTION_COUNT mentions are present, further calls do nothing.
        if (editText.getText().getSpans(0, editText.length(), MentionSpan.class).length == MAX_MENTION_COUNT) {
            return;
        }

        // Detached so the rebuilt text is not treated as a deletion by the watcher.
        removeTextChangedListener(mentionDrawableWatcher);

        final int cursorPos = getSelectionStart();
        final String nickString = nick.toString();
        final Editable editable = new SpannableStringBuilder(getText());
        final String replaceString;

        // The span covers '@' plus the nick as inserted, after text conversion. For nick "bob" at
        // cursor 5, " @bob " is inserted, the span is 6..10 and the cursor ends at 11, past the
        // trailing space. At cursor 0 there is no leading space, giving span 0..4 and cursor 5.
        int spanStart = cursorPos;

        if (cursorPos == 0) {
            replaceString = ViewUtils.convertText("@" + nickString + " ", true);
        } else {
            replaceString = ViewUtils.convertText(" @" + nickString + " ", true);
            spanStart += 1;
        }
        int spanEnd = cursorPos + replaceString.length() - 1;

        editable.insert(cursorPos, replaceString);

        // If building the span fails, the mention text is still inserted, but as plain text
        // without a span.
        try {
            editable.setSpan(new MentionSpan(getContext(),
                            ViewUtils.convertText(nickString, false),
                            getTextSize(), ChatItem.BLACK_COLOR,
                            RoomManager.getInstance().getOwnNickColours().linkColor),
                    spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (ColorParser.SpanFailure ignored) { }

        // Check char count
        if (editable.length() > 1000) {
            // Over 1000 characters the edited copy is discarded, so nothing is inserted and only
            // the watcher is restored.
            addTextChangedListener(mentionDrawableWatcher);
        } else {
            setText(editable);
            setSelection(spanEnd + 1);

            addTextChangedListener(mentionDrawableWatcher);
        }
    }

    public RoomChatInputView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoomChatInputView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        enableAudioRecording(false);
        enableGifPicker(true);
        editText.addTextChangedListener(mentionDrawableWatcher);
    }
}
