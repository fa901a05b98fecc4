/*
 * Handles push callbacks from the com.google.android.gcm base class. A new registration id is
 * passed on to im.twogo.goservice.a.a_2.a. onMessage first requires a receiver Jid equal to
 * am.a(), then branches on the "type" extra. A room join builds a MainActivity launch Intent for
 * f.v. Chat messages and voice notes are saved through o, attached to a conversation held by f_2
 * under its fm.a lock, and then announced. Other known types go straight to f.v or g.a.a_2, and
 * unknown types do nothing.
 */
package im.twogo.godroid;

import android.content.Context;
import android.content.Intent;

import c.k;

import f.ad;
import f.ae;
import f.d_2;
import f.f_2;
import app.chat.room.RoomPath;
import f.i;

import g.al;
import g.am;
import g.o;
import app.db.Jid;

import im.twogo.godroid.activities.MainActivity;

public class GCMIntentService extends com.google.android.gcm.a_2 {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String LOG_TAG = "PushService";

    /**
     * Values of the "type" extra compared in onMessage. A missing or unmatched type falls through
     * every branch, so nothing happens. Room joins are tested before the sender Jid is read, so
     * they need no sender.
     */
    private static final String PUSH_TYPE_MESSAGE = "0", PUSH_TYPE_FRIEND_REQUEST = "1",
            PUSH_TYPE_CONTACT_SHARE = "2", PUSH_TYPE_CREDIT_SHARE = "3", PUSH_TYPE_FILE_SHARE = "4", PUSH_TYPE_PHOTO_SHARE = "5", PUSH_TYPE_FRIEND_REQUEST_ACCEPTED = "11", PUSH_TYPE_VOICE_NOTE = "13", PUSH_TYPE_ROOM_JOIN = "300";

    private static final String MESSAGE_TYPE_KEY = "type";

    /**
     * Extra names read from the push Intent. Numeric fields arrive as strings and are parsed with
     * Integer.valueOf or Long.valueOf.
     */
    private static final String RECEIVER_JID_KEY = "receiverJid", SENDER_JID_KEY = "senderJid", TITLE_KEY = "title",
            IMAGE_ID_KEY = "senderImageId", MESSAGE_KEY = "message", RAW_MESSAGE_KEY = "rawMessage",
            SENDER_NICKNAME_KEY = "nickName", CONTACT_TYPE_KEY = "contactType", MESSAGE_ID_KEY = "messageId",
            FILE_SIZE_KEY = "fileSize", HASH_CODE_KEY = "hashCode", VOICE_NOTE_LENGTH_KEY = "voiceNoteLength",
            VOICE_NOTE_FILE_ID_KEY = "voiceNoteFileId", VOICE_NOTE_ID_KEY = "voiceNoteId",

            ROOM_PATH_KEY = "roomPath", ROOM_IMAGE_ID_KEY = "roomImageId";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    @Override
    protected final void onRegistered$5ffc00fd(String gcmId) {
        im.twogo.goservice.a.a_2.a(gcmId);
    }

    @Override
    public final void onUnregistered$5ffc00fd$552c4e01() {
    }

