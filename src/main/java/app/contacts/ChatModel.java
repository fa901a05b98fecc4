package app.contacts;

/**
 * The private chats' model. It names the kinds of message a private chat holds; their type is
 * stored by name in the Message table's msgType column.
 */
public class ChatModel {
    /**
     * The kind of a private chat message, by content and direction. UPDATE is a contact update
     * (profile picture, status ...) shown in the chat.
     */
    public enum MessageType {
        CHAT_SENT, CHAT_RECEIVED, GIF_SENT, GIF_RECEIVED, IMAGE_SENT, IMAGE_RECEIVED, VIDEO_SENT, VIDEO_RECEIVED,
        SELFIE_VIDEO_SENT, SELFIE_VIDEO_RECEIVED, VOICE_NOTE_SENT, VOICE_NOTE_RECEIVED, SHARE_SENT, SHARE_RECEIVED, UPDATE
    }

    private static final ChatModel INSTANCE = new ChatModel();

    public static ChatModel getInstance() {
        return INSTANCE;
    }
}
