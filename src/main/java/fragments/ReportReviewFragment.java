/*
 * Shows a read-only review of the chat messages being reported, together with the room name and
 * the reason, and lets the user submit or cancel. newInstance stores the messages, room and reason
 * as arguments. onViewCreated rebuilds the typed message array, renders one styled block of text
 * and forwards button clicks to the host Activity through ReportReviewListener. Each message gets
 * a grey timestamp, a bold nick coloured per sender and cleaned body text.
 */
package fragments;

import app.db.TimeFormatter;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.twogo.godroid.activities.ReportableRoomMessage;

import java.util.Objects;

import java.util.HashMap;
import java.util.Map;

public class ReportReviewFragment extends GoFragment {

    private static final String EXTRA_MESSAGES = "messages";
    private static final String EXTRA_ROOM_NAME = "room_name";
    private static final String EXTRA_REASON = "reason";

    /**
     * Colours are handed out in the order each sender first appears; the thirteenth distinct
     * sender reuses the first colour.
     */
    private static final int[] NICK_COLOURS = {
        0xFFE05555, 0xFF4A90D9, 0xFF43A047, 0xFFE68A00,
        0xFF9C27B0, 0xFF00897B, 0xFFD84315, 0xFF5C6BC0,
        0xFFC62828, 0xFF2E7D32, 0xFF6A1B9A, 0xFF00838F
    };

    public interface ReportReviewListener {
        void onReportSubmitted(ReportableRoomMessage[] messages);
        void onReportCanceled();
    }

    private ReportableRoomMessage[] messages;
    /**
     * Null when the host Activity doesn't implement ReportReviewListener, and then both buttons do
     * nothing.
     */
    private ReportReviewListener listener;

    /**
     * Arguments go in a Bundle so the fragment can be recreated with the same messages, room name
     * and reason.
     */
    public static ReportReviewFragment newInstance(
            ReportableRoomMessage[] messages, String roomName, String reason) {
        ReportReviewFragment fragment = new ReportReviewFragment();
        Bundle args = new Bundle();
        args.putParcelableArray(EXTRA_MESSAGES, messages);
        args.putString(EXTRA_ROOM_NAME, roomName);
        args.putString(EXTRA_REASON, reason);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ReportReviewListener) {
            listener = (ReportReviewListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_report_review, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = requireArguments();
        // Fails fast if the arguments or the message array are missing. getParcelableArray returns
        // a Parcelable[], which can't be cast to the subtype array, so the elements are copied
        // into a typed array; arraycopy throws ArrayStoreException if any element is of another
        // type.
        Parcelable[] parcels = Objects.requireNonNull(args.getParcelableArray(EXTRA_MESSAGES));
        messages = new ReportableRoomMessage[parcels.length];
        System.arraycopy(parcels, 0, messages, 0, parcels.length);

        // A missing room or reason falls back to an empty string in the sentence.
        String roomName = args.getString(EXTRA_ROOM_NAME, "");
        String reason = args.getString(EXTRA_REASON, "");

        TextView contextText = view.findViewById(ViewIds.report_review_context);
        contextText.setText("You are reporting in " + roomName + " for " + reason + ".");

        TextView messagesText = view.findViewById(ViewIds.report_review_messages);
        messagesText.setText(buildFormattedMessages(messages));

        TextView submitHint = view.findViewById(ViewIds.report_review_submit_hint);
        // Only the word "Submit" gets the bold span, from its start offset to the builder's length
        // after it is appended.
        SpannableStringBuilder hintSb = new SpannableStringBuilder("Press ");
        int submitStart = hintSb.length();
        hintSb.append("Submit");
        hintSb.setSpan(new StyleSpan(Typeface.BOLD), submitStart, hintSb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintSb.append(" to submit your report.");
        submitHint.setText(hintSb);

        Button submitButton = view.findViewById(ViewIds.report_review_submit);
        submitButton.setOnClickListener(v -> {
            // Hands over the same array shown on screen, so the submitted messages match the
            // review.
            if (listener != null) listener.onReportSubmitted(messages);
        });

        Button cancelButton = view.findViewById(ViewIds.report_review_cancel);
        cancelButton.setOnClickListener(v -> {
            if (listener != null) listener.onReportCanceled();
        });
    }

    /**
     * For each message, writes an optional timestamp, then the nick on its own line, then the
     * body; messages are separated by a blank line, with none after the last. Example: senders A,
     * B, A give A the first palette colour, B the second, and A the first again.
     */
    private static SpannableStringBuilder buildFormattedMessages(ReportableRoomMessage[] messages) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Map<String, Integer> nickToColour = new HashMap<>();
        int colourIndex = 0;

        for (int i = 0; i < messages.length; i++) {
            ReportableRoomMessage msg = messages[i];

            // A timestamp of zero or less is treated as absent, and no time prefix is written.
            if (msg.getTimestamp() > 0) {
                String timestamp = TimeFormatter.formatShortDateTime(msg.getTimestamp());
                int tsStart = sb.length();
                sb.append(timestamp);
                sb.setSpan(new RelativeSizeSpan(0.8f), tsStart, sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(0xFF999999), tsStart, sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append("  ");
            }

            String senderName = msg.getSenderDisplayName();
            // Null or blank names become "Unknown", so all such messages share one colour.
            if (senderName == null || senderName.trim().isEmpty()) senderName = "Unknown";

            int nickColor;
            if (nickToColour.containsKey(senderName)) {
                nickColor = nickToColour.get(senderName);
            } else {
                nickColor = NICK_COLOURS[colourIndex % NICK_COLOURS.length];
                colourIndex++;
                nickToColour.put(senderName, nickColor);
            }

            int nickStart = sb.length();
            sb.append(senderName);
            sb.setSpan(new StyleSpan(Typeface.BOLD), nickStart, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(nickColor), nickStart, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n");

            sb.append(cleanMessageText(msg.getMessageText()));

            if (i < messages.length - 1) sb.append("\n\n");
        }

        return sb;
    }

    /**
     * Returns "(media)" for text that is null, empty, or empty after cleaning. A leading backtick
     * plus digit is dropped, e.g. "`1hi" becomes "hi". Then every run of two to four letters
     * followed by digits, a dot, digits and a dot is removed, e.g. "see ab12.3. now" becomes "see
     * now" before trimming.
     */
    private static String cleanMessageText(String text) {
        if (text == null || text.isEmpty()) return "(media)";

        String cleaned = text;
        if (cleaned.length() >= 2 && cleaned.charAt(0) == '`'
                && Character.isDigit(cleaned.charAt(1))) {
            cleaned = cleaned.substring(2);
        }

        cleaned = cleaned.replaceAll("[a-zA-Z]{2,4}\\d+\\.\\d+\\.", "");
        cleaned = cleaned.trim();
        return cleaned.isEmpty() ? "(media)" : cleaned;
    }
}