    @Override
    public final void onMessage(Context context, Intent intent) {
        // A push is dropped unless am.a accepts the receiver string and its Jid equals am.a().
        // Pushes addressed to another account end here, before the type is read.
        String receiverJidString = intent.getStringExtra(RECEIVER_JID_KEY);
        if (!am.a((CharSequence) receiverJidString)) {
            return;
        }
        Jid receiverJid = new Jid(receiverJidString);
        if (!receiverJid.equals(am.a())) {
            return;
        }

        String type = intent.getStringExtra(MESSAGE_TYPE_KEY);
        // The room join branch stores nothing. It only builds a notification whose tap opens
        // MainActivity on tab 0 with the room path as an extra.
        if (PUSH_TYPE_ROOM_JOIN.equals(type)) {
            String imageId = intent.getStringExtra(ROOM_IMAGE_ID_KEY);

            RoomPath path = new RoomPath(intent.getStringExtra(ROOM_PATH_KEY));
            String title = intent.getStringExtra(TITLE_KEY);
            String message = intent.getStringExtra(MESSAGE_KEY);

            f.v notificationManager = f.v.a();
            Context appContext = GoApp.getInstance();
            Intent launchIntent = new Intent(appContext, MainActivity.class);
            launchIntent.putExtra("launch_with_tab", 0);
            launchIntent.putExtra("launch_room_chat", path);
            // profile_image_id is put only when am.a accepts the image id; otherwise the key is
            // absent from the launch Intent.
            if (am.a((CharSequence) imageId)) {
                launchIntent.putExtra("profile_image_id", imageId);
            }
            launchIntent.putExtra("allow_logged_out_override", true);
            // SINGLE_TOP together with CLEAR_TOP reuses a MainActivity already in the task rather
            // than stacking a new one over it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // The message text fills both the second and the fourth parameter of this call.
            notificationManager.a(appContext, message, title, message, launchIntent, imageId, 5);
        } else {
            String senderJidString = intent.getStringExtra(SENDER_JID_KEY);
            // Every non-room type needs a sender, so the push is dropped if am.a rejects the
            // sender string.
            if (!am.a((CharSequence) senderJidString)) {
                return;
            }
            Jid senderJid = new Jid(senderJidString);

            String imageId = intent.getStringExtra(IMAGE_ID_KEY);
            String message = intent.getStringExtra(MESSAGE_KEY);
            String nickName = intent.getStringExtra(SENDER_NICKNAME_KEY);
            // When am.a rejects the nickname, senderJid.a() is used instead. Only the friend
            // request branch reads nickName.
            if (!am.a((CharSequence) nickName)) {
                nickName = senderJid.a();
            }
            im.twogo.goservice.a.a_2.b_2 contactType = null;
            String contactTypeString = intent.getStringExtra(CONTACT_TYPE_KEY);
            // Contact type stays null when the extra is absent or negative. A non-numeric value
            // makes Integer.valueOf throw NumberFormatException out of onMessage. A null contact
            // type blocks both the chat message branch and the voice note branch.
            if (am.a((CharSequence) contactTypeString)) {
                int contactTypeValue = Integer.valueOf(contactTypeString);
                if (contactTypeValue >= 0) {
                    contactType = im.twogo.goservice.a.a_2.b_2.a(contactTypeValue);
                }
            }
            String messageIdString = intent.getStringExtra(MESSAGE_ID_KEY);
            // -1 marks an absent id. The chat branch needs messageId > 0, so a value of "0" and a
            // missing extra both skip storage.
            long messageId = -1;
            if (am.a((CharSequence) messageIdString)) {
                messageId = Long.valueOf(messageIdString);
            }
            String rawMessage = intent.getStringExtra(RAW_MESSAGE_KEY);
            String hashCode = intent.getStringExtra(HASH_CODE_KEY);
            String fileSizeString = intent.getStringExtra(FILE_SIZE_KEY);
            String voiceNoteLengthString = intent.getStringExtra(VOICE_NOTE_LENGTH_KEY);
            String voiceNoteFileId = intent.getStringExtra(VOICE_NOTE_FILE_ID_KEY);
            String voiceNoteIdString = intent.getStringExtra(VOICE_NOTE_ID_KEY);
            // Each numeric field defaults to -1 when absent. The voice note branch accepts a
            // length of 0, because it checks > -1, but needs fileSize and voiceNoteId above 0. For
            // example, a fileSize of "0" parses to 0 and skips the branch.
            long voiceNoteLength = -1;
            if (am.a((CharSequence) voiceNoteLengthString)) {
                voiceNoteLength = Long.valueOf(voiceNoteLengthString);
            }
            long voiceNoteId = -1;
            if (am.a((CharSequence) voiceNoteIdString)) {
                voiceNoteId = Long.valueOf(voiceNoteIdString);
            }
            long fileSize = -1;
            if (am.a((CharSequence) fileSizeString)) {
                fileSize = Long.valueOf(fileSizeString);
            }

            String.format("Message ID - %s, Message Type - %s, Image id - %s, Sender - %s, Receiver - %s, Message - %s, Raw Message - %s, Contact Type - %s", messageId, type, imageId, senderJid, receiverJid, message, rawMessage, contactType);

            if (PUSH_TYPE_MESSAGE.equals(type)) {

                // A message without a positive id or a contact type is neither stored nor
                // notified.
                if (messageId > 0 && contactType != null) {
                    f_2 fm = f_2.a();
                    k.a_2 direction = k.a_2.INCOMING_UNREAD;
                    // The sender's Jid string is both the first argument and the sender. The
                    // direction marks the message unread, and the timestamp is the device's
                    // receive time.
                    ad msg = new ad(senderJid.toString(), senderJid, rawMessage, System.currentTimeMillis(), f_2.a_2.CHAT_RECEIVED, direction);

                    msg.l = messageId;

                    boolean saved = false;
                    // o.a(messageId, senderJid) is checked first, and the message is saved only
                    // when it is false. saved becomes true only if the save returns a positive
                    // count, so a repeated push with the same id gives no second notification.
                    if (!o.a(messageId, senderJid)) {
                        saved = o.a(messageId, msg) > 0;
                    }

                    if (saved) {
                        d_2 chat;
                        // The lookup and the insert into fm.j run together under fm.a, so two
                        // threads cannot both create a d_2 for one sender.
                        synchronized (fm.a) {
                            chat = fm.g(senderJid.toString());
                            if (chat == null) {
                                chat = new d_2(senderJid.toString());
                                fm.j.a(chat.d, chat);
                            }
                        }
                        // fm.f is read after the chat is in fm.j. When it is true, fm.a(1, 1) runs
                        // once below.
                        boolean newConver = fm.f(senderJid.toString());
                        // When chat.a() is false, chat.b() is called and msg is not added to the
                        // chat directly.
                        if (!chat.a()) {
                            chat.b();
                        } else {
                            chat.a(msg);
                        }

                        if (newConver) {
                            fm.a(1, 1);
                        }

                        // The notification shows the message extra, while the stored record holds
                        // rawMessage.
                        f.v.a().a(GoApp.getInstance(), senderJid.toString(), message);

                        // fm.a with the message runs last, after storage, the chat update and the
                        // notification.
                        fm.a(senderJid.toString(), msg);
                    }
                }

            } else if (PUSH_TYPE_FRIEND_REQUEST.equals(type)) {
                // Friend requests and the share types below only raise notifications. Nothing is
                // stored and no numeric field is required.
                g.a.a_2.a(context, senderJid, nickName, imageId);
            } else if (PUSH_TYPE_CONTACT_SHARE.equals(type)) {
                f.v.a().a(context, senderJid.toString(), ae.b_2.CONTACT, message, imageId);
            } else if (PUSH_TYPE_CREDIT_SHARE.equals(type)) {
                f.v.a().a(context, senderJid.toString(), ae.b_2.CREDIT, message);
            } else if (PUSH_TYPE_FILE_SHARE.equals(type)) {
                f.v.a().a(context, senderJid.toString(), ae.b_2.FILE, message);
            } else if (PUSH_TYPE_PHOTO_SHARE.equals(type)) {

                f.v.a().a(context, senderJid.toString(), ae.b_2.IMAGE, message);
            } else if (PUSH_TYPE_FRIEND_REQUEST_ACCEPTED.equals(type)) {
                f.v.a().a(context, senderJid, imageId);
            } else if (PUSH_TYPE_VOICE_NOTE.equals(type) && contactType != null && voiceNoteLength > -1 && fileSize > 0 && voiceNoteId > 0) {

                f_2 fm = f_2.a();
                k.a_2 direction = k.a_2.INCOMING_VN_UNSEEN;
                // voiceNoteFileId fills two argument positions. The record starts as
                // ae.a_2.NEW_OFFER with the unseen direction.
                i msg = new i(senderJid.toString(), voiceNoteFileId, senderJid, System.currentTimeMillis(), fileSize, null, ae.a_2.NEW_OFFER, f_2.a_2.VOICE_NOTE_RECEIVED, direction, voiceNoteLength, voiceNoteId, voiceNoteFileId, hashCode);

                boolean saved = false;
                if (!o.a(voiceNoteId, senderJid)) {
                    // The duplicate check works as for chat messages, keyed on voiceNoteId, and
                    // the save passes an extra true argument.
                    saved = o.a(voiceNoteId, msg, true) > 0;
                }

                if (saved) {
                    // Follows the same conversation steps as the chat message branch, using the
                    // voice note record.
                    d_2 chat;
                    synchronized (fm.a) {
                        chat = fm.g(senderJid.toString());
                        if (chat == null) {
                            chat = new d_2(senderJid.toString());
                            fm.j.a(chat.d, chat);
                        }
                    }
                    boolean newConver = fm.f(senderJid.toString());
                    if (!chat.a()) {
                        chat.b();
                    } else {
                        chat.a(msg);
                    }

                    if (newConver) {
                        fm.a(1, 1);
                    }

                    // The notification text comes from msg.s() rather than from the message extra.
                    f.v.a().a(GoApp.getInstance(), senderJid.toString(), ae.b_2.VOICE_NOTE, msg.s());

                    fm.a(senderJid.toString(), msg);
                }
            }
        }
    }

    @Override
    public final void onError$5ffc00fd(String errorId) {
        // Only ACCOUNT_MISSING is acted on: push_enabled is stored as false through al.b and
        // im.twogo.goservice.a.a_2.b() is called. Every other error id is ignored.
        if ("ACCOUNT_MISSING".equals(errorId)) {

            al.b("push_enabled", false);

            im.twogo.goservice.a.a_2.b();
        }
    }

    @Override
    public final boolean onRecoverableError$5ffc0101$552c4dfd() {
        return true;
    }

}
