/*
 * Runs a report flow for room messages in one fragment container: a reason-picking fragment, then
 * a review fragment, then sending. The messages arrive as a Parcelable array in the Intent and go
 * to the picker fragment. The picker calls onReasonSelected, which maps its position to the code
 * sent to the server, sets the title and swaps in the review fragment on the back stack. The
 * review fragment then calls onReportSubmitted or onReportCanceled. The mapped code and custom
 * text are kept in fields and saved across recreation, because sending happens in a later
 * callback.
 */
package im.twogo.godroid.activities;

import app.contacts.InfoMessageQueue;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentTransaction;

import app.chat.room.RoomUserKey;
import app.chat.room.RoomManager;

import app.db.AlertAction;
import app.db.ThreadUtils;

import fragments.ReportReviewFragment;
import fragments.ReportRoomMessagesFragment;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

/** Lets the user pick a reason to report room messages, review it and submit the report. */
public class ReportRoomMessagesActivity extends GoDialogActivity
        implements ReportRoomMessagesFragment.ReportRoomMessagesFragmentListener,
        ReportReviewFragment.ReportReviewListener {

    /**
     * These keys serve for the Intent extra and for the saved Bundle.
     */
    private static final String EXTRA_MESSAGES_TO_REPORT = "messages_to_report";
    private static final String EXTRA_REASON_CODE = "dialog_report_reason_code";
    private static final String EXTRA_TRANSLATED_REASON_CODE = "dialog_report_translated_reason_code";
    private static final String EXTRA_CUSTOM_REASON_TEXT = "dialog_report_custom_reason_text";

    private int reasonCode;
    private int translatedReasonCode;
    private String customReasonText;

    /**
     * Uses the same tag that showReportRoomMessagesFragment adds the fragment with. The result is
     * null when no fragment has that tag.
     */
    private ReportRoomMessagesFragment getReportRoomMessagesFragment() {
        return (ReportRoomMessagesFragment)
                getSupportFragmentManager()
                        .findFragmentByTag("RenneFenReportUserFragment");
    }

    private void showReportRoomMessagesFragment(ReportableRoomMessage[] messages) {
        final ReportRoomMessagesFragment fragment =
                ReportRoomMessagesFragment.newInstance(messages);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(
                ViewIds.fragment_container_layout,
                fragment,
                "RenneFenReportUserFragment");
        transaction.commit();
    }

    /**
     * Starts a ReportRoomMessagesActivity and lets the user select a report reason,
     * review it, and submit the report.
     *
     * @param activity The activity from which ReportRoomMessagesActivity is called.
     * @param messages The messages to report.
     * @param requestCode Request code passed to startActivityForResult.
     */
    public static void startActivity(
            Activity activity, ReportableRoomMessage[] messages, int requestCode) {
        final Intent intent = new Intent(activity, ReportRoomMessagesActivity.class);
        intent.putExtra(EXTRA_MESSAGES_TO_REPORT, messages);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The picker fragment gets the first chance to handle Back. Only when it returns false or is
     * not found does default handling run, which pops the review step or closes the screen.
     */
    @Override
    public void onBackPressed() {
        final ReportRoomMessagesFragment reportRoomMessagesFragment =
                getReportRoomMessagesFragment();

        if (reportRoomMessagesFragment != null && reportRoomMessagesFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setScreenContent(LayoutIds.activity_room_profile_report_user);

        // The extra comes back as a Parcelable[], not a ReportableRoomMessage[], so the elements
        // are copied into a typed array, and arraycopy checks each element's type at runtime.
        // requireNonNull fails at once if the launcher left out the extra.
        final Parcelable[] parcels = getIntent().getParcelableArrayExtra(EXTRA_MESSAGES_TO_REPORT);
        Objects.requireNonNull(parcels);
        final ReportableRoomMessage[] messages = new ReportableRoomMessage[parcels.length];
        System.arraycopy(parcels, 0, messages, 0, parcels.length);

        reasonCode = -1;
        if (savedInstanceState != null) {
            reasonCode = savedInstanceState.getInt(EXTRA_REASON_CODE);
            translatedReasonCode = savedInstanceState.getInt(EXTRA_TRANSLATED_REASON_CODE);
            customReasonText = savedInstanceState.getString(EXTRA_CUSTOM_REASON_TEXT);
        }

        // The picker is added only on a first start. After recreation the fragment manager
        // restores the existing fragments and back stack, so adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            showReportRoomMessagesFragment(messages);
        }
    }

    @Override
    public void onReasonSelected(
            final int reason, String customReason, ReportableRoomMessage[] messages) {
        // Maps the picker position to the reason code sent to the server, and positions and codes
        // differ. For example, position 0 (offensive messages) sends 2, position 1 (harassment)
        // sends 0 and position 9 (other) sends 5. Unknown positions fall back to 0.
        switch (reason) {
            case 0:
                translatedReasonCode = 2;
                break;
            case 1:
                translatedReasonCode = 0;
                break;
            case 2:
                translatedReasonCode = 3;
                break;
            case 3:
                translatedReasonCode = 6;
                break;
            case 4:
                translatedReasonCode = 7;
                break;
            case 5:
                translatedReasonCode = 8;
                break;
            case 6:
                translatedReasonCode = 9;
                break;
            case 7:
                translatedReasonCode = 10;
                break;
            case 8:
                translatedReasonCode = 11;
                break;
            case 9:
                translatedReasonCode = 5;
                break;
            default:
                translatedReasonCode = 0;
        }

        customReasonText = customReason;

        final String reasonName;
        // Gives the label for the same position, used in the title and on the review screen.
        // Position 9 and unknown values both show the "other" label.
        switch (reason) {
            case 1:
                reasonName = getString(StringResources.reportMessages_harassment);
                break;
            case 2:
                reasonName = getString(StringResources.reportMessages_scamming);
                break;
            case 3:
                reasonName = getString(StringResources.reportMessages_cloning);
                break;
            case 0:
                reasonName = getString(StringResources.reportMessages_offensiveMessages);
                break;
            case 4:
                reasonName = getString(StringResources.report_offensive_nickname);
                break;
            case 5:
                reasonName = getString(StringResources.report_sexual_content);
                break;
            case 6:
                reasonName = getString(StringResources.report_insulting_threatening);
                break;
            case 7:
                reasonName = getString(StringResources.report_wrong_language);
                break;
            case 8:
                reasonName = getString(StringResources.report_hate_speech);
                break;

            case 9:
            default:
                reasonName = getString(StringResources.reportMessages_other);
        }

        // The room name is taken from the first message
        final String roomName;
        // An empty array gives an empty room name here instead of failing.
        if (messages.length > 0) {
            roomName = messages[0].getRoomUser().roomPath.getName();
        } else {
            roomName = "";
        }

        final String newTitle = getString(StringResources.contacts_report) + " for " + reasonName;
        setTitle(newTitle);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(
                ViewIds.fragment_container_layout,
                ReportReviewFragment.newInstance(messages, roomName, reasonName));
        // The review step goes on the back stack, so Back from review returns to the picker rather
        // than closing the screen.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onReportCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onReportSubmitted(ReportableRoomMessage[] messages) {
        // The array must not be empty: the reported user and the room both come from messages[0]
        // below.
        final long[] messageIds = new long[messages.length];
        final List<String> serverMessageIds = new ArrayList<>();
        for (int i = 0; i < messages.length; ++i) {
            messageIds[i] = messages[i].getMessageRowId();
            // Messages without a server id are left out of the report, but their local row ids are
            // still deleted.
            if (messages[i].getMessageId() != null) {
                serverMessageIds.add(messages[i].getMessageId());
            }
        }

        final RoomUserKey roomUser = messages[0].getRoomUser();

        // The report carries the code mapped in onReasonSelected, not the picker position.
        RoomManager.getInstance().reportMemberProfile(
                roomUser,
                translatedReasonCode,
                customReasonText,
                serverMessageIds);
        // The deletion runs off the main thread, and the activity finishes without waiting for
        // it.
        ThreadUtils.runOffMainThread(() -> {
            RoomManager.getInstance().deleteMessages(
                    messages[0].getRoomUser().roomPath, messageIds);
        });
        // Quantity strings choose singular or plural wording from the number of messages.
        InfoMessageQueue.getInstance()
                .enqueue(
                        new AlertAction(
                                getResources()
                                        .getQuantityString(
                                                StringIds.reportMessages_title, messages.length),
                                getResources()
                                        .getQuantityString(
                                                StringIds.reportMessages_feedbackConfirmation,
                                                messages.length)));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // translatedReasonCode and customReasonText are what onReportSubmitted sends, so they must
        // survive recreation while the review step is on screen.
        savedInstanceState.putInt(EXTRA_REASON_CODE, reasonCode);
        savedInstanceState.putInt(EXTRA_TRANSLATED_REASON_CODE, translatedReasonCode);
        savedInstanceState.putString(EXTRA_CUSTOM_REASON_TEXT, customReasonText);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Routes a requested window title to the activity title.
     */
    @Override
    public void setWindowTitle(String title) {
        setTitle(title);
    }
}
