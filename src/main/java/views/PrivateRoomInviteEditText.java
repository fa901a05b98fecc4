/*
 * Text field where each invited contact is a BadgeSpan over the text " name ". A TextWatcher
 * deletes a whole badge when you backspace into its end. After every edit it reports the invited
 * Jids and the text outside the badges to the InviteListChangedListener. onInviteAdded and
 * onInviteRemoved detach that watcher while they edit, so their changes are not reported, and
 * adding an invite also strips any loose typed text.
 */
package views;

import app.contacts.ContactItem;
import app.contacts.ContactManager;

import app.resources.Colors;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.widget.AppCompatEditText;

import app.db.BadgeSpan;
import app.db.Jid;

public class PrivateRoomInviteEditText extends AppCompatEditText {
    private InviteListChangedListener listener;
    private final TextWatcher watcher;

    public interface InviteListChangedListener {
        /**
         * Receives the contacts of all current badges and the text found between and after them.
         */
        void onGroupInvitesChanged(List<Jid> list, CharSequence charSequence);
    }

    public PrivateRoomInviteEditText(Context context) {
        this(context, (AttributeSet) null);
    }

    public PrivateRoomInviteEditText(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PrivateRoomInviteEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // beforeTextChanged records whether the cursor sits at a badge's end and the change starts
        // before it. afterTextChanged then deletes that whole badge when the edit only shrank it.
        this.watcher = new TextWatcher() {
            private BadgeSpan toDelete;
            private int beforeTextLength = 0;
            private int beforeChangeIndex = 0;
            private int beforeInviteCount = 0;
            private int spanStart = -1;
            private boolean cursorWasOnInvite = false;

            @Override
            public void afterTextChanged(Editable s) {
                int selectionStart = PrivateRoomInviteEditText.this.getSelectionStart();
                app.db.BadgeSpan[] badgeSpanArray = s.getSpans(0, s.length(), app.db.BadgeSpan.class);
                int tlb = this.beforeTextLength;
                int len = s.length();
                // Trace: text " Ann " has one badge at 0..5 and the cursor at 5. Backspace removes
                // index 4, so the length drops from 5 to 4 while the badge count stays 1. The
                // badge and the remaining " Ann" are then deleted, leaving empty text.
                if (tlb > len && this.cursorWasOnInvite && badgeSpanArray.length == this.beforeInviteCount) {
                    // The watcher is removed around its own edit so that the replace does not call
                    // back into it.
                    PrivateRoomInviteEditText.this.removeTextChangedListener(this);
                    s.removeSpan(this.toDelete);
                    s.replace(this.spanStart, selectionStart, "");
                    PrivateRoomInviteEditText.this.addTextChangedListener(this);
                }
                app.db.BadgeSpan[] list = s.getSpans(0, s.length(), app.db.BadgeSpan.class);
                StringBuilder builder = new StringBuilder();
                List<Jid> jids = new ArrayList<>();
                int i = 0;
                // Each badge adds its Jid, and only text that no badge covers is kept. For " Ann
                // hi" this gives Ann's Jid and "hi".
                for (int j = 0; j < list.length; j++) {
                    int start = s.getSpanStart(list[j]);
                    if (i != start) {
                        builder.append(s.subSequence(i, start));
                    }
                    i = s.getSpanEnd(list[j]);
                    jids.add(list[j].getContact());
                }
                builder.append(s.subSequence(i, s.length()));
                if (listener != null) {
                    listener.onGroupInvitesChanged(jids, builder);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                this.beforeTextLength = charSequence.length();
                this.beforeChangeIndex = PrivateRoomInviteEditText.this.getSelectionStart();
                // The copy shares the same span objects, so their positions can still be read from
                // getText().
                app.db.BadgeSpan[] list = new SpannableStringBuilder(charSequence).getSpans(0, charSequence.length(), BadgeSpan.class);
                this.beforeInviteCount = list.length;
                for (app.db.BadgeSpan badgeSpan : list) {
                    // Matches a badge that ends at the cursor while the change begins before it,
                    // such as a backspace at the badge's end. The first match wins.
                    if (getText().getSpanEnd(badgeSpan) == this.beforeChangeIndex && start < this.beforeChangeIndex) {
                        this.spanStart = PrivateRoomInviteEditText.this.getText().getSpanStart(badgeSpan);
                        this.toDelete = badgeSpan;
                        this.cursorWasOnInvite = true;
                        return;
                    }
                }
                this.cursorWasOnInvite = false;

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        };
        addTextChangedListener(this.watcher);
    }

    /**
     * Deletes every run of text outside the badges. Span ends are read again after each replace,
     * because deleting shifts later badges left.
     */
    private void filterTextAndFormat() {
        app.db.BadgeSpan[] spanArray = this.getText().getSpans
                (0, this.length(), app.db.BadgeSpan.class);
        int index = 0;
        for (int i = 0; i < spanArray.length; i++) {
            int spanStart = this.getText().getSpanStart(spanArray[i]);
            if (index != spanStart) {
                this.getText().replace(index, spanStart, "");
            }
            index = this.getText().getSpanEnd(spanArray[i]);
        }
        this.getText().replace(index, this.length(), "");
    }

    public void onInviteAdded(Jid contact) {
        this.removeTextChangedListener(this.watcher);
        int textLength = this.length();
        ContactItem contactItem = ContactManager.getInstance().getContact(contact);
        // Falls back to the Jid's local part when the contact is unknown.
        String nonEmptyName = contactItem != null ?
                contactItem.getNonEmptyName() : contact.getLocalPart();
        SpannableStringBuilder builder = new SpannableStringBuilder(this.getText());
        builder.insert(textLength, " " + nonEmptyName + " ");
        // The two extra characters cover the spaces around the name. Flag 33 is
        // SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge stays outside the badge.
        int offset2 = textLength + nonEmptyName.length() + 2;
        BadgeSpan span = new BadgeSpan(this.getContext(), nonEmptyName, this.getTextSize(),
                android.R.color.white, Colors.blue_chats_notifications_colour);
        span.setContact(contact);
        span.setDescription(nonEmptyName);
        builder.setSpan(span, textLength, offset2, 33);
        this.setText(builder);
        if (this.getSelectionEnd() != this.length()) {
            this.setSelection(offset2);
        }
        // Example: adding Bob to " Ann xy" gives " Ann xy Bob ", and the filter removes "xy" to
        // leave " Ann  Bob ".
        filterTextAndFormat();
        this.addTextChangedListener(this.watcher);
    }

    public void onInviteRemoved(Jid contact) {
        this.removeTextChangedListener(this.watcher);
        BadgeSpan[] spanArray = this.getText().getSpans
                (0, length(), BadgeSpan.class);
        for (int i = 0; i < spanArray.length; i++) {
            // Every badge for that contact is removed along with its text, so duplicate badges all
            // go.
            if (spanArray[i].getContact().equals(contact)) {
                int start = this.getText().getSpanStart(spanArray[i]);
                int end = this.getText().getSpanEnd(spanArray[i]);
                this.getText().removeSpan(spanArray[i]);
                this.getText().replace(start, end, "");
            }
        }
        this.addTextChangedListener(this.watcher);
    }

    public void restoreSpans(List<Jid> list) {
        for (Jid jid : list) {
            // Each call runs the filter again, so restoring also discards any loose text.
            this.onInviteAdded(jid);
        }
    }

    public void setOnInviteListChangedListener(InviteListChangedListener listener) {
        this.listener = listener;
    }
}
