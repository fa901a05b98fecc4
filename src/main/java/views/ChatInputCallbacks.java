package views;

/**
 * Default bodies of the optional ChatInputListener callbacks (the attach-menu entries). All nine
 * are empty, so calling any of them has no effect on the listener passed in.
 */
public abstract class ChatInputCallbacks {
    public static void onPhotoFromGalleryPressed(ChatInputView.ChatInputListener c) {}
    public static void onPhotoFromCameraPressed(ChatInputView.ChatInputListener c) {}
    public static void onSelfieVideoFromCameraPressed(ChatInputView.ChatInputListener c) {}
    public static void onVideoFromGalleryPressed(ChatInputView.ChatInputListener c) {}
    public static void onVideoFromCameraPressed(ChatInputView.ChatInputListener c) {}
    public static void onShareFilePressed(ChatInputView.ChatInputListener c) {}
    public static void onShareFriendPressed(ChatInputView.ChatInputListener c) {}
    public static void onShareAudioPressed(ChatInputView.ChatInputListener c) {}
    public static void onShareCreditsPressed(ChatInputView.ChatInputListener c) {}
}
