package views;

/**
 * All nine methods have empty bodies, so calling any of them has no effect on the listener passed
 * in.
 */
public abstract class ChatInputCallbacks {
    public static void onInputEvent1(ChatInputView.ChatInputListener c) {}
    public static void onInputEvent2(ChatInputView.ChatInputListener c) {}
    public static void onInputEvent3(ChatInputView.ChatInputListener c) {}
    public static void onInputEvent4(ChatInputView.ChatInputListener c) {}
    public static void onInputEvent5(ChatInputView.ChatInputListener c) {}
    public static void onInputEvent6(ChatInputView.ChatInputListener c) {}
    public static void onInputEvent7(ChatInputView.ChatInputListener c) {}
    public static void onInputEvent8(ChatInputView.ChatInputListener c) {}
    public static void onInputEvent9(ChatInputView.ChatInputListener c) {}
}
